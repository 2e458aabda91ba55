package app.solvotix.patch

/** One compatibility row: a package [name] with its [versions] and [versionCodes]. */
public data class CompatiblePackage @JvmOverloads constructor(
    public val name: String,
    public val versions: List<String> = emptyList(),
    public val versionCodes: List<Int> = emptyList(),
)
