/*
 * Encodes and decodes a 4-byte instruction made of an opcode and one register, each an unsigned
 * 16-bit value. It can go through WireReader/WireWriter, or through a ByteBuffer in native byte
 * order with the opcode at offset 0 and regA at offset 2.
 */
package app.solvotix.patch.types

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Single-register instruction: opcode + 1 register (4 bytes).
 */
data class Reg1Insn(
    val opcode: UShort,
    val regA: UShort,
) {
    companion object {
        const val STRUCT_SIZE = 4

        internal fun fromReader(reader: WireReader): Reg1Insn =
            Reg1Insn(opcode = reader.readU16(), regA = reader.readU16())

        internal fun fromByteArray(bytes: ByteArray): Reg1Insn {
            // An array of any other length throws IllegalArgumentException rather than being
            // partly read.
            require(bytes.size == STRUCT_SIZE)
            return fromBuffer(ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()), 0)
        }

        internal fun fromBuffer(buffer: ByteBuffer, offset: Int): Reg1Insn = Reg1Insn(
            opcode = buffer.getShort(offset).toUShort(),
            regA = buffer.getShort(offset + 2).toUShort(),
        )
    }

    internal fun wireSize(): Int = STRUCT_SIZE

    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(opcode); writer.writeU16(regA)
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
        // These are absolute puts, so the buffer's position does not move, and toDirectBuffer
        // returns a buffer still at position 0. toShort keeps the bit pattern, so register 65535
        // is stored as -1.
        buffer.putShort(offset, opcode.toShort())
        buffer.putShort(offset + 2, regA.toShort())
    }
}
