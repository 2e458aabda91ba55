package app.solvotix.patch.types

/// Per-method edit data: register base and shift plus three lists of
/// instruction positions (starts, instructions, ends).
@ExposedCopyVisibility
data class MethodEdit internal constructor(
    /// Base register number for the edit.
    val registerBase: UShort,
    /// Number of registers the edit shifts by.
    val registerShift: UShort,
    /// Start positions.
    val starts: UIntArray,
    /// Instruction positions.
    val instructions: UIntArray,
    /// End positions.
    val ends: UIntArray,
) {

    /**
     * Two 2-byte registers, then each list as a 4-byte count plus 4 bytes per entry; empty lists
     * still cost 4 bytes each. With 1 start, 3 instructions and 2 ends the size is 4 + 8 + 16 + 12
     * = 40.
     */
    internal fun wireSize(): Int {
        return 2 + 2 + 4 + starts.size * 4 + 4 + instructions.size * 4 + 4 + ends.size * 4
    }

    /**
     * The order here must match fromReader and the size computed in wireSize.
     */
    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(registerBase)
        writer.writeU16(registerShift)
        writer.writeUIntArray(starts)
        writer.writeUIntArray(instructions)
        writer.writeUIntArray(ends)
    }

    internal fun toByteArray(): ByteArray {
        val encoded = WireWriterPool.acquire(wireSize())
        val writer = encoded.writer
        try {
            writeTo(writer)
            return encoded.bytes()
        } finally {
            encoded.close()
        }
    }

    /** Arrays compare by content, so a decoded copy equals its original. */
    override fun equals(other: Any?): Boolean =
        other is MethodEdit && registerBase == other.registerBase && registerShift == other.registerShift &&
            starts.contentEquals(other.starts) && instructions.contentEquals(other.instructions) && ends.contentEquals(other.ends)

    override fun hashCode(): Int =
        listOf(registerBase, registerShift, starts.contentHashCode(), instructions.contentHashCode(), ends.contentHashCode()).hashCode()

    companion object {
        /**
         * The three arrays are read back in the same order they were written: starts,
         * instructions, ends.
         */
        internal fun fromReader(reader: WireReader): MethodEdit {
            return MethodEdit(
                reader.readU16(),
                reader.readU16(),
                reader.readUIntArray(),
                reader.readUIntArray(),
                reader.readUIntArray()
            )
        }

        internal fun fromByteArray(bytes: ByteArray): MethodEdit {
            return fromReader(WireReader(bytes))
        }

    }
}
