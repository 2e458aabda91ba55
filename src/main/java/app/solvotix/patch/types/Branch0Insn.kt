/*
 * Encodes an instruction as a fixed 8-byte record: a 16-bit opcode at 0, two pad bytes, then a
 * 32-bit signed offset at 4. It can go through a WireWriter or straight into a native-order
 * ByteBuffer.
 */
package app.solvotix.patch.types

import java.nio.ByteBuffer
import java.nio.ByteOrder

public data class Branch0Insn internal constructor(
    val opcode: UShort,
    val offset: Int,
) {
    internal fun wireSize(): Int = STRUCT_SIZE

    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(opcode)
        writer.pad(2).writeI32(offset)
    }

    internal fun toByteArray(): ByteArray {
        val buffer =
            ByteBuffer.allocate(STRUCT_SIZE)
                .order(ByteOrder.nativeOrder())
        // Absolute puts leave the buffer's position at 0, and the two pad bytes stay zero from
        // allocation.
        writeTo(buffer, 0)
        return buffer.array()
    }

    internal fun toDirectBuffer(): ByteBuffer {
        val buffer =
            ByteBuffer.allocateDirect(STRUCT_SIZE)
                .order(ByteOrder.nativeOrder())
        writeTo(buffer, 0)
        return buffer
    }

    internal fun writeTo(
        buffer: ByteBuffer,
        offset: Int,
    ) {
        // Opcodes above 0x7FFF turn negative as shorts, e.g. 0xFFFF puts -1, which fromBuffer's
        // toUShort turns back into 65535.
        buffer.putShort(offset, opcode.toShort())
        buffer.putInt(offset + 4, this.offset)
    }

    internal companion object {
        internal const val STRUCT_SIZE = 8

        internal fun fromReader(reader: WireReader): Branch0Insn {
            val opcode = reader.readU16()
            val offset = reader.skip(2).readI32()
            return Branch0Insn(opcode = opcode, offset = offset)
        }

        internal fun fromByteArray(bytes: ByteArray): Branch0Insn {
            // Any length other than 8 throws IllegalArgumentException before the buffer is read.
            require(bytes.size == STRUCT_SIZE)
            return fromBuffer(ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()), 0)
        }

        internal fun fromBuffer(
            buffer: ByteBuffer,
            offset: Int,
        ): Branch0Insn =
            Branch0Insn(
                opcode = buffer.getShort(offset).toUShort(),
                offset = buffer.getInt(offset + 4),
            )
    }
}
