// Stand-in for the patcher's native engine: instructions as smali-like text, and the register
// slots, opcodes and branch offsets of the SDK's Instruction values.
@file:OptIn(ExperimentalUnsignedTypes::class)

package app.solvotix.stubs.engine

import app.solvotix.patch.dex.Opcode
import app.solvotix.patch.types.Branch0Insn
import app.solvotix.patch.types.Branch2Insn
import app.solvotix.patch.types.BranchInsn
import app.solvotix.patch.types.FieldRef
import app.solvotix.patch.types.Instruction
import app.solvotix.patch.types.InvokeInsn
import app.solvotix.patch.types.InvokeRangeInsn
import app.solvotix.patch.types.MethodRef
import app.solvotix.patch.types.Reg1Insn
import app.solvotix.patch.types.Reg2Insn
import app.solvotix.patch.types.Reg3Insn
import app.solvotix.patch.types.RegFieldInsn
import app.solvotix.patch.types.RegLiteralInsn
import app.solvotix.patch.types.RegStringInsn
import app.solvotix.patch.types.RegTypeInsn
import app.solvotix.patch.types.SimpleInsn
import app.solvotix.patch.types.WireReader
import kotlin.reflect.KClass

/** The opcode byte of [i], or null for payloads and raw code units. */
internal fun opcodeOf(i: Instruction): Int? = when (i) {
    is Instruction.Simple -> i.field0.opcode
    is Instruction.Reg1 -> i.field0.opcode
    is Instruction.Reg2 -> i.field0.opcode
    is Instruction.Reg3 -> i.field0.opcode
    is Instruction.RegLiteral -> i.field0.opcode
    is Instruction.RegString -> i.field0.opcode
    is Instruction.RegType -> i.field0.opcode
    is Instruction.RegField -> i.field0.opcode
    is Instruction.RegHandle -> i.field0.opcode
    is Instruction.RegProto -> i.field0.opcode
    is Instruction.Invoke -> i.field0.opcode
    is Instruction.InvokeRange -> i.field0.opcode
    is Instruction.Polymorphic -> i.field0.opcode
    is Instruction.PolymorphicRange -> i.field0.opcode
    is Instruction.Custom -> i.field0.opcode
    is Instruction.CustomRange -> i.field0.opcode
    is Instruction.FilledArray -> i.field0.opcode
    is Instruction.FilledArrayRange -> i.field0.opcode
    is Instruction.Branch -> i.field0.opcode
    is Instruction.Branch0 -> i.field0.opcode
    is Instruction.Branch2 -> i.field0.opcode
    else -> null
}?.toInt()

/** The Instruction variant the text form of [op] reads into; null for forms kept as `.insn` hex. */
private fun variantOf(op: Int): KClass<out Instruction>? = when (op) {
    0x00, 0x0e -> Instruction.Simple::class
    in 0x0a..0x0d, in 0x0f..0x11, 0x1d, 0x1e, 0x27 -> Instruction.Reg1::class
    in 0x01..0x09, 0x21, in 0x7b..0x8f, in 0xb0..0xcf -> Instruction.Reg2::class
    in 0x2d..0x31, in 0x44..0x51, in 0x90..0xaf -> Instruction.Reg3::class
    in 0x12..0x19, in 0xd0..0xe2 -> Instruction.RegLiteral::class
    0x1a, 0x1b -> Instruction.RegString::class
    0x1c, 0x1f, 0x20, 0x22, 0x23 -> Instruction.RegType::class
    in 0x52..0x6d -> Instruction.RegField::class
    in 0x6e..0x72 -> Instruction.Invoke::class
    in 0x74..0x78 -> Instruction.InvokeRange::class
    in 0x28..0x2a -> Instruction.Branch0::class
    0x2b, 0x2c, in 0x38..0x3d -> Instruction.Branch::class
    in 0x32..0x37 -> Instruction.Branch2::class
    else -> null
}

internal fun isReturn(op: Int?) = op != null && op in 0x0e..0x11

/** Whether execution can go on to the next instruction. */
internal fun fallsThrough(i: Instruction): Boolean = opcodeOf(i).let { it != null && !isReturn(it) && it !in 0x27..0x2a }

