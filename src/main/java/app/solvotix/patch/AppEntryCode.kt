package app.solvotix.patch

/** Exposes parameter 0 of an app-entry hook as the application. */
private class AppEntryCode(code: CodeScope) : AppEntryScope, CodeScope by code {
    /**
     * A static app-entry hook gets the Application as parameter 0 and has no receiver.
     */
    override val application: ValueRef = code.param(0)

    override val thisObject: ValueRef
        get() = error("appEntry code runs in a static hook; use application")
}
