/*
 * Extension properties on Instruction that read register operands and invoke argument types by
 * matching each instruction variant. The register accessors return raw operand slots, and
 * invokeRegisters flattens both the listed and the range invoke forms into one register list;
 * referencedRegisters reuses it for InvokeRange. invokeArgumentTypes builds the argument
 * descriptor list from the method reference or prototype. arguments joins these two lists, walking
 * the registers word by word so that each type is paired with the register where its value starts.
 */
package app.solvotix.patch.dex

import app.solvotix.patch.types.Instruction

/** First register operand (A) as an unsigned index, or null for variants without one. */
val Instruction.regA: Int?
    get() = when (this) {
        is Instruction.Reg1 -> field0.regA.toInt()
        is Instruction.RegHandle -> field0.regA.toInt()
        is Instruction.RegProto -> field0.regA.toInt()
        is Instruction.Reg2 -> field0.regA.toInt()
        is Instruction.Reg3 -> field0.regA.toInt()
        is Instruction.RegLiteral -> field0.regA.toInt()
        is Instruction.RegString -> field0.regA.toInt()
        is Instruction.RegType -> field0.regA.toInt()
        is Instruction.RegField -> field0.regA.toInt()
        is Instruction.Branch -> field0.regA.toInt()
        is Instruction.Branch2 -> field0.regA.toInt()
        else -> null
    }

/** Second register operand (B), for the variants that define one. see [regA]. */
val Instruction.regB: Int?
    get() = when (this) {
        is Instruction.Reg2 -> field0.regB.toInt()
        is Instruction.Reg3 -> field0.regB.toInt()
        is Instruction.RegLiteral -> field0.regB.toInt()
        is Instruction.RegType -> field0.regB.toInt()
        is Instruction.RegField -> field0.regB.toInt()
        is Instruction.Branch2 -> field0.regB.toInt()
        else -> null
    }

/** Third register operand (C), for [Instruction.Reg3] only. see [regA]. */
val Instruction.regC: Int?
    get() = (this as? Instruction.Reg3)?.field0?.regC?.toInt()

/**
 * Every register slot this instruction names, in operand order.
 *
 * Instructions without register operands yield an empty list.
 */
val Instruction.referencedRegisters: List<Int>
    get() = when (this) {
        is Instruction.Simple,
        is Instruction.Branch0,
        is Instruction.PackedSwitchData,
        is Instruction.SparseSwitchData,
        is Instruction.FillArrayData,
        is Instruction.Raw -> emptyList()
        is Instruction.Reg1 -> listOf(field0.regA.toInt())
        is Instruction.RegHandle -> listOf(field0.regA.toInt())
        is Instruction.RegProto -> listOf(field0.regA.toInt())
        is Instruction.Reg2 -> listOf(field0.regA.toInt(), field0.regB.toInt())
        is Instruction.Reg3 -> listOf(field0.regA.toInt(), field0.regB.toInt(), field0.regC.toInt())
        is Instruction.RegLiteral -> listOf(field0.regA.toInt(), field0.regB.toInt())
        is Instruction.RegString -> listOf(field0.regA.toInt())
        is Instruction.RegType -> listOf(field0.regA.toInt(), field0.regB.toInt())
        is Instruction.RegField -> listOf(field0.regA.toInt(), field0.regB.toInt())
        is Instruction.Invoke -> field0.registers.map { it.toInt() }
        is Instruction.Polymorphic -> field0.registers.map { it.toInt() }
        is Instruction.Custom -> field0.registers.map { it.toInt() }
        is Instruction.PolymorphicRange -> (field0.startReg.toInt() until field0.startReg.toInt() + field0.regCount.toInt()).toList()
        is Instruction.CustomRange -> (field0.startReg.toInt() until field0.startReg.toInt() + field0.regCount.toInt()).toList()
        is Instruction.InvokeRange -> invokeRegisters ?: emptyList()
        is Instruction.Branch -> listOf(field0.regA.toInt())
        is Instruction.Branch2 -> listOf(field0.regA.toInt(), field0.regB.toInt())
        is Instruction.FilledArray -> field0.registers.map { it.toInt() }
        is Instruction.FilledArrayRange -> (field0.startReg.toInt() until field0.startReg.toInt() + field0.regCount.toInt()).toList()
    }

