/*
 * Maps three hook kinds to integer codes; fromValue throws NoSuchElementException for any other
 * code.
 */
package app.solvotix.patch.types

enum class HermesHookKind(val value: Int) {
    BEFORE(0),
    AFTER(1),
    REPLACE(2);

    companion object {
        fun fromValue(value: Int): HermesHookKind {
            return entries.first { it.value == value }
        }
    }
}
