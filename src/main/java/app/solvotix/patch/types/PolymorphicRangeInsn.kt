package app.solvotix.patch.types

/**
 * A range-form polymorphic invocation (`invoke-polymorphic/range`).
 *
 * @property opcode Instruction opcode.
 * @property method The polymorphic signature method reference.
 * @property proto Method prototype descriptor used at this call site.
 * @property startReg First argument register in the contiguous range.
 * @property regCount Number of registers passed by the range form.
 */
data class PolymorphicRangeInsn(
    val opcode: UShort,
    val method: MethodRef,
    val proto: String,
    val startReg: UShort,
    val regCount: UShort,
) {
    /**
     * Same bound as the non-range form, but startReg and regCount are fixed 2-byte fields in place
     * of a counted register array.
     */
    internal fun wireSize(): Int =
        2 + method.wireSize() + Int.SIZE_BYTES + Utf8Codec.maxBytes(proto) + 2 + 2

    /**
     * Field order must match fromReader exactly, since the fields are read back by position.
     */
    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(opcode)
        method.writeTo(writer)
        writer.writeString(proto)
        writer.writeU16(startReg)
        writer.writeU16(regCount)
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
        internal fun fromReader(reader: WireReader): PolymorphicRangeInsn =
            PolymorphicRangeInsn(
                opcode = reader.readU16(),
                method = MethodRef.fromReader(reader),
                proto = reader.readString(),
                startReg = reader.readU16(),
                regCount = reader.readU16(),
            )

        internal fun fromByteArray(bytes: ByteArray): PolymorphicRangeInsn = fromReader(WireReader(bytes))
    }
}