/**
 * Registers consumed by an invoke, expanded from either the five-register or range form.
 *
 * Non-invoke instructions return null.
 */
val Instruction.invokeRegisters: List<Int>?
    get() = when (this) {
        is Instruction.Invoke -> field0.registers.map { it.toInt() }
        is Instruction.Polymorphic -> field0.registers.map { it.toInt() }
        is Instruction.Custom -> field0.registers.map { it.toInt() }
        is Instruction.PolymorphicRange -> (field0.startReg.toInt() until field0.startReg.toInt() + field0.regCount.toInt()).toList()
        is Instruction.CustomRange -> (field0.startReg.toInt() until field0.startReg.toInt() + field0.regCount.toInt()).toList()
        is Instruction.InvokeRange -> (field0.startReg.toInt() until field0.startReg.toInt() + field0.regCount.toInt()).toList()
        else -> null
    }

/**
 * Descriptor types of an invoke's arguments, including the receiver for non-static
 * method calls; null for non-invoke instructions.
 */
val Instruction.invokeArgumentTypes: List<String>?
    get() = when (this) {
        is Instruction.Polymorphic -> listOf(field0.method.definingClass) + parseParameterTypes(field0.proto)
        is Instruction.PolymorphicRange -> listOf(field0.method.definingClass) + parseParameterTypes(field0.proto)
        is Instruction.Custom -> parseParameterTypes(field0.callSite.proto)
        is Instruction.CustomRange -> parseParameterTypes(field0.callSite.proto)
        else -> methodRef?.let { method ->
            buildList {
                // The receiver is added for every invoke opcode except the two static ones, so a
                // virtual call to a method taking one parameter yields the defining class followed
                // by that parameter type.
                if (opcode != Opcode.INVOKE_STATIC && opcode != Opcode.INVOKE_STATIC_RANGE) {
                    add(method.definingClass)
                }
                // Parameters follow the receiver so that the list order matches the order of the
                // invoke's registers.
                addAll(method.parameterTypes)
            }
        }
    }

/**
 * Pairs each invoke argument type with its first register, checking the word count
 * and that wide arguments occupy consecutive registers.
 */
fun Instruction.arguments(label: String): List<InvokeArgument> {
    // A non-invoke instruction fails here with an IllegalArgumentException carrying the caller's
    // label.
    val types = requireNotNull(invokeArgumentTypes) {
        "$label: instruction is not an invoke, so it passes no arguments"
    }
    // When no register list is available, an empty list is used, so the count check below passes
    // only if the types total zero words.
    val registers = invokeRegisters ?: emptyList()
    // The summed word widths of the types must equal the register count; for example, a one-word
    // receiver and a two-word argument need exactly three registers, and any other count is
    // rejected before indexing.
    require(types.sumOf { it.registerWordCount() } == registers.size) {
        "$label: malformed invoke argument word count"
    }

    // Cursor into registers marking the first word of the current argument, advanced by each
    // argument's width.
    var word = 0
    return types.map { type ->
        val register = registers[word]
        // The width decides whether the argument spans one register or two.
        val width = type.registerWordCount()
        // A two-word argument must sit in a register pair, so with registers 3, 7 and 8 the wide
        // argument at 7 passes because 8 follows it, while 3, 7 and 9 would be rejected.
        if (width == 2) require(registers[word + 1] == register + 1) {
            "$label: nonconsecutive wide argument"
        }
        // Advancing by the width skips the second word of a wide argument, so the next argument
        // starts after it.
        word += width
        // Only the first register of each argument is kept, and the second register of a wide pair
        // is implied by the check above.
        InvokeArgument(register, type)
    }
}
