package app.solvotix.patch

/** The steps of a binding path, each starting from the value the previous step gave. */
public interface PathQuery {
    /** Reads the instance field [target]. */
    public fun field(target: FieldTarget)

    /** Calls the instance method [target] and goes on with its result. */
    public fun call(target: MethodTarget)

    /** Casts to [type]. */
    public fun cast(type: String)
}
