/*
 * A CHOICE-kind Setting whose value must be one of a fixed list; construction fails unless default
 * equals some choice's value.
 */
package app.solvotix.patch.settings

/** A setting that selects one of an explicit list of [choices]. */
class ChoiceSetting(
    key: String,
    property: String,
    title: StringRef,
    summary: StringRef?,
    default: String,
    val choices: List<Choice>,
    icon: Vector?,
) : Setting<String>(SettingKind.CHOICE, key, property, title, summary, default, icon) {
    /**
     * Running the check in init also validates copy, so copy(choices = a list without the current
     * default) throws IllegalArgumentException.
     */
    init {
        require(choices.any { it.value == default }) {
            "Choice setting '$key' defaults to '$default', which is not a choice"
        }
    }

    /**
     * copy keeps key, property, title, summary and icon unchanged.
     */
    fun copy(default: String = this.default, choices: List<Choice> = this.choices): ChoiceSetting =
        ChoiceSetting(key, property, title, summary, default, choices, icon)
}
