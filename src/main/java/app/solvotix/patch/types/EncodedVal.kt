/*
 * Encodes a closed set of value kinds to and from a binary form. Each variant writes a 32-bit tag,
 * from 0 for Null up to 17 for AnnotationVal, followed by its payload. toByteArray asks a pooled
 * buffer for wireSize() bytes, has the variant write into it, copies out the bytes and releases
 * the buffer. fromReader reads the tag and dispatches to the matching payload reader, recursing
 * for array elements, so the tag numbers in each writeTo and in fromReader must stay paired.
 */
package app.solvotix.patch.types

sealed class EncodedVal {
    // Upper bound of the encoded size in bytes, including the 4-byte tag.
    internal abstract fun wireSize(): Int
    /**
     * Implementations write the tag first and then the payload, in exactly the order fromReader
     * reads them back.
     */
    internal abstract fun writeTo(writer: WireWriter)

    internal fun toByteArray(): ByteArray {
        // wireSize() is passed as the capacity request; because it is an upper bound, the request
        // for string-bearing values can exceed the bytes actually written.
        val buffer = WireWriterPool.acquire(wireSize())
        val writer = buffer.writer
        try {
            writeTo(writer)
            // The return value is computed before the finally block runs, so the bytes are taken
            // while the buffer is still held.
            return buffer.bytes()
        } finally {
            // Runs even if writeTo throws, so the pooled buffer is released on failure as well as
            // on success.
            buffer.close()
        }
    }

    object Null : EncodedVal() {
        /**
         * Null has no payload, so its size is the tag alone.
         */
        override fun wireSize(): Int = 4
        override fun writeTo(writer: WireWriter) {
            writer.writeU32(0u)
        }
    }

    data class BoolVal(val field0: Boolean) : EncodedVal() {
        /**
         * Worked size: one byte for the Boolean plus the 4-byte tag gives 5.
         */
        override fun wireSize(): Int = 1 + 4
        override fun writeTo(writer: WireWriter) {
            writer.writeU32(1u)
            writer.writeBool(field0)
        }
    }

    data class ByteVal(val field0: Byte) : EncodedVal() {
        override fun wireSize(): Int = 1 + 4
        override fun writeTo(writer: WireWriter) {
            writer.writeU32(2u)
            writer.writeI8(field0)
        }
    }

    data class ShortVal(val field0: Short) : EncodedVal() {
        override fun wireSize(): Int = 2 + 4
        override fun writeTo(writer: WireWriter) {
            writer.writeU32(3u)
            writer.writeI16(field0)
        }
    }

    /**
     * The character is held as an unsigned 16-bit unit and written with writeU16, matching readU16
     * on decode.
     */
    data class CharVal(val field0: UShort) : EncodedVal() {
        override fun wireSize(): Int = 2 + 4
        override fun writeTo(writer: WireWriter) {
            writer.writeU32(4u)
            writer.writeU16(field0)
        }
    }

    data class IntVal(val field0: Int) : EncodedVal() {
        override fun wireSize(): Int = 4 + 4
        override fun writeTo(writer: WireWriter) {
            writer.writeU32(5u)
            writer.writeI32(field0)
        }
    }

    data class LongVal(val field0: Long) : EncodedVal() {
        override fun wireSize(): Int = 8 + 4
        override fun writeTo(writer: WireWriter) {
            writer.writeU32(6u)
            writer.writeI64(field0)
        }
    }

    data class FloatVal(val field0: Float) : EncodedVal() {
        override fun wireSize(): Int = 4 + 4
        override fun writeTo(writer: WireWriter) {
            writer.writeU32(7u)
            writer.writeF32(field0)
        }
    }

    data class DoubleVal(val field0: Double) : EncodedVal() {
        override fun wireSize(): Int = 8 + 4
        override fun writeTo(writer: WireWriter) {
            writer.writeU32(8u)
            writer.writeF64(field0)
        }
    }

    data class StringVal(val field0: String) : EncodedVal() {
        /**
         * Counts the tag, 4 further bytes and Utf8Codec.maxBytes(field0), so the estimate can
         * exceed the output when characters encode shorter than that maximum.
         */
        override fun wireSize(): Int = 4 + 4 + Utf8Codec.maxBytes(field0)
        override fun writeTo(writer: WireWriter) {
            writer.writeU32(9u)
            writer.writeString(field0)
        }
    }

