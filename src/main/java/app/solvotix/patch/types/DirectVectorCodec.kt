package app.solvotix.patch.types

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Raw vectors that cross JNI as plain bytes in native byte order, with no count prefix: the element
 * count is the byte size divided by the record size.
 */
internal object DirectVectorCodec {
    @OptIn(ExperimentalUnsignedTypes::class)
    fun readUIntArray(bytes: ByteArray): UIntArray {
        // A trailing partial record is ignored: 10 bytes give 2 values, and fewer than 4 give an
        // empty array.
        val buffer = wrap(bytes)
        return UIntArray(bytes.size / Int.SIZE_BYTES) { buffer.getInt(it * Int.SIZE_BYTES).toUInt() }
    }

    fun <T> readRecordList(bytes: ByteArray, recordSize: Int, read: (ByteBuffer, Int) -> T): List<T> {
        val buffer = wrap(bytes)
        // Reads go by absolute offset, so the buffer's position never moves; the callback gets the
        // record's start, for example 24 for record 2 of size 12.
        return List(bytes.size / recordSize) { read(buffer, it * recordSize) }
    }

    fun <T> writeRecordList(items: List<T>, recordSize: Int, write: (T, ByteBuffer, Int) -> Unit): ByteArray {
        // A heap buffer, so array() returns exactly items.size * recordSize bytes; any byte a
        // record leaves unwritten stays zero.
        val buffer = ByteBuffer.allocate(items.size * recordSize).order(ByteOrder.nativeOrder())
        items.forEachIndexed { index, item -> write(item, buffer, index * recordSize) }
        return buffer.array()
    }

    /**
     * Native byte order here, unlike WireReader and WireWriter, which are always little-endian.
     */
    private fun wrap(bytes: ByteArray): ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder())
}
