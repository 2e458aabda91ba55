package app.solvotix.patch.emit

// Branches to the label when the tested value is zero, that is, not `true`.
internal class BranchIfFalse(private val emitter: CodeEmitter, private val tested: Value) : (Label) -> Unit {
    /**
     * The branch is taken on zero, so falling through means the value was true.
     */
    override fun invoke(label: Label) = emitter.ifZero(tested, label)
}
