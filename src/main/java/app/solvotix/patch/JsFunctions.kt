/*
 * Entry points for declaring hooks: function builds a FunctionTarget from a query configured by
 * its block, and before, after and replace attach hook code of that kind. Each alwaysReturn
 * variant is a replace hook whose body is a single return, and the argumentless one returns
 * undefined.
 */
package app.solvotix.patch

import app.solvotix.patch.types.HermesHookKind

fun function(
    debugName: String? = null,
    block: HermesFunctionQuery.() -> Unit,
): FunctionTarget = FunctionTarget(debugName, HermesQuery().apply(block))

fun FunctionTarget.before(block: JsCodeScope.() -> Unit) = hook(HermesHookKind.BEFORE, block)
fun FunctionTarget.after(block: JsCodeScope.() -> Unit) = hook(HermesHookKind.AFTER, block)
fun FunctionTarget.replace(block: JsCodeScope.() -> Unit) = hook(HermesHookKind.REPLACE, block)

fun FunctionTarget.alwaysReturn() = replace { returnUndefined() }

fun FunctionTarget.alwaysReturn(value: Boolean) = replace { returnValue(bool(value)) }

fun FunctionTarget.alwaysReturn(value: Int) = replace { returnValue(int(value)) }

fun FunctionTarget.alwaysReturn(value: String) = replace { returnValue(string(value)) }

fun FunctionTarget.alwaysReturnNull() = replace { returnNull() }
