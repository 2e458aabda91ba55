package app.solvotix.patch

import app.solvotix.patch.dex.Method
import app.solvotix.patch.emit.insertCode
import app.solvotix.patch.native_.appEntryHook
import app.solvotix.patch.types.CodePlacement

/**
 * Runs [block] when the app starts: the code goes into the engine's app entry hook, before its
 * returns, so blocks run in the order they were added.
 */
public fun appEntry(block: AppEntryScope.() -> Unit) {
    Method(appEntryHook()).insertCode(CodePlacement.BeforeReturns, { AppEntryCode(this).block() })
}

/** Exposes parameter 0 of an app-entry hook as the application. */
private class AppEntryCode(code: CodeScope) : AppEntryScope, CodeScope by code {
    /**
     * A static app-entry hook gets the Application as parameter 0 and has no receiver.
     */
    override val application: ValueRef = code.param(0)

    override val thisObject: ValueRef
        get() = error("appEntry code runs in a static hook; use application")
}
