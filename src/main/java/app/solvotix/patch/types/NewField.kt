/*
 * Holds a field to be added to a class and converts it to and from a binary form. writeTo writes
 * the name, the type, the access flags and an optional initial value in that order, and fromReader
 * reads them back by position in the same order. toByteArray asks WireWriterPool for a buffer
 * sized by wireSize, writes into it and releases it.
 */
package app.solvotix.patch.types

/** A field to add to a class. */
public data class NewField(
    val name: String,
    val fieldType: String,
    val accessFlags: UInt,
    val initialValue: EncodedVal? = null,
) {
    /**
     * Allows 4 plus the string's maximum UTF-8 size for each string, 4 for the flags, and 1 plus
     * the value's own size for the optional value, which adds nothing when the value is null.
     */
    internal fun wireSize(): Int = 4 +
            Utf8Codec.maxBytes(name) +
            4 +
            Utf8Codec.maxBytes(fieldType) +
            4 +
            1 +
            (initialValue?.wireSize() ?: 0)

    internal fun writeTo(writer: WireWriter) {
        writer.writeString(name)
        writer.writeString(fieldType)
        writer.writeU32(accessFlags)
        writer.writeOptionalValue(initialValue) { w, v -> v.writeTo(w) }
    }

    internal fun toByteArray(): ByteArray {
        val buffer = WireWriterPool.acquire(wireSize())
        val writer = buffer.writer
        try {
            writeTo(writer)
            return buffer.bytes()
        } finally {
            // This runs even when writeTo throws, so the pooled buffer is released on every path
            // after bytes() has been read.
            buffer.close()
        }
    }

    public companion object {
        internal fun fromReader(reader: WireReader): NewField = NewField(
            reader.readString(),
            reader.readString(),
            reader.readU32(),
            reader.readOptionalValue { r -> EncodedVal.fromReader(r) },
        )

        internal fun fromByteArray(bytes: ByteArray): NewField = fromReader(WireReader(bytes))
    }
}
