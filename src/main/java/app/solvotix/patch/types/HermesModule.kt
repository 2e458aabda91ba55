/*
 * Encodes and decodes a module value in a binary wire form in which each variant writes a u32 tag
 * and then its own fields. toByteArray gets a pooled writer sized by wireSize, lets the variant
 * write itself and returns the bytes. fromReader switches on the tag to rebuild the matching
 * variant, so its tags and field order must stay in step with writeTo.
 */
package app.solvotix.patch.types

/** A Hermes module: the running app's runtime or a named bundle. */
public sealed class HermesModule {
    internal abstract fun wireSize(): Int

    internal abstract fun writeTo(writer: WireWriter)

    /**
     * The buffer is closed in the finally block whether writeTo succeeds or throws, and bytes() is
     * read before that close runs.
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

    /** The running app's Hermes runtime. */
    public object AppRuntime : HermesModule() {
        /**
         * Only the 4-byte tag, since this variant has no fields.
         */
        override fun wireSize(): Int =
            4


        override fun writeTo(writer: WireWriter) {
            writer.writeU32(0u)
        }
    }

    /** A named bundle with its imports. */
    public data class Bundle(
        val name: String,
        val imports: List<HermesImport>
    ) : HermesModule() {
        // tag + string length prefix + string bytes + list count + each import
        override fun wireSize(): Int =
            8 + Utf8Codec.maxBytes(name) + 4 +
                imports.sumOf { value -> value.wireSize() }


        /**
         * Tag 1 lets the decoder tell a bundle from the runtime's tag 0.
         */
        override fun writeTo(writer: WireWriter) {
            writer.writeU32(1u)
            writer.writeString(name)
            // Imports are written as a counted sequence, with each import writing itself through
            // the sequence writer.
            writer.writeSequence(imports, imports.size) { seqWriter, value -> value.writeTo(seqWriter) }
        }
    }

    public companion object {
        /**
         * The Bundle branch reads the name and then the import sequence, in the same order writeTo
         * writes them. Any tag other than 0 or 1 throws IllegalArgumentException.
         */
        internal fun fromReader(reader: WireReader): HermesModule =
            when (val tag = reader.readU32()) {
                0u -> AppRuntime
                1u -> Bundle(reader.readString(), reader.readSequence { HermesImport.fromReader(it) })
                else -> throw IllegalArgumentException("unknown HermesModule tag: $tag")
            }

        internal fun fromByteArray(bytes: ByteArray): HermesModule =
            fromReader(WireReader(bytes))
    }
}
