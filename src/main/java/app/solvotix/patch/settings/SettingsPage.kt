package app.solvotix.patch.settings

/** A page of the settings screen, under [parent] (the root page when null). */
data class SettingsPage(
    val id: String,
    val title: StringRef,
    val summary: StringRef? = null,
    val icon: Vector? = null,
    val parent: SettingsPage? = null,
)
