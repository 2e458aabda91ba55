/*
 * Declares a float-kind option whose Double value is read from the native option store by its key.
 */
package app.solvotix.patch

import app.solvotix.patch.native_.optionGetFloat

class FloatOption(
    key: String,
    title: String,
    description: String,
    required: Boolean,
    default: Double?,
) : Option<Double>(key, title, description, required, OptionKind.FLOAT, default, null) {
    override fun read(): Double? = optionGetFloat(key)
}
