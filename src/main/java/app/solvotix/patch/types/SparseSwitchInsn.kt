/*
 * Holds parallel key and target arrays for a sparse switch and moves them to and from the wire as
 * two length-prefixed int arrays, keys first. Serialization borrows a pooled writer sized by
 * wireSize and releases it even on failure, while decoding reads the arrays back in the same
 * order.
 */
package app.solvotix.patch.types

data class SparseSwitchInsn(
    val keys: IntArray,
    val targets: IntArray,
) {
    /**
     * Example: three keys and three targets give (4 + 12) + (4 + 12) = 32 bytes.
     */
    internal fun wireSize(): Int {
        var size = 0
        // each array is written as a 4-byte length followed by its elements
        size += 4 + keys.size * 4
        size += 4 + targets.size * 4
        return size
    }

    internal fun writeTo(writer: WireWriter) {
        writer.writeIntArray(keys)
        writer.writeIntArray(targets)
    }

    internal fun toByteArray(): ByteArray {
        val buf = WireWriterPool.acquire(wireSize())
        val writer = buf.writer
        try {
            writeTo(writer)
            // bytes() is evaluated before the finally block closes the pooled buffer, so the
            // result is taken while the buffer is still held.
            return buf.bytes()
        } finally {
            buf.close()
        }
    }

    /** Arrays compare by content, so a decoded copy equals its original. */
    override fun equals(other: Any?): Boolean =
        other is SparseSwitchInsn && keys.contentEquals(other.keys) && targets.contentEquals(other.targets)

    /**
     * Combines the content hashes so that objects that are equal by content also hash alike.
     */
    override fun hashCode(): Int = listOf(keys.contentHashCode(), targets.contentHashCode()).hashCode()

    companion object {
        internal fun fromReader(reader: WireReader) = SparseSwitchInsn(
                keys = reader.readIntArray(),
                targets = reader.readIntArray()
        )

        internal fun fromByteArray(bytes: ByteArray): SparseSwitchInsn {
            return fromReader(WireReader(bytes))
        }
    }
}
