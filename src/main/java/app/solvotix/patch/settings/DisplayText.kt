package app.solvotix.patch.settings

/** Text shown in the settings screen: a translated [StringRef] or [Verbatim] text. */
sealed interface DisplayText

/** Text shown as it is, untranslated. */
data class Verbatim(val text: String) : DisplayText