    /**
     * Same layout as StringVal; only tag 10 marks the text as a type.
     */
    data class TypeVal(val field0: String) : EncodedVal() {
        override fun wireSize(): Int = 4 + 4 + Utf8Codec.maxBytes(field0)
        override fun writeTo(writer: WireWriter) {
            writer.writeU32(10u)
            writer.writeString(field0)
        }
    }

    /**
     * Same layout as StringVal and TypeVal, distinguished only by tag 11.
     */
    data class ProtoVal(val field0: String) : EncodedVal() {
        override fun wireSize(): Int = 4 + 4 + Utf8Codec.maxBytes(field0)
        override fun writeTo(writer: WireWriter) {
            writer.writeU32(11u)
            writer.writeString(field0)
        }
    }

    data class HandleVal(val field0: HandleRef) : EncodedVal() {
        /**
         * Size is the tag plus whatever the referenced HandleRef reports for itself.
         */
        override fun wireSize(): Int = 4 + field0.wireSize()
        override fun writeTo(writer: WireWriter) {
            writer.writeU32(12u)
            field0.writeTo(writer)
        }
    }

    data class FieldVal(val field0: FieldRef) : EncodedVal() {
        override fun wireSize(): Int = 4 + field0.wireSize()
        override fun writeTo(writer: WireWriter) {
            writer.writeU32(13u)
            field0.writeTo(writer)
        }
    }

    data class MethodVal(val field0: MethodRef) : EncodedVal() {
        override fun wireSize(): Int = 4 + field0.wireSize()
        override fun writeTo(writer: WireWriter) {
            writer.writeU32(14u)
            field0.writeTo(writer)
        }
    }

    /**
     * Carries a FieldRef exactly like FieldVal, so tag 15 versus 13 is the only difference on the
     * wire.
     */
    data class EnumVal(val field0: FieldRef) : EncodedVal() {
        override fun wireSize(): Int = 4 + field0.wireSize()
        override fun writeTo(writer: WireWriter) {
            writer.writeU32(15u)
            field0.writeTo(writer)
        }
    }

    data class ArrayVal(val field0: List<EncodedVal>) : EncodedVal() {
        /**
         * Each element counts its own tag, since elements write themselves in full. For example,
         * [IntVal(1), Null] gives 4 + 4 + 8 + 4 = 20.
         */
        override fun wireSize(): Int = 4 + 4 + field0.sumOf { it.wireSize() }
        override fun writeTo(writer: WireWriter) {
            writer.writeU32(16u)
            // Each item writes its full tagged form through writeTo, so nested arrays recurse to
            // any depth.
            writer.writeSequence(field0, field0.size) { itemWriter, item -> item.writeTo(itemWriter) }
        }
    }

    data class AnnotationVal(val field0: AnnotationValue) : EncodedVal() {
        override fun wireSize(): Int = 4 + field0.wireSize()
        override fun writeTo(writer: WireWriter) {
            writer.writeU32(17u)
            field0.writeTo(writer)
        }
    }

    companion object {
        internal fun fromReader(reader: WireReader): EncodedVal {
            // Tags 0 to 17 mirror the writeTo implementations one to one, and any other tag throws
            // IllegalArgumentException naming the value read.
            return when (val tag = reader.readU32()) {
                0u -> Null
                1u -> BoolVal(reader.readBool())
                2u -> ByteVal(reader.readI8())
                3u -> ShortVal(reader.readI16())
                4u -> CharVal(reader.readU16())
                5u -> IntVal(reader.readI32())
                6u -> LongVal(reader.readI64())
                7u -> FloatVal(reader.readF32())
                8u -> DoubleVal(reader.readF64())
                9u -> StringVal(reader.readString())
                10u -> TypeVal(reader.readString())
                11u -> ProtoVal(reader.readString())
                12u -> HandleVal(HandleRef.fromReader(reader))
                13u -> FieldVal(FieldRef.fromReader(reader))
                14u -> MethodVal(MethodRef.fromReader(reader))
                15u -> EnumVal(FieldRef.fromReader(reader))
                // Each element is decoded by a recursive fromReader call that reads that element's
                // own tag.
                16u -> ArrayVal(reader.readSequence { EncodedVal.fromReader(it) })
                17u -> AnnotationVal(AnnotationValue.fromReader(reader))
                else -> throw IllegalArgumentException("unknown EncodedVal tag: $tag")
            }
        }

        internal fun fromByteArray(bytes: ByteArray): EncodedVal {
            // Decodes one value starting at the first byte, acting as the inverse of toByteArray.
            return EncodedVal.fromReader(WireReader(bytes))
        }
    }
}
