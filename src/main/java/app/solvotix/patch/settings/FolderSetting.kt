package app.solvotix.patch.settings

/**
 * A setting holding a folder path.
 */
class FolderSetting(
    key: String,
    property: String,
    title: StringRef,
    summary: StringRef?,
    default: String,
    icon: Vector?,
) : Setting<String>(SettingKind.FOLDER, key, property, title, summary, default, icon)
