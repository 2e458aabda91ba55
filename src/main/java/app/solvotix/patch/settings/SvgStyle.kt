package app.solvotix.patch.settings

import org.w3c.dom.Element

/** The slice of svg presentation attributes that can be inherited from a parent element. */
internal data class SvgStyle(
    val fill: Paint?,
    val stroke: Paint?,
    val strokeWidth: Float,
    val cap: Cap,
    val join: Join,
    val evenOdd: Boolean,
) {
    /** This style with the presentation attributes set on [element] applied over it. */
    fun with(element: Element): SvgStyle {
        // Each attribute missing or blank on the element keeps the inherited value, so an element
        // with no attributes yields an equal style.
        return SvgStyle(
            fill = paint(element, "fill", fill),
            stroke = paint(element, "stroke", stroke),
            strokeWidth = attribute(element, "stroke-width")
                ?.let { it.toFloatOrNull() ?: throw IllegalArgumentException("stroke-width=\"$it\" is not a number") }
                ?: strokeWidth,
            cap = attribute(element, "stroke-linecap")
                ?.let { enumOf<Cap>("stroke-linecap", it) }
                ?: cap,
            join = attribute(element, "stroke-linejoin")
                ?.let { enumOf<Join>("stroke-linejoin", it) }
                ?: join,
            evenOdd = attribute(element, "fill-rule")
                ?.let {
                    // Only the two svg keywords are accepted; any other value, including a
                    // different case, throws rather than falling back.
                    when (it) {
                        "evenodd" -> true
                        "nonzero" -> false
                        else -> throw IllegalArgumentException("unsupported fill-rule $it")
                    }
                }
                ?: evenOdd,
        )
    }

    /**
     * INITIAL is the root of inheritance: fill black, no stroke, width 1, butt caps, miter joins,
     * nonzero rule.
     */
    companion object {
        /** The svg defaults before any inheritance. */
        val INITIAL: SvgStyle = SvgStyle(
            fill = Paint.Solid(Color.hex("#000000")),
            stroke = null,
            strokeWidth = 1f,
            cap = Cap.BUTT,
            join = Join.MITER,
            evenOdd = false,
        )

        /** present and non blank attribute value */
        private fun attribute(element: Element, name: String): String? {
            // getAttribute returns an empty string, not null, for an absent attribute, so absent
            // and blank are treated alike.
            return element.getAttribute(name).ifBlank { null }
        }

        /** the paint of element for an attribute, or [inherited] when the attribute is not set */
        private fun paint(element: Element, name: String, inherited: Paint?): Paint? {
            // An explicit "none" gives null here and overrides an inherited paint; only an unset
            // attribute inherits.
            val value = attribute(element, name) ?: return inherited
            return paint(value)
        }

        /** a paint value; "none" is no paint */
        private fun paint(value: String): Paint? {
            // Keywords match case-sensitively; anything else goes to Color.hex, so a named colour
            // such as "red" is handed to hex parsing.
            return when (value) {
                "none" -> null
                "currentColor" -> Paint.Current
                else -> Paint.Solid(Color.hex(value))
            }
        }

        /** the enum of this name */
        private inline fun <reified T : Enum<T>> enumOf(attribute: String, value: String): T {
            // Matching ignores case, so "round" finds ROUND; an unknown value throws naming the
            // attribute.
            return enumValues<T>().find { it.name.equals(value, ignoreCase = true) }
                ?: throw IllegalArgumentException("unsupported $attribute $value")
        }
    }
}
