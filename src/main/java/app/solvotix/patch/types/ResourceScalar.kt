package app.solvotix.patch.types

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Primitive resource leaf: a kind tag and 32-bit data. */
public data class ResourceScalar(
    /** Scalar kind tag. */
    public val kind: UByte,
    /** 32-bit scalar data. */
    public val data: UInt,
) {
    /** Wire size: `u8 + 3 pad + u32` = 8 bytes. */
    internal fun wireSize(): Int = STRUCT_SIZE

    internal fun writeTo(writer: WireWriter) {
        writer.writeU8(kind)
        // Three pad bytes keep data at offset 4, the same layout writeTo(buffer, offset) and
        // fromBuffer use.
        writer.pad(3).writeU32(data)
    }

    internal fun toByteArray(): ByteArray {
        // Native byte order is used here, so these bytes match fromByteArray only on a platform
        // with the same endianness.
        val buffer = ByteBuffer.allocate(STRUCT_SIZE).order(ByteOrder.nativeOrder())
        writeTo(buffer, 0)
        return buffer.array()
    }

    internal fun toDirectBuffer(): ByteBuffer {
        val buffer = ByteBuffer.allocateDirect(STRUCT_SIZE).order(ByteOrder.nativeOrder())
        writeTo(buffer, 0)
        return buffer
    }

    /** Writes the scalar payload at [offset] in the buffer's byte order. */
    internal fun writeTo(buffer: ByteBuffer, offset: Int) {
        // Only bytes 0 and 4 to 7 are written; the pad bytes keep whatever the buffer already
        // held, which is zero for a freshly allocated one.
        buffer.put(offset, kind.toByte())
        buffer.putInt(offset + 4, data.toInt())
    }

    public companion object {
        /** Bytes occupied by the scalar payload. */
        public const val STRUCT_SIZE: Int = 8

        internal fun fromReader(reader: WireReader): ResourceScalar = ResourceScalar(
            kind = reader.readU8(),
            data = reader.skip(3).readU32(),
        )

        internal fun fromByteArray(bytes: ByteArray): ResourceScalar {
            // Any size other than exactly 8 bytes is rejected before decoding.
            require(bytes.size == STRUCT_SIZE)
            return fromBuffer(ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()), 0)
        }

        /** Reads the scalar payload at [offset] in the buffer's byte order. */
        internal fun fromBuffer(buffer: ByteBuffer, offset: Int): ResourceScalar = ResourceScalar(
            kind = buffer.get(offset).toUByte(),
            data = buffer.getInt(offset + 4).toUInt(),
        )
    }
}
