/*
 * Converts a method-matching pattern to and from a binary wire format. wireSize estimates the
 * capacity for a pooled buffer, writeTo fills it, and toByteArray returns the encoded bytes.
 * fromReader rebuilds the pattern by reading the fields back in the same fixed order. Nullable
 * fields are written as tagged optionals, and the two non-null lists are always written as
 * sequences.
 */
package app.solvotix.patch.types

data class MethodPattern(
    val owner: String? = null,
    val name: String? = null,
    val returnType: String? = null,
    val parameters: List<String>? = null,
    val requiredParameters: List<String>,
    val parameterCount: UInt? = null,
    val ownerAssignableTo: List<String>,
) {
    // Upper bound of the encoded size: optionals carry a 1-byte presence tag,
    // strings and sequences a 4-byte length prefix.
    internal fun wireSize(): Int {
        // With every optional null and both lists empty, this sums to 1+1+1+1+4+1+4 = 13 bytes.
        var n = 0
        n += 1 + (owner?.let { 4 + Utf8Codec.maxBytes(it) } ?: 0)
        n += 1 + (name?.let { 4 + Utf8Codec.maxBytes(it) } ?: 0)
        n += 1 + (returnType?.let { 4 + Utf8Codec.maxBytes(it) } ?: 0)
        // A present list costs its tag, a 4-byte count and 4 bytes plus the string bound per
        // element; ["I","J"] adds 1+4+(4+maxBytes("I"))+(4+maxBytes("J")).
        n += 1 + (parameters?.let { value ->
            4 +
            value.sumOf { value ->
                4 + Utf8Codec.maxBytes(value)
            }
        } ?: 0)
        n += 4 + requiredParameters.sumOf { 4 + Utf8Codec.maxBytes(it) }
        // The count is a fixed-width u32, so a present value adds 4 bytes with no length prefix.
        n += 1 + (if (parameterCount != null) 4 else 0)
        n += 4 + ownerAssignableTo.sumOf { 4 + Utf8Codec.maxBytes(it) }
        return n
    }

    /**
     * The field order here must match fromReader exactly, since nothing in the stream names a
     * field.
     */
    internal fun writeTo(writer: WireWriter) {
        writer.writeOptionalValue(owner) { w, value ->
            w.writeString(value)
        }
        writer.writeOptionalValue(name) { w, value ->
            w.writeString(value)
        }
        writer.writeOptionalValue(returnType) { w, value ->
            w.writeString(value)
        }
        writer.writeOptionalValue(parameters) { w, value ->
            w.writeSequence(value, value.size) { w2, value ->
                w2.writeString(value)
            }
        }
        // requiredParameters is written even when empty, as just its 4-byte count.
        writer.writeSequence(
            requiredParameters,
            requiredParameters.size,
        ) { w, value ->
            w.writeString(value)
        }
        writer.writeOptionalValue(parameterCount) { w, value ->
            w.writeU32(value)
        }
        writer.writeSequence(
            ownerAssignableTo,
            ownerAssignableTo.size,
        ) { w, value ->
            w.writeString(value)
        }
    }

    internal fun toByteArray(): ByteArray {
        // The capacity comes from wireSize, so wireSize has to account for every byte writeTo
        // emits.
        val buffer = WireWriterPool.acquire(wireSize())
        val writer = buffer.writer
        try {
            writeTo(writer)
            // The return value is taken before the finally block runs, and close runs whether or
            // not writeTo throws.
            return buffer.bytes()
        } finally {
            buffer.close()
        }
    }

    companion object {
        /**
         * Each read consumes the stream in writeTo's order, so reordering one field would misparse
         * every field after it.
         */
        internal fun fromReader(reader: WireReader): MethodPattern {
            return MethodPattern(
                owner = reader.readOptionalValue { r ->
                    r.readString()
                },
                name = reader.readOptionalValue { r ->
                    r.readString()
                },
                returnType = reader.readOptionalValue { r ->
                    r.readString()
                },
                parameters = reader.readOptionalValue { r ->
                    r.readSequence { r2 -> r2.readString() }
                },
                requiredParameters = reader.readSequence { r -> r.readString() },
                parameterCount = reader.readOptionalValue { r ->
                    r.readU32()
                },
                ownerAssignableTo = reader.readSequence { r -> r.readString() },
            )
        }

        internal fun fromByteArray(bytes: ByteArray): MethodPattern {
            return fromReader(WireReader(bytes))
        }
    }
}
