package app.solvotix.patch.types

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Encodes values in the bridge's wire format: fixed-width little-endian primitives with no implicit
 * alignment, strings and byte runs behind a u32 length, optionals behind a presence byte, and
 * sequences and arrays behind a u32 count.
 *
 * The bytes live in a direct buffer, so the native side reads them in place; [size] gives how many
 * were written. Writers come from [WireWriterPool].
 */
public class WireWriter internal constructor(capacity: Int) {
    private var buffer: ByteBuffer = allocate(capacity)

    /** Starts a reused writer over, with room for at least [capacity] bytes. */
    internal fun reset(capacity: Int) {
        // clear only resets position and limit; old bytes stay until overwritten, and size()
        // restarts at 0.
        buffer.clear()
        // From position 0, ensure(capacity) grows the buffer only when it is smaller than asked.
        ensure(capacity)
    }

    internal fun capacity(): Int = buffer.capacity()

    /** Writes one unsigned byte. */
    public fun writeU8(v: UByte) {
        ensure(1).put(v.toByte())
    }

    /** Writes one signed byte. */
    public fun writeI8(v: Byte) {
        ensure(1).put(v)
    }

    /** Writes a boolean as one byte, 1 or 0. */
    public fun writeBool(v: Boolean) {
        // Always 1 or 0, though the reader takes any non-zero byte as true.
        ensure(1).put(if (v) 1 else 0)
    }

    /** Writes an unsigned 16-bit value by its bit pattern. */
    public fun writeU16(v: UShort) {
        ensure(2).putShort(v.toShort())
    }

    /** Writes a signed 16-bit value. */
    public fun writeI16(v: Short) {
        ensure(2).putShort(v)
    }

    /** Writes an unsigned 32-bit value by its bit pattern. */
    public fun writeU32(v: UInt) {
        ensure(4).putInt(v.toInt())
    }

    /** Writes a signed 32-bit value. */
    public fun writeI32(v: Int) {
        ensure(4).putInt(v)
    }

    /** Writes a signed 64-bit value. */
    public fun writeI64(v: Long) {
        ensure(8).putLong(v)
    }

    /** Writes a 32-bit float. */
    public fun writeF32(v: Float) {
        ensure(4).putFloat(v)
    }

    /** Writes a 64-bit float. */
    public fun writeF64(v: Double) {
        ensure(8).putDouble(v)
    }

    /** Writes a string as its UTF-8 byte length (u32) followed by the bytes. */
    public fun writeString(v: String) {
        writeBytes(v.encodeToByteArray())
    }

    /** Writes a byte run as its length (u32) followed by the bytes. */
    public fun writeBytes(v: ByteArray) {
        writeU32(v.size.toUInt())
        // Length before bytes; an empty array writes just a 4-byte zero length.
        ensure(v.size).put(v)
    }

    /** Writes a u32 count followed by the elements. */
    @OptIn(ExperimentalUnsignedTypes::class)
    public fun writeUIntArray(v: UIntArray) {
        writeU32(v.size.toUInt())
        v.forEach { writeU32(it) }
    }

    /** Writes a u32 count followed by the 16-bit elements. */
    @OptIn(ExperimentalUnsignedTypes::class)
    public fun writeUShortArray(v: UShortArray) {
        writeU32(v.size.toUInt())
        v.forEach { writeU16(it) }
    }

    /** Writes a u32 count followed by the elements. */
    public fun writeIntArray(v: IntArray) {
        writeU32(v.size.toUInt())
        v.forEach { writeI32(it) }
    }

    /** Writes a presence byte, then the value when there is one. */
    public fun writeOptionalU32(v: UInt?) {
        writeOptionalValue(v) { writer, value -> writer.writeU32(value) }
    }

    /** Writes a presence byte, then [write] for the value when there is one. */
    public fun <T> writeOptionalValue(v: T?, write: (WireWriter, T) -> Unit) {
        writeBool(v != null)
        // Null writes a single 0 byte and nothing else.
        if (v != null) write(this, v)
    }

    /** Writes [count] (the size of [items]) as a u32, then each item with [write]. */
    public fun <T> writeSequence(items: Collection<T>, count: Int, write: (WireWriter, T) -> Unit) {
        // The count is written as given, not taken from items; callers must pass items.size, or
        // the reader reads the wrong number of items.
        writeU32(count.toUInt())
        items.forEach { write(this, it) }
    }

    /** Writes [n] zero bytes. */
    public fun pad(n: Int): WireWriter {
        ensure(n).put(ByteArray(n))
        return this
    }

    /** Number of bytes written so far. */
    public fun size(): Int = buffer.position()

    /** A copy of the bytes written so far. */
    public fun toByteArray(): ByteArray {
        val bytes = ByteArray(size())
        // duplicate shares the bytes but not position and limit, so this flip leaves the writer's
        // position, and further writes, untouched.
        buffer.duplicate().flip().get(bytes)
        return bytes
    }

    /** The direct buffer holding the bytes; the first [size] bytes are the encoding. */
    public fun directBuffer(): ByteBuffer = buffer

    private fun ensure(extra: Int): ByteBuffer {
        // Grows to double the capacity or to exactly what is needed, whichever is larger: capacity
        // 16, position 10 and extra 40 give 50.
        if (buffer.remaining() < extra) {
            val grown = allocate(maxOf(buffer.capacity() * 2, buffer.position() + extra))
            // flip then put copies only the written bytes and leaves the new buffer's position
            // where the old one was. A buffer returned earlier by directBuffer still points at the
            // old memory and sees no later writes.
            buffer.flip()
            grown.put(buffer)
            buffer = grown
        }
        return buffer
    }

    private companion object {
        /**
         * At least 16 bytes, so a capacity of 0 still leaves room and doubling never stays at 0.
         */
        fun allocate(capacity: Int): ByteBuffer =
            ByteBuffer.allocateDirect(maxOf(capacity, 16)).order(ByteOrder.LITTLE_ENDIAN)
    }
}
