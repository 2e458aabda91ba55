package app.solvotix.patch

/** Constraints of a class query; each call adds one, and a class must meet them all. */
public interface ClassQuery {
    /** Its superclass is [type]. */
    public fun extends(type: String)

    /** It implements [type]. */
    public fun implements(type: String)

    /** It declares an instance field of [type]. */
    public fun hasFieldOfType(type: String)

    /** It was compiled from the source file [name]. */
    public fun sourceFile(name: String)
}