/** Whether [op] writes its first register (regA); check-cast and the 2addr forms also read it. */
internal fun writesFirst(op: Int) = op in 0x01..0x0d || op in 0x12..0x1c || op in 0x1f..0x23 || op in 0x2d..0x31 ||
    op in 0x44..0x4a || op in 0x52..0x58 || op in 0x60..0x66 || op in 0x7b..0xe2 || op >= 0xfe

internal fun readsFirst(op: Int) = !writesFirst(op) || op == 0x1f || op in 0xb0..0xcf

/** Whether [op] writes a register pair (a long or double result) starting at regA. */
internal fun writesPair(op: Int) = op in 0x04..0x06 || op == 0x0b || op in 0x16..0x19 || op == 0x45 || op == 0x53 ||
    op == 0x61 || op in setOf(0x7d, 0x7e, 0x80, 0x81, 0x83, 0x86, 0x88, 0x89, 0x8b) || op in 0x9b..0xa5 ||
    op in 0xab..0xaf || op in 0xbb..0xc5 || op in 0xcb..0xcf

/** Whether [op] may read a register pair (over-approximated: any long or double operation). */
internal fun readsPairs(op: Int) = writesPair(op) || op in 0x2f..0x31 || op == 0x10 || op in 0x84..0x8c ||
    op in setOf(0x4c, 0x5a, 0x68)

/**
 * The registers [i] uses, in slot order (regA, regB, regC, or its register list); a range gives all
 * of its registers. Placeholder fields the opcode does not use are left out.
 */
internal fun slots(i: Instruction): List<Int> {
    val op = opcodeOf(i) ?: return emptyList()
    fun r(vararg v: UShort) = v.map { it.toInt() }
    fun range(start: UShort, count: UShort) = (start.toInt() until start.toInt() + count.toInt()).toList()
    return when (i) {
        is Instruction.Reg1 -> r(i.field0.regA)
        is Instruction.Reg2 -> r(i.field0.regA, i.field0.regB)
        is Instruction.Reg3 -> r(i.field0.regA, i.field0.regB, i.field0.regC)
        is Instruction.RegLiteral -> if (op >= 0xd0) r(i.field0.regA, i.field0.regB) else r(i.field0.regA)
        is Instruction.RegString -> r(i.field0.regA)
        is Instruction.RegType -> if (op == 0x20 || op == 0x23) r(i.field0.regA, i.field0.regB) else r(i.field0.regA)
        is Instruction.RegField -> if (op < 0x60) r(i.field0.regA, i.field0.regB) else r(i.field0.regA)
        is Instruction.RegHandle -> r(i.field0.regA)
        is Instruction.RegProto -> r(i.field0.regA)
        is Instruction.Invoke -> i.field0.registers.map { it.toInt() }
        is Instruction.Polymorphic -> i.field0.registers.map { it.toInt() }
        is Instruction.Custom -> i.field0.registers.map { it.toInt() }
        is Instruction.FilledArray -> i.field0.registers.map { it.toInt() }
        is Instruction.InvokeRange -> range(i.field0.startReg, i.field0.regCount)
        is Instruction.PolymorphicRange -> range(i.field0.startReg, i.field0.regCount)
        is Instruction.CustomRange -> range(i.field0.startReg, i.field0.regCount)
        is Instruction.FilledArrayRange -> range(i.field0.startReg, i.field0.regCount)
        is Instruction.Branch -> r(i.field0.regA)
        is Instruction.Branch2 -> r(i.field0.regA, i.field0.regB)
        else -> emptyList()
    }
}

