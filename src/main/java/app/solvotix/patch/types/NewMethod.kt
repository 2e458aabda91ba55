/*
 * Holds a method to be added to a class, with its register counts, instruction list, try ranges
 * and catch handlers, and converts it to and from a binary form. writeTo writes the scalar fields
 * and then three counted sequences. fromReader must read them in exactly that order because each
 * value is read back by position. toByteArray sizes a pooled buffer from wireSize, writes into it
 * and releases it in a finally block.
 */
package app.solvotix.patch.types

/**
 * A method to add to a class.
 *
 * [instructions] is a list of typed [Instruction] values, serialized alongside
 * its [tries] and [catchHandlers].
 */
public data class NewMethod(
    val name: String,
    val proto: String,
    val accessFlags: UInt,
    val registersSize: UShort,
    val insSize: UShort,
    val outsSize: UShort,
    val instructions: List<Instruction>,
    val tries: List<TryItem>,
    val catchHandlers: List<CatchHandler>,
) {
    /**
     * Allows 4 plus the maximum UTF-8 size for each string, 4 for the flags and 2 for each of the
     * three register counts. Each list gets 4 plus the sum of its elements' own sizes, so a method
     * whose three lists are empty needs only 12 bytes for them.
     */
    internal fun wireSize(): Int = 4 +
            Utf8Codec.maxBytes(name) +
            4 +
            Utf8Codec.maxBytes(proto) +
            4 + 2 + 2 + 2 +
            4 + instructions.sumOf { it.wireSize() } +
            4 + tries.sumOf { it.wireSize() } +
            4 + catchHandlers.sumOf { it.wireSize() }

    internal fun writeTo(writer: WireWriter) {
        writer.writeString(name)
        writer.writeString(proto)
        writer.writeU32(accessFlags)
        writer.writeU16(registersSize)
        writer.writeU16(insSize)
        writer.writeU16(outsSize)
        // Each list is written with its own size as the count. Tries go before catch handlers here
        // and in fromReader alike.
        writer.writeSequence(instructions, instructions.size) { w, i -> i.writeTo(w) }
        writer.writeSequence(tries, tries.size) { w, t -> t.writeTo(w) }
        writer.writeSequence(catchHandlers, catchHandlers.size) { w, c -> c.writeTo(w) }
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

    public companion object {
        internal fun fromReader(reader: WireReader): NewMethod = NewMethod(
            reader.readString(),
            reader.readString(),
            reader.readU32(),
            reader.readU16(),
            reader.readU16(),
            reader.readU16(),
            reader.readSequence { r -> Instruction.fromReader(r) },
            reader.readSequence { r -> TryItem.fromReader(r) },
            reader.readSequence { r -> CatchHandler.fromReader(r) },
        )

        /**
         * Wraps the bytes in a new WireReader and decodes starting from its beginning.
         */
        internal fun fromByteArray(bytes: ByteArray): NewMethod =
            fromReader(WireReader(bytes))
    }
}
