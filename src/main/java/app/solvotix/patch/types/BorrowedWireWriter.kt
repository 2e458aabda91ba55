/*
 * Wraps a writer borrowed from a pool; close calls release on the shared pool state, which use
 * does after its block.
 */
package app.solvotix.patch.types

import java.nio.ByteBuffer

public class BorrowedWireWriter internal constructor(
    private val state: WireWriterPoolState,
    public val writer: WireWriter,
) : AutoCloseable {
    public fun size(): Int = writer.size()

    public fun bytes(): ByteArray = writer.toByteArray()

    public fun directBuffer(): ByteBuffer = writer.directBuffer()

    override fun close() {
        state.release()
    }
}
