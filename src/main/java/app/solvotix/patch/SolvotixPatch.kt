package app.solvotix.patch

/** A patch: the patcher executes it on the app, and calls [afterWrite] once the output is written. */
public interface SolvotixPatch {
    /** The name shown to users, if any. */
    public val name: String?

    /** Changes the app through [ctx]. */
    public fun execute(ctx: PatchRuntime)

    /** Works on the written output; does nothing unless overridden. */
    public fun afterWrite(output: OutputRuntime) {}
}
