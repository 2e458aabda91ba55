package app.solvotix.patch

import app.solvotix.patch.dex.DexClass
import app.solvotix.patch.run.Resolution

/** A class of the app, found by [resolver] when the patch runs. */
public class ClassTarget(
    debugName: String?,
    private val resolver: PatchRuntime.() -> Resolution<DexClass>,
) : Target<DexClass>(debugName) {
    /**
     * The resolver runs with the runtime as its receiver. Each run keeps the result through
     * PatchRuntime.resolve, not here.
     */
    override fun resolve(runtime: PatchRuntime): Resolution<DexClass> = runtime.resolver()

    /** The resolved class. */
    public val classDef: DexClass get() = resolved
}
