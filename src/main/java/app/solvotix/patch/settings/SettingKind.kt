/*
 * Setting kinds, each paired with a tag and the runtime value class name that the description
 * emits.
 */
package app.solvotix.patch.settings

enum class SettingKind(val tag: String, val runtimeValue: String) {
    TOGGLE("toggle", "ToggleValue"),
    TEXT("text", "TextValue"),
    FOLDER("folder", "FolderValue"),
    CHOICE("choice", "ChoiceValue"),
}
