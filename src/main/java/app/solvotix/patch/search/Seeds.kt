package app.solvotix.patch.search

import app.solvotix.patch.dex.Opcode

/** A seed's handles and the label it shows in diagnostics. */
internal data class Seeded(val label: String, val handles: Set<UInt>)

/** A pool of candidates, with how it was reached, for a query to check. */
internal class CandidatePool<T>(
    val candidates: List<T>,
    val pipeline: List<String>,
    val considered: Int,
    val nearMisses: List<T>,
    val exhaustedBy: String?,
)

/** The memo key of a method seed. */
sealed interface Seed {
    /**
     * Each seed is a data class, so two equal queries compare and hash equal and share one memo
     * entry.
     */
    data class Name(val name: String) : Seed
    data class Returns(val type: String) : Seed
    data class Parameters(val types: List<String>) : Seed
    data class Parameter(val type: String) : Seed
    data class Op(val opcode: Opcode) : Seed
    /**
     * List equality is ordered: the same opcodes in another order make a different key.
     */
    data class Ops(val opcodes: List<Opcode>) : Seed
    data class Strings(val values: List<String>) : Seed
    data class Prefix(val prefix: String) : Seed
    data class Literal(val value: Long) : Seed
}

/** The memo key of a check-cast count. */
data class CastQuery(val callee: MethodSignature, val type: String, val lookAhead: Int)

/** Whether a class-scoped query looks at declared methods only or at inherited ones as well. */
enum class MethodScope { DECLARED, INHERITED }

/** [value] escaped and in double quotes. */
internal fun quoted(value: String): String =
    "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""

/**
 * Opcodes are joined with joinToString's default separator, a comma and a space.
 */
internal fun describeSequence(sequence: List<Opcode>): String = sequence.joinToString()

/** The opcode values, as the engine's sequence search takes them. */
internal fun List<Opcode>.toPattern(): IntArray = IntArray(size) { this[it].value }
