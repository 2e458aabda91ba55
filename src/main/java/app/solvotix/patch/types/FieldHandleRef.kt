/*
 * Converts a field handle reference to and from wire bytes: wireSize sizes a pooled buffer,
 * writeTo fills it, and fromReader reads back in writeTo's order.
 */
package app.solvotix.patch.types

/**
 * A reference to a [field] together with its handle [kind] and an optional pool [origin].
 */
public data class FieldHandleRef(
    val origin: PoolOrigin? = null,
    val kind: UShort,
    val field: FieldRef,
) {
    /**
     * One byte marks the optional origin, then its size if present, two for the U16 kind, then the
     * field; no origin gives 3 + field.wireSize().
     */
    internal fun wireSize(): Int =
        1 + (origin?.let { it.wireSize() } ?: 0) + 2 + field.wireSize()

    internal fun writeTo(writer: WireWriter) {
        writer.writeOptionalValue(origin) { w, value -> value.writeTo(w) }
        writer.writeU16(kind)
        field.writeTo(writer)
    }

    internal fun toByteArray(): ByteArray {
        val buffer = WireWriterPool.acquire(wireSize())
        val writer = buffer.writer
        try {
            writeTo(writer)
            return buffer.bytes()
        } finally {
            // Returns the buffer to the pool even when writeTo throws.
            buffer.close()
        }
    }

    public companion object {
        internal fun fromReader(reader: WireReader): FieldHandleRef = FieldHandleRef(
            origin = reader.readOptionalValue { r -> PoolOrigin.fromReader(r) },
            kind = reader.readU16(),
            field = FieldRef.fromReader(reader),
        )

        internal fun fromByteArray(bytes: ByteArray): FieldHandleRef {
            return fromReader(WireReader(bytes))
        }
    }
}
