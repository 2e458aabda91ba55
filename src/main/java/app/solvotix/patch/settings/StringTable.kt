package app.solvotix.patch.settings

import java.io.InputStream

/**
 * A table of named strings identified by [id]. [names] lists the strings it holds; its
 * resources are read from `/solvotix/strings/<id>/` on the classpath.
 */
abstract class StringTable protected constructor(val id: String, private val names: Set<String>) {
    /** Returns the ref for [name]; fails if this table has no such string. */
    protected fun string(name: String): StringRef =
        find(name) ?: error("$id has no string '$name'")

    /**
     * Names not in the set give null, so every StringRef names a string in its table.
     */
    internal fun find(name: String): StringRef? =
        if (name in names) StringRef(this, name) else null

    /** The non-blank lines of the `locales` resource. */
    internal fun locales(): List<String> =
        resource("locales").bufferedReader().useLines { lines -> lines.filter { it.isNotBlank() }.toList() }

    /** The resource [file] of this table; fails if it is missing. */
    internal fun resource(file: String): InputStream =
        javaClass.getResourceAsStream("/solvotix/strings/$id/$file")
            ?: error("$id has no resource $file; was it built by the Solvotix Gradle plugin?")

    override fun toString(): String = id
}
