package app.solvotix.patch.settings

/** The string table of the settings tests (resources under solvotix/strings/demo). */
internal object DemoStrings : StringTable("demo", setOf("general", "ads", "dark_mode", "dark_mode_summary", "user_name", "downloads", "quality", "high", "appearance")) {
    val general = string("general")
    val ads = string("ads")
    val high = string("high")
    val appearance = string("appearance")
}

/** A group with one setting of each kind. */
internal object General : SettingsGroup(DemoStrings) {
    val darkMode by SettingDelegate(null) { ToggleSetting(it.key, it.property, it.title, it.summary, false, null, emptyList()) }
    val userName by SettingDelegate(null) { TextSetting(it.key, it.property, it.title, it.summary, "guest", false, null) }
    val downloads by SettingDelegate("general.folder") { FolderSetting(it.key, it.property, it.title, it.summary, "/sdcard/Download", null) }
    val quality by SettingDelegate(null) {
        ChoiceSetting(it.key, it.property, it.title, it.summary, "high", listOf(Choice("high", DemoStrings.high), Choice("low", Verbatim("Low"))), null)
    }
}
