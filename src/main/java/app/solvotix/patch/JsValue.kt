package app.solvotix.patch

/** A value in hook code, created through [JsCodeScope]. */
sealed interface JsValue {
    /**
     * Throws if this value has no assignable place or if value comes from another hook.
     */
    fun assign(value: JsValue)
}
