package app.solvotix.patch.settings

import app.solvotix.patch.CodeScope
import app.solvotix.patch.JsCodeScope
import app.solvotix.patch.JsOtherwise
import app.solvotix.patch.Otherwise

/** Gate [block] behind [setting] being switched on. */
fun CodeScope.whenEnabled(setting: ToggleSetting, block: CodeScope.() -> Unit): Otherwise = whenTrue(valueOf(setting), block)

/**
 * Same gate for JavaScript code, so a patch reads the same setting whether it emits native or
 * JavaScript code.
 */
fun JsCodeScope.whenEnabled(setting: ToggleSetting, block: JsCodeScope.() -> Unit): JsOtherwise = whenTrue(valueOf(setting), block)

/**
 * Gate a whole group of patches behind [setting] - [block] runs with a [GateScope] for that setting.
 *
 * @see whenEnabled for gating a single expression instead.
 */
fun gate(setting: ToggleSetting, block: GateScope.() -> Unit): Unit = GateScope(setting).block()
