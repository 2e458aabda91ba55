// Stand-in for the patcher's native engine: edits of method code (splicing, register growth,
// emit_code) and the register analyses over it.
@file:OptIn(ExperimentalUnsignedTypes::class)

package app.solvotix.stubs.engine

import app.solvotix.patch.dex.registerWordCount
import app.solvotix.patch.types.CodeEdit
import app.solvotix.patch.types.CodeInstruction
import app.solvotix.patch.types.CodeOperand
import app.solvotix.patch.types.CodePlacement
import app.solvotix.patch.types.CodeRegister
import app.solvotix.patch.types.CodeStep
import app.solvotix.patch.types.Instruction
import app.solvotix.patch.types.MethodEdit
import app.solvotix.patch.types.Reg2Insn
import java.util.IdentityHashMap

/** One instruction while code is edited: a branch points at its target node, not at an offset. */
internal class Node(var insn: Instruction, var target: Node? = null)

/** The nodes of [code], branches linked to their targets. */
internal fun nodes(code: List<Instruction>): MutableList<Node> {
    val list = code.map { Node(it) }.toMutableList()
    list.forEachIndexed { i, n -> offsetOf(n.insn)?.let { n.target = list.getOrNull(i + it) ?: fail("the branch at $i leaves the method") } }
    return list
}

/** Links the branches of [run], placed at [at] in [list], by their own offsets. */
private fun link(list: List<Node>, run: List<Node>, at: Int) = run.forEachIndexed { j, n ->
    offsetOf(n.insn)?.let { n.target = list.getOrNull(at + j + it) ?: fail("the branch at ${at + j} leaves the method") }
}

/** The instructions of [list], branch offsets recomputed from the targets. */
internal fun code(list: List<Node>): List<Instruction> {
    val index = IdentityHashMap<Node, Int>()
    list.forEachIndexed { i, n -> index[n] = i }
    return list.mapIndexed { i, n ->
        n.target?.let { withOffset(n.insn, (index[it] ?: fail("a branch at $i targets removed code")) - i) } ?: n.insn
    }
}

/** The [MethodEdit] of a list edit from [old] to [now] that inserted [runs], as [emit] defines an Insert. */
internal fun listEdit(old: List<Node>, now: List<Node>, runs: List<List<Node>>): MethodEdit {
    val at = IdentityHashMap<Node, Int>()
    now.forEachIndexed { i, n -> at[n] = i }
    var next = now.size
    val moved = UIntArray(old.size)
    for (i in old.indices.reversed()) { next = at[old[i]] ?: next; moved[i] = next.toUInt() }
    val starts = runs.filter { it.isNotEmpty() }.map { at.getValue(it.first()).toUInt() }
    val ends = runs.filter { it.isNotEmpty() }.map { (at.getValue(it.first()) + it.size).toUInt() }
    return MethodEdit(0u, 0u, starts.toUIntArray(), moved, ends.toUIntArray())
}

/**
 * Replaces [count] instructions at list index [index] with [insns] (count 0 inserts); branches to
 * a replaced instruction then reach the first new one (or, with none, the next instruction). The
 * branch offsets of [insns] count from their new places.
 */
internal fun replace(m: MethodDef, index: Int, count: Int, insns: List<Instruction>): Pair<MethodDef, MethodEdit> {
    val old = nodes(m.code)
    if (index < 0 || count < 0 || index + count > old.size)
        fail(if (count == 0) "index $index is outside the ${old.size} instructions" else "instructions $index until ${index + count} are outside the ${old.size} instructions")
    val gone = old.subList(index, index + count).toSet()
    val run = insns.map { Node(it) }
    val list = old.toMutableList().apply { repeat(count) { removeAt(index) }; addAll(index, run) }
    link(list, run, index)
    val next = list.getOrNull(index)
    list.forEach { n -> if (n.target in gone) n.target = next ?: fail("a branch targets the removed end of the method") }
    return finish(m, list) to listEdit(old, list, listOf(run))
}

/** [m] with the code of [list] and enough outs for its calls. */
internal fun finish(m: MethodDef, list: List<Node>): MethodDef {
    val code = code(list)
    return m.copy(code = code, outs = maxOf(m.outs, outsOf(code)))
}

