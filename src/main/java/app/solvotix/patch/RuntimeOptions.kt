package app.solvotix.patch

/** The values of patch options: the host's value, else the option's default. */
public class RuntimeOptions internal constructor() {
    /** The value of [option]; fails when a required option has neither a value nor a default. */
    public operator fun <T> get(option: Option<T>): T? {
        // When the host gives no value, the default is used.
        val value = option.read() ?: option.default
        // An option that is not required may still yield null.
        require(value != null || !option.required) { "The required option $option has no value" }
        return value
    }
}
