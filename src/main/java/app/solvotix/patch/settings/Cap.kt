package app.solvotix.patch.settings

/** How the end of an open stroked path is finished. */
enum class Cap {
    /**
     * Written to JSON by lowercased name, so constant names form part of the serialised format.
     */
    BUTT,
    ROUND,
    SQUARE,
}
