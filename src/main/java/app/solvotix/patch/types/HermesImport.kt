/*
 * Serializes an import as its specifier string followed by a u32 module number, and reads them
 * back in the same order.
 */
package app.solvotix.patch.types

data class HermesImport(
    val specifier: String,
    val module: UInt,
) {
    internal fun wireSize(): Int =
        4 + Utf8Codec.maxBytes(specifier) + 4

    internal fun writeTo(writer: WireWriter) {
        writer.writeString(specifier)
        writer.writeU32(module)
    }

    internal fun toByteArray(): ByteArray {
        val buf = WireWriterPool.acquire(wireSize())
        val writer = buf.writer
        return try {
            writeTo(writer)
            buf.bytes()
        } finally {
            buf.close()
        }
    }

    companion object {
        internal fun fromReader(reader: WireReader): HermesImport {
            // Kotlin evaluates arguments in the order written, so specifier is read before module,
            // matching writeTo.
            return HermesImport(
                specifier = reader.readString(),
                module = reader.readU32(),
            )
        }

        internal fun fromByteArray(bytes: ByteArray): HermesImport {
            return fromReader(WireReader(bytes))
        }
    }
}
