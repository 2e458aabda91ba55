package app.solvotix.patch.emit

// Branches to the label when `isInstance` is zero.
internal class BranchIfNotInstance(
    private val emitter: CodeEmitter,
    private val isInstance: Value,
) : (Label) -> Unit {
    /**
     * A zero value means the instance test failed, so the label is the path for non-instances.
     */
    override fun invoke(label: Label) = emitter.ifZero(isInstance, label)
}
