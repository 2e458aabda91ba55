/*
 * Bundles instruction predicates with a within count; an index matches only when every predicate
 * holds.
 */
package app.solvotix.patch.points

import app.solvotix.patch.types.Instruction

internal class PointStep(
    val predicates: List<(List<Instruction>, Int) -> Boolean>,
    val within: Int,
) {
    fun matches(insns: List<Instruction>, index: Int): Boolean = predicates.all { it(insns, index) }
}
