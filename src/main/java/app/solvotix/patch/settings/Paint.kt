package app.solvotix.patch.settings

/** How a [Vector]'s ink is painted. */
sealed interface Paint {

    /** Paint in the current ink. */
    data object Current : Paint

    /** Paint in a fixed color. */
    data class Solid(val color: Color) : Paint
}
