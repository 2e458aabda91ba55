package app.solvotix.patch

import app.solvotix.patch.native_.optionGetBool

/** A boolean patch option. */
public class BoolOption(
    key: String,
    title: String,
    description: String,
    required: Boolean,
    defaultValue: Boolean?,
) : Option<Boolean>(key, title, description, required, OptionKind.BOOL, defaultValue, null) {
    /**
     * Returns null when no value is set, leaving [RuntimeOptions] to apply the default.
     */
    override fun read(): Boolean? = optionGetBool(key)
}
