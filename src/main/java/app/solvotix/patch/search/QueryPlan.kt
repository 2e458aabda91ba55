package app.solvotix.patch.search

/**
 * A seeding plan over candidate handles. Narrowed search intersects the seeds in order and
 * stops once the pool is small enough (at most 256); exhaustive search instead tries the
 * narrowest seeds first and stops at the first seed that leaves nothing.
 */
internal class QueryPlan<T: Any>(
    val seeds: List<() -> Seeded>,
    val unit: String,
    val wrap: (Collection<UInt>) -> List<T>,
    val unconstrained: () -> CandidatePool<T>,
) {
    /**
     * Seeds run lazily in the given order, so a later seed is never computed once the pool reaches
     * 256 or fewer.
     */
    fun narrowedPool(): CandidatePool<T> {
        if (seeds.isEmpty()) return unconstrained()
        var current: Set<UInt>? = null
        val pipeline = mutableListOf<String>()
        for (seed in seeds) {
            val seeded = seed()
            pipeline += "${seeded.label}: ${seeded.handles.size} candidate $unit"
            val next = current?.intersect(seeded.handles) ?: seeded.handles
            current = next
            // The pool may stay above 256 if every seed has run; the loop then ends with the full
            // intersection.
            if (next.size <= 256) break
        }
        val winners = current ?: emptySet<UInt>()
        return CandidatePool(wrap(winners), pipeline, winners.size, emptyList(), null)
    }

    fun exhaustivePool(): CandidatePool<T> {
        if (seeds.isEmpty()) return unconstrained()
        var current: Set<UInt>? = null
        var lastNonEmpty: Set<UInt>? = null
        var exhaustedBy: String? = null
        val pipeline = mutableListOf<String>()
        // Every seed is computed before sorting, so intersecting from the smallest keeps each
        // intermediate set small.
        for (seeded in seeds.map { it() }.sortedBy { it.handles.size }) {
            val next = current?.intersect(seeded.handles) ?: seeded.handles
            pipeline += "${seeded.label}: ${seeded.handles.size} candidate $unit"
            // An empty intersection stops the search; the seed that emptied it is reported as the
            // exhausting one.
            current = next
            if (next.isEmpty()) {
                exhaustedBy = seeded.label
                break
            }
            lastNonEmpty = next
        }
        val winners = current ?: emptySet()
        // With no winners, the last non-empty pool is kept as near misses to explain what nearly
        // matched.
        val nearMiss = winners.ifEmpty { lastNonEmpty ?: emptySet() }
        val considered = when {
            winners.isNotEmpty() -> winners.size
            exhaustedBy != null && lastNonEmpty == null -> 0 // the first seed was empty: nothing survived to examine
            else -> nearMiss.size
        }
        return CandidatePool(wrap(winners), pipeline, considered, wrap(nearMiss), exhaustedBy)
    }
}
