package app.solvotix.patch.emit

/** Whether a comparison tests for equality or inequality. */
enum class Equality { EQUAL, NOT_EQUAL }
