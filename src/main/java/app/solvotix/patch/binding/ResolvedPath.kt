package app.solvotix.patch.binding

/** The result of resolving a path: the root type, the final result type, and the ordered chain of steps. */
class ResolvedPath(
    val rootType: String,
    val resultType: String,
    val steps: List<PathStep>,
)
