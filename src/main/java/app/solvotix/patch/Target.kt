package app.solvotix.patch

import app.solvotix.patch.run.ActiveRuntime
import app.solvotix.patch.run.Resolution

/**
 * Something a patch names before it runs (a class, a method, a field, a JS function) and that is
 * found in the app when the patch runs. Targets are declared once and reused across runs, so a
 * resolution is kept by the [PatchRuntime] of a run, never in the target.
 */
public abstract class Target<T>(public val debugName: String?) {
    /** The name used in messages. */
    public open val label: String get() = debugName ?: "unnamed ${javaClass.simpleName}"

    /** Finds this target in the app of [runtime]. */
    internal abstract fun resolve(runtime: PatchRuntime): Resolution<T>

    /** This target as found in the app of the running patch. */
    public val resolved: T get() = ActiveRuntime.current.resolve(this).value

    /**
     * Messages interpolate targets directly, as in "$label.$name" in BindingSpec. This gives the
     * debug name, or "unnamed MethodTarget" when there is none.
     */
    override fun toString(): String = label
}
