/*
 * A boolean setting of kind TOGGLE that hands its fields to Setting and also holds a covers list
 * of other toggle settings.
 */
package app.solvotix.patch.settings

class ToggleSetting(
    key: String,
    property: String,
    title: StringRef,
    summary: StringRef?,
    default: Boolean,
    icon: Vector?,
    val covers: List<ToggleSetting>,
) : Setting<Boolean>(SettingKind.TOGGLE, key, property, title, summary, default, icon)
