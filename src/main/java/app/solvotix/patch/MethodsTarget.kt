/*
 * Resolves a query to a list of methods. `all` and `forEach` wrap already-resolved methods as
 * single targets under the list's debug name. `single` defers filtering until the runtime resolves
 * it.
 */
package app.solvotix.patch

import app.solvotix.patch.dex.Method
import app.solvotix.patch.run.Resolution

class MethodsTarget internal constructor(
    debugName: String?,
    private val resolver: (PatchRuntime) -> Resolution<List<Method>>,
) : Target<List<Method>>(debugName) {
    internal override fun resolve(runtime: PatchRuntime): Resolution<List<Method>> = resolver(runtime)

    val all: List<MethodTarget>
        get() = resolved.map { MethodTarget.of(it, debugName) }

    fun forEach(block: MethodTarget.() -> Unit) {
        all.forEach(block)
    }

    fun single(predicate: MethodTarget.() -> Boolean = { true }): MethodTarget =
        MethodTarget(debugName) { runtime ->
            val candidates = runtime.resolve(this).value.map { MethodTarget.of(it, debugName) }
            val matches = candidates.filter(predicate)
            runtime.resolve(
                matches.singleOrNull() ?: error(
                    "$label: expected one method, got ${matches.size} of ${candidates.size}: " +
                        candidates.joinToString { it.descriptor },
                ),
            )
        }
}
