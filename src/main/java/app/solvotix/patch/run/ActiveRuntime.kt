/*
 * Binds a patch runtime to the current thread while run executes its block, so nested code can
 * reach it through current, which throws if none is bound, or currentOrNull.
 */
package app.solvotix.patch.run

import app.solvotix.patch.PatchRuntime

internal object ActiveRuntime {
    private val active = ThreadLocal<PatchRuntime>()

    val current: PatchRuntime
        get() = active.get()
            ?: error("This API is only available while a patch is executing.")

    val currentOrNull: PatchRuntime?
        get() = active.get()

    fun <T> run(runtime: PatchRuntime, block: () -> T): T {
        val previous = active.get()
        active.set(runtime)

        return try {
            block()
        } finally {
            // Restores the outer runtime after a nested run, or removes the entry so nothing
            // lingers on the thread.
            if (previous == null) {
                active.remove()
            } else {
                active.set(previous)
            }
        }
    }
}
