/*
 * Wraps a value with named integer ranks; its score is their sum, zero when empty.
 */
package app.solvotix.patch.search

class Scored<T>(val value: T, val ranks: List<Pair<String, Int>>) {
    val score: Int = ranks.sumOf { it.second }
}
