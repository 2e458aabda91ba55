package app.solvotix.patch.types

/**
 * One dex instruction as the bridge carries it: a u32 tag naming the variant, then the variant's
 * record. Tags follow the order of the variants below; [Raw] holds code units that no record
 * describes.
 */
@OptIn(ExperimentalUnsignedTypes::class)
public sealed class Instruction {
    /**
     * A variant's tag is its place in this list, from 0 for Simple to 24 for Raw. writeTo and
     * fromReader must keep the same numbers, and renumbering breaks decoding on the other side of
     * the bridge.
     */
    data class Simple(val field0: SimpleInsn) : Instruction()

    data class Reg1(val field0: Reg1Insn) : Instruction()

    data class Reg2(val field0: Reg2Insn) : Instruction()

    data class Reg3(val field0: Reg3Insn) : Instruction()

    /**
     * Internal variants still take part in the wire format with their own tags; only their
     * visibility is narrower.
     */
    internal data class RegLiteral(val field0: RegLiteralInsn) : Instruction()

    internal data class RegString(val field0: RegStringInsn) : Instruction()

    data class RegType(val field0: RegTypeInsn) : Instruction()

    data class RegField(val field0: RegFieldInsn) : Instruction()

    internal data class RegHandle(val field0: RegHandleInsn) : Instruction()

    internal data class RegProto(val field0: RegProtoInsn) : Instruction()

    data class Invoke(val field0: InvokeInsn) : Instruction()

    data class InvokeRange(val field0: InvokeRangeInsn) : Instruction()

    data class Polymorphic(val field0: PolymorphicInsn) : Instruction()

    data class PolymorphicRange(val field0: PolymorphicRangeInsn) : Instruction()

    data class Custom(val field0: CustomInsn) : Instruction()

    data class CustomRange(val field0: CustomRangeInsn) : Instruction()

    data class FilledArray(val field0: FilledArrayInsn) : Instruction()

    data class FilledArrayRange(val field0: FilledArrayRangeInsn) : Instruction()

    data class Branch(val field0: BranchInsn) : Instruction()

    data class Branch0(val field0: Branch0Insn) : Instruction()

    data class Branch2(val field0: Branch2Insn) : Instruction()

    data class PackedSwitchData(val field0: PackedSwitchInsn) : Instruction()

    data class SparseSwitchData(val field0: SparseSwitchInsn) : Instruction()

    data class FillArrayData(val field0: FillArrayInsn) : Instruction()

    /** Code units of an instruction with no record of its own. */
    data class Raw(val field0: UShortArray) : Instruction()

    /**
     * The leading 4 is the u32 tag. Raw adds its own u32 count and 2 bytes per code unit: 3 units
     * take 4 + 4 + 6 = 14 bytes. As an expression this when must cover every variant, so a new one
     * does not compile until it has a size here.
     */
    internal fun wireSize(): Int = 4 + when (this) {
        is Simple -> field0.wireSize()
        is Reg1 -> field0.wireSize()
        is Reg2 -> field0.wireSize()
        is Reg3 -> field0.wireSize()
        is RegLiteral -> field0.wireSize()
        is RegString -> field0.wireSize()
        is RegType -> field0.wireSize()
        is RegField -> field0.wireSize()
        is RegHandle -> field0.wireSize()
        is RegProto -> field0.wireSize()
        is Invoke -> field0.wireSize()
        is InvokeRange -> field0.wireSize()
        is Polymorphic -> field0.wireSize()
        is PolymorphicRange -> field0.wireSize()
        is Custom -> field0.wireSize()
        is CustomRange -> field0.wireSize()
        is FilledArray -> field0.wireSize()
        is FilledArrayRange -> field0.wireSize()
        is Branch -> field0.wireSize()
        is Branch0 -> field0.wireSize()
        is Branch2 -> field0.wireSize()
        is PackedSwitchData -> field0.wireSize()
        is SparseSwitchData -> field0.wireSize()
        is FillArrayData -> field0.wireSize()
        is Raw -> 4 + field0.size * 2
    }

