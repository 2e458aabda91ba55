package app.solvotix.patch.types

/**
 * Lends [WireWriter]s for one bridge call each. Released writers of at most
 * [MAX_CACHED_WIRE_WRITER_BYTES] are kept per thread and lent again; several may be out at once.
 */
internal object WireWriterPool {
    private const val MAX_CACHED_WRITERS = 16

    /**
     * Per thread, so a writer released on another thread joins that thread's cache.
     */
    private val cached = ThreadLocal.withInitial { ArrayDeque<WireWriter>() }

    fun acquire(capacity: Int): BorrowedWireWriter {
        // Takes the most recently released writer first; an empty cache makes a fresh one.
        val writer = cached.get().removeLastOrNull()?.also { it.reset(capacity) } ?: WireWriter(capacity)
        return BorrowedWireWriter(WireWriterPoolState(writer), writer)
    }

    fun recycle(writer: WireWriter) {
        val free = cached.get()
        // Writers above the byte cap, or beyond 16 cached, are dropped.
        if (writer.capacity() <= MAX_CACHED_WIRE_WRITER_BYTES && free.size < MAX_CACHED_WRITERS) free.addLast(writer)
    }
}

/** One loan of a pooled writer; [release] hands it back once, later calls do nothing. */
internal class WireWriterPoolState(private val writer: WireWriter) {
    private var released = false

    fun release() {
        // Without this guard a second release would cache the same writer twice and lend it to two
        // callers at once.
        if (released) return
        released = true
        WireWriterPool.recycle(writer)
    }
}
