/*
 * Encodes a custom instruction as opcode, call site and register list, and decodes it back.
 * writeTo and fromReader must keep the same field order.
 */
package app.solvotix.patch.types

data class CustomInsn(
    val opcode: UShort,
    val callSite: CallSiteRef,
    val registers: UShortArray,
) {

    // ─── Wire ──────────────────────────────────────────────────────────────

    internal fun wireSize(): Int =
        2 + callSite.wireSize() + 4 + registers.size * 2

    /**
     * Writes fields in the order that wireSize counts them: 2 bytes, then the call site, then 4
     * bytes plus 2 per register. Three registers add 10 bytes after the call site.
     */
    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(opcode)
        callSite.writeTo(writer)
        writer.writeUShortArray(registers)
    }

    internal fun toByteArray(): ByteArray {
        val buffer = WireWriterPool.acquire(wireSize())
        val writer = buffer.writer
        // The pooled buffer is sized by wireSize. finally returns it even if a write throws, and
        // runs only after bytes() has produced the result.
        try {
            writeTo(writer)
            return buffer.bytes()
        } finally {
            buffer.close()
        }
    }

    /** Arrays compare by content, so a decoded copy equals its original. */
    override fun equals(other: Any?): Boolean =
        other is CustomInsn && opcode == other.opcode && callSite == other.callSite && registers.contentEquals(other.registers)

    /**
     * Hashes the array by content so the hash stays consistent with equals.
     */
    override fun hashCode(): Int = listOf(opcode, callSite, registers.contentHashCode()).hashCode()

    companion object {
        internal fun fromReader(reader: WireReader): CustomInsn =
            CustomInsn(
                opcode = reader.readU16(),
                callSite = CallSiteRef.fromReader(reader),
                registers = reader.readUShortArray()
            )

        internal fun fromByteArray(bytes: ByteArray): CustomInsn =
            fromReader(WireReader(bytes))
    }
}
