package app.solvotix.patch.binding

import app.solvotix.patch.FieldLocator
import app.solvotix.patch.PatchRuntime
import app.solvotix.patch.RankScope
import app.solvotix.patch.descriptor
import app.solvotix.patch.dex.Method
import app.solvotix.patch.dex.Opcode
import app.solvotix.patch.dex.fieldRef
import app.solvotix.patch.dex.opcode
import app.solvotix.patch.dex.stringValue
import app.solvotix.patch.search.Scored
import app.solvotix.patch.types.FieldRef
import app.solvotix.patch.types.Instruction

/**
 * Locates a field by the object-field reads in the code of the [owner] class: a strategy picks the
 * candidate reads in each method, ranks add points to each, and the field of the best candidate
 * wins if it scores at least the required score and no other field scores as much.
 */
internal class FieldLocatorSpec : FieldLocator {
    private var owner: String? = null
    /**
     * By default, every instance or static object read in every method counts, whatever class
     * declares the field.
     */
    private var pick: (List<Instruction>) -> List<Int> = { insns -> insns.indices.filter { insns[it].isObjectRead } }
    private var picked = "every object read"
    private val ranks = mutableListOf<Pair<String, RankScope.() -> Int>>()
    /**
     * Int.MIN_VALUE lets any best score pass until requireScoreAtLeast is called.
     */
    private var required = Int.MIN_VALUE

    /** The class whose code is searched; reads of its own fields are the default candidates. */
    override fun owner(type: String) {
        owner = type.descriptor()
    }

    /** In each method, the first read of an object field that the owner declares. */
    override fun firstObjectRead() = strategy("first object read of an owner field") { insns ->
        listOfNotNull(insns.indices.firstOrNull { insns[it].isObjectRead && insns[it].fieldRef?.definingClass == owner })
    }

    /** In each method, the first read of an object field of any class. */
    override fun firstObjectReadAnyOwner() = strategy("first object read") { insns ->
        listOfNotNull(insns.indices.firstOrNull { insns[it].isObjectRead })
    }

    /** In each method that loads [value], the object-field read nearest before it. */
    override fun nearestObjectReadBeforeString(value: String) = strategy("nearest object read before \"$value\"") { insns ->
        val loads = insns.indices.filter { insns[it].stringValue == value }
        // Walks back from each load. A load with no object read before it gives nothing, and two
        // loads can yield the same read.
        loads.mapNotNull { load -> (load - 1 downTo 0).firstOrNull { insns[it].isObjectRead } }
    }

    override fun rankBy(label: String, block: RankScope.() -> Int) {
        ranks += label to block
    }

    override fun requireScoreAtLeast(score: Int) {
        required = score
    }

    private fun strategy(label: String, choose: (List<Instruction>) -> List<Int>) {
        picked = label
        pick = choose
    }

    /** The located field; fails, naming the candidates, when none or several fields win. */
    fun locate(runtime: PatchRuntime, label: String): FieldRef {
        val owner = checkNotNull(owner) { "$label: a field locator needs owner(type)" }
        val candidates = runtime.index.methodsInClass(owner).flatMap { method ->
            val insns = method.instructions
            // checkNotNull fails when a picked instruction carries no field reference.
            pick(insns).map { Read(checkNotNull(insns[it].fieldRef), method, it) }
        }
        // Each rank runs with the read as receiver. Scored combines the named points into one
        // score.
        val scored = candidates.map { read -> Scored(read, ranks.map { (name, rank) -> name to read.rank() }) }
            .sortedByDescending { it.score }
        // Only the top score counts. When it is below required there is no best, and winners ends
        // up empty.
        val best = scored.firstOrNull()?.takeIf { it.score >= required }
        // Reads of the same field count as one winner. For example, scores a:3, a:3, b:2 give a,
        // while a:3, b:3 fail.
        val winners = scored.filter { it.score == best?.score }.map { it.value.field }.distinct()
        return winners.singleOrNull() ?: error(
            "$label: expected one field by $picked in $owner scoring at least $required, got ${winners.size}; candidates: " +
                scored.joinToString { "${it.value.field.definingClass}.${it.value.field.name} (${it.score})" }.ifEmpty { "none" },
        )
    }

    /**
     * Exposes a candidate read to the ranks.
     */
    private class Read(override val field: FieldRef, override val method: Method, override val index: Int) : RankScope

    /**
     * Both instance and static reads of object fields count.
     */
    private val Instruction.isObjectRead: Boolean
        get() = opcode == Opcode.IGET_OBJECT || opcode == Opcode.SGET_OBJECT
}