/** [i] with its register slots set to [regs] (for a range, the first register sets the start). */
internal fun withSlots(i: Instruction, regs: List<Int>): Instruction {
    fun at(n: Int, old: UShort) = regs.getOrNull(n)?.toUShort() ?: old
    val list = regs.map { it.toUShort() }.toUShortArray()
    return when (i) {
        is Instruction.Reg1 -> Instruction.Reg1(i.field0.copy(regA = at(0, i.field0.regA)))
        is Instruction.Reg2 -> Instruction.Reg2(i.field0.copy(regA = at(0, i.field0.regA), regB = at(1, i.field0.regB)))
        is Instruction.Reg3 -> Instruction.Reg3(Reg3Insn(i.field0.opcode, at(0, i.field0.regA), at(1, i.field0.regB), at(2, i.field0.regC)))
        is Instruction.RegLiteral -> Instruction.RegLiteral(i.field0.copy(regA = at(0, i.field0.regA), regB = at(1, i.field0.regB)))
        is Instruction.RegString -> Instruction.RegString(i.field0.copy(regA = at(0, i.field0.regA)))
        is Instruction.RegType -> Instruction.RegType(i.field0.copy(regA = at(0, i.field0.regA), regB = at(1, i.field0.regB)))
        is Instruction.RegField -> Instruction.RegField(i.field0.copy(regA = at(0, i.field0.regA), regB = at(1, i.field0.regB)))
        is Instruction.RegHandle -> Instruction.RegHandle(i.field0.copy(regA = at(0, i.field0.regA)))
        is Instruction.RegProto -> Instruction.RegProto(i.field0.copy(regA = at(0, i.field0.regA)))
        is Instruction.Invoke -> Instruction.Invoke(i.field0.copy(registers = list))
        is Instruction.Polymorphic -> Instruction.Polymorphic(i.field0.copy(registers = list))
        is Instruction.Custom -> Instruction.Custom(i.field0.copy(registers = list))
        is Instruction.FilledArray -> Instruction.FilledArray(i.field0.copy(registers = list))
        is Instruction.InvokeRange -> Instruction.InvokeRange(i.field0.copy(startReg = at(0, i.field0.startReg)))
        is Instruction.PolymorphicRange -> Instruction.PolymorphicRange(i.field0.copy(startReg = at(0, i.field0.startReg)))
        is Instruction.CustomRange -> Instruction.CustomRange(i.field0.copy(startReg = at(0, i.field0.startReg)))
        is Instruction.FilledArrayRange -> Instruction.FilledArrayRange(i.field0.copy(startReg = at(0, i.field0.startReg)))
        is Instruction.Branch -> Instruction.Branch(i.field0.copy(regA = at(0, i.field0.regA)))
        is Instruction.Branch2 -> Instruction.Branch2(i.field0.copy(regA = at(0, i.field0.regA), regB = at(1, i.field0.regB)))
        else -> i
    }
}

/** [i] with every register renumbered by [f]. */
internal fun mapRegisters(i: Instruction, f: (Int) -> Int): Instruction = withSlots(i, slots(i).map(f))

/** The branch offset of [i] in list entries, or null when it does not branch. */
internal fun offsetOf(i: Instruction): Int? = when (i) {
    is Instruction.Branch -> i.field0.offset
    is Instruction.Branch0 -> i.field0.offset
    is Instruction.Branch2 -> i.field0.offset
    else -> null
}

internal fun withOffset(i: Instruction, offset: Int): Instruction = when (i) {
    is Instruction.Branch -> Instruction.Branch(i.field0.copy(offset = offset))
    is Instruction.Branch0 -> Instruction.Branch0(i.field0.copy(offset = offset))
    is Instruction.Branch2 -> Instruction.Branch2(i.field0.copy(offset = offset))
    else -> i
}

/** The method an invoke calls, or null. */
internal fun methodRefOf(i: Instruction): MethodRef? = when (i) {
    is Instruction.Invoke -> i.field0.method
    is Instruction.InvokeRange -> i.field0.method
    else -> null
}

internal fun stringOf(i: Instruction): String? = (i as? Instruction.RegString)?.field0?.value

/** The literal a `const*` instruction loads, or null. */
internal fun literalOf(i: Instruction): Long? =
    (i as? Instruction.RegLiteral)?.field0?.takeIf { it.opcode.toInt() in 0x12..0x19 }?.literal

/**
 * Picks the narrowest form for the registers and value that [i] now has: const/4, const/16 or
 * const; const-wide/16, /32 or const-wide; move, move/from16 or move/16 (also -wide and -object).
 */
