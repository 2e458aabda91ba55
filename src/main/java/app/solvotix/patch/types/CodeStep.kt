package app.solvotix.patch.types

/**
 * One step of a snippet's code model: either a label or an instruction.
 */
sealed class CodeStep {
    /** A control-flow label, identified by [field0]. */
    data class Label(val field0: UInt) : CodeStep() {
        override fun wireSize(): Int = 8

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(0u)
            writer.writeU32(field0)
        }
    }

    /** A single instruction. */
    data class Instruction(val field0: CodeInstruction) : CodeStep() {
        /**
         * Size is nested: for example a 12-byte instruction gives 4 + 12 = 16 bytes.
         */
        override fun wireSize(): Int = 4 + field0.wireSize()

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(1u)
            // The instruction is written inline without a length prefix, so the reader relies on
            // CodeInstruction's own encoding to know where it ends.
            field0.writeTo(writer)
        }
    }

    /** Returns the number of bytes this value will serialize to. */
    internal abstract fun wireSize(): Int

    /** Writes this value to the given writer. */
    internal abstract fun writeTo(writer: WireWriter)

    /** Serializes this value to a byte array using Solvotix's binary format. */
    internal fun toByteArray(): ByteArray {
        // Correct sizing depends on CodeInstruction.wireSize agreeing with its writeTo.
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
        internal fun fromReader(reader: WireReader): CodeStep = when (val tag = reader.readU32()) {
            0u -> Label(reader.readU32())
            // Decoding continues on the same reader, leaving it positioned just after the
            // instruction.
            1u -> Instruction(CodeInstruction.fromReader(reader))
            else -> throw IllegalArgumentException("unknown CodeStep tag: $tag")
        }

        /** Deserializes a value from a byte array produced by [toByteArray]. */
        internal fun fromByteArray(bytes: ByteArray): CodeStep = fromReader(WireReader(bytes))
    }
}
