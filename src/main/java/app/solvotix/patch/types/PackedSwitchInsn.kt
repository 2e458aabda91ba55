package app.solvotix.patch.types

/**
 * Payload of a `packed-switch`: [targets] holds one branch target per
 * consecutive case key, starting at [firstKey].
 *
 * Wire form: `i32 firstKey`, then [targets] as an int array.
 */
public data class PackedSwitchInsn(
    val firstKey: Int,
    val targets: IntArray,
) {
    /**
     * The first 4 is firstKey and the second is the array's count prefix; with three targets this
     * gives 4 + 4 + 12 = 20 bytes.
     */
    internal fun wireSize(): Int = 4 + 4 + targets.size * 4

    internal fun writeTo(writer: WireWriter) {
        writer.writeI32(firstKey)
        writer.writeIntArray(targets)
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
        /**
         * The key is read before the array, matching the order used in writeTo.
         */
        internal fun fromReader(reader: WireReader): PackedSwitchInsn =
            PackedSwitchInsn(reader.readI32(), reader.readIntArray())

        internal fun fromByteArray(bytes: ByteArray): PackedSwitchInsn =
            fromReader(WireReader(bytes))
    }

    /** Arrays compare by content, so a decoded copy equals its original. */
    override fun equals(other: Any?): Boolean =
        other is PackedSwitchInsn && firstKey == other.firstKey && targets.contentEquals(other.targets)

    override fun hashCode(): Int = listOf(firstKey, targets.contentHashCode()).hashCode()
}
