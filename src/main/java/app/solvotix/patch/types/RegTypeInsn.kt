/*
 * Encodes and decodes an instruction of three 16-bit fields and one string, both ways through
 * WireWriter and WireReader. Decoding reads the fields in the same order writeTo writes them, so
 * changing one order means changing the other.
 */
package app.solvotix.patch.types

/** Register type descriptor. Three `u16` fields followed by a `u32+bytes` string. */
public data class RegTypeInsn internal constructor(
    /** Opcode. */
    public val opcode: UShort,
    /** Register A. */
    public val regA: UShort,
    /** Register B. */
    public val regB: UShort,
    /** Type descriptor. */
    public val typeDescriptor: String,
) {
    /**
     * The 10 counts three 2-byte fields plus the 4-byte length prefix of the string.
     */
    internal fun wireSize(): Int = 10 + Utf8Codec.maxBytes(typeDescriptor)

    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(opcode)
        writer.writeU16(regA)
        writer.writeU16(regB)
        writer.writeString(typeDescriptor)
    }

    internal fun toByteArray(): ByteArray {
        val writerBuffer = WireWriterPool.acquire(wireSize())
        val writer = writerBuffer.writer
        try {
            writeTo(writer)
            // The return value is taken before the finally block closes the buffer, and the buffer
            // is closed even when writing throws.
            return writerBuffer.bytes()
        } finally {
            writerBuffer.close()
        }
    }

    public companion object {
        internal fun fromReader(reader: WireReader): RegTypeInsn = RegTypeInsn(
            opcode = reader.readU16(),
            regA = reader.readU16(),
            regB = reader.readU16(),
            typeDescriptor = reader.readString(),
        )

        internal fun fromByteArray(bytes: ByteArray): RegTypeInsn = fromReader(WireReader(bytes))
    }
}
