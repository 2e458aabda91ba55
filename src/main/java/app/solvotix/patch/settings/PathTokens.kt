package app.solvotix.patch.settings

/**
 * Reads the tokens of an SVG path: a command letter, a number, or an arc flag.
 *
 * Path data may be written without separators, as in `"M.071-.073c.458...h11v1h-13v-.18Z"`.
 * A token cannot be found by splitting on `[\s,]`, because a second fractional part may begin
 * immediately after the first (`.071-.073`). Numbers are therefore read one at a time and stop
 * at any character that cannot extend the current one.
 */
public class PathTokens(private val data: String) {
    private var index = 0

    public fun hasMore(): Boolean {
        skipSeparators()
        return index < data.length
    }

    /** The next character, if it is a command letter. Numbers are never consumed here. */
    public fun command(): Char? {
        skipSeparators()
        // Only called after hasMore(), which guarantees a character at index.
        val char = data[index]
        return if (char.isLetter()) char.also { index++ } else null
    }

    public fun number(): Double {
        skipSeparators()
        val start = index
        // A sign only opens a number, so "-.073" after ".071" starts a new value.
        if (index < data.length && data[index] in "+-") index++

        var seenDot = false
        var seenExponent = false
        while (index < data.length) {
            val char = data[index]
            when {
                char.isDigit() -> index++
                char == '.' && !seenDot && !seenExponent -> {
                    seenDot = true
                    index++
                }

                // An exponent needs something before it, so a lone "e" is not taken as a number.
                char in "eE" && !seenExponent && index > start -> {
                    seenExponent = true
                    index++
                    if (index < data.length && data[index] in "+-") index++
                }

                else -> break
            }
        }
        // A bare sign or dot fails to parse and raises here instead of returning zero.
        return data.substring(start, index).toDoubleOrNull()
            ?: throw IllegalArgumentException("expected a number at $start in path data \"$data\"")
    }

    /** The `large-arc-flag` and `sweep-flag` of an arc, which must be the single digits 0 or 1. */
    public fun flag(): Boolean {
        skipSeparators()
        // The index advances even on failure, so the message points back at the offending
        // character.
        return when (data.getOrNull(index++)) {
            '0' -> false
            '1' -> true
            else -> throw IllegalArgumentException("expected an arc flag at ${index - 1} in \"$data\"")
        }
    }

    private fun skipSeparators() {
        // Commas count as whitespace, so "1,2" and "1 2" read alike.
        while (index < data.length && (data[index].isWhitespace() || data[index] == ',')) index++
    }
}
