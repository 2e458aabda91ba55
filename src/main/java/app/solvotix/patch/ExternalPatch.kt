package app.solvotix.patch

/** Identity-only patch from another bundle; executing it fails. */
class ExternalPatch(val bundle: String, val id: String) : SolvotixPatch {
    /**
     * No display name, so only the bundle/id pair from toString identifies it.
     */
    override val name: String? = null

    override fun execute(ctx: PatchRuntime): Nothing =
        error("$this belongs to another bundle")

    override fun toString(): String = "$bundle/$id"
}
