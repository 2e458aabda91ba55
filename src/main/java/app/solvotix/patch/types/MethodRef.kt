/*
 * Converts a method reference to and from three length-prefixed strings, in the order defining
 * class, name, proto. wireSize sizes a pooled buffer that toByteArray fills through writeTo, and
 * fromReader reads the strings back in that order.
 */
package app.solvotix.patch.types

data class MethodRef(
    val definingClass: String,
    val name: String,
    val proto: String,
) {
    // Each string is encoded with a 4-byte length prefix.
    internal fun wireSize(): Int {
        // The fixed part is 12 bytes; if each maxBytes bound were 10, the total would be 42.
        var n = 0
        n += 4 + Utf8Codec.maxBytes(definingClass)
        n += 4 + Utf8Codec.maxBytes(name)
        n += 4 + Utf8Codec.maxBytes(proto)
        return n
    }

    /**
     * fromReader depends on this exact order, because the strings carry no field tags.
     */
    internal fun writeTo(writer: WireWriter) {
        writer.writeString(definingClass)
        writer.writeString(name)
        writer.writeString(proto)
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

    companion object {
        internal fun fromReader(reader: WireReader): MethodRef {
            return MethodRef(
                definingClass = reader.readString(),
                name = reader.readString(),
                proto = reader.readString(),
            )
        }

        internal fun fromByteArray(bytes: ByteArray): MethodRef {
            return fromReader(WireReader(bytes))
        }
    }
}
