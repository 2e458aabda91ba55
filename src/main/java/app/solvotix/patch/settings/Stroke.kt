package app.solvotix.patch.settings

/** A stroke: its paint, width, cap and join. */
class Stroke(
    val paint: Paint,
    val width: Float,
    val cap: Cap,
    val join: Join,
)
