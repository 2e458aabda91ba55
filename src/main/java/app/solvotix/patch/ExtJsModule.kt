package app.solvotix.patch

import app.solvotix.patch.native_.hermesModuleImports
import app.solvotix.patch.run.ActiveRuntime
import app.solvotix.patch.types.HermesImport
import app.solvotix.patch.types.HermesModule

/**
 * One module in the JS bundle, known by [name]. Its imports are resolved against the app's modules of the current run.
 */
open class ExtJsModule(val name: String) {

    /**
     * Rebuilt on every read, so imports resolve against the app modules of whichever run is active
     * at that moment, not the run at construction.
     */
    internal open val source: HermesModule
        get() = HermesModule.Bundle(
            name,
            hermesModuleImports(name).map { specifier ->
                HermesImport(specifier, ActiveRuntime.current.run.appModules.resolve(specifier).handle)
            },
        )

    /** An export of this module as a [JsExport]. */
    fun export(name: String? = null): MemberDelegate<JsExport> =
        MemberDelegate(name) { JsExport(this, it) }

    override fun toString(): String = name
}
