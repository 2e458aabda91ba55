/*
 * Encodes a custom instruction whose registers form a contiguous range given by a start and a
 * count. After the call site, the layout has a fixed six bytes.
 */
package app.solvotix.patch.types

data class CustomRangeInsn(
    val opcode: UShort,
    val callSite: CallSiteRef,
    val startReg: UShort,
    val regCount: UShort
) {

    // ─── Wire ──────────────────────────────────────────────────────────────

    internal fun wireSize(): Int =
        2 + callSite.wireSize() + 2 + 2

    /**
     * The order must match fromReader: opcode, call site, start register, then count.
     */
    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(opcode)
        callSite.writeTo(writer)
        writer.writeU16(startReg)
        writer.writeU16(regCount)
    }

    internal fun toByteArray(): ByteArray {
        val buffer = WireWriterPool.acquire(wireSize())
        val writer = buffer.writer
        // Writes into a buffer sized by wireSize and releases it in finally, whether or not
        // writeTo throws.
        try {
            writeTo(writer)
            return buffer.bytes()
        } finally {
            buffer.close()
        }
    }

    companion object {
        internal fun fromReader(reader: WireReader): CustomRangeInsn =
            CustomRangeInsn(
                opcode = reader.readU16(),
                callSite = CallSiteRef.fromReader(reader),
                startReg = reader.readU16(),
                regCount = reader.readU16()
            )

        internal fun fromByteArray(bytes: ByteArray): CustomRangeInsn =
            fromReader(WireReader(bytes))
    }
}
