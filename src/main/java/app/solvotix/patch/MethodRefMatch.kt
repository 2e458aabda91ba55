package app.solvotix.patch

/**
 * Each call narrows which method references count as a match.
 */
interface MethodRefMatch {
    /**
     * A reference matches only when every constraint set through these calls holds.
     */
    fun owner(type: String)
    fun name(value: String)
    fun returns(type: String)
    fun params(vararg types: String)
}
