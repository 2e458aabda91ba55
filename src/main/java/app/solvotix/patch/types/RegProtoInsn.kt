/*
 * Serializes a register paired with a prototype string. writeTo emits opcode and regA as u16
 * values and then the string, and fromReader reads them back in that same order. toByteArray
 * writes into a pooled writer that is closed in finally, even when writing fails.
 */
package app.solvotix.patch.types

/**
 * `<kind> vA, {proto}` — a register paired with a method prototype descriptor string.
 */
@ExposedCopyVisibility
@OptIn(ExperimentalUnsignedTypes::class)
internal data class RegProtoInsn internal constructor(
    val opcode: UShort,
    val regA: UShort,
    val proto: String,
) {

    internal fun wireSize(): Int = 8 + Utf8Codec.maxBytes(proto)

    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(opcode)
        writer.writeU16(regA)
        writer.writeString(proto)
    }

    internal fun toByteArray(): ByteArray {
        val borrowed = WireWriterPool.acquire(wireSize())
        val writer = borrowed.writer
        try {
            writeTo(writer)
            return borrowed.bytes()
        } finally {
            // This runs only after bytes() has produced the return value, so closing cannot change
            // the result. It also runs if writeTo throws.
            borrowed.close()
        }
    }

    companion object {
        internal fun fromReader(reader: WireReader): RegProtoInsn = RegProtoInsn(
            opcode = reader.readU16(),
            regA = reader.readU16(),
            proto = reader.readString(),
        )

        internal fun fromByteArray(bytes: ByteArray): RegProtoInsn =
            fromReader(WireReader(bytes))
    }
}
