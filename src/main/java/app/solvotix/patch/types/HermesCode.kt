/*
 * Holds a list of blocks and encodes it as a count-prefixed sequence one level above HermesBlock.
 * Each block nests its own statement sequence. Decoding mirrors this through
 * HermesBlock.fromReader.
 */
package app.solvotix.patch.types

data class HermesCode(val blocks: List<HermesBlock>) {
    internal fun wireSize(): Int {
        var size = 0
        for (e in blocks) size += e.wireSize()
        // Each block's size already includes its own 4-byte count, so one block with no statements
        // gives 4 + 4 = 8.
        return 4 + size
    }

    internal fun writeTo(writer: WireWriter) {
        writer.writeSequence(blocks, blocks.size) { w, v -> v.writeTo(w) }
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
        internal fun fromReader(reader: WireReader): HermesCode = HermesCode(
            reader.readSequence { HermesBlock.fromReader(it) },
        )

        internal fun fromByteArray(bytes: ByteArray): HermesCode {
            return fromReader(WireReader(bytes))
        }
    }
}
