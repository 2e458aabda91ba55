package app.solvotix.patch.settings

/** A fill: its paint, and whether it uses the even-odd rule. */
class Fill(
    val paint: Paint,
    val evenOdd: Boolean = false,
)
