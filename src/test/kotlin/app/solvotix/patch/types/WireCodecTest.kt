package app.solvotix.patch.types

import app.solvotix.patch.native_.BoltFfiErrorBufferException
import app.solvotix.patch.native_.FfiException
import app.solvotix.patch.native_.bridgeCall
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

@OptIn(ExperimentalUnsignedTypes::class)
class WireCodecTest {
    private fun encode(write: (WireWriter) -> Unit): ByteArray =
        WireWriterPool.acquire(0).use { wire -> write(wire.writer); wire.bytes() }

    @Test
    fun `optionals carry a presence byte, sequences a count, strings their UTF-8 byte length`() {
        assertContentEquals(byteArrayOf(0), encode { it.writeOptionalU32(null) })
        assertContentEquals(byteArrayOf(1, 7, 0, 0, 0), encode { it.writeOptionalU32(7u) })
        val bytes = encode { it.writeSequence(listOf("é", "ab"), 2) { w, s -> w.writeString(s) } }
        assertContentEquals(byteArrayOf(2, 0, 0, 0, 2, 0, 0, 0, 0xC3.toByte(), 0xA9.toByte(), 2, 0, 0, 0, 97, 98), bytes)
        val reader = WireReader(bytes + byteArrayOf(1, 1))
        assertEquals(listOf("é", "ab"), reader.readSequence { it.readString() })
        assertEquals(true, reader.readOptionalBool())
    }

    @Test
    fun `every instruction variant round-trips through its tag`() {
        val method = MethodRef("La;", "m", "(I)V")
        val field = FieldRef("La;", "f", "I")
        val handle = HandleRef.Method(MethodHandleRef(null, 1u, method))
        val site = CallSiteRef(PoolOrigin(0u, 3u), handle, "run", "()V", listOf(EncodedVal.IntVal(4)))
        val all = listOf(
            Instruction.Simple(SimpleInsn(0x0eu)), Instruction.Reg1(Reg1Insn(0x0fu, 1u)),
            Instruction.Reg2(Reg2Insn(0x01u, 1u, 2u)), Instruction.Reg3(Reg3Insn(0x90u, 1u, 2u, 3u)),
            Instruction.RegLiteral(RegLiteralInsn(0x18u, 1u, 0u, Long.MIN_VALUE)),
            Instruction.RegString(RegStringInsn(0x1au, 1u, "ad_banner")),
            Instruction.RegType(RegTypeInsn(0x1fu, 1u, 0u, "La;")), Instruction.RegField(RegFieldInsn(0x52u, 1u, 2u, field)),
            Instruction.RegHandle(RegHandleInsn(0xfeu, 1u, handle)), Instruction.RegProto(RegProtoInsn(0xffu, 1u, "()V")),
            Instruction.Invoke(InvokeInsn(0x71u, ushortArrayOf(1u), method)),
            Instruction.InvokeRange(InvokeRangeInsn(0x77u, 4u, 2u, method)),
            Instruction.Polymorphic(PolymorphicInsn(0xfau, method, "()V", ushortArrayOf(1u, 2u))),
            Instruction.PolymorphicRange(PolymorphicRangeInsn(0xfbu, method, "()V", 1u, 2u)),
            Instruction.Custom(CustomInsn(0xfcu, site, ushortArrayOf(3u))),
            Instruction.CustomRange(CustomRangeInsn(0xfdu, site, 3u, 1u)),
            Instruction.FilledArray(FilledArrayInsn(0x24u, ushortArrayOf(1u), "[I")),
            Instruction.FilledArrayRange(FilledArrayRangeInsn(0x25u, 1u, 2u, "[I")),
            Instruction.Branch(BranchInsn(0x38u, 1u, -3)), Instruction.Branch0(Branch0Insn(0x28u, 5)),
            Instruction.Branch2(Branch2Insn(0x32u, 1u, 2u, 9)),
            Instruction.PackedSwitchData(PackedSwitchInsn(10, intArrayOf(1, 2))),
            Instruction.SparseSwitchData(SparseSwitchInsn(intArrayOf(1, 9), intArrayOf(3, 4))),
            Instruction.FillArrayData(FillArrayInsn(4u, byteArrayOf(1, 2, 3, 4))), Instruction.Raw(ushortArrayOf(0x100u, 7u)),
        )
        val tags = all.map { instruction ->
            val bytes = encode { instruction.writeTo(it) }
            val decoded = Instruction.fromReader(WireReader(bytes))
            assertEquals(instruction::class, decoded::class)
            assertContentEquals(bytes, encode { decoded.writeTo(it) })
            WireReader(bytes).readU32()
        }
        assertEquals(all.size, tags.toSet().size)
        assertFailsWith<IllegalArgumentException> { Instruction.fromReader(WireReader(byteArrayOf(99, 0, 0, 0))) }
    }

    @Test
    fun `record vectors are packed without a count prefix`() {
        val hits = listOf(InstructionHit(1u, 2u), InstructionHit(3u, 4u))
        val bytes = DirectVectorCodec.writeRecordList(hits, InstructionHit.STRUCT_SIZE) { hit, buffer, offset -> hit.writeTo(buffer, offset) }
        assertEquals(16, bytes.size)
        assertEquals(hits, DirectVectorCodec.readRecordList(bytes, 8) { buffer, offset -> InstructionHit.fromBuffer(buffer, offset) })
        assertContentEquals(uintArrayOf(1u, 2u, 3u, 4u), DirectVectorCodec.readUIntArray(bytes))
    }

    @Test
    fun `an error buffer becomes an FfiException with its message`() {
        val error = assertFailsWith<FfiException> {
            bridgeCall { throw BoltFfiErrorBufferException(encode { it.writeString("no such class") }) }
        }
        assertEquals("no such class", error.message)
    }
}
