/*
 * Encodes and decodes a reference that is either a field handle or a method handle, to and from a
 * binary wire form. Encoding sizes a pooled buffer from wireSize, then writeTo emits the tag and
 * the payload. Decoding reads the tag in fromReader and picks the variant to build.
 */
package app.solvotix.patch.types

sealed class HandleRef {
    internal abstract fun wireSize(): Int
    internal abstract fun writeTo(writer: WireWriter)

    internal fun toByteArray(): ByteArray {
        // The buffer is acquired at the size wireSize reports, and the finally block closes it
        // even when writeTo throws.
        val buffer = WireWriterPool.acquire(wireSize())
        val writer = buffer.writer
        try {
            writeTo(writer)
            return buffer.bytes()
        } finally {
            buffer.close()
        }
    }

    // Each variant is encoded as a u32 tag followed by its payload.
    data class Field(val field0: FieldHandleRef) : HandleRef() {
        /**
         * The 4 counts the u32 tag ahead of the payload, so a 10-byte field handle gives 14.
         */
        override fun wireSize(): Int = 4 + field0.wireSize()

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(0u)
            field0.writeTo(writer)
        }
    }
    data class Method(val field0: MethodHandleRef) : HandleRef() {
        override fun wireSize(): Int = 4 + field0.wireSize()

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(1u)
            field0.writeTo(writer)
        }
    }

    companion object {
        internal fun fromReader(reader: WireReader): HandleRef {
            val tag = reader.readU32()
            // Tags other than 0 and 1 throw IllegalArgumentException.
            return when (tag) {
                0u -> Field(FieldHandleRef.fromReader(reader))
                1u -> Method(MethodHandleRef.fromReader(reader))
                else -> throw IllegalArgumentException("unknown HandleRef tag: $tag")
            }
        }

        internal fun fromByteArray(bytes: ByteArray): HandleRef {
            return fromReader(WireReader(bytes))
        }
    }
}
