/*
 * Converts a place (a parameter index, the single result, or a slot index) to and from a tagged
 * binary form. fromReader reads a u32 tag and picks the variant, and writeTo emits the same tag
 * numbers, so the two must stay in step. toByteArray sizes a pooled buffer with wireSize, writes
 * into it and hands the buffer back in a finally block.
 */
package app.solvotix.patch.types

public sealed class HermesPlace {

    public data class Param(public val index: UInt) : HermesPlace()
    public object Result : HermesPlace()
    public data class Slot(public val index: UInt) : HermesPlace()

    public companion object {

        /**
         * The tag is consumed before dispatch; tags 0 and 2 read one more u32 index, and tag 1
         * reads nothing further.
         */
        internal fun fromReader(reader: WireReader): HermesPlace = when (val tag = reader.readU32()) {
            0u -> Param(reader.readU32())
            1u -> Result
            2u -> Slot(reader.readU32())
            else -> throw IllegalArgumentException("unknown HermesPlace tag: $tag")
        }

        internal fun fromByteArray(bytes: ByteArray): HermesPlace {
            return fromReader(WireReader(bytes))
        }
    }

    // Wire layout: a u32 variant tag followed by the variant's fields.
    internal fun writeTo(writer: WireWriter) {
        when (this) {
            is Param -> {
                writer.writeU32(0u)
                writer.writeU32(index)
            }
            is Result -> {
                writer.writeU32(1u)
            }
            is Slot -> {
                writer.writeU32(2u)
                writer.writeU32(index)
            }
        }
    }

    /**
     * Every constant is one u32: Param and Slot take 4 + 4 = 8 bytes, and Result takes only its
     * 4-byte tag.
     */
    internal open fun wireSize(): Int = when (this) {
        is Param -> 4 + 4
        is Result -> 4
        is Slot -> 4 + 4
    }

    internal fun toByteArray(): ByteArray {
        val buf = WireWriterPool.acquire(wireSize())
        val writer = buf.writer
        try {
            writeTo(writer)
            return buf.bytes()
        } finally {
            // Runs on success and on failure, so the pooled buffer is always closed.
            buf.close()
        }
    }
}
