/*
 * Wraps a resolver closure that the runtime calls as a field target. The owner, name and type
 * accessors all read the resolved reference.
 */
package app.solvotix.patch

import app.solvotix.patch.run.Resolution
import app.solvotix.patch.types.FieldRef

class FieldTarget(
    debugName: String?,
    private val resolver: (PatchRuntime) -> Resolution<FieldRef>,
) : Target<FieldRef>(debugName) {
    override fun resolve(runtime: PatchRuntime): Resolution<FieldRef> = resolver(runtime)

    val ref: FieldRef get() = resolved
    val owner: String get() = ref.definingClass
    val name: String get() = ref.name
    val type: String get() = ref.fieldType

    companion object {
        fun of(ref: FieldRef, debugName: String? = null): FieldTarget =
            FieldTarget(debugName) {
                // With no debug name, the label falls back to definingClass.name.
                resolvedField(debugName ?: "${ref.definingClass}.${ref.name}", ref)
            }
    }
}
