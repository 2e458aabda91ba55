package app.solvotix.patch.types

/**
 * Where an inserted code snippet is placed relative to the method's original instruction stream
 * and control flow.
 */
sealed class CodePlacement {
    /** Before the original instruction identified by [field0]. */
    data class Before(val field0: UInt) : CodePlacement() {
        /**
         * Four bytes for the U32 tag plus four for the U32 instruction index.
         */
        override fun wireSize(): Int = 8

        override fun writeTo(writer: WireWriter) {
            // Tag 0 must match the branch in fromReader; declaration order does not set the tag.
            writer.writeU32(0u)
            writer.writeU32(field0)
        }
    }

    /** Replaces the method body. */
    object Body : CodePlacement() {
        /**
         * Tag only; Body carries no payload.
         */
        override fun wireSize(): Int = 4

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(3u)
        }
    }

    /** Immediately before every `return` instruction in the method. */
    object BeforeReturns : CodePlacement() {
        override fun wireSize(): Int = 4

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(2u)
        }
    }

    /** On every path reaching the original instruction identified by [field0]. */
    data class OnEveryPath(val field0: UInt) : CodePlacement() {
        override fun wireSize(): Int = 8

        override fun writeTo(writer: WireWriter) {
            // Tag 1 is OnEveryPath even though it is declared last; wire tags are fixed
            // independently of declaration order.
            writer.writeU32(1u)
            writer.writeU32(field0)
        }
    }

    /** Returns the number of bytes this value will serialize to. */
    internal abstract fun wireSize(): Int

    /** Writes this value to the given writer. */
    internal abstract fun writeTo(writer: WireWriter)

    /** Serializes this value to a byte array using Solvotix's binary format. */
    internal fun toByteArray(): ByteArray {
        // The buffer is sized from wireSize, so each subclass's wireSize must equal exactly what
        // its writeTo emits.
        val buffer = WireWriterPool.acquire(wireSize())
        val writer = buffer.writer
        return try {
            writeTo(writer)
            buffer.bytes()
        } finally {
            // Closing in finally returns the pooled buffer even when writeTo throws; bytes() is
            // taken before the close.
            buffer.close()
        }
    }

    companion object {
        /** Reads a value from the given reader. */
        internal fun fromReader(reader: WireReader): CodePlacement = when (val tag = reader.readU32()) {
            0u -> Before(reader.readU32())
            1u -> OnEveryPath(reader.readU32())
            2u -> BeforeReturns
            3u -> Body
            else -> throw IllegalArgumentException("unknown CodePlacement tag: $tag")
        }

        /** Deserializes a value from a byte array produced by [toByteArray]. */
        internal fun fromByteArray(bytes: ByteArray): CodePlacement = fromReader(WireReader(bytes))
    }
}
