/*
 * Describes a try range as a 12-byte record: a 32-bit start address at offset 0, a 16-bit count at
 * 4, two unused bytes at 6, and a 32-bit handler index at 8. The stream path writes and skips
 * those two bytes explicitly, while the ByteBuffer path uses absolute offsets and leaves them as
 * allocated.
 */
package app.solvotix.patch.types

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class TryItem(
    val startAddr: UInt,
    val insnCount: UShort,
    val handlerIdx: UInt
) {
    internal fun wireSize(): Int = STRUCT_SIZE

    internal fun writeTo(writer: WireWriter) {
        writer.writeU32(startAddr)
        writer.writeU16(insnCount)
        // two padding bytes keep handlerIdx at offset 8
        writer.pad(2).writeU32(handlerIdx)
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
        // Absolute puts leave the buffer position unchanged, so toDirectBuffer returns a buffer
        // still at position 0.
        buffer.putInt(offset + 0, startAddr.toInt())
        buffer.putShort(offset + 4, insnCount.toShort())
        // Bytes 6 and 7 are never written here; a freshly allocated buffer holds zeros there.
        buffer.putInt(offset + 8, handlerIdx.toInt())
    }

    companion object {
        const val STRUCT_SIZE = 12

        internal fun fromReader(reader: WireReader) = TryItem(
                startAddr = reader.readU32(),
                insnCount = reader.readU16(),
                handlerIdx = reader.skip(2).readU32()
        )

        internal fun fromByteArray(bytes: ByteArray): TryItem {
            require(bytes.size == STRUCT_SIZE)
            return fromBuffer(ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()), 0)
        }

        internal fun fromBuffer(buffer: ByteBuffer, offset: Int) = TryItem(
            startAddr = buffer.getInt(offset + 0).toUInt(),
            insnCount = buffer.getShort(offset + 4).toUShort(),
            handlerIdx = buffer.getInt(offset + 8).toUInt()
        )
    }
}
