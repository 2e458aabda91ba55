/*
 * Holds an opcode, two registers and a FieldRef, and reads or writes it only through
 * WireReader/WireWriter, since the FieldRef sets its own size.
 */
package app.solvotix.patch.types

/**
 * Two-register + FieldRef instruction.
 */
data class RegFieldInsn(
    val opcode: UShort,
    val regA: UShort,
    val regB: UShort,
    val field: FieldRef,
) {
    companion object {
        internal fun fromReader(reader: WireReader): RegFieldInsn = RegFieldInsn(
            opcode = reader.readU16(),
            regA = reader.readU16(),
            regB = reader.readU16(),
            field = FieldRef.fromReader(reader),
        )

        internal fun fromByteArray(bytes: ByteArray): RegFieldInsn = fromReader(WireReader(bytes))
    }

    /**
     * The fixed head is the same 6 bytes as Reg2Insn, so a FieldRef of n bytes gives 6 + n.
     */
    internal fun wireSize(): Int = Reg2Insn.STRUCT_SIZE + field.wireSize()

    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(opcode); writer.writeU16(regA); writer.writeU16(regB)
        field.writeTo(writer)
    }

    internal fun toByteArray(): ByteArray {
        val buf = WireWriterPool.acquire(wireSize())
        // bytes() is taken before close, and finally closes the pooled buffer even if writeTo
        // throws.
        try { writeTo(buf.writer); return buf.bytes() } finally { buf.close() }
    }
}
