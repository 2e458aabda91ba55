package app.solvotix.patch.settings

/** The logo in light and dark forms; [dark] defaults to [light]. */
class Logo(val light: Vector, val dark: Vector = light)
