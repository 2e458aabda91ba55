/*
 * Carries a setting's key, property name, title and summary into its factory.
 */
package app.solvotix.patch.settings

class SettingDeclaration(
    val key: String,
    val property: String,
    val title: StringRef,
    val summary: StringRef?,
)
