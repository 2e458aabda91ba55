package app.solvotix.patch.run

import app.solvotix.patch.MethodLocal
import app.solvotix.patch.dex.Method
import app.solvotix.patch.dex.registerWordCount
import app.solvotix.patch.types.MethodEdit

/** The active run's [MethodEdits], or null when no patch is executing. */
val Method.edits: MethodEdits? get() = ActiveRuntime.currentOrNull?.edits

/**
 * The registers reserved in methods of one run ([MethodLocal]s), kept in step with the code
 * written into those methods by following the [MethodEdit]s the engine answers; what their fields
 * mean is set once, by the engine's `emit_code`. A change made inside a savepoint is undone when
 * the savepoint is rolled back, as the engine undoes the code edit.
 */
public class MethodEdits internal constructor() {
    private val locals = HashMap<UInt, MutableList<MethodLocal>>()

    internal fun reserve(local: MethodLocal) {
        val reserved = locals.getOrPut(local.method.handle) { mutableListOf() }
        reserved += local
        journal { reserved.remove(local) }
    }

    /** The registers that reserved locals of [method] hold, which inserted code must not write. */
    public fun held(method: Method): UShortArray? =
        locals[method.handle]?.flatMap { local -> List(local.type.registerWordCount()) { local.register + it } }
            ?.map { it.toUShort() }?.toUShortArray()

    /** The locals of [method] grew: move the reserved registers with the registers they were in. */
    public fun grew(method: Method, edit: MethodEdit) {
        val shift = edit.registerShift.toInt()
        val moved = locals[method.handle].orEmpty().filter { it.register >= edit.registerBase.toInt() }
        moved.forEach { it.register += shift }
        journal { moved.forEach { it.register -= shift } }
    }

    /**
     * Instructions of [method] moved ([kind]); reserved locals are registers, not positions, so they
     * stay as they are.
     */
    @Suppress("UNUSED_PARAMETER")
    internal fun relocated(method: Method, edit: MethodEdit, kind: EditKind) = Unit

    /** The body of [method] was replaced, so the registers reserved in it hold nothing now. */
    public fun bodyReplaced(method: Method) {
        val lost = locals.remove(method.handle) ?: return
        lost.forEach { it.lost = true }
        journal {
            locals[method.handle] = lost
            lost.forEach { it.lost = false }
        }
    }

    private fun journal(undo: () -> Unit) {
        ActiveRuntime.currentOrNull?.run?.record(undo)
    }
}
