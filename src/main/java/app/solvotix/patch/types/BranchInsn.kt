/*
 * Encodes an 8-byte single-register branch record and decodes it again, either through
 * WireWriter/WireReader streams or through native-order ByteBuffers with absolute indexes. It has
 * no padding, so the signed offset follows regA directly at byte 4.
 */
package app.solvotix.patch.types

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Single-register branch instruction.
 *
 * ```
 * Offset  Size        Field
 * 0x0000  2 (u16)     opcode
 * 0x0002  2 (u16)     reg_a
 * 0x0004  4 (i32)     offset
 * Total size: 8 bytes
 * ```
 */
data class BranchInsn(
    val opcode: UShort,
    val regA:   UShort,
    val offset: Int,
) {
    internal fun wireSize(): Int = STRUCT_SIZE

    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(opcode)
        writer.writeU16(regA)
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
     * Here offset is the start index and this.offset is the field. Starting at index 16, the
     * fields land at 16, 18 and 20, and the record ends at byte 23. The buffer position is left
     * unchanged.
     */
    internal fun writeTo(buffer: ByteBuffer, offset: Int) {
        buffer.putShort(offset, opcode.toShort())
        buffer.putShort(offset + 2, regA.toShort())
        buffer.putInt(offset + 4, this.offset)
    }

    companion object {
        const val STRUCT_SIZE: Int = 8

        internal fun fromReader(reader: WireReader): BranchInsn {
            val opcode = reader.readU16()
            val regA = reader.readU16()
            val offset = reader.readI32()
            return BranchInsn(opcode, regA, offset)
        }

        internal fun fromByteArray(bytes: ByteArray): BranchInsn {
            // A wrong length throws IllegalArgumentException, because fromBuffer would otherwise
            // read past or short of one record.
            require(bytes.size == STRUCT_SIZE)
            return fromBuffer(ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()), 0)
        }

        internal fun fromBuffer(buffer: ByteBuffer, offset: Int): BranchInsn {
            return BranchInsn(
                opcode = buffer.getShort(offset).toUShort(),
                regA = buffer.getShort(offset + 2).toUShort(),
                offset = buffer.getInt(offset + 4),
            )
        }
    }
}
