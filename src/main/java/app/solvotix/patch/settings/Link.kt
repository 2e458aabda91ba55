package app.solvotix.patch.settings

/** A labelled link with an icon; [url] must be an https:// address. */
class Link(val label: DisplayText, val url: String, val icon: Vector) {
    init {
        // A link that isn't https fails here, when it is constructed.
        require(url.startsWith("https://")) { "a link opens an https:// page, not '$url'" }
    }
}
