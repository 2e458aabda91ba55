package app.solvotix.patch.settings

/** `darkMode` gives `dark_mode`, `GeneralSettings` gives `general_settings`. */
internal fun String.snakeCase(): String =
    replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), "_").lowercase()
