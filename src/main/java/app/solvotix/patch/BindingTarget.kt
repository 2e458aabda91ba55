package app.solvotix.patch

import app.solvotix.patch.binding.BindingSpec
import app.solvotix.patch.binding.emit
import app.solvotix.patch.run.Resolution

/**
 * A Binding: a declarative path from a source object to one or
 * more addressable members.
 */
public class BindingTarget internal constructor(
    debugName: String?,
    private val block: BindingQuery.() -> Unit,
) : Target<ResolvedBinding>(debugName) {
    override fun resolve(runtime: PatchRuntime): Resolution<ResolvedBinding> {
        // A fresh spec is built on each resolve, so the block may run more than once.
        val spec = BindingSpec().apply(block)
        val binding = spec.compile(runtime, label)
        // The binding's type comes from the raw path's result type, the same value sourceType
        // reports.
        return Resolution.direct(binding, label, binding.raw.resultType)
    }

    /** The declared source object type. */
    public val sourceType: String get() = resolved.raw.resultType

    /** The resolved root source field; valid only for bindings declared from a field. */
    public val sourceField: FieldTarget
        get() = resolved.sourceField
            ?: error("$label does not originate from a source field")

    /** The declared leaf value read from [value]. */
    public fun of(value: ValueRef): ValueRef = emit(resolved.raw, value, label)

    /** Reads a named member. The builtin member "raw" addresses the declared leaf. */
    public fun member(name: String, on: ValueRef): ValueRef {
        val binding = resolved
        // "raw" is checked first, so a member declared under that name can never be reached.
        if (name == "raw") return of(on)
        val path = binding.members[name]
            ?: error("$label has no member '$name'; declared: ${binding.members.keys.joinToString()}")
        return emit(path, on, label)
    }
}
