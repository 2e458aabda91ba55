package app.solvotix.patch

public interface BindingQuery {
    /** The declared source object type. */
    public val sourceType: String

    /** Originates from a field located by [block]. */
    public fun fromField(debugName: String? = null, block: FieldLocator.() -> Unit)

    /** Originates from the return value of [target]. */
    public fun fromMethod(target: MethodTarget)

    /** Originates from [target]. */
    public fun fromClass(target: ClassTarget)

    /** Declares the raw path. */
    public fun raw(block: PathQuery.() -> Unit)

    /** Declares a path addressable as [name]; read via member(name). */
    public fun member(name: String, block: PathQuery.() -> Unit)

    /** Declares [target]'s binding; [block] derives from this source. */
    public fun bind(name: String, target: BindingTarget, block: PathQuery.() -> Unit)
}
