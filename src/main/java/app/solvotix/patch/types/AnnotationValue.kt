/*
 * Works like an annotation item without visibility: a type name string followed by a counted
 * element list, written by writeTo and rebuilt by fromReader in that order.
 */
package app.solvotix.patch.types

public data class AnnotationValue(
    val annotationType: String,
    val elements: List<AnnotationElement>,
) {
    // 4-byte string length prefix, string bytes, 4-byte element count, elements
    internal fun wireSize(): Int =
        4 +
            Utf8Codec.maxBytes(annotationType) +
            4 +
            elements.sumOf { it.wireSize() }

    internal fun writeTo(writer: WireWriter) {
        writer.writeString(annotationType)
        writer.writeSequence(elements, elements.size) { writer, element -> element.writeTo(writer) }
    }

    /**
     * wireSize only sizes the pooled writer here; the returned array comes from what was written,
     * and the writer is released when use ends.
     */
    internal fun toByteArray(): ByteArray =
        WireWriterPool.acquire(wireSize()).use {
            writeTo(it.writer)
            it.bytes()
        }

    internal companion object {
        internal fun fromReader(reader: WireReader): AnnotationValue =
            AnnotationValue(
                annotationType = reader.readString(),
                elements = reader.readSequence { reader -> AnnotationElement.fromReader(reader) },
            )

        internal fun fromByteArray(bytes: ByteArray): AnnotationValue = fromReader(WireReader(bytes))
    }
}
