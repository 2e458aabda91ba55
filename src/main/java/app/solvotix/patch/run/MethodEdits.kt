package app.solvotix.patch.run

import app.solvotix.patch.MethodLocal
import app.solvotix.patch.dex.Method
import app.solvotix.patch.dex.registerWordCount
import app.solvotix.patch.types.MethodEdit

/** The active run's [MethodEdits], or null when no patch is executing. */
val Method.edits: MethodEdits? get() = ActiveRuntime.currentOrNull?.edits

/**
 * The registers reserved in methods of one run ([MethodLocal]s), kept in step with the code
 * written into those methods. The engine's [MethodEdit]s say how: a grow moves every register at or
 * above `registerBase` up by `registerShift`; an insertion moves instructions, not registers.
 */
public class MethodEdits internal constructor() {
    private val locals = HashMap<UInt, MutableList<MethodLocal>>()

    internal fun reserve(local: MethodLocal) {
        locals.getOrPut(local.method.handle) { mutableListOf() } += local
    }

    /** The registers that reserved locals of [method] hold, which inserted code must not write. */
    public fun held(method: Method): UShortArray? =
        locals[method.handle]?.flatMap { local -> List(local.type.registerWordCount()) { local.register + it } }
            ?.map { it.toUShort() }?.toUShortArray()

    /** The locals of [method] grew: move the reserved registers with the registers they were in. */
    public fun grew(method: Method, edit: MethodEdit) {
        locals[method.handle]?.filter { it.register >= edit.registerBase.toInt() }?.forEach {
            it.register += edit.registerShift.toInt()
        }
    }

    /**
     * Instructions of [method] moved ([kind]); reserved locals are registers, not positions, so they
     * stay as they are.
     */
    @Suppress("UNUSED_PARAMETER")
    internal fun relocated(method: Method, edit: MethodEdit, kind: EditKind) = Unit

    /** The body of [method] was replaced, so the registers reserved in it hold nothing now. */
    public fun bodyReplaced(method: Method) {
        locals.remove(method.handle)?.forEach { it.lost = true }
    }
}
