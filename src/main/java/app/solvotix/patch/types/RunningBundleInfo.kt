/*
 * Reads and writes four strings back to back as one record: name, version, license, engine.
 * Nothing in the record marks where one string ends, so reading depends entirely on the four
 * strings coming in the same fixed order on both sides.
 */
package app.solvotix.patch.types

/** Running bundle identity. Four successive `u32+bytes` strings: name, version, license, engine. */
public data class RunningBundleInfo(
    /** Bundle name. */
    public val name: String,
    /** Bundle version. */
    public val version: String,
    /** Bundle license. */
    public val license: String,
    /** Engine identifier. */
    public val engine: String,
) {
    /**
     * Each string adds its own 4-byte length prefix, so the fixed part is 16 bytes however long
     * the strings are.
     */
    internal fun wireSize(): Int =
        4 + Utf8Codec.maxBytes(name) +
            4 + Utf8Codec.maxBytes(version) +
            4 + Utf8Codec.maxBytes(license) +
            4 + Utf8Codec.maxBytes(engine)

    internal fun writeTo(writer: WireWriter) {
        writer.writeString(name)
        writer.writeString(version)
        writer.writeString(license)
        writer.writeString(engine)
    }

    /**
     * The buffer is sized by wireSize and is closed in finally even if a write throws.
     */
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
        /**
         * Arguments are evaluated top to bottom, which keeps the reads in the order writeTo uses.
         */
        internal fun fromReader(reader: WireReader): RunningBundleInfo = RunningBundleInfo(
            name = reader.readString(),
            version = reader.readString(),
            license = reader.readString(),
            engine = reader.readString(),
        )

        internal fun fromByteArray(bytes: ByteArray): RunningBundleInfo =
            fromReader(WireReader(bytes))
    }
}
