package app.solvotix.patch.settings

import app.solvotix.patch.CodeScope
import app.solvotix.patch.FunctionTarget
import app.solvotix.patch.JsCodeScope
import app.solvotix.patch.MethodTarget
import app.solvotix.patch.after as hookAfter
import app.solvotix.patch.before as hookBefore
import app.solvotix.patch.emit.insertCode
import app.solvotix.patch.types.CodePlacement

/** The code of a [gate]: what is written here runs only while [setting] is on. */
class GateScope internal constructor(val setting: ToggleSetting) {
    /** Inserts [block] at the start of this method, behind the setting. */
    fun MethodTarget.before(block: CodeScope.() -> Unit): Unit =
        method.insertCode(CodePlacement.Before(0u), { whenEnabled(setting, block) })

    /** Inserts [block] before each return of this method, behind the setting. */
    fun MethodTarget.after(block: CodeScope.() -> Unit): Unit =
        method.insertCode(CodePlacement.BeforeReturns, { whenEnabled(setting, block) })

    /** Hooks [block] before this JS function, behind the setting. */
    fun FunctionTarget.before(block: JsCodeScope.() -> Unit): Unit = hookBefore { whenEnabled(setting, block) }

    /** Hooks [block] after this JS function, behind the setting. */
    fun FunctionTarget.after(block: JsCodeScope.() -> Unit): Unit = hookAfter { whenEnabled(setting, block) }
}
