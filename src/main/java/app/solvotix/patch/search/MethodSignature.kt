package app.solvotix.patch.search

/** A method declaration's identity, independent of the 32-bit [Method] handle. */
data class MethodSignature(val owner: String, val name: String, val proto: String)
