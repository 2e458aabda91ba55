/*
 * Declares the operations available inside hook lambdas: making values for the receiver,
 * parameters, result and literals, calling module exports, opening conditional blocks with an
 * optional otherwise part, and returning. Calls record code to run later rather than evaluating
 * it.
 */
package app.solvotix.patch

interface JsCodeScope {
    val thisObject: JsValue

    fun param(index: Int): JsValue

    /** After hooks only. */
    val result: JsValue

    fun int(value: Int): JsValue
    fun bool(value: Boolean): JsValue
    fun string(value: String): JsValue
    val nullValue: JsValue
    val undefinedValue: JsValue

    fun call(export: JsExport, vararg args: JsValue): JsValue

    /**
     * Lets an export be written like a function call, forwarding the spread arguments to call.
     */
    operator fun JsExport.invoke(vararg args: JsValue): JsValue = call(this, *args)

    fun whenTrue(value: JsValue, block: JsCodeScope.() -> Unit): JsOtherwise
    fun whenFalse(value: JsValue, block: JsCodeScope.() -> Unit): JsOtherwise
    fun whenNull(value: JsValue, block: JsCodeScope.() -> Unit): JsOtherwise
    fun whenNotNull(value: JsValue, block: JsCodeScope.() -> Unit): JsOtherwise
    fun whenEqual(left: JsValue, right: JsValue, block: JsCodeScope.() -> Unit): JsOtherwise
    fun whenNotEqual(left: JsValue, right: JsValue, block: JsCodeScope.() -> Unit): JsOtherwise

    fun returnValue(value: JsValue)
    fun returnUndefined()
    fun returnNull()
    fun returnTrue()
    fun returnFalse()
}
