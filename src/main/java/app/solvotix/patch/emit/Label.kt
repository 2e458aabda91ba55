package app.solvotix.patch.emit

/**
 * A position in generated code, used as a branch target.
 *
 * Labels carry an id, not a concrete instruction offset.
 */
@JvmInline
value class Label internal constructor(val id: UInt)
