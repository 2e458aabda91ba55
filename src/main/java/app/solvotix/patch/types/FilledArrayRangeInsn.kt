/*
 * Serializes a range-form array instruction as three 16-bit values (opcode, start register,
 * register count) followed by a length-prefixed type descriptor, and reads them back in that
 * order. toByteArray sizes a pooled buffer through wireSize, writes through writeTo and closes the
 * buffer in a finally block.
 */
package app.solvotix.patch.types

/**
 * Java-side representation of Dalvik's `filled-new-array/range` instruction.
 */
data class FilledArrayRangeInsn(
    /** Instruction opcode. */
    val opcode: UShort,

    /** First register index of the contiguous range. */
    val startReg: UShort,

    /** Number of registers in the range. */
    val regCount: UShort,

    /** Array type descriptor. */
    val typeDescriptor: String,
) {

    /**
     * The 10 counts three 2-byte values (6) plus the descriptor's 4-byte length prefix.
     */
    internal fun wireSize(): Int = 10 + Utf8Codec.maxBytes(typeDescriptor)

    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(opcode); writer.writeU16(startReg); writer.writeU16(regCount); writer.writeString(typeDescriptor)
    }

    internal fun toByteArray(): ByteArray {
        val buf = WireWriterPool.acquire(wireSize())
        val writer = buf.writer
        try { writeTo(writer); return buf.bytes() } finally { buf.close() }
    }

    companion object {
        /**
         * The generated data-class equality works here, since no field is an array.
         */
        internal fun fromReader(reader: WireReader): FilledArrayRangeInsn = FilledArrayRangeInsn(
            opcode = reader.readU16(),
            startReg = reader.readU16(),
            regCount = reader.readU16(),
            typeDescriptor = reader.readString(),
        )

        internal fun fromByteArray(bytes: ByteArray): FilledArrayRangeInsn {
            return fromReader(WireReader(bytes))
        }
    }
}
