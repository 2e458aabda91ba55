/*
 * Base for setting groups, holding their string table and a key prefix that defaults to the
 * snake-cased class name.
 */
package app.solvotix.patch.settings

abstract class SettingsGroup(
    val strings: StringTable,
    keyPrefix: String? = null,
) {
    internal val keyPrefix: String = keyPrefix ?: this::class.simpleName!!.snakeCase()
}
