/*
 * Declares the steps a field search is set up with: an owner filter, object-read picks, a read
 * anchored on a string, and scored ranking.
 */
package app.solvotix.patch

interface FieldLocator {
    fun owner(type: String)
    fun firstObjectRead()
    fun firstObjectReadAnyOwner()
    fun nearestObjectReadBeforeString(value: String)
    fun rankBy(label: String, block: RankScope.() -> Int)
    fun requireScoreAtLeast(score: Int)
}
