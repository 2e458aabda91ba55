package app.solvotix.patch

import app.solvotix.patch.native_.optionGetPath

/** An option naming a file or directory path. */
class PathOption(
    key: String,
    title: String,
    description: String,
    required: Boolean,
) : Option<OptionPath>(key, title, description, required, OptionKind.PATH, null, null) {
    /**
     * An unset option yields null rather than an OptionPath.
     */
    override fun read(): OptionPath? = optionGetPath(key)?.let { OptionPath(it, key) }
}
