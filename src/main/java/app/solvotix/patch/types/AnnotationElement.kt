/*
 * Converts a named annotation element to and from wire form: the name string first, then its
 * encoded value.
 */
package app.solvotix.patch.types

public data class AnnotationElement(
    val name: String,
    val value: EncodedVal,
) {
    // 4-byte string length prefix, string bytes, then the encoded value
    internal fun wireSize(): Int = 4 + Utf8Codec.maxBytes(name) + value.wireSize()

    internal fun writeTo(writer: WireWriter) {
        writer.writeString(name)
        value.writeTo(writer)
    }

    /**
     * Borrows a pooled writer sized by wireSize and returns its bytes; use releases the writer
     * even if writing throws.
     */
    internal fun toByteArray(): ByteArray =
        WireWriterPool.acquire(wireSize()).use {
            writeTo(it.writer)
            it.bytes()
        }

    internal companion object {
        internal fun fromReader(reader: WireReader): AnnotationElement =
            AnnotationElement(name = reader.readString(), value = EncodedVal.fromReader(reader))

        internal fun fromByteArray(bytes: ByteArray): AnnotationElement = fromReader(WireReader(bytes))
    }
}
