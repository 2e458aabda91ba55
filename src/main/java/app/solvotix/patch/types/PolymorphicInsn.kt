package app.solvotix.patch.types

/**
 * A polymorphic method invocation (`invoke-polymorphic`).
 *
 * @property opcode Instruction opcode.
 * @property method The polymorphic signature method reference.
 * @property proto Method prototype descriptor used at this call site.
 * @property registers Argument registers encoded by the original instruction.
 */
data class PolymorphicInsn(
    val opcode: UShort,
    val method: MethodRef,
    val proto: String,
    val registers: UShortArray,
) {
    /**
     * Upper bound, not exact: 2 for the opcode, a 4-byte length plus the worst-case UTF-8 size of
     * proto, and a 4-byte count plus 2 bytes per register. One register and a 3-char proto give 2
     * + method + 4 + maxBytes + 4 + 2.
     */
    internal fun wireSize(): Int =
        2 + method.wireSize() + Int.SIZE_BYTES + Utf8Codec.maxBytes(proto) + Int.SIZE_BYTES + registers.size * 2

    /**
     * Field order must match fromReader exactly; the wire format carries no tags.
     */
    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(opcode)
        method.writeTo(writer)
        writer.writeString(proto)
        writer.writeUShortArray(registers)
    }

    /**
     * The pooled buffer is closed in finally, so it returns to the pool even if writing throws.
     */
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

    /** Arrays compare by content, so a decoded copy equals its original. */
    override fun equals(other: Any?): Boolean =
        other is PolymorphicInsn && opcode == other.opcode && method == other.method && proto == other.proto && registers.contentEquals(other.registers)

    override fun hashCode(): Int = listOf(opcode, method, proto, registers.contentHashCode()).hashCode()

    companion object {
        internal fun fromReader(reader: WireReader): PolymorphicInsn =
            PolymorphicInsn(
                opcode = reader.readU16(),
                method = MethodRef.fromReader(reader),
                proto = reader.readString(),
                registers = reader.readUShortArray(),
            )

        internal fun fromByteArray(bytes: ByteArray): PolymorphicInsn = fromReader(WireReader(bytes))
    }
}
