package app.solvotix.patch.types

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * `<kind> vA, vB, #+literal` — register-register-literal form.
 *
 * Fixed-size 16-byte struct.
 */
@ExposedCopyVisibility
@OptIn(ExperimentalUnsignedTypes::class)
internal data class RegLiteralInsn internal constructor(
    val opcode: UShort,
    val regA: UShort,
    val regB: UShort,
    val literal: Long,
) {

    internal fun wireSize(): Int = STRUCT_SIZE

    internal fun writeTo(writer: WireWriter) {
        writer.writeU16(opcode)
        writer.writeU16(regA)
        writer.writeU16(regB)
        // Three u16 fields end at byte 6, so 2 bytes of padding put the i64 at offset 8: 2+2+2+2+8
        // = 16, which is STRUCT_SIZE.
        writer.pad(2).writeI64(literal)   // align i64 on 8-byte boundary
    }

    /** Allocate a heap `ByteArray` of `STRUCT_SIZE` and serialize the struct into it. */
    internal fun toByteArray(): ByteArray =
        ByteBuffer.allocate(STRUCT_SIZE).order(ByteOrder.nativeOrder()).also { writeTo(it, 0) }.array()

    /**
     * Allocate a fresh **direct** `ByteBuffer` of `STRUCT_SIZE` bytes and write
     * the struct at offset 0.
     */
    internal fun toDirectBuffer(): ByteBuffer =
        ByteBuffer.allocateDirect(STRUCT_SIZE).order(ByteOrder.nativeOrder()).also { writeTo(it, 0) }

    /** Write the struct into [buffer] starting at absolute [offset]. */
    internal fun writeTo(buffer: ByteBuffer, offset: Int) {
        // Absolute puts leave the buffer position unchanged, and u16 values above 32767 are stored
        // as negative shorts with the same bits.
        buffer.putShort(offset, opcode.toShort())
        buffer.putShort(offset + 2, regA.toShort())
        buffer.putShort(offset + 4, regB.toShort())
        // bytes 6..7 are alignment padding for the i64.
        buffer.putLong(offset + 8, literal)
    }

    companion object {
        const val STRUCT_SIZE = 16

        /**
         * skip(2) must match the pad(2) in writeTo, or the literal is read 2 bytes early.
         */
        internal fun fromReader(reader: WireReader): RegLiteralInsn = RegLiteralInsn(
            reader.readU16(),
            reader.readU16(),
            reader.readU16(),
            reader.skip(2).readI64(),
        )

        /** Decode from a heap `ByteArray` of exactly `STRUCT_SIZE` bytes. */
        internal fun fromByteArray(bytes: ByteArray): RegLiteralInsn {
            // Both buffer paths use native byte order, so bytes written on a host of one
            // endianness decode wrongly on the other.
            require(bytes.size == STRUCT_SIZE)
            return fromBuffer(ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()), 0)
        }

        /** Decode from a `ByteBuffer` at absolute [offset]. */
        internal fun fromBuffer(buffer: ByteBuffer, offset: Int): RegLiteralInsn = RegLiteralInsn(
            opcode = buffer.getShort(offset).toUShort(),
            regA = buffer.getShort(offset + 2).toUShort(),
            regB = buffer.getShort(offset + 4).toUShort(),
            literal = buffer.getLong(offset + 8),
        )
    }
}
