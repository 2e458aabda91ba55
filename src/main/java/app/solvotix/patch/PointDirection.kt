package app.solvotix.patch

/** A direction with its text label. */
private enum class PointDirection(val label: String) { PREVIOUS("previous"), NEXT("next") }
