package app.solvotix.patch.run

/** The active run's [MethodEdits], or null when no patch is executing. */
val UInt.edits: MethodEdits? get() = ActiveRuntime.currentOrNull?.edits
