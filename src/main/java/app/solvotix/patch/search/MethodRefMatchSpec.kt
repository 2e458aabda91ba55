package app.solvotix.patch.search

import app.solvotix.patch.MethodRefMatch
import app.solvotix.patch.descriptor
import app.solvotix.patch.types.MethodPattern

/**
 * Builds the pattern for a calls block. Each setter replaces any earlier value of its part.
 */
class MethodRefMatchSpec : MethodRefMatch {
    private var owner: String? = null
    private var name: String? = null
    private var returnType: String? = null
    private var parameters: List<String>? = null

    /**
     * A setter not called leaves its part unconstrained in the pattern.
     */
    val pattern: MethodPattern
        get() = MethodPattern(owner, name, returnType, parameters, requiredParameters = emptyList(), ownerAssignableTo = emptyList())

    override fun owner(type: String) {
        owner = type.descriptor()
    }

    override fun name(value: String) {
        name = value
    }

    override fun returns(type: String) {
        returnType = type.descriptor()
    }

    override fun params(vararg types: String) {
        // Gives the full parameter list, matched as a whole, not a subset.
        parameters = types.map { it.descriptor() }
    }
}
