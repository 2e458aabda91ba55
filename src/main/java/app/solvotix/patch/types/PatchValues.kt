/*
 * Holds a size cap for cached writers, name-free positional getters for pairs and triples, and a
 * map size estimate that adds caller-supplied key and value sizes.
 */
package app.solvotix.patch.types

/**
 * Maximum capacity (bytes) a cached [WireWriter] may retain.
 */
internal const val MAX_CACHED_WIRE_WRITER_BYTES = 1 shl 20

internal val <First, Second> Pair<First, Second>.field0: First get() = first

internal val <First, Second> Pair<First, Second>.field1: Second get() = second

internal val <First, Second, Third> Triple<First, Second, Third>.field0: First get() = first

internal val <First, Second, Third> Triple<First, Second, Third>.field1: Second get() = second

internal val <First, Second, Third> Triple<First, Second, Third>.field2: Third get() = third

internal inline fun <K, V> Map<K, V>.wireSize(
    keySize: (K) -> Int,
    valueSize: (V) -> Int,
): Int {
    // An empty map still counts 4 bytes; two entries sized 3 and 5 give 4 + 8 + 8 = 20.
    var size = 4
    for (entry in entries) {
        size += keySize(entry.key) + valueSize(entry.value)
    }
    return size
}
