/*
 * Encodes and decodes the value sources for a replacement method's arguments or return value,
 * using a u32 tag from 0 to 8 followed by any payload. Receiver, Result, Undefined and Null write
 * only the tag. Param and Slot add a u32 index, Bool adds a boolean, Int adds a signed 32-bit
 * value and Text adds a string. toByteArray sizes a pooled writer by wireSize before writing.
 * fromReader switches on the same tags to rebuild each variant, so tag numbers and field order
 * must agree on both sides.
 */
package app.solvotix.patch.types

/** Source of a replacement method argument or return value. */
public sealed class HermesOperand {
    /**
     * The nested Int variant shadows the built-in type inside this class, which is why sizes are
     * declared as kotlin.Int.
     */
    internal abstract fun wireSize(): kotlin.Int

    internal abstract fun writeTo(writer: WireWriter)

    /**
     * Same pattern as the module encoder: take a pooled buffer of wireSize bytes, write, read the
     * bytes out, then close the buffer in finally even if writing fails.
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

    /** Use the original method receiver. */
    public object Receiver : HermesOperand() {
        override fun wireSize(): kotlin.Int =
            4


        override fun writeTo(writer: WireWriter) {
            writer.writeU32(0u)
        }
    }

    /** Use the original method parameter at `index`. */
    public data class Param(
        val index: UInt
    ) : HermesOperand() {
        /**
         * Tag plus the u32 index: 4 + 4 = 8 bytes.
         */
        override fun wireSize(): kotlin.Int =
            8


        /**
         * The index follows the tag as a u32, the same layout Slot uses under tag 3.
         */
        override fun writeTo(writer: WireWriter) {
            writer.writeU32(1u)
            writer.writeU32(index)
        }
    }

    /** Use the replacement module result. */
    public object Result : HermesOperand() {
        override fun wireSize(): kotlin.Int =
            4


        override fun writeTo(writer: WireWriter) {
            writer.writeU32(2u)
        }
    }

    /** Use a replacement-module local slot. */
    public data class Slot(
        val index: UInt
    ) : HermesOperand() {
        override fun wireSize(): kotlin.Int =
            8


        override fun writeTo(writer: WireWriter) {
            writer.writeU32(3u)
            writer.writeU32(index)
        }
    }

    /** Use the JavaScript undefined value. */
    public object Undefined : HermesOperand() {
        override fun wireSize(): kotlin.Int =
            4


        override fun writeTo(writer: WireWriter) {
            writer.writeU32(4u)
        }
    }

    /** Use the JavaScript null value. */
    public object Null : HermesOperand() {
        override fun wireSize(): kotlin.Int =
            4


        override fun writeTo(writer: WireWriter) {
            writer.writeU32(5u)
        }
    }

    /** Use a boolean immediate. */
    public data class Bool(
        val value: Boolean
    ) : HermesOperand() {
        /**
         * Reserves the 4-byte tag plus one byte for the boolean, 5 in total.
         */
        override fun wireSize(): kotlin.Int =
            5


        override fun writeTo(writer: WireWriter) {
            writer.writeU32(6u)
            writer.writeBool(value)
        }
    }

    /** Use a signed 32-bit immediate. */
    public data class Int(
        val value: kotlin.Int
    ) : HermesOperand() {
        /**
         * Tag plus a 4-byte value written with writeI32, so negative numbers keep their sign when
         * read back with readI32.
         */
        override fun wireSize(): kotlin.Int =
            8


        override fun writeTo(writer: WireWriter) {
            writer.writeU32(7u)
            writer.writeI32(value)
        }
    }

    /** Use a UTF-8 string immediate. */
    public data class Text(
        val value: String
    ) : HermesOperand() {
        // tag + string length prefix + string bytes
        override fun wireSize(): kotlin.Int =
            8 + Utf8Codec.maxBytes(value)


        override fun writeTo(writer: WireWriter) {
            writer.writeU32(8u)
            writer.writeString(value)
        }
    }

    public companion object {
        /**
         * Reads the tag, then only the payload that variant wrote: a u32 for Param and Slot, a
         * boolean, an i32 or a string. The tag-only variants return their singleton without
         * reading further. Any tag above 8 throws IllegalArgumentException.
         */
        internal fun fromReader(reader: WireReader): HermesOperand =
            when (val tag = reader.readU32()) {
                0u -> Receiver
                1u -> Param(reader.readU32())
                2u -> Result
                3u -> Slot(reader.readU32())
                4u -> Undefined
                5u -> Null
                6u -> Bool(reader.readBool())
                7u -> Int(reader.readI32())
                8u -> Text(reader.readString())
                else -> throw IllegalArgumentException("unknown HermesOperand tag: $tag")
            }

        /**
         * Decodes one operand from the start of the array, and nothing here checks that every byte
         * was consumed.
         */
        internal fun fromByteArray(bytes: ByteArray): HermesOperand =
            fromReader(WireReader(bytes))
    }
}
