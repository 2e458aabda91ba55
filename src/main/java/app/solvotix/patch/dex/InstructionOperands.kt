package app.solvotix.patch.dex

import app.solvotix.patch.types.FieldRef
import app.solvotix.patch.types.Instruction
import app.solvotix.patch.types.MethodRef

/** The named opcode; null for data payloads, raw code units and bytes [Opcode] does not name. */
val Instruction.opcode: Opcode?
    get() = Opcode.of(
        when (this) {
            is Instruction.Simple -> field0.opcode
            is Instruction.Reg1 -> field0.opcode
            is Instruction.Reg2 -> field0.opcode
            is Instruction.Reg3 -> field0.opcode
            is Instruction.RegLiteral -> field0.opcode
            is Instruction.RegString -> field0.opcode
            is Instruction.RegType -> field0.opcode
            is Instruction.RegField -> field0.opcode
            is Instruction.RegHandle -> field0.opcode
            is Instruction.RegProto -> field0.opcode
            is Instruction.Invoke -> field0.opcode
            is Instruction.InvokeRange -> field0.opcode
            is Instruction.Polymorphic -> field0.opcode
            is Instruction.PolymorphicRange -> field0.opcode
            is Instruction.Custom -> field0.opcode
            is Instruction.CustomRange -> field0.opcode
            is Instruction.FilledArray -> field0.opcode
            is Instruction.FilledArrayRange -> field0.opcode
            is Instruction.Branch -> field0.opcode
            is Instruction.Branch0 -> field0.opcode
            is Instruction.Branch2 -> field0.opcode
            is Instruction.PackedSwitchData, is Instruction.SparseSwitchData,
            is Instruction.FillArrayData, is Instruction.Raw -> null
        }?.toInt() ?: -1,
    )

/** The method an invoke calls, or null. */
val Instruction.methodRef: MethodRef?
    get() = when (this) {
        is Instruction.Invoke -> field0.method
        is Instruction.InvokeRange -> field0.method
        else -> null
    }

/** The field a field instruction reads or writes, or null. */
val Instruction.fieldRef: FieldRef?
    get() = (this as? Instruction.RegField)?.field0?.field

/** The string a `const-string` loads, or null. */
val Instruction.stringValue: String?
    get() = (this as? Instruction.RegString)?.field0?.value

/** The type a type instruction (`new-instance`, `check-cast`, ...) names, or null. */
val Instruction.typeRef: String?
    get() = (this as? Instruction.RegType)?.field0?.typeDescriptor

/** One argument of an invoke: its first [register] and its [type]. */
data class InvokeArgument(val register: Int, val type: String)
