package app.solvotix.patch.settings

/** The code of a [gate], written behind [setting]. */
class GateScope internal constructor(val setting: ToggleSetting)
