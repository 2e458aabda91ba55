package app.solvotix.patch

/** Code context inside appEntry { ... }: an application-lifecycle point. */
public interface AppEntryScope : CodeScope {
    /** The Application instance being initialized. */
    public val application: ValueRef
}
