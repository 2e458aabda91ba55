/*
 * Sealed base for settings, carrying kind, key, property name, strings, default and icon, and
 * printing as its key.
 */
package app.solvotix.patch.settings

sealed class Setting<T>(
    internal val kind: SettingKind,
    val key: String,
    internal val property: String,
    val title: StringRef,
    val summary: StringRef?,
    val default: T,
    val icon: Vector?,
) {
    override fun toString(): String = key
}
