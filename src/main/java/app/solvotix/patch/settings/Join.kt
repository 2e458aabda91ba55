package app.solvotix.patch.settings

/** How two outlined paths meet at a corner. */
enum class Join { MITER, ROUND, BEVEL }
