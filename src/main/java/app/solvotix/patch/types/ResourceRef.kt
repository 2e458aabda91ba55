/*
 * Reads and writes a resource reference as a 32-bit id followed by a length-prefixed string, using
 * WireReader and WireWriter. fromReader reads the fields in the same order writeTo writes them.
 */
package app.solvotix.patch.types

/** Resource reference. `u32 resId` + `u32 keyLength` + UTF-8 `keyName`. */
public data class ResourceRef private constructor(
    /** Resource id. */
    public val resId: UInt,
    /** Resource key name. */
    public val keyName: String,
) {
    /**
     * The 8 counts the 4-byte id plus the 4-byte length prefix of the key string.
     */
    internal fun wireSize(): Int = 8 + Utf8Codec.maxBytes(keyName)

    internal fun writeTo(writer: WireWriter) {
        writer.writeU32(resId)
        writer.writeString(keyName)
    }

    internal fun toByteArray(): ByteArray {
        val writerBuffer = WireWriterPool.acquire(wireSize())
        val writer = writerBuffer.writer
        try {
            writeTo(writer)
            // The bytes are taken before the finally block closes the pooled buffer.
            return writerBuffer.bytes()
        } finally {
            writerBuffer.close()
        }
    }

    public companion object {
        internal fun fromReader(reader: WireReader): ResourceRef = ResourceRef(
            resId = reader.readU32(),
            keyName = reader.readString(),
        )

        internal fun fromByteArray(bytes: ByteArray): ResourceRef = fromReader(WireReader(bytes))
    }
}
