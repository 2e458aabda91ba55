/*
 * Serializes an invoke-custom call site as an optional origin, a bootstrap handle, name and proto
 * strings, and a sequence of encoded arguments. fromReader reads these in exactly the order
 * writeTo writes them, so reordering one requires the same change in the other.
 */
package app.solvotix.patch.types

/**
 * Reference to an invoke-custom call site.
 *
 * [arguments] — encoded values passed to the bootstrap method.
 */
data class CallSiteRef(
    val origin:    PoolOrigin? = null,
    /** Bootstrap method handle. */
    val bootstrap: HandleRef,
    val name:      String,
    val proto:     String,
    val arguments: List<EncodedVal>,
) {
    /**
     * This is an upper bound rather than an exact length, because strings are counted at
     * Utf8Codec.maxBytes plus four bytes each. It also adds one byte plus the origin's size, and
     * four bytes before the arguments.
     */
    internal fun wireSize(): Int {
        var size = 1 + (origin?.wireSize() ?: 0)
        size += bootstrap.wireSize()
        size += 4 + Utf8Codec.maxBytes(name)
        size += 4 + Utf8Codec.maxBytes(proto)
        size += 4
        for (item in arguments) {
            size += item.wireSize()
        }
        return size
    }

    internal fun writeTo(writer: WireWriter) {
        writer.writeOptionalValue(origin) { w, item -> item.writeTo(w) }
        bootstrap.writeTo(writer)
        writer.writeString(name)
        writer.writeString(proto)
        writer.writeSequence(arguments, arguments.size) { w, item -> item.writeTo(w) }
    }

    internal fun toByteArray(): ByteArray {
        // The pooled buffer is sized from wireSize, and the finally block closes it even when
        // writeTo throws. The bytes are copied out before it closes.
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
        internal fun fromReader(reader: WireReader): CallSiteRef {
            val origin = reader.readOptionalValue { r -> PoolOrigin.fromReader(r) }
            val bootstrap = HandleRef.fromReader(reader)
            val name = reader.readString()
            val proto = reader.readString()
            val arguments = reader.readSequence { r -> EncodedVal.fromReader(r) }
            return CallSiteRef(origin, bootstrap, name, proto, arguments)
        }

        internal fun fromByteArray(bytes: ByteArray): CallSiteRef {
            return fromReader(WireReader(bytes))
        }
    }
}
