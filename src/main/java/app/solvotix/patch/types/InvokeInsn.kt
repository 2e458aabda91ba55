/*
 * Encodes an invoke with an explicit register list: wireSize gives the exact byte count used to
 * take a pooled writer, writeTo emits opcode, registers and method in that order, and fromReader
 * reads the same order back, so these three must change together.
 */
package app.solvotix.patch.types

/// Variable-size invoke argument: an opcode, an explicit register list and
/// the invoked method reference.
@ExposedCopyVisibility
data class InvokeInsn internal constructor(
    val opcode: UShort,
    val registers: UShortArray,
    val method: MethodRef,
) {

    internal fun wireSize(): Int {
        // Besides the 2-byte opcode, 4 bytes are counted for the register list on top of 2 per
        // register; three registers give 2 + 4 + 6 = 12 bytes plus the method's own size.
        return 2 + 4 + 2 * registers.size + method.wireSize()
    }

    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(opcode)
        writer.writeUShortArray(registers)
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

    /** Arrays compare by content, so a decoded copy equals its original. */
    override fun equals(other: Any?): Boolean =
        other is InvokeInsn && opcode == other.opcode && registers.contentEquals(other.registers) && method == other.method

    override fun hashCode(): Int = listOf(opcode, registers.contentHashCode(), method).hashCode()

    companion object {
        internal fun fromReader(reader: WireReader): InvokeInsn {
            return InvokeInsn(
                reader.readU16(),
                reader.readUShortArray(),
                MethodRef.fromReader(reader)
            )
        }

        internal fun fromByteArray(bytes: ByteArray): InvokeInsn {
            return fromReader(WireReader(bytes))
        }

    }
}
