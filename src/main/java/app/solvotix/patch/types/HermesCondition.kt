/*
 * Encodes and decodes six conditions over operands, each as a u32 tag followed by its operands.
 * writeTo and fromReader must agree on every tag and operand order, because the reader chooses the
 * variant from the tag alone. toByteArray sizes a pooled writer by wireSize, writes into it, then
 * takes the bytes before closing it.
 */
package app.solvotix.patch.types

sealed class HermesCondition {
    data class True(val value: HermesOperand) : HermesCondition() {
        override fun wireSize(): Int = 4 + value.wireSize()

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(0u)
            value.writeTo(writer)
        }
    }

    data class False(val value: HermesOperand) : HermesCondition() {
        override fun wireSize(): Int = 4 + value.wireSize()

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(1u)
            value.writeTo(writer)
        }
    }

    data class Null(val value: HermesOperand) : HermesCondition() {
        override fun wireSize(): Int = 4 + value.wireSize()

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(2u)
            value.writeTo(writer)
        }
    }

    data class NotNull(val value: HermesOperand) : HermesCondition() {
        override fun wireSize(): Int = 4 + value.wireSize()

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(3u)
            value.writeTo(writer)
        }
    }

    data class Equal(val left: HermesOperand, val right: HermesOperand) : HermesCondition() {
        /**
         * The 4 covers the u32 tag; for example, two operands of 8 bytes each give 4 + 8 + 8 = 20.
         */
        override fun wireSize(): Int = 4 + left.wireSize() + right.wireSize()

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(4u)
            // Left is written before right, and fromReader reads them back in that order for both
            // Equal and NotEqual.
            left.writeTo(writer)
            right.writeTo(writer)
        }
    }

    data class NotEqual(val left: HermesOperand, val right: HermesOperand) : HermesCondition() {
        override fun wireSize(): Int = 4 + left.wireSize() + right.wireSize()

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(5u)
            left.writeTo(writer)
            right.writeTo(writer)
        }
    }

    internal abstract fun wireSize(): Int
    internal abstract fun writeTo(writer: WireWriter)

    internal fun toByteArray(): ByteArray {
        // wireSize is the size requested from the pool, so each variant's wireSize must count its
        // tag plus all its operand bytes.
        val buf = WireWriterPool.acquire(wireSize())
        val writer = buf.writer
        return try {
            writeTo(writer)
            buf.bytes()
        } finally {
            // This runs whether writeTo succeeds or throws, so the pooled buffer is closed in both
            // cases.
            buf.close()
        }
    }

    companion object {
        /**
         * Reads the tag, then the operands that tag implies; a tag outside 0 to 5 throws
         * IllegalArgumentException after only the tag has been read.
         */
        internal fun fromReader(reader: WireReader): HermesCondition = when (val tag = reader.readU32()) {
            0u -> True(HermesOperand.fromReader(reader))
            1u -> False(HermesOperand.fromReader(reader))
            2u -> Null(HermesOperand.fromReader(reader))
            3u -> NotNull(HermesOperand.fromReader(reader))
            // Kotlin evaluates arguments in the order written, so left is read before right,
            // matching writeTo.
            4u -> Equal(left = HermesOperand.fromReader(reader), right = HermesOperand.fromReader(reader))
            5u -> NotEqual(left = HermesOperand.fromReader(reader), right = HermesOperand.fromReader(reader))
            else -> throw IllegalArgumentException("unknown HermesCondition tag: $tag")
        }

        internal fun fromByteArray(bytes: ByteArray): HermesCondition {
            return fromReader(WireReader(bytes))
        }
    }
}
