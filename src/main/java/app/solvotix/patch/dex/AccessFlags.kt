package app.solvotix.patch.dex

/** True when this access-flag mask has any of [flags] set. */
infix fun Int.isSet(flags: Int) = (this and flags) != 0

/** True when this access-flag mask has any of [flags] set. */
infix fun UInt.isSet(flags: UInt) = (this and flags) != 0u

/** True when all bits of this access-flag mask are set in [flags]. */
infix fun Int.allSet(flags: Int) = (flags and this) == this

/** True when all bits of this access-flag mask are set in [flags]. */
infix fun UInt.allSet(flags: UInt) = (flags and this) == this
