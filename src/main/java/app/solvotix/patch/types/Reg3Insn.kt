/*
 * Handles an 8-byte record: an opcode and three registers, all unsigned 16-bit, at offsets 0, 2, 4
 * and 6. The record is read and written either through WireReader/WireWriter or through a
 * ByteBuffer in native byte order.
 */
package app.solvotix.patch.types

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Three-register instruction: opcode + 3 registers (8 bytes).
 */
data class Reg3Insn(
    val opcode: UShort,
    val regA: UShort,
    val regB: UShort,
    val regC: UShort,
) {
    companion object {
        /**
         * wireSize returns this constant, so toByteArray and toDirectBuffer allocate exactly the
         * space that writeTo fills.
         */
        const val STRUCT_SIZE = 8

        internal fun fromReader(reader: WireReader): Reg3Insn = Reg3Insn(
            opcode = reader.readU16(), regA = reader.readU16(),
            regB = reader.readU16(), regC = reader.readU16(),
        )

        internal fun fromByteArray(bytes: ByteArray): Reg3Insn {
            require(bytes.size == STRUCT_SIZE)
            return fromBuffer(ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()), 0)
        }

        internal fun fromBuffer(buffer: ByteBuffer, offset: Int): Reg3Insn = Reg3Insn(
            opcode = buffer.getShort(offset).toUShort(),
            regA = buffer.getShort(offset + 2).toUShort(),
            regB = buffer.getShort(offset + 4).toUShort(),
            regC = buffer.getShort(offset + 6).toUShort(),
        )
    }

    internal fun wireSize(): Int = STRUCT_SIZE

    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(opcode); writer.writeU16(regA)
        writer.writeU16(regB); writer.writeU16(regC)
    }

    internal fun toByteArray(): ByteArray {
        val buffer = ByteBuffer.allocate(wireSize()).order(ByteOrder.nativeOrder())
        writeTo(buffer, 0); return buffer.array()
    }

    internal fun toDirectBuffer(): ByteBuffer {
        val buffer = ByteBuffer.allocateDirect(wireSize()).order(ByteOrder.nativeOrder())
        writeTo(buffer, 0); return buffer
    }

    /**
     * With offset 8 in a 16-byte buffer, the fields land at 8, 10, 12 and 14, which fills it to
     * the end. With offset 9, the last putShort throws after the first three have been written.
     */
    internal fun writeTo(buffer: ByteBuffer, offset: Int) {
        buffer.putShort(offset, opcode.toShort())
        buffer.putShort(offset + 2, regA.toShort())
        buffer.putShort(offset + 4, regB.toShort())
        buffer.putShort(offset + 6, regC.toShort())
    }
}
