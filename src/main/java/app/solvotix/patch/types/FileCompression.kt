package app.solvotix.patch.types

/**
 * Compression method for a file.
 */
enum class FileCompression(val value: Int) {
    /** DEFLATE compression. */
    DEFLATED(0),

    /** Stored without compression. */
    STORED(1),
    /**
     * Wire values are explicit, so reordering entries does not change them.
     */
    ;

    companion object {
        /**
         * Throws NoSuchElementException for any value other than 0 or 1.
         */
        fun fromValue(value: Int): FileCompression =
            entries.first { it.value == value }
    }
}
