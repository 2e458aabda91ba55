/*
 * Wraps a function target and exposes its resolved value internally.
 */
package app.solvotix.patch

class MetroModule internal constructor(
    private val function: FunctionTarget,
) {
    internal val handle get() = function.resolved
}
