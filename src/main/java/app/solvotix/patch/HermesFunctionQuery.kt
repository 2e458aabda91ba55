/*
 * Declares how a function query is narrowed: by name, by strings and by parameter count.
 */
package app.solvotix.patch

interface HermesFunctionQuery {
    fun name(value: String)
    fun strings(vararg values: String)
    fun paramCount(count: Int)
}
