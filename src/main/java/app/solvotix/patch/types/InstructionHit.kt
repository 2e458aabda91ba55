/*
 * Packs a pair of unsigned 32-bit values, method then index, into an 8-byte native-order struct
 * and reads it back; heap arrays, direct buffers and writes into a shared buffer all go through
 * writeTo, and decoding goes through fromBuffer.
 */
package app.solvotix.patch.types

import java.nio.ByteBuffer
import java.nio.ByteOrder

@ExposedCopyVisibility
data class InstructionHit internal constructor(val method: UInt, val index: UInt) {

    internal fun toByteArray(): ByteArray {
        return ByteBuffer.allocate(STRUCT_SIZE).order(ByteOrder.nativeOrder()).apply { writeTo(this, 0) }.array()
    }

    internal fun toDirectBuffer(): ByteBuffer {
        return ByteBuffer.allocateDirect(STRUCT_SIZE).order(ByteOrder.nativeOrder()).apply { writeTo(this, 0) }
    }

    /**
     * Absolute puts leave the buffer position unchanged, and toInt keeps the bits, so values above
     * Int.MAX_VALUE round-trip.
     */
    internal fun writeTo(buffer: ByteBuffer, offset: Int) {
        buffer.putInt(offset, method.toInt())
        buffer.putInt(offset + 4, index.toInt())
    }

    companion object {
        const val STRUCT_SIZE: Int = 8

        internal fun fromByteArray(bytes: ByteArray): InstructionHit {
            require(bytes.size == STRUCT_SIZE)
            return fromBuffer(ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()), 0)
        }

        internal fun fromBuffer(buffer: ByteBuffer, offset: Int): InstructionHit {
            return InstructionHit(
                buffer.getInt(offset).toUInt(),
                buffer.getInt(offset + 4).toUInt()
            )
        }

    }
}
