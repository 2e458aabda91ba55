/*
 * Encodes a 12-byte two-register branch record and decodes it again, either through the streaming
 * WireWriter/WireReader pair or through native-order ByteBuffers indexed absolutely. Both paths
 * keep the same field order: opcode, regA, regB, two padding bytes, then the signed offset, and
 * neither reads the padding back.
 */
package app.solvotix.patch.types

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Two-register branch instruction.
 *
 * ```
 * Offset  Size        Field
 * 0x0000  2 (u16)     opcode
 * 0x0002  2 (u16)     reg_a
 * 0x0004  2 (u16)     reg_b
 * 0x0006  2 (u16)     _pad
 * 0x0008  4 (i32)     offset
 * Total size: 12 bytes
 * ```
 */
data class Branch2Insn(
    val opcode: UShort,
    val regA:   UShort,
    val regB:   UShort,
    val offset: Int,
) {
    internal fun wireSize(): Int = STRUCT_SIZE

    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(opcode)
        writer.writeU16(regA)
        writer.writeU16(regB)
        // Skipping two bytes puts offset at byte 8, the same place the buffer methods use.
        writer.pad(2)
        writer.writeI32(offset)
    }

    internal fun toByteArray(): ByteArray {
        val buffer = ByteBuffer.allocate(STRUCT_SIZE).order(ByteOrder.nativeOrder())
        writeTo(buffer, 0)
        return buffer.array()
    }

    internal fun toDirectBuffer(): ByteBuffer {
        val buffer = ByteBuffer.allocateDirect(STRUCT_SIZE).order(ByteOrder.nativeOrder())
        writeTo(buffer, 0)
        return buffer
    }

    /**
     * Absolute puts leave the buffer position unchanged and never touch bytes offset+6 and
     * offset+7, so a reused buffer keeps whatever was there. For offset 24 the record fills bytes
     * 24 to 35, with this.offset stored at 32.
     */
    internal fun writeTo(buffer: ByteBuffer, offset: Int) {
        buffer.putShort(offset, opcode.toShort())
        buffer.putShort(offset + 2, regA.toShort())
        buffer.putShort(offset + 4, regB.toShort())
        buffer.putInt(offset + 8, this.offset)
    }

    companion object {
        const val STRUCT_SIZE: Int = 12

        internal fun fromReader(reader: WireReader): Branch2Insn {
            val opcode = reader.readU16()
            val regA = reader.readU16()
            val regB = reader.readU16()
            reader.skip(2)
            val offset = reader.readI32()
            return Branch2Insn(opcode, regA, regB, offset)
        }

        internal fun fromByteArray(bytes: ByteArray): Branch2Insn {
            // Any length other than exactly 12 throws IllegalArgumentException before decoding
            // starts.
            require(bytes.size == STRUCT_SIZE)
            return fromBuffer(ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()), 0)
        }

        internal fun fromBuffer(buffer: ByteBuffer, offset: Int): Branch2Insn {
            return Branch2Insn(
                opcode = buffer.getShort(offset).toUShort(),
                regA = buffer.getShort(offset + 2).toUShort(),
                regB = buffer.getShort(offset + 4).toUShort(),
                offset = buffer.getInt(offset + 8),
            )
        }
    }
}
