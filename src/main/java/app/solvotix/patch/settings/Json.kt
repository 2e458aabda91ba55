package app.solvotix.patch.settings

/** Writes a JSON document as text. */
class Json private constructor() {

    /** A nested object, built by [block]. */
    fun obj(block: Json.() -> Unit) {
        out.append('{')
        // Inner fields start a fresh comma sequence, so the object's first field gets no leading
        // comma.
        first = true
        block()
        out.append('}')
        // The object counts as a written value, so the parent's next field is preceded by a comma.
        first = false
    }

    /** An array with one element per [items], each built by [item]. */
    fun <T> array(items: Iterable<T>, item: Json.(T) -> Unit) {
        out.append('[')
        items.forEachIndexed { index, value ->
            if (index > 0) out.append(',')
            item(value)
        }
        out.append(']')
        first = false
    }

    fun field(name: String, value: Json.() -> Unit) {
        // Separates this field from the previous one; the first field in an object gets no comma.
        if (!first) out.append(',')
        string(name)
        out.append(':')
        value()
        first = false
    }

    fun field(name: String, value: String?): Unit = field(name) {
        if (value == null) nothing() else string(value)
    }

    fun field(name: String, value: Number): Unit = field(name) { out.append(value) }

    fun field(name: String, value: Boolean): Unit = field(name) { out.append(value) }

    /** A string value, or `null` when [value] is null. */
    fun value(value: String?) = if (value == null) nothing() else string(value)

    /** The JSON literal `null`. */
    fun nothing() {
        out.append("null")
    }

    private val out = StringBuilder()
    private var first = true

    private fun string(value: String) {
        out.append('"')
        for (ch in value) when (ch) {
            '"' -> out.append("\\\"")
            '\\' -> out.append("\\\\")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\t' -> out.append("\\t")
            else -> if (ch < ' ') out.append("\\u").append(ch.code.toString(16).padStart(4, '0')) else out.append(ch)
        }
        out.append('"')
    }

    companion object {
        /** Build a document by describing it. */
        fun build(block: Json.() -> Unit): String = Json().apply(block).out.toString()
    }
}
