package app.solvotix.patch.run

/** Memo tables for patch-time analysis, paired into the edit/synchronize cycle. */
class Memos(private val synchronize: () -> Unit) {
    /** A patch-time memo table. Reads synchronize first; on an edit, the table's handler
     *  decides which entries to drop. */
    inner class Memo<K, V>(private val onEdit: (MutableMap<K, V>, UIntArray) -> Unit) {
        private val entries = HashMap<K, V>()

        /**
         * Registering here means every memo, however it was built, is reached by clear and edited
         * on its owning Memos.
         */
        init {
            all += this
        }

        fun get(key: K): V? {
            // Synchronizing first lets pending edits drop stale entries before the lookup.
            synchronize()
            return entries[key]
        }

        /**
         * Writes do not synchronize; only reads flush pending edits.
         */
        fun set(key: K, value: V) {
            entries[key] = value
        }

        /** Of [keys], those with no memoized value. Synchronizes first. */
        fun missing(keys: Collection<K>): List<K> {
            synchronize()
            return keys.filterNot(entries::containsKey)
        }

        fun getOrPut(key: K, compute: () -> V): V {
            synchronize()
            return entries.getOrPut(key, compute)
        }

        fun clear() = entries.clear()

        fun edited(handles: UIntArray) = onEdit(entries, handles)
    }

    /** A memo whose results survive subsequent edits. */
    fun <K, V> keptOnEdit(): Memo<K, V> = Memo { _, _ -> }

    /** A memo cleared wholesale whenever any method is edited. */
    fun <K, V> clearedOnEdit(): Memo<K, V> = Memo { map, _ -> map.clear() }

    /** A memo keyed by method handle, dropping only edited methods' entries. */
    fun <V> perMethod(): Memo<UInt, V> = Memo { map, handles ->
        for (handle in handles) map.remove(handle)
    }

    fun clear() = all.forEach(Memo<*, *>::clear)

    /** Passes the edited method handles to every memo's edit handler. */
    fun edited(handles: UIntArray) = all.forEach { it.edited(handles) }

    /**
     * Must be initialized before any Memo is built, since each Memo's init appends to it.
     */
    private val all = mutableListOf<Memo<*, *>>()
}
