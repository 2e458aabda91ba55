/*
 * Pairs an exception type name with a 32-bit handler address and serializes them as a
 * length-prefixed string followed by the address, using a pooled writer.
 */
package app.solvotix.patch.types

data class TypedCatch(val exceptionType: String, val addr: UInt) {
    internal fun wireSize(): Int {
        var size = 0
        // Example: "Foo" reserves 4 + 9 = 13 bytes, and the address adds 4 more, for 17 in total.
        size += 4 + Utf8Codec.maxBytes(exceptionType)
        size += 4
        return size
    }

    internal fun writeTo(writer: WireWriter) {
        writer.writeString(exceptionType)
        writer.writeU32(addr)
    }

    internal fun toByteArray(): ByteArray {
        val buf = WireWriterPool.acquire(wireSize())
        val writer = buf.writer
        try {
            writeTo(writer)
            return buf.bytes()
        } finally {
            buf.close()
        }
    }

    companion object {
        internal fun fromReader(reader: WireReader) = TypedCatch(
            exceptionType = reader.readString(), addr = reader.readU32()
        )

        internal fun fromByteArray(bytes: ByteArray): TypedCatch {
            return fromReader(WireReader(bytes))
        }
    }
}
