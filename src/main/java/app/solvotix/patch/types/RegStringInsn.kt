package app.solvotix.patch.types

/**
 * `<kind> vA, <string>` — a register paired with a string value.
 *
 * `value` holds the full string and is written with the writer's string
 * encoding.
 */
@OptIn(ExperimentalUnsignedTypes::class)
@ExposedCopyVisibility
internal data class RegStringInsn internal constructor(
    val opcode: UShort,
    val regA: UShort,
    val value: String,
) {

    /**
     * Sizing uses the largest possible UTF-8 length, so strings with multibyte characters still
     * fit in the acquired writer.
     */
    internal fun wireSize(): Int = 8 + Utf8Codec.maxBytes(value)

    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(opcode)
        writer.writeU16(regA)
        writer.writeString(value)
    }

    internal fun toByteArray(): ByteArray {
        val borrowed = WireWriterPool.acquire(wireSize())
        val writer = borrowed.writer
        try {
            writeTo(writer)
            return borrowed.bytes()
        } finally {
            // Always released here, so a failed write cannot hold on to a pooled writer.
            borrowed.close()
        }
    }

    companion object {
        /**
         * Decode order mirrors writeTo: opcode, regA, then the string.
         */
        internal fun fromReader(reader: WireReader): RegStringInsn = RegStringInsn(
            opcode = reader.readU16(),
            regA = reader.readU16(),
            value = reader.readString(),
        )

        internal fun fromByteArray(bytes: ByteArray): RegStringInsn =
            fromReader(WireReader(bytes))
    }
}
