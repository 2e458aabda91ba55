/*
 * Typed patch option metadata; `read` yields a T or null, and `toString` prints the key.
 */
package app.solvotix.patch

sealed class Option<T>(
    val key: String,
    val title: String,
    val description: String,
    val required: Boolean,
    val kind: OptionKind,
    val default: T?,
    val validValues: List<String>?,
) {
    override fun toString(): String = key

    internal abstract fun read(): T?
}
