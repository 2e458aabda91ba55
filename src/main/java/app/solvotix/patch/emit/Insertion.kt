package app.solvotix.patch.emit

import app.solvotix.patch.Capture
import app.solvotix.patch.CodeScope
import app.solvotix.patch.dex.descriptor
import app.solvotix.patch.native_.emitCode
import app.solvotix.patch.run.EditKind
import app.solvotix.patch.run.edits
import app.solvotix.patch.types.CodeEdit
import app.solvotix.patch.types.CodePlacement
import app.solvotix.patch.types.CodeStep

/**
 * Places a block of generated code into the method.
 *
 * The block receives a [CodeScope]. A [CodePlacement.Body] insertion replaces the existing body and
 * must end every path with a return; the other placements insert code into the existing body.
 */
fun StoredMethod.insertCode(
    placement: CodePlacement,
    block: CodeScope.() -> Unit,
    captures: List<Capture> = emptyList(),
) {
    val emitter = CodeEmitter(this, placement, captures)
    emitter.code.block()
    if (placement == CodePlacement.Body) emitter.requireReturn()

    // A body insertion replaces the whole body, so it holds none of the existing registers.
    val held = if (placement == CodePlacement.Body) null else edits?.held(this)
    // Generation runs only after the return check, so a replacement body that falls through never
    // reaches the method.
    val applied = emitCode(handle, placement, emitter.steps, (held ?: ushortArrayOf()).asShortArray())

    // Each applied edit is reported so the recorded edits match the shifted registers and offsets.
    for (edit in applied) when (edit) {
        is CodeEdit.Grow -> edits?.grew(this, edit.field0)
        is CodeEdit.Insert -> edits?.relocated(this, edit.field0, EditKind.INSERT)
    }
    if (placement == CodePlacement.Body) edits?.bodyReplaced(this)
}

/** Rejects a replacement body that can run past its last instruction. */
private fun CodeEmitter.requireReturn() {
    // Only labels after the last instruction are collected; a branch to any of them would leave
    // the body with no instruction to run.
    val terminal = steps.takeLastWhile { it is CodeStep.Label }.map { (it as CodeStep.Label).field0 }.toSet()
    val end = steps.lastOrNull { it !is CodeStep.Label }
    // The body is complete when its last instruction cannot fall through and no branch targets the labels after it.
    val controlled = end != null && !end.fallsThrough &&
        steps.none { it is CodeStep.Instruction && it.field0.target in terminal }
    // An empty body fails here too, since it has no last instruction.
    check(controlled) {
        "The replacement for ${info.descriptor} falls off the end of the method; end every path with a return"
    }
}
