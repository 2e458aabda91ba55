package app.solvotix.patch.settings

/** One option of a [ChoiceSetting]. */
data class Choice(
    val value: String,
    val title: DisplayText,
)
