/*
 * Serializes a register-plus-handle instruction. writeTo emits opcode and regA as u16 values and
 * then the handle, and fromReader reads them back in that same order, so the two must change
 * together. toByteArray writes through a pooled writer sized by wireSize.
 */
package app.solvotix.patch.types

/**
 * `<kind> vA, <handle ref>` — a register paired with an inline [HandleRef].
 */
@ExposedCopyVisibility
@OptIn(ExperimentalUnsignedTypes::class)
internal data class RegHandleInsn internal constructor(
    val opcode: UShort,
    val regA: UShort,
    val handle: HandleRef,
) {

    /**
     * 4 counts the two u16 fields, and the handle adds its own size.
     */
    internal fun wireSize(): Int = 4 + handle.wireSize()

    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(opcode)
        writer.writeU16(regA)
        handle.writeTo(writer)
    }

    internal fun toByteArray(): ByteArray {
        val borrowed = WireWriterPool.acquire(wireSize())
        val writer = borrowed.writer
        try {
            writeTo(writer)
            return borrowed.bytes()
        } finally {
            borrowed.close()
        }
    }

    companion object {
        internal fun fromReader(reader: WireReader): RegHandleInsn = RegHandleInsn(
            opcode = reader.readU16(),
            regA = reader.readU16(),
            handle = HandleRef.fromReader(reader),
        )

        internal fun fromByteArray(bytes: ByteArray): RegHandleInsn = fromReader(WireReader(bytes))
    }
}
