/*
 * Holds an ordered list of statements and encodes it as a count-prefixed sequence, with each
 * statement writing its own bytes. Decoding rebuilds the list through readSequence and
 * HermesStatement.fromReader.
 */
package app.solvotix.patch.types

data class HermesBlock(val statements: List<HermesStatement>) {
    internal fun wireSize(): Int {
        var size = 0
        for (e in statements) size += e.wireSize()
        // The extra 4 is the count prefix, so an empty block is 4 bytes and statements of 6 and 10
        // bytes give 20.
        return 4 + size
    }

    internal fun writeTo(writer: WireWriter) {
        writer.writeSequence(statements, statements.size) { w, v -> v.writeTo(w) }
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
        internal fun fromReader(reader: WireReader): HermesBlock = HermesBlock(
            reader.readSequence { HermesStatement.fromReader(it) },
        )

        internal fun fromByteArray(bytes: ByteArray): HermesBlock {
            return fromReader(WireReader(bytes))
        }
    }
}
