/*
 * A string setting of kind TEXT that hands its fields to Setting and adds a multiline flag.
 */
package app.solvotix.patch.settings

class TextSetting(
    key: String,
    property: String,
    title: StringRef,
    summary: StringRef?,
    default: String,
    val multiline: Boolean,
    icon: Vector?,
) : Setting<String>(SettingKind.TEXT, key, property, title, summary, default, icon)
