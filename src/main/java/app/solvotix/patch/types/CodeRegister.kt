package app.solvotix.patch.types

/**
 * Where a code-model register operand comes from.
 */
sealed class CodeRegister {
    /** A temporary register, identified by [field0]. */
    data class Temporary(val field0: UInt) : CodeRegister() {
        override fun wireSize(): Int = 8

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(0u)
            writer.writeU32(field0)
        }
    }

    /** A method-parameter slot, by its index. */
    data class Parameter(val field0: UShort) : CodeRegister() {
        /**
         * Four-byte tag plus a two-byte U16 index gives 6, unlike Temporary's 8.
         */
        override fun wireSize(): Int = 6

        override fun writeTo(writer: WireWriter) {
            // Parameter is tag 2 and Fixed is tag 1, the reverse of their declaration order;
            // fromReader mirrors this.
            writer.writeU32(2u)
            writer.writeU16(field0)
        }
    }

    /** The returned value. */
    object Returned : CodeRegister() {
        override fun wireSize(): Int = 4

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(3u)
        }
    }

    /** A fixed register, by its number. */
    data class Fixed(val field0: UShort) : CodeRegister() {
        override fun wireSize(): Int = 6

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(1u)
            writer.writeU16(field0)
        }
    }

    /** Returns the number of bytes this value will serialize to. */
    internal abstract fun wireSize(): Int

    /** Writes this value to the given writer. */
    internal abstract fun writeTo(writer: WireWriter)

    /** Serializes this value to a byte array using Solvotix's binary format. */
    internal fun toByteArray(): ByteArray {
        // wireSize must match writeTo exactly; a mismatch between the U16 payloads and the size
        // breaks the pooled buffer sizing.
        val buffer = WireWriterPool.acquire(wireSize())
        val writer = buffer.writer
        return try {
            writeTo(writer)
            buffer.bytes()
        } finally {
            buffer.close()
        }
    }

    companion object {
        /** Reads a value from the given reader. */
        internal fun fromReader(reader: WireReader): CodeRegister = when (val tag = reader.readU32()) {
            // Temporary reads a U32 payload while Fixed and Parameter read U16, so the tag decides
            // how many bytes follow.
            0u -> Temporary(reader.readU32())
            1u -> Fixed(reader.readU16())
            2u -> Parameter(reader.readU16())
            3u -> Returned
            else -> throw IllegalArgumentException("unknown CodeRegister tag: $tag")
        }

        /** Deserializes a value from a byte array produced by [toByteArray]. */
        internal fun fromByteArray(bytes: ByteArray): CodeRegister = fromReader(WireReader(bytes))
    }
}
