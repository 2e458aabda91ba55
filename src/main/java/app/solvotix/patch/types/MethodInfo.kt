/*
 * Encodes and decodes dex method metadata in a fixed field order: three strings, then two 32-bit,
 * three 16-bit and one 32-bit numbers. toByteArray sizes a pooled buffer with wireSize, writes
 * through writeTo and closes the buffer in finally, while fromReader rebuilds the fields in the
 * order writeTo emits them.
 */
package app.solvotix.patch.types

/**
 * Description of a dex method: owning class descriptor, name, prototype string,
 * access flags, dex index, register/ins/outs sizes and instruction count.
 */
data class MethodInfo(
    val classDescriptor: String,
    val methodName: String,
    val proto: String,
    val accessFlags: UInt,
    val dexIndex: UInt,
    val registerCount: UShort,
    val insSize: UShort,
    val outsSize: UShort,
    val instructionCount: UInt,
) {
    /**
     * Gives a capacity bound: each string counts 4 bytes plus Utf8Codec.maxBytes, and the six
     * numbers add 18; if each maxBytes were 5, the total is 3×9+18 = 45.
     */
    internal fun wireSize(): Int {
        var size = 0
        size += 4 + Utf8Codec.maxBytes(classDescriptor)
        size += 4 + Utf8Codec.maxBytes(methodName)
        size += 4 + Utf8Codec.maxBytes(proto)
        size += 4 + 4 + 2 + 2 + 2 + 4
        return size
    }

    internal fun writeTo(writer: WireWriter) {
        writer.writeString(classDescriptor)
        writer.writeString(methodName)
        writer.writeString(proto)
        writer.writeU32(accessFlags)
        writer.writeU32(dexIndex)
        writer.writeU16(registerCount)
        writer.writeU16(insSize)
        writer.writeU16(outsSize)
        writer.writeU32(instructionCount)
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

    companion object {
        /**
         * Named arguments are evaluated top to bottom, so the reads follow writeTo's order;
         * reordering either side corrupts decoding.
         */
        internal fun fromReader(reader: WireReader): MethodInfo = MethodInfo(
            classDescriptor = reader.readString(),
            methodName = reader.readString(),
            proto = reader.readString(),
            accessFlags = reader.readU32(),
            dexIndex = reader.readU32(),
            registerCount = reader.readU16(),
            insSize = reader.readU16(),
            outsSize = reader.readU16(),
            instructionCount = reader.readU32(),
        )

        internal fun fromByteArray(bytes: ByteArray): MethodInfo {
            return fromReader(WireReader(bytes))
        }
    }
}
