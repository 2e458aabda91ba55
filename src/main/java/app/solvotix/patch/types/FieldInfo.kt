/*
 * Holds a field's owning class, name, type, access flags and optional initial value, and converts
 * them to and from wire bytes in a fixed order shared by writeTo and fromReader.
 */
package app.solvotix.patch.types

public data class FieldInfo(
    val classDescriptor: String,
    val name: String,
    val fieldType: String,
    val accessFlags: UInt,
    val initialValue: EncodedVal? = null,
) {
    /**
     * Each string counts 4 bytes plus Utf8Codec.maxBytes, the flags 4, and the initial value one
     * marker byte plus its own size; the total is the capacity requested from WireWriterPool.
     */
    internal fun wireSize(): Int =
        4 + Utf8Codec.maxBytes(classDescriptor) +
            4 + Utf8Codec.maxBytes(name) +
            4 + Utf8Codec.maxBytes(fieldType) +
            4 +
            1 + (initialValue?.let { it.wireSize() } ?: 0)

    internal fun writeTo(writer: WireWriter) {
        writer.writeString(classDescriptor)
        writer.writeString(name)
        writer.writeString(fieldType)
        writer.writeU32(accessFlags)
        writer.writeOptionalValue(initialValue) { w, value -> value.writeTo(w) }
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
         * Named arguments are evaluated in the order written, so reads follow writeTo: three
         * strings, U32 flags, then the optional value.
         */
        internal fun fromReader(reader: WireReader): FieldInfo = FieldInfo(
            classDescriptor = reader.readString(),
            name = reader.readString(),
            fieldType = reader.readString(),
            accessFlags = reader.readU32(),
            initialValue = reader.readOptionalValue { r -> EncodedVal.fromReader(r) },
        )

        internal fun fromByteArray(bytes: ByteArray): FieldInfo {
            return fromReader(WireReader(bytes))
        }
    }
}
