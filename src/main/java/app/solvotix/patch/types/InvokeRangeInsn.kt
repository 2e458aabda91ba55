/*
 * Encodes a range-style invoke as three fixed 16-bit fields followed by the method reference;
 * wireSize sizes the pooled writer, writeTo and fromReader share one field order, and toByteArray
 * releases the pooled buffer in finally even when writing throws.
 */
package app.solvotix.patch.types

/// `[opcode.u16][start.u16][count.u16][method]` — range-style invoke:
/// an opcode, the first register, the register count and the invoked
/// method reference.
@ExposedCopyVisibility
data class InvokeRangeInsn internal constructor(
    val opcode: UShort,
    val startReg: UShort,
    val regCount: UShort,
    val method: MethodRef,
) {

    internal fun wireSize(): Int {
        // The three 2-byte fields make a fixed 6-byte header, so only the method reference changes
        // the total length.
        return 2 + 2 + 2 + method.wireSize()
    }

    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(opcode)
        writer.writeU16(startReg)
        writer.writeU16(regCount)
        method.writeTo(writer)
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

    companion object {
        internal fun fromReader(reader: WireReader): InvokeRangeInsn {
            return InvokeRangeInsn(
                reader.readU16(),
                reader.readU16(),
                reader.readU16(),
                MethodRef.fromReader(reader)
            )
        }

        internal fun fromByteArray(bytes: ByteArray): InvokeRangeInsn {
            return fromReader(WireReader(bytes))
        }

    }
}