internal fun fit(i: Instruction): Instruction {
    val op = opcodeOf(i) ?: return i
    if (i is Instruction.RegLiteral && op in 0x12..0x18 && op != 0x15) {
        val (a, v) = i.field0.regA.toInt() to i.field0.literal
        val best = if (op >= 0x16) when (v) {
            in Short.MIN_VALUE..Short.MAX_VALUE -> 0x16
            in Int.MIN_VALUE..Int.MAX_VALUE -> 0x17
            else -> 0x18
        } else when {
            a < 16 && v in -8..7 -> 0x12
            a < 256 && v in Short.MIN_VALUE..Short.MAX_VALUE -> 0x13
            else -> 0x14
        }
        return Instruction.RegLiteral(i.field0.copy(opcode = best.toUShort()))
    }
    if (i is Instruction.Reg2 && op in 0x01..0x09) {
        val family = (op - 1) / 3 * 3 + 1
        val (a, b) = i.field0.regA.toInt() to i.field0.regB.toInt()
        val best = family + if (a < 16 && b < 16) 0 else if (a < 256) 1 else 2
        return Instruction.Reg2(i.field0.copy(opcode = best.toUShort()))
    }
    return i
}

private val SUFFIXES = setOf("4", "16", "32", "high16", "from16", "jumbo", "range", "2addr", "lit8", "lit16")

/** The smali mnemonic of [op]: `CONST_4` is `const/4`, `INVOKE_STATIC_RANGE` is `invoke-static/range`. */
internal fun mnemonic(op: Int): String {
    val name = (Opcode.of(op) ?: fail("no opcode 0x${op.toString(16)}")).name.lowercase().replace('_', '-')
    val last = name.lastIndexOf('-')
    return if (last > 0 && name.substring(last + 1) in SUFFIXES) name.substring(0, last) + "/" + name.substring(last + 1) else name
}

internal fun opcode(mnemonic: String): Int = try {
    Opcode.valueOf(mnemonic.uppercase().replace('-', '_').replace('/', '_')).value
} catch (_: IllegalArgumentException) {
    fail("unknown instruction $mnemonic")
}

internal fun showRef(m: MethodRef) = "${m.definingClass}->${m.name}${m.proto}"

internal fun methodRef(text: String): MethodRef {
    val name = text.substringAfter("->")
    if (!text.contains("->") || !name.contains('(')) fail("bad method reference $text")
    return MethodRef(text.substringBefore("->"), name.substringBefore('('), "(" + name.substringAfter('('))
}

private fun fieldRef(text: String): FieldRef {
    if (!text.contains("->") || !text.contains(':')) fail("bad field reference $text")
    val rest = text.substringAfter("->")
    return FieldRef(text.substringBefore("->"), rest.substringBefore(':'), rest.substringAfter(':'))
}

/**
 * [i] as one line of text. [reg] names a register (`v0`, `p0`); [label] names the target of a
 * branch from its offset. Forms with no text here are written as `.insn` and the hex of their
 * wire record.
 */
internal fun show(i: Instruction, reg: (Int) -> String, label: (Int) -> String): String {
    val op = opcodeOf(i)
    if (op == null || variantOf(op) != i::class) return ".insn " + encode { i.writeTo(it) }.joinToString("") { "%02x".format(it) }
    val regs = slots(i).map(reg)
    val args = when (i) {
        is Instruction.RegLiteral -> regs + i.field0.literal.toString()
        is Instruction.RegString -> regs + quote(i.field0.value)
        is Instruction.RegType -> regs + i.field0.typeDescriptor
        is Instruction.RegField -> regs + i.field0.field.run { "$definingClass->$name:$fieldType" }
        is Instruction.Invoke -> listOf(regs.joinToString(", ", "{", "}"), showRef(i.field0.method))
        is Instruction.InvokeRange ->
            listOf(if (regs.isEmpty()) "{}" else "{${regs.first()} .. ${regs.last()}}", showRef(i.field0.method))
        else -> regs + listOfNotNull(offsetOf(i)?.let(label))
    }
    return (mnemonic(op) + " " + args.joinToString(", ")).trim()
}

/**
 * Reads one instruction line. [reg] resolves `v0`/`p0`; the branch label, if any, comes back
 * beside the instruction (its offset is set once every label of the method is known).
 */
