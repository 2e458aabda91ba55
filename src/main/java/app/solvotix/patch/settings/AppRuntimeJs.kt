/*
 * Declares a JS module under a fixed id, backed by HermesModule.AppRuntime, with two exports.
 */
package app.solvotix.patch.settings

import app.solvotix.patch.ExtJsModule
import app.solvotix.patch.JsExport
import app.solvotix.patch.types.HermesModule

public object AppRuntimeJs : ExtJsModule("solvotix-app-runtime-js") {
    override val source: HermesModule.AppRuntime = HermesModule.AppRuntime

    /**
     * JsCodeScope.valueOf calls this with bundle name, key and default.
     */
    public val isEnabled: JsExport by export()

    public val withProperty: JsExport by export()
}
