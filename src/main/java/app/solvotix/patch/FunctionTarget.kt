package app.solvotix.patch

import app.solvotix.patch.native_.hermesFindFunction
import app.solvotix.patch.native_.hermesHook
import app.solvotix.patch.run.Resolution
import app.solvotix.patch.types.HermesHookKind

class FunctionTarget(
    debugName: String?,
    private val query: HermesQuery,
) : Target<UInt>(debugName) {
    /**
     * Falls back from the debug name to the query name, then to the whole query.
     */
    override val label: String get() = debugName ?: query.name ?: "function with $query"

    /**
     * Looks up the function by name, strings and parameters together.
     */
    override fun resolve(runtime: PatchRuntime): Resolution<UInt> =
        Resolution.direct(
            hermesFindFunction(query.name, query.strings, query.parameters),
            label,
            query.toString(),
        )

    internal fun hook(kind: HermesHookKind, block: JsCodeScope.() -> Unit) {
        // Needs the target already resolved, because it reads resolved.
        hermesHook(resolved, kind, JsCode(kind).build(block))
    }

    /** This function as an app module for [AppModules]; the same one on every read, so a repeated declaration with it is the same declaration. */
    val module: MetroModule = MetroModule(this)
}
