/*
 * Converts a statement (call, assignment, return or branch) to and from a tagged binary form. Each
 * variant's nested values (module, operands, place, condition) are read and written through their
 * own fromReader and writeTo. Decoding therefore works only if every field is read in exactly the
 * order writeTo wrote it. toByteArray sizes a pooled buffer from wireSize before writing and
 * closes it in a finally block.
 */
package app.solvotix.patch.types

public sealed class HermesStatement {

    public data class Call(public val into: UInt, public val module: HermesModule, public val export: String, public val arguments: List<HermesOperand>) : HermesStatement()
    public data class Assign(public val place: HermesPlace, public val value: HermesOperand) : HermesStatement()
    public data class Return(public val value: HermesOperand) : HermesStatement()
    public data class Branch(public val condition: HermesCondition, public val then: UInt, public val otherwise: UInt) : HermesStatement()

    public companion object {

        /**
         * The tag numbers 0 to 3 must match the ones writeTo emits.
         */
        internal fun fromReader(reader: WireReader): HermesStatement = when (val tag = reader.readU32()) {
            // Kotlin evaluates named arguments in the order they are written, so the fields are
            // read as into, module, export and then arguments, matching writeTo.
            0u -> Call(
                into = reader.readU32(),
                module = HermesModule.fromReader(reader),
                export = reader.readString(),
                arguments = reader.readSequence() { HermesOperand.fromReader(it) },
            )
            1u -> Assign(
                place = HermesPlace.fromReader(reader),
                value = HermesOperand.fromReader(reader),
            )
            2u -> Return(
                value = HermesOperand.fromReader(reader),
            )
            // The condition is decoded first, then the two u32 targets in the order then,
            // otherwise.
            3u -> Branch(
                condition = HermesCondition.fromReader(reader),
                then = reader.readU32(),
                otherwise = reader.readU32(),
            )
            else -> throw IllegalArgumentException("unknown HermesStatement tag: $tag")
        }

        internal fun fromByteArray(bytes: ByteArray): HermesStatement {
            return fromReader(WireReader(bytes))
        }
    }

    // Wire layout: a u32 variant tag followed by the variant's fields.
    internal fun writeTo(writer: WireWriter) {
        when (this) {
            is Call -> {
                writer.writeU32(0u)
                writer.writeU32(into)
                module.writeTo(writer)
                writer.writeString(export)
                // The list size is passed as the element count, and each operand writes itself.
                writer.writeSequence(arguments, arguments.size) { w, it -> it.writeTo(w) }
            }
            is Assign -> {
                writer.writeU32(1u)
                place.writeTo(writer)
                value.writeTo(writer)
            }
            is Return -> {
                writer.writeU32(2u)
                value.writeTo(writer)
            }
            is Branch -> {
                writer.writeU32(3u)
                condition.writeTo(writer)
                writer.writeU32(then)
                writer.writeU32(otherwise)
            }
        }
    }

    /**
     * Each 4 is a u32 slot. For a Call whose argument list is empty, the size is 16 +
     * module.wireSize() + Utf8Codec.maxBytes(export). A Return whose operand takes 8 bytes comes
     * to 12.
     */
    internal open fun wireSize(): Int = when (this) {
        is Call -> 4 + 4 + module.wireSize() + 4 + Utf8Codec.maxBytes(export) + 4 + arguments.sumOf { it.wireSize() }
        is Assign -> 4 + place.wireSize() + value.wireSize()
        is Return -> 4 + value.wireSize()
        is Branch -> 4 + condition.wireSize() + 4 + 4
    }

    internal fun toByteArray(): ByteArray {
        // The buffer is requested at the size wireSize computes, so wireSize must cover every byte
        // that writeTo emits.
        val buf = WireWriterPool.acquire(wireSize())
        val writer = buf.writer
        try {
            writeTo(writer)
            return buf.bytes()
        } finally {
            // Always closes the pooled buffer, including when writeTo throws.
            buf.close()
        }
    }
}
