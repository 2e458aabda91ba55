/*
 * Takes a fallback code block written with a CodeScope builder.
 */
package app.solvotix.patch

interface Otherwise {
    fun otherwise(block: CodeScope.() -> Unit)
}
