/*
 * Serializes a name/value string pair as two length-prefixed strings through a pooled writer and
 * reads them back in the same order.
 */
package app.solvotix.patch.types

data class StyleItem(val name: String, val value: String) {
    /**
     * This is an upper bound, not an exact length: a 5-char name and a 2-char value reserve (4 +
     * 15) + (4 + 6) = 29 bytes.
     */
    internal fun wireSize(): Int {
        var size = 0
        // each string is a 4-byte length prefix plus its worst-case UTF-8 size
        size += 4 + Utf8Codec.maxBytes(name)
        size += 4 + Utf8Codec.maxBytes(value)
        return size
    }

    internal fun writeTo(writer: WireWriter) {
        writer.writeString(name)
        writer.writeString(value)
    }

    internal fun toByteArray(): ByteArray {
        val buf = WireWriterPool.acquire(wireSize())
        val writer = buf.writer
        try {
            // The field order here must match fromReader, which reads name first and value second.
            writeTo(writer)
            return buf.bytes()
        } finally {
            buf.close()
        }
    }

    companion object {
        internal fun fromReader(reader: WireReader) = StyleItem(
            name = reader.readString(), value = reader.readString()
        )

        internal fun fromByteArray(bytes: ByteArray): StyleItem {
            return fromReader(WireReader(bytes))
        }
    }
}
