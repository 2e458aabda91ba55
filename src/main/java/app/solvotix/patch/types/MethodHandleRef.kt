/*
 * Carries a method-handle constant (optional pool origin, kind, target method) to and from a
 * binary wire form: wireSize sizes a pooled buffer, writeTo emits origin, kind and method in that
 * order, and fromReader reads them back in the same order.
 */
package app.solvotix.patch.types

/**
 * Reference to a method handle constant.
 *
 * - `origin` — optional pool origin of this handle.
 * - `kind` — method-handle kind.
 * - `method` — the target, encoded as [MethodRef].
 */
data class MethodHandleRef(
    val origin: PoolOrigin?,
    val kind: UShort,
    val method: MethodRef,
) {
    /**
     * Counts 1 byte ahead of the origin's own size, 2 for kind and the method's size; with no
     * origin only that 1 byte is counted for it.
     */
    internal fun wireSize(): Int =
        1 + (if (origin != null) origin.wireSize() else 0) + 2 + method.wireSize()

    internal fun writeTo(writer: WireWriter) {
        writer.writeOptionalValue(origin) { v, value -> value.writeTo(v) }
        writer.writeU16(kind)
        method.writeTo(writer)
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
        internal fun fromReader(
            reader: WireReader,
        ): MethodHandleRef = MethodHandleRef(
            origin = reader.readOptionalValue { rd -> PoolOrigin.fromReader(rd) },
            kind = reader.readU16(),
            method = MethodRef.fromReader(reader),
        )

        internal fun fromByteArray(bytes: ByteArray): MethodHandleRef {
            return fromReader(WireReader(bytes))
        }
    }
}
