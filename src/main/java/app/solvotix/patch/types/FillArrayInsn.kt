package app.solvotix.patch.types

/**
 * Java-side representation of Dalvik's `fill-array-data` instruction.
 */
data class FillArrayInsn(val elementWidth: UShort, val data: ByteArray) {
    // 2-byte element width plus a 4-byte length prefix for the data.
    internal fun wireSize(): Int = 6 + data.size

    internal fun writeTo(writer: WireWriter) {
        // Width goes first; fromReader reads it before the length-prefixed data.
        writer.writeU16(elementWidth); writer.writeBytes(data)
    }

    /**
     * For example, 8 data bytes give a 14-byte buffer: 2 for the width, 4 for the length and 8 for
     * the data.
     */
    internal fun toByteArray(): ByteArray {
        val buf = WireWriterPool.acquire(wireSize())
        val writer = buf.writer
        try { writeTo(writer); return buf.bytes() } finally { buf.close() }
    }

    /** Arrays compare by content, so a decoded copy equals its original. */
    override fun equals(other: Any?): Boolean =
        other is FillArrayInsn && elementWidth == other.elementWidth && data.contentEquals(other.data)

    override fun hashCode(): Int = listOf(elementWidth, data.contentHashCode()).hashCode()

    companion object {
        internal fun fromReader(reader: WireReader): FillArrayInsn = FillArrayInsn(
            elementWidth = reader.readU16(),
            data = reader.readBytes(),
        )

        /**
         * Any bytes beyond the data block are not checked.
         */
        internal fun fromByteArray(bytes: ByteArray): FillArrayInsn {
            return fromReader(WireReader(bytes))
        }
    }
}
