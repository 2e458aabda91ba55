/*
 * Binary-encodes one handler's typed catches and optional catch-all address; fromReader and
 * writeTo share one field order, and toByteArray sizes a pooled writer by wireSize.
 */
package app.solvotix.patch.types

data class CatchHandler(
    val typedCatches: List<TypedCatch>,
    val catchAllAddr: UInt? = null,
) {
    companion object {
        internal fun fromReader(reader: WireReader): CatchHandler = CatchHandler(typedCatches = reader.readSequence { r -> TypedCatch.fromReader(r) }, catchAllAddr = reader.readOptionalValue { r -> r.readU32() })

        internal fun fromByteArray(bytes: ByteArray): CatchHandler = fromReader(WireReader(bytes))
    }

    /**
     * Counts a 4-byte sequence prefix plus each catch's own size, then 1 byte for the optional
     * flag and 4 more when catchAllAddr is set; an empty list with an address gives 4 + 0 + 1 + 4
     * = 9.
     */
    internal fun wireSize(): Int {
        var s = 0
        
        run {
            var size = 0
            for (item in typedCatches) { size += item.wireSize() }
            s += 4 + size
        }
        
        s += 1 + (catchAllAddr?.let { 4 } ?: 0)
        return s
    }

    internal fun writeTo(writer: WireWriter) {
        
        writer.writeSequence(typedCatches, typedCatches.size) { w, v -> v.writeTo(w) }
        
        writer.writeOptionalValue(catchAllAddr) { w, v -> w.writeU32(v) }
    }

    internal fun toByteArray(): ByteArray {
        val writer = WireWriterPool.acquire(wireSize())
        try {
            writeTo(writer.writer)
            return writer.bytes()
        } finally {
            writer.close()
        }
    }
}
