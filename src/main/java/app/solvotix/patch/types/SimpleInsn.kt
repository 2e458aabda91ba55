/*
 * Encodes and decodes a single 16-bit opcode, either through the WireWriter/WireReader stream pair
 * or as a fixed two-byte ByteBuffer image in the host's native byte order, so the byte layout
 * depends on the machine.
 */
package app.solvotix.patch.types

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class SimpleInsn(val opcode: UShort) {
    internal fun wireSize(): Int = STRUCT_SIZE

    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(opcode)
    }

    internal fun toByteArray(): ByteArray {
        val buf = ByteBuffer.allocate(STRUCT_SIZE).order(ByteOrder.nativeOrder())
        writeTo(buf, 0)
        return buf.array()
    }

    internal fun toDirectBuffer(): ByteBuffer {
        val buf = ByteBuffer.allocateDirect(STRUCT_SIZE).order(ByteOrder.nativeOrder())
        writeTo(buf, 0)
        return buf
    }

    internal fun writeTo(buffer: ByteBuffer, offset: Int) {
        // The opcode's bits are stored unchanged: 0xFFFF becomes the short -1, and fromBuffer
        // turns it back into 0xFFFF.
        buffer.putShort(offset + 0, opcode.toShort())
    }

    companion object {
        const val STRUCT_SIZE = 2

        internal fun fromReader(reader: WireReader) = SimpleInsn(
                opcode = reader.readU16()
        )

        internal fun fromByteArray(bytes: ByteArray): SimpleInsn {
            // Any length other than two bytes fails with IllegalArgumentException before decoding
            // starts.
            require(bytes.size == STRUCT_SIZE)
            return fromBuffer(ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()), 0)
        }

        internal fun fromBuffer(buffer: ByteBuffer, offset: Int) = SimpleInsn(
            opcode = buffer.getShort(offset + 0).toUShort()
        )
    }
}
