/*
 * Encodes and decodes a field reference as three length-prefixed strings in a fixed order:
 * defining class, name, then field type. toByteArray sizes a pooled buffer from wireSize, writes
 * through writeTo and closes the buffer in a finally block, while fromByteArray reads the strings
 * back in the same order.
 */
package app.solvotix.patch.types

/**
 * A field reference: owner class, field name, and field type.
 */
data class FieldRef(
    val definingClass: String,
    val name: String,
    val fieldType: String,
) {

    // Each string is written with a 4-byte length prefix.
    internal fun wireSize(): Int =
        4 +
            Utf8Codec.maxBytes(definingClass) +
            4 +
            Utf8Codec.maxBytes(name) +
            4 +
            Utf8Codec.maxBytes(fieldType)

    internal fun writeTo(writer: WireWriter) {
        writer.writeString(definingClass); writer.writeString(name); writer.writeString(fieldType)
    }

    internal fun toByteArray(): ByteArray {
        val buf = WireWriterPool.acquire(wireSize())
        val writer = buf.writer
        try { writeTo(writer); return buf.bytes() } finally { buf.close() }
    }

    companion object {
        /**
         * The read order must match writeTo, because a swapped readString call would silently mix
         * up the fields.
         */
        internal fun fromReader(reader: WireReader): FieldRef = FieldRef(
            definingClass = reader.readString(),
            name = reader.readString(),
            fieldType = reader.readString(),
        )

        internal fun fromByteArray(bytes: ByteArray): FieldRef {
            return fromReader(WireReader(bytes))
        }
    }
}
