package app.solvotix.patch.types

/** Register writer record. `u32` count + `count*4` + `u8`. */
public data class RegisterWriters private constructor(
    /** Indices of written registers. */
    public val indices: UIntArray,
    /** Whether the writes come from the entry. */
    public val fromEntry: Boolean,
) {
    /**
     * A four-byte count, four bytes per index and one byte for the flag; three indices give 4 + 12
     * + 1 = 17.
     */
    internal fun wireSize(): Int = 4 + indices.size * 4 + 1

    /**
     * The array is written before the flag, the order fromReader reads them back in.
     */
    internal fun writeTo(writer: WireWriter) {
        writer.writeUIntArray(indices)
        writer.writeBool(fromEntry)
    }

    internal fun toByteArray(): ByteArray {
        val writerBuffer = WireWriterPool.acquire(wireSize())
        val writer = writerBuffer.writer
        try {
            writeTo(writer)
            return writerBuffer.bytes()
        } finally {
            writerBuffer.close()
        }
    }

    public companion object {
        internal fun fromReader(reader: WireReader): RegisterWriters = RegisterWriters(
            indices = reader.readUIntArray(),
            fromEntry = reader.readBool(),
        )

        internal fun fromByteArray(bytes: ByteArray): RegisterWriters = fromReader(WireReader(bytes))
    }

    /** Arrays compare by content, so a decoded copy equals its original. */
    override fun equals(other: Any?): Boolean =
        other is RegisterWriters && indices.contentEquals(other.indices) && fromEntry == other.fromEntry

    override fun hashCode(): Int = listOf(indices.contentHashCode(), fromEntry).hashCode()
}
