/*
 * Adds code to the block a conditional runs when its condition fails.
 */
package app.solvotix.patch

interface JsOtherwise {
    fun otherwise(block: JsCodeScope.() -> Unit)
}
