/*
 * Holds a colour as one packed ARGB Int, parsed from hex text by hex and printed back as eight
 * upper-case hex digits by toString. Equality and hashing use only that Int, so "#fff" and
 * "#FFFFFFFF" are equal.
 */
package app.solvotix.patch.settings

/** An ARGB colour. */
class Color private constructor(internal val argb: Int) {
    override fun equals(other: Any?): Boolean = other is Color && other.argb == argb

    override fun hashCode(): Int = argb

    /**
     * %08X pads to eight digits, so a zero alpha stays visible: transparent black prints as
     * #00000000.
     */
    override fun toString(): String = "#%08X".format(argb)

    companion object {
        /** Parses a `#rgb`, `#rrggbb` or `#aarrggbb` colour. A `#rgb` colour is opaque. */
        fun hex(value: String): Color {
            val digits = value.removePrefix("#")
            // A bare "#" passes this check, because all() is true on no digits, but the length
            // switch below rejects it.
            val valid = value.startsWith("#") && digits.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
            require(valid) {
                "\"$value\" is not a #rgb, #rrggbb or #aarrggbb color"
            }

            val aarrggbb = when (digits.length) {
                // Each digit is doubled: "#abc" becomes "aabbcc" with an FF alpha prefix.
                3 -> "FF" + digits.map { "$it$it" }.joinToString(separator = "")
                6 -> "FF$digits"
                8 -> digits
                else -> throw IllegalArgumentException("\"$value\" is not a #rgb, #rrggbb or #aarrggbb color")
            }

            // The text is parsed as a Long because alpha above 7F exceeds Int range; toInt keeps
            // the low 32 bits, so FFFFFFFF becomes -1.
            return Color(aarrggbb.toLong(radix = 16).toInt())
        }
    }
}
