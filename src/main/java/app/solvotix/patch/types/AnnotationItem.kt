/*
 * Represents an annotation with a visibility, a type name and elements, and converts it to and
 * from wire form. writeTo and fromReader must keep the same field order: the visibility byte, then
 * the type string, then the counted elements.
 */
package app.solvotix.patch.types

public data class AnnotationItem(
    val visibility: UByte,
    val annotationType: String,
    val elements: List<AnnotationElement>,
) {
    // 1-byte visibility and 4-byte string length prefix, string bytes, 4-byte element count, elements
    internal fun wireSize(): Int =
        5 +
            Utf8Codec.maxBytes(annotationType) +
            4 +
            elements.sumOf { it.wireSize() }

    internal fun writeTo(writer: WireWriter) {
        writer.writeU8(visibility)
        writer.writeString(annotationType)
        // The element count goes before the elements, so readSequence in fromReader knows how many
        // to read; an empty list writes only the count.
        writer.writeSequence(elements, elements.size) { writer, element -> element.writeTo(writer) }
    }

    internal fun toByteArray(): ByteArray =
        WireWriterPool.acquire(wireSize()).use {
            writeTo(it.writer)
            it.bytes()
        }

    internal companion object {
        internal fun fromReader(reader: WireReader): AnnotationItem =
            AnnotationItem(
                visibility = reader.readU8(),
                annotationType = reader.readString(),
                elements = reader.readSequence { reader -> AnnotationElement.fromReader(reader) },
            )

        internal fun fromByteArray(bytes: ByteArray): AnnotationItem = fromReader(WireReader(bytes))
    }
}
