package app.solvotix.patch

import app.solvotix.patch.dex.Method
import app.solvotix.patch.emit.insertCode
import app.solvotix.patch.run.Resolution
import app.solvotix.patch.types.CodePlacement
import app.solvotix.patch.types.MethodRef

/** A method of the app, found by [resolver] when the patch runs. */
public class MethodTarget(
    debugName: String?,
    private val resolver: (PatchRuntime) -> Resolution<Method>,
) : Target<Method>(debugName) {
    /**
     * The resolver is a plain function here, unlike in ClassTarget. PatchRuntime.resolve keeps its
     * result for the run.
     */
    override fun resolve(runtime: PatchRuntime): Resolution<Method> = resolver(runtime)

    /** The resolved method. */
    public val method: Method get() = resolved

    /** `Lowner;->name(params)ret` of the resolved method. */
    public val descriptor: String get() = method.descriptor

    /** A reference to the resolved method, as an invoke names it. */
    public val ref: MethodRef get() = method.let { MethodRef(it.owner, it.name, it.proto) }

    /** The descriptor of the class that declares the resolved method. */
    public val owner: String get() = method.owner

    /**
     * Wraps a method already found, so resolving it searches nothing. Without a debug name, the
     * method's descriptor names it in messages.
     */
    public companion object {
        /** A target for a method already in hand. */
        public fun of(method: Method, debugName: String? = null): MethodTarget =
            MethodTarget(debugName) { Resolution.direct(method, debugName ?: method.descriptor, method.descriptor) }
    }
}

/** Replaces the body of this method with [block], which must end every path with a return. */
public fun MethodTarget.replace(block: CodeScope.() -> Unit) {
    // Reading method resolves the target first, so this needs a running patch.
    method.insertCode(CodePlacement.Body, block)
}
