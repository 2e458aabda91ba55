/*
 * Provides a small DSL that records instruction templates in the order its methods are called.
 * Each method picks an opcode, either fixed, passed in, or derived through the helpers in
 * Encodings.kt from register numbers, literal values or type descriptors. It then wraps the
 * operands in the matching Instruction variant and appends it to one private list. Calling build()
 * last returns a snapshot of that list.
 */
package app.solvotix.patch.dex

import app.solvotix.patch.types.Branch0Insn
import app.solvotix.patch.types.Branch2Insn
import app.solvotix.patch.types.BranchInsn
import app.solvotix.patch.types.FieldRef
import app.solvotix.patch.types.Instruction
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

/**
 * Runs [block] on a fresh [InstructionBuilder] and returns the built instructions.
 */
fun buildInstructions(block: InstructionBuilder.() -> Unit): List<Instruction> =
    InstructionBuilder().apply(block).build()

/**
 * Builds instruction templates for generated code. Registers and branch offsets are left as
 * placeholders (0): the engine binds them from the operands and the target of each template.
 */
class InstructionBuilder internal constructor() {
    // Call order here is instruction order in the result, so branch offsets are counted against
    // this sequence.
    private val instructions = mutableListOf<Instruction>()

    // toList copies, so instructions added after build() do not show up in a list already
    // returned.
    fun build(): List<Instruction> = instructions.toList()

    private fun add(instruction: Instruction) {
        instructions += instruction
    }

    private val Opcode.code: UShort get() = value.toUShort()

    fun reg3(op: Opcode, a: Int, b: Int, c: Int) =
        add(Instruction.Reg3(Reg3Insn(op.code, a.toUShort(), b.toUShort(), c.toUShort())))

    // The opcode depends on both registers and the type: a=2, b=3, "I" gives MOVE, while a=20,
    // b=3, "J" gives MOVE_WIDE + 1.
    fun move(a: Int, b: Int, type: String) =
        add(Instruction.Reg2(Reg2Insn(moveOpcode(a, b, type).code, a.toUShort(), b.toUShort())))

    fun moveResult(a: Int, type: String) = add(Instruction.Reg1(Reg1Insn(moveResultOpcode(type).code, a.toUShort())))

    fun returnVoid() = add(Instruction.Simple(SimpleInsn(Opcode.RETURN_VOID.code)))

    fun returnValue(a: Int) = add(Instruction.Reg1(Reg1Insn(Opcode.RETURN.code, a.toUShort())))

    fun returnWide(a: Int) = add(Instruction.Reg1(Reg1Insn(Opcode.RETURN_WIDE.code, a.toUShort())))

    fun returnObject(a: Int) = add(Instruction.Reg1(Reg1Insn(Opcode.RETURN_OBJECT.code, a.toUShort())))

    // The literal is stored widened to Long, with 0 as the unused second register; a=1, v=-8 gives
    // CONST_4, but a=16, v=-8 gives CONST_16.
    fun constInt(a: Int, v: Int) =
        add(Instruction.RegLiteral(RegLiteralInsn(constIntOpcode(a, v).code, a.toUShort(), 0u, v.toLong())))

    fun constLong(a: Int, v: Long) =
        add(Instruction.RegLiteral(RegLiteralInsn(constLongOpcode(v).code, a.toUShort(), 0u, v)))

    fun constString(a: Int, v: String) =
        add(Instruction.RegString(RegStringInsn(Opcode.CONST_STRING.code, a.toUShort(), v)))

    // check-cast and new-instance use one register, so 0 fills the second slot; instanceOf uses
    // both.
    fun checkCast(a: Int, type: String) =
        add(Instruction.RegType(RegTypeInsn(Opcode.CHECK_CAST.code, a.toUShort(), 0u, type)))

    fun instanceOf(a: Int, b: Int, type: String) =
        add(Instruction.RegType(RegTypeInsn(Opcode.INSTANCE_OF.code, a.toUShort(), b.toUShort(), type)))

    fun newInstance(a: Int, type: String) =
        add(Instruction.RegType(RegTypeInsn(Opcode.NEW_INSTANCE.code, a.toUShort(), 0u, type)))

    fun iget(a: Int, b: Int, f: FieldRef) = field(Opcode.IGET, a, b, f)

    fun iput(a: Int, b: Int, f: FieldRef) = field(Opcode.IPUT, a, b, f)

    // Static accesses have no object register, so 0 is passed in its place.
    fun sget(a: Int, f: FieldRef) = field(Opcode.SGET, a, 0, f)

    fun sput(a: Int, f: FieldRef) = field(Opcode.SPUT, a, 0, f)

    // The plain opcode is shifted by the field's type, so iget on a "J" field emits IGET + 1, and
    // on a "Z" field IGET + 3.
    private fun field(plain: Opcode, a: Int, b: Int, f: FieldRef) =
        add(Instruction.RegField(RegFieldInsn(fieldOpcode(plain, f.fieldType).code, a.toUShort(), b.toUShort(), f)))

    // op is used as given and is not checked; operands are the first register and the count of
    // consecutive registers.
    fun invokeRange(op: Opcode, ref: MethodRef, start: Int, count: Int) =
        add(Instruction.InvokeRange(InvokeRangeInsn(op.code, start.toUShort(), count.toUShort(), ref)))

    fun goto_(off: Int) = add(Instruction.Branch0(Branch0Insn(Opcode.GOTO.code, off)))

    // off is stored unchanged as an Int, here and in the other branch builders.
    fun ifEqz(a: Int, off: Int) = add(Instruction.Branch(BranchInsn(Opcode.IF_EQZ.code, a.toUShort(), off)))

    fun ifNez(a: Int, off: Int) = add(Instruction.Branch(BranchInsn(Opcode.IF_NEZ.code, a.toUShort(), off)))

    fun ifEq(a: Int, b: Int, off: Int) =
        add(Instruction.Branch2(Branch2Insn(Opcode.IF_EQ.code, a.toUShort(), b.toUShort(), off)))

    fun ifNe(a: Int, b: Int, off: Int) =
        add(Instruction.Branch2(Branch2Insn(Opcode.IF_NE.code, a.toUShort(), b.toUShort(), off)))
}
