/*
 * Describes a field selector whose owner, name and type are each optional, and converts it to and
 * from wire bytes with every part written as an optional string.
 */
package app.solvotix.patch.types

/** A selector for matching fields. */
public data class FieldPattern(
    val owner: String? = null,
    val name: String? = null,
    val fieldType: String? = null,
) {
    /**
     * Each part counts one marker byte, plus 4 bytes and Utf8Codec.maxBytes when set; an all-null
     * pattern sizes to 3.
     */
    internal fun wireSize(): Int =
        1 + (owner?.let { 4 + Utf8Codec.maxBytes(it) } ?: 0) +
            1 + (name?.let { 4 + Utf8Codec.maxBytes(it) } ?: 0) +
            1 + (fieldType?.let { 4 + Utf8Codec.maxBytes(it) } ?: 0)

    internal fun writeTo(writer: WireWriter) {
        writer.writeOptionalValue(owner) { w, value -> w.writeString(value) }
        writer.writeOptionalValue(name) { w, value -> w.writeString(value) }
        writer.writeOptionalValue(fieldType) { w, value -> w.writeString(value) }
    }

    internal fun toByteArray(): ByteArray {
        val buffer = WireWriterPool.acquire(wireSize())
        val writer = buffer.writer
        try {
            writeTo(writer)
            return buffer.bytes()
        } finally {
            buffer.close()
        }
    }

    public companion object {
        /**
         * Reads the three optionals in writeTo's order; an absent part decodes back to null.
         */
        internal fun fromReader(reader: WireReader): FieldPattern = FieldPattern(
            owner = reader.readOptionalValue { r -> r.readString() },
            name = reader.readOptionalValue { r -> r.readString() },
            fieldType = reader.readOptionalValue { r -> r.readString() },
        )

        internal fun fromByteArray(bytes: ByteArray): FieldPattern {
            return fromReader(WireReader(bytes))
        }
    }
}
