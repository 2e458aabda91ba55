/*
 * Holds two unsigned 32-bit values and carries them in two encodings: the WireWriter and
 * WireReader stream, and a fixed 8-byte native-order ByteBuffer layout read and written at
 * absolute offsets. Bytes from toByteArray are read back by fromByteArray, while fromReader reads
 * the stream form.
 */
package app.solvotix.patch.types

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Source DEX and original index of a pool entry.
 *
 * @property dexIndex Source DEX file index.
 * @property index Pool index inside that source DEX file.
 */
data class PoolOrigin(
    val dexIndex: UInt,
    val index: UInt,
) {
    internal fun wireSize(): Int = Int.SIZE_BYTES * 2

    internal fun writeTo(writer: WireWriter) {
        writer.writeU32(dexIndex)
        writer.writeU32(index)
    }

    internal fun toByteArray(): ByteArray =
        ByteBuffer.allocate(STRUCT_SIZE)
            .order(ByteOrder.nativeOrder())
            .also { writeTo(it, 0) }
            .array()

    @PublishedApi
    internal fun toDirectBuffer(): ByteBuffer =
        ByteBuffer.allocateDirect(STRUCT_SIZE)
            .order(ByteOrder.nativeOrder())
            .also { writeTo(it, 0) }

    @PublishedApi
    internal fun writeTo(
        buffer: ByteBuffer,
        offset: Int,
    ) {
        // Absolute puts leave the buffer position unchanged, so toDirectBuffer returns a buffer
        // still at position 0. toInt keeps the unsigned bit pattern, so 4294967295u is stored as
        // -1.
        buffer.putInt(offset, dexIndex.toInt())
        buffer.putInt(offset + Int.SIZE_BYTES, index.toInt())
    }

    companion object {
        /** Packed size of the struct in bytes. */
        internal const val STRUCT_SIZE = Int.SIZE_BYTES * 2

        internal fun fromReader(reader: WireReader): PoolOrigin = PoolOrigin(reader.readU32(), reader.readU32())

        @PublishedApi
        internal fun fromByteArray(bytes: ByteArray): PoolOrigin {
            // Any length other than 8 throws IllegalArgumentException.
            require(bytes.size == STRUCT_SIZE)
            return fromBuffer(ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()), 0)
        }

        @PublishedApi
        internal fun fromBuffer(
            buffer: ByteBuffer,
            offset: Int,
        ): PoolOrigin =
            PoolOrigin(
                dexIndex = buffer.getInt(offset).toUInt(),
                index = buffer.getInt(offset + Int.SIZE_BYTES).toUInt(),
            )
    }
}