    internal fun writeTo(writer: WireWriter) {
        // Tag first, then the record, in the order fromReader expects them.
        when (this) {
            is Simple -> { writer.writeU32(0u); field0.writeTo(writer) }
            is Reg1 -> { writer.writeU32(1u); field0.writeTo(writer) }
            is Reg2 -> { writer.writeU32(2u); field0.writeTo(writer) }
            is Reg3 -> { writer.writeU32(3u); field0.writeTo(writer) }
            is RegLiteral -> { writer.writeU32(4u); field0.writeTo(writer) }
            is RegString -> { writer.writeU32(5u); field0.writeTo(writer) }
            is RegType -> { writer.writeU32(6u); field0.writeTo(writer) }
            is RegField -> { writer.writeU32(7u); field0.writeTo(writer) }
            is RegHandle -> { writer.writeU32(8u); field0.writeTo(writer) }
            is RegProto -> { writer.writeU32(9u); field0.writeTo(writer) }
            is Invoke -> { writer.writeU32(10u); field0.writeTo(writer) }
            is InvokeRange -> { writer.writeU32(11u); field0.writeTo(writer) }
            is Polymorphic -> { writer.writeU32(12u); field0.writeTo(writer) }
            is PolymorphicRange -> { writer.writeU32(13u); field0.writeTo(writer) }
            is Custom -> { writer.writeU32(14u); field0.writeTo(writer) }
            is CustomRange -> { writer.writeU32(15u); field0.writeTo(writer) }
            is FilledArray -> { writer.writeU32(16u); field0.writeTo(writer) }
            is FilledArrayRange -> { writer.writeU32(17u); field0.writeTo(writer) }
            is Branch -> { writer.writeU32(18u); field0.writeTo(writer) }
            is Branch0 -> { writer.writeU32(19u); field0.writeTo(writer) }
            is Branch2 -> { writer.writeU32(20u); field0.writeTo(writer) }
            is PackedSwitchData -> { writer.writeU32(21u); field0.writeTo(writer) }
            is SparseSwitchData -> { writer.writeU32(22u); field0.writeTo(writer) }
            is FillArrayData -> { writer.writeU32(23u); field0.writeTo(writer) }
            is Raw -> { writer.writeU32(24u); writer.writeUShortArray(field0) }
        }
    }

    public companion object {
        /**
         * The tag is read first and picks the record reader. A tag past 24 throws rather than
         * guessing a layout, leaving the reader just after the tag.
         */
        internal fun fromReader(reader: WireReader): Instruction = when (val tag = reader.readU32()) {
            0u -> Simple(SimpleInsn.fromReader(reader))
            1u -> Reg1(Reg1Insn.fromReader(reader))
            2u -> Reg2(Reg2Insn.fromReader(reader))
            3u -> Reg3(Reg3Insn.fromReader(reader))
            4u -> RegLiteral(RegLiteralInsn.fromReader(reader))
            5u -> RegString(RegStringInsn.fromReader(reader))
            6u -> RegType(RegTypeInsn.fromReader(reader))
            7u -> RegField(RegFieldInsn.fromReader(reader))
            8u -> RegHandle(RegHandleInsn.fromReader(reader))
            9u -> RegProto(RegProtoInsn.fromReader(reader))
            10u -> Invoke(InvokeInsn.fromReader(reader))
            11u -> InvokeRange(InvokeRangeInsn.fromReader(reader))
            12u -> Polymorphic(PolymorphicInsn.fromReader(reader))
            13u -> PolymorphicRange(PolymorphicRangeInsn.fromReader(reader))
            14u -> Custom(CustomInsn.fromReader(reader))
            15u -> CustomRange(CustomRangeInsn.fromReader(reader))
            16u -> FilledArray(FilledArrayInsn.fromReader(reader))
            17u -> FilledArrayRange(FilledArrayRangeInsn.fromReader(reader))
            18u -> Branch(BranchInsn.fromReader(reader))
            19u -> Branch0(Branch0Insn.fromReader(reader))
            20u -> Branch2(Branch2Insn.fromReader(reader))
            21u -> PackedSwitchData(PackedSwitchInsn.fromReader(reader))
            22u -> SparseSwitchData(SparseSwitchInsn.fromReader(reader))
            23u -> FillArrayData(FillArrayInsn.fromReader(reader))
            // Raw is the one variant without a record type: a u32 count, then that many u16 code
            // units, matching writeUShortArray.
            24u -> Raw(reader.readUShortArray())
            else -> throw IllegalArgumentException("unknown Instruction tag: $tag")
        }
    }
}
