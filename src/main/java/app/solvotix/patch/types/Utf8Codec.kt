package app.solvotix.patch.types

/**
 * Example: "é" is one char, so the bound is 3 although it encodes in 2 bytes.
 */
internal object Utf8Codec {
    // upper bound: a UTF-16 char never needs more than 3 UTF-8 bytes
    fun maxBytes(value: String): Int = value.length * 3
}
