package app.solvotix.patch.types

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Decodes the bridge's wire format that [WireWriter] writes, reading from the start of [bytes].
 */
internal class WireReader(bytes: ByteArray) {
    /**
     * Little-endian to match WireWriter; wrap starts at position 0 and each read advances it.
     */
    private val buffer: ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    fun readU8(): UByte = buffer.get().toUByte()

    fun readI8(): Byte = buffer.get()

    /**
     * Any non-zero byte reads as true, not only 1.
     */
    fun readBool(): Boolean = buffer.get() != 0.toByte()

    /**
     * toUShort keeps the bit pattern, so 0xFFFF reads as 65535, not -1.
     */
    fun readU16(): UShort = buffer.getShort().toUShort()

    fun readI16(): Short = buffer.getShort()

    fun readU32(): UInt = buffer.getInt().toUInt()

    fun readI32(): Int = buffer.getInt()

    fun readI64(): Long = buffer.getLong()

    fun readF32(): Float = buffer.getFloat()

    fun readF64(): Double = buffer.getDouble()

    /**
     * decodeToString replaces malformed UTF-8 rather than throwing.
     */
    fun readString(): String = readBytes().decodeToString()

    fun readBytes(): ByteArray = ByteArray(readCount()).also { buffer.get(it) }

    @OptIn(ExperimentalUnsignedTypes::class)
    fun readUIntArray(): UIntArray = UIntArray(readCount()) { readU32() }

    @OptIn(ExperimentalUnsignedTypes::class)
    fun readUShortArray(): UShortArray = UShortArray(readCount()) { readU16() }

    fun readIntArray(): IntArray = IntArray(readCount()) { readI32() }

    /** Skips [n] padding bytes. */
    fun skip(n: Int): WireReader {
        buffer.position(buffer.position() + n)
        return this
    }

    /** Reads a presence byte, then the value with [read] when present. */
    fun <T> readOptionalValue(read: (WireReader) -> T): T? = if (readBool()) read(this) else null

    /** Reads a u32 count, then that many items with [read]. */
    fun <T> readSequence(read: (WireReader) -> T): List<T> = List(readCount()) { read(this) }

    fun readOptionalU32(): UInt? = readOptionalValue { it.readU32() }

    fun readOptionalU16(): UShort? = readOptionalValue { it.readU16() }

    fun readOptionalI32(): Int? = readOptionalValue { it.readI32() }

    fun readOptionalI64(): Long? = readOptionalValue { it.readI64() }

    fun readOptionalF64(): Double? = readOptionalValue { it.readF64() }

    fun readOptionalBool(): Boolean? = readOptionalValue { it.readBool() }

    /**
     * A count of 2^31 or more turns negative here, and the array or list built from it throws. A
     * count past the remaining bytes throws BufferUnderflowException while reading.
     */
    private fun readCount(): Int = readU32().toInt()
}