/** The most argument words any call in [code] passes. */
internal fun outsOf(code: List<Instruction>) = code.maxOfOrNull { if (methodRefOf(it) != null) slots(it).size else 0 } ?: 0

/** [m] with [k] new locals below the parameters; every register from the old first parameter up moves by [k]. */
internal fun grow(m: MethodDef, k: Int): MethodDef =
    m.copy(registers = m.registers + k, code = m.code.map { insn -> mapRegisters(insn) { if (it >= m.base) it + k else it } })

/**
 * Binds [steps] into [method] at [placement]. THE MEANING OF THE ARGUMENTS AND THE REPLY IS SET
 * HERE; the SDK follows it.
 *
 * Steps are [CodeStep.Label]s and [CodeStep.Instruction]s. Each [CodeInstruction] carries a
 * template with placeholder registers (0) and offsets (0). Its register slots, in operand order
 * (regA, regB, regC; for an invoke/range the `startReg` and `regCount` words laid out one after
 * the other, a wide value taking two), are bound to the operands:
 * - [CodeRegister.Temporary] `n`: a new local register (two for a long or double); the same `n`
 *   is the same register throughout the steps. New locals are added below the parameters, so the
 *   existing parameter registers move up and every existing instruction using them is rewritten.
 * - [CodeRegister.Parameter] `w`: the w-th parameter word (`registers - ins + w` after growth).
 * - [CodeRegister.Fixed] `r`: register r as it is before this call (renumbered if it moves).
 * - [CodeRegister.Returned]: the register the return instruction at this placement returns.
 *
 * Operands of an invoke/range that do not already sit in consecutive registers are copied
 * (move, move-wide, move-object) into a block of further new locals just before the call. After
 * binding, const and move forms take the narrowest width their registers and value allow. A
 * `target` label resolves to the list index of the first instruction after the label; a label
 * after the last step resolves to the instruction the code is placed before.
 *
 * Placements (all indices are list indices into the method's instructions):
 * - [CodePlacement.Before] `i`: inserts before i; branches to i still reach the old instruction.
 * - [CodePlacement.OnEveryPath] `i`: inserts before i, and every branch that targeted i now
 *   targets the new code, so every path to i runs it.
 * - [CodePlacement.BeforeReturns]: inserts a copy before every return instruction, binding
 *   Returned to that return's register; as with OnEveryPath, branches to a return now target
 *   its copy.
 * - [CodePlacement.Body]: replaces the whole body; registers = new locals + parameters, ins from
 *   the prototype and static flag (a method added without code has none yet); the method loses
 *   ACC_ABSTRACT and ACC_NATIVE (it has code now). Fixed registers may then name
 *   parameters only.
 *
 * Reply: a list of [CodeEdit], Grow before Insert; Body answers an empty list.
 * - [CodeEdit.Grow] when locals were added: `registerBase` = the first register that moved (the
 *   old first parameter register, old registers - old ins), `registerShift` = how many registers
 *   were added (every register >= registerBase moved up by registerShift); empty arrays.
 * - [CodeEdit.Insert]: `registerBase = 0`, `registerShift = 0`; `starts[k]`/`ends[k]` = the new
 *   list index of the first instruction of inserted run k and the index just past its last (runs
 *   in list order; one per return for BeforeReturns); `instructions[i]` = the new list index of
 *   the instruction that was at old index i (for a removed one, the index of the next instruction
 *   that stayed). The list edits (insert, replace and remove instructions) answer the same.
 *
 * [protected] lists registers (numbered as before this call) that the inserted code must not be
 * given as new registers; new locals are always fresh registers, so none is ever handed out.
 *
 * Refused with an engine error: an unknown label, a branch template without a target (or a
 * target on a non-branch), an operand count that does not fit the template, a temporary used both
 * wide and narrow, a Parameter or Fixed register the method does not have, Returned where no value
 * is returned, and a placement index outside the method.
 */
