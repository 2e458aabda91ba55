package app.solvotix.patch

/** An exported module member. */
class JsExport internal constructor(
    val module: ExtJsModule,
    val name: String,
) {
    /**
     * Formats as module, then a dot, then the member name.
     */
    override fun toString(): String = "$module.$name"
}
