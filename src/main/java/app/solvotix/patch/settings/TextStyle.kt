package app.solvotix.patch.settings

/** A text style: size, line height, font weight and tracking. */
class TextStyle(val size: Float, val lineHeight: Float, val weight: Int, val tracking: Float = 0f) {
    init {
        // Size must be positive and line height at least the size, e.g. 16 over 24 passes, 16 over
        // 12 throws.
        require(size > 0f && lineHeight >= size) { "a text style needs a line height of at least its size" }
        require(weight in 1..1000) { "font weights run from 1 to 1000, not $weight" }
    }
}