@Suppress("UNUSED_PARAMETER")
internal fun emit(method: MethodDef, placement: CodePlacement, steps: List<CodeStep>, protected: Set<Int>): Pair<MethodDef, List<CodeEdit>> {
    val m = if (placement != CodePlacement.Body) method else insOf(method.proto, method.flags).let { method.copy(registers = method.base + it, ins = it) }
    val calls = steps.filterIsInstance<CodeStep.Instruction>().map { it.field0 }
    val labels = steps.filterIsInstance<CodeStep.Label>().map { it.field0 }.toSet()
    val width = LinkedHashMap<UInt, Int>()
    for (ci in calls) {
        ci.target?.let { if (it !in labels) fail("unknown label $it") }
        if ((offsetOf(ci.template) != null) != (ci.target != null)) fail("${mnemonic(opcodeOf(ci.template) ?: 0)}: a branch needs a target and only a branch takes one")
        for (o in ci.operands) (o.register as? CodeRegister.Temporary)?.let { t ->
            val w = o.typeDescriptor.registerWordCount().takeIf { it > 0 } ?: fail("temporary ${t.field0} has type V")
            val had = width.getOrPut(t.field0) { w }
            if (had != w) fail("temporary ${t.field0} is used as ${if (had == 2) "wide" else "narrow"} and as ${o.typeDescriptor}")
        }
    }
    val temps = HashMap<UInt, Int>()
    var tempWords = 0
    width.forEach { (id, w) -> temps[id] = tempWords; tempWords += w }
    val body = placement == CodePlacement.Body
    val old = nodes(m.code)
    val sites: List<Node?> = when (placement) {
        is CodePlacement.Before -> listOf(old.getOrNull(placement.field0.toInt()) ?: fail("index ${placement.field0} is outside the ${old.size} instructions"))
        is CodePlacement.OnEveryPath -> listOf(old.getOrNull(placement.field0.toInt()) ?: fail("index ${placement.field0} is outside the ${old.size} instructions"))
        CodePlacement.BeforeReturns -> old.filter { isReturn(opcodeOf(it.insn)) }
        else -> listOf(null)
    }
    val newBase = if (body) 0 else m.base
    val rangeWords = calls.filter { it.template is Instruction.InvokeRange }.maxOfOrNull { ci -> ci.operands.sumOf { it.typeDescriptor.registerWordCount() } } ?: 0

    /** The code for one site with [layout] registers for call arguments; null when those are needed but [layout] is 0. */
    fun build(layout: Int, site: Node?): List<Node>? {
        val k = layout + tempWords
        fun moved(r: Int): Int = when {
            r >= m.registers -> fail("register v$r is not in the method's ${m.registers} registers")
            r >= m.base -> r - m.base + newBase + k
            body -> fail("register v$r is a local of the replaced body")
            else -> r
        }
        val returned = site?.insn?.takeIf { opcodeOf(it) in 0x0f..0x11 }?.let { slots(it)[0] }
        fun reg(o: CodeOperand): Int = when (val r = o.register) {
            is CodeRegister.Temporary -> newBase + layout + temps.getValue(r.field0)
            is CodeRegister.Parameter -> if (r.field0.toInt() < m.ins) newBase + k + r.field0.toInt() else fail("parameter word ${r.field0} is not among the method's ${m.ins}")
            is CodeRegister.Fixed -> moved(r.field0.toInt())
            else -> moved(returned ?: fail("Returned is used where no value is returned"))
        }
        val run = mutableListOf<Node>()
        val at = HashMap<UInt, Int>()
        val wants = mutableListOf<Pair<Node, UInt>>()
        for (step in steps) {
            if (step is CodeStep.Label) { at[step.field0] = run.size; continue }
            val ci = (step as CodeStep.Instruction).field0
            val regs = ci.operands.map(::reg)
            val sizes = ci.operands.map { it.typeDescriptor.registerWordCount() }
            val t = ci.template
            val bound: Instruction = if (t is Instruction.InvokeRange || t is Instruction.Invoke) {
                val words = sizes.sum()
                if (words != slots(t).size) fail("${showRef(methodRefOf(t)!!)} takes ${slots(t).size} register words, the operands give $words")
                val pairs = regs.zip(sizes).flatMap { (r, w) -> List(w) { r + it } }
                if (t is Instruction.Invoke || pairs == pairs.indices.map { pairs.first() + it }) withSlots(t, pairs)
                else {
                    if (layout == 0) return null
                    var to = newBase
                    ci.operands.forEachIndexed { j, o ->
                        val op = if (sizes[j] == 2) 0x04 else if (isReference(o.typeDescriptor)) 0x07 else 0x01
                        run += Node(fit(Instruction.Reg2(Reg2Insn(op.toUShort(), to.toUShort(), regs[j].toUShort()))))
                        to += sizes[j]
                    }
                    withSlots(t, listOf(newBase))
                }
            } else {
                if (slots(t).size != regs.size) fail("${mnemonic(opcodeOf(t) ?: 0)} takes ${slots(t).size} registers, got ${regs.size} operands")
                fit(withSlots(t, regs))
            }
            run += Node(bound).also { n -> ci.target?.let { wants += n to it } }
        }
        wants.forEach { (n, id) -> n.target = run.getOrNull(at.getValue(id)) ?: site ?: fail("label $id marks no instruction") }
        return run
    }

    var layout = 0
    var runs = sites.map { build(0, it) }
    if (runs.any { it == null }) { layout = rangeWords; runs = sites.map { build(layout, it) } }
    val k = layout + tempWords
    val built = runs.map { it!! }
    if (body) {
        val code = code(built.single())
        return m.copy(registers = k + m.ins, code = code, outs = maxOf(m.outs, outsOf(code)), flags = m.flags and 0x500u.inv()) to emptyList()
    }
    old.forEach { n -> n.insn = mapRegisters(n.insn) { if (it >= m.base) it + k else it } }
    val list = old.toMutableList()
    sites.zip(built).forEach { (site, run) -> list.addAll(list.indexOfFirst { it === site }, run) }
    if (placement !is CodePlacement.Before) sites.zip(built).forEach { (site, run) -> old.forEach { if (run.isNotEmpty() && it.target === site) it.target = run[0] } }
    val edits = listOfNotNull(
        if (k > 0) CodeEdit.Grow(MethodEdit(m.base.toUShort(), k.toUShort(), uintArrayOf(), uintArrayOf(), uintArrayOf())) else null,
        CodeEdit.Insert(listEdit(old, list, built)),
    )
    return finish(m.copy(registers = m.registers + k), list) to edits
}

