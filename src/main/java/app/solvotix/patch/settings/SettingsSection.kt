package app.solvotix.patch.settings

/** One patch's [settings] under one heading, on [page] (the root page when null). */
class SettingsSection(
    val title: StringRef,
    val settings: List<Setting<*>>,
    val page: SettingsPage? = null,
)
