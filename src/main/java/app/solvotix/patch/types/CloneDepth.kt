/*
 * Maps integer codes to clone depths; fromValue throws NoSuchElementException on unknown codes.
 */
package app.solvotix.patch.types

enum class CloneDepth(val value: Int) {
    SHALLOW(0),
    DEEP(1),
    ;

    companion object {
        fun fromValue(value: Int): CloneDepth = CloneDepth.entries.first { it.value == value }
    }
}