/** The list indices execution can go to after [i]. */
internal fun successors(code: List<Instruction>, i: Int): List<Int> =
    listOfNotNull(if (fallsThrough(code[i])) i + 1 else null, offsetOf(code[i])?.let { i + it }).filter { it < code.size }

/** Whether instruction [i] writes register [r] (either half of a pair result). */
internal fun writes(i: Instruction, r: Int): Boolean {
    val op = opcodeOf(i) ?: return false
    val a = slots(i).firstOrNull() ?: return false
    return writesFirst(op) && (a == r || writesPair(op) && a + 1 == r)
}

/** Whether instruction [i] may read register [r] (pairs over-approximated). */
internal fun reads(i: Instruction, r: Int): Boolean {
    val op = opcodeOf(i) ?: return false
    val used = slots(i).let { if (readsFirst(op)) it else it.drop(1) }
    return used.any { it == r || readsPairs(op) && it + 1 == r }
}

/**
 * The indices of the instructions whose write of [register] can reach [index] (walking back along
 * every path, branches included), and whether the value from the method entry can.
 */
internal fun registerWriters(code: List<Instruction>, index: Int, register: Int): Pair<List<Int>, Boolean> {
    if (index !in code.indices) fail("index $index is outside the ${code.size} instructions")
    val preds = HashMap<Int, MutableList<Int>>()
    code.indices.forEach { i -> successors(code, i).forEach { preds.getOrPut(it) { mutableListOf() } += i } }
    val found = sortedSetOf<Int>()
    var entry = index == 0
    val seen = HashSet<Int>()
    val work = ArrayDeque(preds[index].orEmpty())
    while (work.isNotEmpty()) {
        val p = work.removeLast()
        if (!seen.add(p)) continue
        if (writes(code[p], register)) { found += p; continue }
        if (p == 0) entry = true
        work.addAll(preds[p].orEmpty())
    }
    return found.toList() to entry
}

/** Whether the value in [register] at [index] may still be read on some path. */
internal fun isLive(code: List<Instruction>, index: Int, register: Int): Boolean {
    val seen = HashSet<Int>()
    val work = ArrayDeque(listOf(index))
    while (work.isNotEmpty()) {
        val i = work.removeLast()
        if (i >= code.size || !seen.add(i)) continue
        if (reads(code[i], register)) return true
        if (!writes(code[i], register)) work.addAll(successors(code, i))
    }
    return false
}
