package app.solvotix.patch.run

/** A target as found in the app: its [value], its display [label], and the [detail] that identifies it. */
public class Resolution<out T>(public val value: T, public val label: String, public val detail: String) {
    /**
     * Gives the message form, e.g. label "login" with detail "Lcom/a/B;" prints "login
     * (Lcom/a/B;)".
     */
    override fun toString(): String = "$label ($detail)"

    public companion object {
        /** A resolution found directly, by lookup or query. */
        public fun <T> direct(value: T, label: String, detail: String): Resolution<T> = Resolution(value, label, detail)
    }
}
