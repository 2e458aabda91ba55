package app.solvotix.patch.points

import app.solvotix.patch.dex.Method
import app.solvotix.patch.dex.Opcode
import app.solvotix.patch.dex.arguments
import app.solvotix.patch.dex.opcode
import app.solvotix.patch.dex.regB
import app.solvotix.patch.native_.registerWriters
import app.solvotix.patch.types.Instruction

/**
 * Where values in [method] come from, traced backwards from a position through the instructions
 * that write each register (the engine's `register_writers`) and through `move` chains.
 * Positions are indices into the method's instruction list.
 */
internal class ArgumentOrigins(val method: Method) {
    /**
     * The origin of a value: the [sites] that create it (the positions of `new-instance`,
     * `const-string`, `move-result` and the like), whether a path from the method [entry] reaches
     * it unwritten, whether some writer could not be traced ([unknown]), and, when asked for, the
     * registers that hold it at the boundary ([registersAtBoundary]).
     */
    class Origins(val sites: Set<Int>, val entry: Boolean, val unknown: Boolean, val registersAtBoundary: List<Int>?)

    /**
     * The origin of argument [argument] (0 is the receiver of an instance call) of the invoke at
     * [at]. With [boundary] 0, the method entry, the parameter registers it comes from are given.
     */
    fun argument(insns: List<Instruction>, at: Int, argument: Int, boundary: Int? = null): Origins? {
        /**
         * The label names the invoke and method, so a failure at a position that is not an invoke
         * can be traced.
         */
        val arguments = insns[at].arguments("invoke at $at of method ${method.handle}")
        /**
         * An argument index past the end of the invoke's arguments gives null rather than failing.
         */
        val register = arguments.getOrNull(argument)?.register ?: return null
        return trace(insns, at, register, boundary)
    }

    /** The origin of the value in [register] just before position [at]. */
    fun register(insns: List<Instruction>, at: Int, register: Int): Origins? = trace(insns, at, register, null)

    private fun trace(insns: List<Instruction>, at: Int, register: Int, boundary: Int?): Origins? {
        // Only the method entry is supported, so any other boundary is rejected before tracing
        // starts.
        require(boundary == null || boundary == 0) { "only the method entry (0) is a boundary" }
        val sites = sortedSetOf<Int>()
        val atEntry = sortedSetOf<Int>()
        var entry = false
        var unknown = false
        // Each (position, register) pair is visited once, so a move chain that loops back through
        // the same registers ends.
        val seen = HashSet<Pair<Int, Int>>()
        val pending = ArrayDeque(listOf(at to register))
        while (pending.isNotEmpty()) {
            val (position, reg) = pending.removeFirst()
            if (!seen.add(position to reg)) continue
            // When the engine gives no writers for one step, the whole origin is unknown and null
            // is returned.
            val writers = registerWriters(method.handle, position.toUInt(), reg.toUShort()) ?: return null
            // The register read on an unwritten path from the entry is a parameter register, kept
            // for registersAtBoundary.
            if (writers.fromEntry) {
                entry = true
                atEntry += reg
            }
            for (writer in writers.indices.map { it.toInt() }) {
                val insn = insns[writer]
                when (insn.opcode) {
                    in moves -> insn.regB?.let { pending += writer to it } ?: run { unknown = true }
                    // A writer whose opcode cannot be read cannot be classed, so the origin is
                    // only partly known.
                    null -> unknown = true
                    else -> sites += writer
                }
            }
        }
        // atEntry is sorted, so the boundary registers come in ascending order.
        return Origins(sites, entry, unknown, if (boundary == null) null else atEntry.toList())
    }

    private companion object {
        val moves = setOf(
            Opcode.MOVE, Opcode.MOVE_FROM16, Opcode.MOVE_16,
            Opcode.MOVE_WIDE, Opcode.MOVE_WIDE_FROM16, Opcode.MOVE_WIDE_16,
            Opcode.MOVE_OBJECT, Opcode.MOVE_OBJECT_FROM16, Opcode.MOVE_OBJECT_16,
        )
    }
}