internal fun parseInstruction(line: String, reg: (String) -> Int): Pair<Instruction, String?> {
    if (line.startsWith(".insn ")) {
        val hex = line.substring(6).trim()
        return Instruction.fromReader(WireReader(ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() })) to null
    }
    val op = opcode(line.substringBefore(' '))
    var rest = line.substringAfter(' ', "")
    val text = if (rest.contains('"')) unquote(rest.substring(rest.indexOf('"'))) else null
    if (text != null) rest = rest.substringBefore('"')
    val tokens = rest.split(' ', ',', '{', '}', '\t').filter { it.isNotEmpty() }
    val isReg = Regex("[vp]\\d+")
    val regs = tokens.filter { isReg.matches(it) }.map(reg)
    val more = tokens.filter { !isReg.matches(it) && it != ".." }
    fun r(n: Int) = (regs.getOrNull(n) ?: fail("missing register in: $line")).toUShort()
    fun o(n: Int) = more.getOrNull(n) ?: fail("missing operand in: $line")
    val u = op.toUShort()
    val insn = when (variantOf(op)) {
        Instruction.Simple::class -> Instruction.Simple(SimpleInsn(u))
        Instruction.Reg1::class -> Instruction.Reg1(Reg1Insn(u, r(0)))
        Instruction.Reg2::class -> Instruction.Reg2(Reg2Insn(u, r(0), r(1)))
        Instruction.Reg3::class -> Instruction.Reg3(Reg3Insn(u, r(0), r(1), r(2)))
        Instruction.RegLiteral::class ->
            Instruction.RegLiteral(RegLiteralInsn(u, r(0), if (op >= 0xd0) r(1) else 0u, number(o(0))))
        Instruction.RegString::class -> Instruction.RegString(RegStringInsn(u, r(0), text ?: fail("missing string in: $line")))
        Instruction.RegType::class -> Instruction.RegType(RegTypeInsn(u, r(0), if (op == 0x20 || op == 0x23) r(1) else 0u, o(0)))
        Instruction.RegField::class -> Instruction.RegField(RegFieldInsn(u, r(0), if (op < 0x60) r(1) else 0u, fieldRef(o(0))))
        Instruction.Invoke::class -> Instruction.Invoke(InvokeInsn(u, regs.map { it.toUShort() }.toUShortArray(), methodRef(o(0))))
        Instruction.InvokeRange::class -> {
            val count = if (regs.isEmpty()) 0 else regs.last() - regs.first() + 1
            Instruction.InvokeRange(InvokeRangeInsn(u, regs.firstOrNull()?.toUShort() ?: 0u, count.toUShort(), methodRef(o(0))))
        }
        Instruction.Branch0::class -> Instruction.Branch0(Branch0Insn(u, 0))
        Instruction.Branch::class -> Instruction.Branch(BranchInsn(u, r(0), 0))
        Instruction.Branch2::class -> Instruction.Branch2(Branch2Insn(u, r(0), r(1), 0))
        else -> fail("${mnemonic(op)} is written as .insn <hex>")
    }
    return insn to (if (offsetOf(insn) != null) o(0).removePrefix(":") else null)
}

/** A decimal or `0x` number, optionally negative. */
internal fun number(text: String): Long {
    val negative = text.startsWith("-")
    val digits = text.removePrefix("-")
    val value = (if (digits.startsWith("0x")) digits.substring(2).toULongOrNull(16)?.toLong() else digits.toLongOrNull())
        ?: fail("not a number: $text")
    return if (negative) -value else value
}

internal fun quote(s: String): String = buildString {
    append('"')
    for (c in s) when {
        c == '"' || c == '\\' -> append('\\').append(c)
        c == '\n' -> append("\\n")
        c == '\t' -> append("\\t")
        c < ' ' -> append("\\u%04x".format(c.code))
        else -> append(c)
    }
    append('"')
}

/** Reads a quoted string from the start of [s] (anything after the closing quote is ignored). */
internal fun unquote(s: String): String = buildString {
    var i = 1
    while (i < s.length && s[i] != '"') {
        val c = s[i++]
        if (c != '\\') { append(c); continue }
        when (val e = s[i++]) {
            'n' -> append('\n')
            't' -> append('\t')
            'u' -> { append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
            else -> append(e)
        }
    }
}
