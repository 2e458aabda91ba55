package app.solvotix.patch.types

/**
 * Java-side representation of Dalvik's `filled-new-array` instruction.
 */
data class FilledArrayInsn(
    /** Instruction opcode. */
    val opcode: UShort,

    /** Register indices being stored into the array. */
    val registers: UShortArray,

    /** Array type descriptor, e.g. `"[I"` or `"[Ljava/lang/String;"`. */
    val typeDescriptor: String,
) {

    /**
     * The first 6 bytes are the opcode plus the 4-byte array length. For example, 3 registers and
     * a 2-byte descriptor give at most 6 + 6 + 4 + 2 = 18 bytes.
     */
    internal fun wireSize(): Int = 6 + registers.size * 2 + 4 + Utf8Codec.maxBytes(typeDescriptor)

    internal fun writeTo(writer: WireWriter) {
        // The write order is opcode, registers and then descriptor, and fromReader must read in
        // the same order.
        writer.writeU16(opcode); writer.writeUShortArray(registers); writer.writeString(typeDescriptor)
    }

    internal fun toByteArray(): ByteArray {
        val buf = WireWriterPool.acquire(wireSize())
        val writer = buf.writer
        // The pooled buffer is released even if a write fails.
        try { writeTo(writer); return buf.bytes() } finally { buf.close() }
    }

    /** Arrays compare by content, so a decoded copy equals its original. */
    override fun equals(other: Any?): Boolean =
        other is FilledArrayInsn && opcode == other.opcode && registers.contentEquals(other.registers) && typeDescriptor == other.typeDescriptor

    override fun hashCode(): Int = listOf(opcode, registers.contentHashCode(), typeDescriptor).hashCode()

    companion object {
        internal fun fromReader(reader: WireReader): FilledArrayInsn = FilledArrayInsn(
            opcode = reader.readU16(),
            registers = reader.readUShortArray(),
            typeDescriptor = reader.readString(),
        )

        internal fun fromByteArray(bytes: ByteArray): FilledArrayInsn {
            return fromReader(WireReader(bytes))
        }
    }
}
