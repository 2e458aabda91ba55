/*
 * Handles a 6-byte record with opcode, regA and regB at offsets 0, 2 and 4. It decodes and encodes
 * the record either through WireReader/WireWriter or through a ByteBuffer in native byte order.
 */
package app.solvotix.patch.types

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Two-register instruction: opcode + 2 registers (6 bytes).
 */
data class Reg2Insn(
    val opcode: UShort,
    val regA: UShort,
    val regB: UShort,
) {
    companion object {
        const val STRUCT_SIZE = 6

        internal fun fromReader(reader: WireReader): Reg2Insn =
            Reg2Insn(opcode = reader.readU16(), regA = reader.readU16(), regB = reader.readU16())

        internal fun fromByteArray(bytes: ByteArray): Reg2Insn {
            // Only an array of exactly 6 bytes is accepted; any other length throws
            // IllegalArgumentException before a buffer is wrapped.
            require(bytes.size == STRUCT_SIZE)
            return fromBuffer(ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()), 0)
        }

        /**
         * The reads use absolute indexes, so the buffer's position is left untouched. The caller
         * must keep offset + 6 within the limit, or getShort throws IndexOutOfBoundsException.
         */
        internal fun fromBuffer(buffer: ByteBuffer, offset: Int): Reg2Insn = Reg2Insn(
            opcode = buffer.getShort(offset).toUShort(),
            regA = buffer.getShort(offset + 2).toUShort(),
            regB = buffer.getShort(offset + 4).toUShort(),
        )
    }

    internal fun wireSize(): Int = STRUCT_SIZE

    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(opcode); writer.writeU16(regA); writer.writeU16(regB)
    }

    internal fun toByteArray(): ByteArray {
        val buffer = ByteBuffer.allocate(wireSize()).order(ByteOrder.nativeOrder())
        writeTo(buffer, 0); return buffer.array()
    }

    internal fun toDirectBuffer(): ByteBuffer {
        val buffer = ByteBuffer.allocateDirect(wireSize()).order(ByteOrder.nativeOrder())
        writeTo(buffer, 0); return buffer
    }

    internal fun writeTo(buffer: ByteBuffer, offset: Int) {
        buffer.putShort(offset, opcode.toShort())
        buffer.putShort(offset + 2, regA.toShort())
        buffer.putShort(offset + 4, regB.toShort())
    }
}
