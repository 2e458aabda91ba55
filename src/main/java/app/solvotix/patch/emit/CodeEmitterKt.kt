@file:JvmName("CodeEmitterKt")

package app.solvotix.patch.emit

import app.solvotix.patch.dex.InstructionBuilder
import app.solvotix.patch.dex.buildInstructions
import app.solvotix.patch.dex.opcode
import app.solvotix.patch.types.CodeStep
import app.solvotix.patch.types.Instruction

/**
 * The builder must yield exactly one instruction, and single() throws otherwise.
 */
internal fun template(build: InstructionBuilder.() -> Unit): Instruction =
    buildInstructions(build).single()

/**
 * Labels count as falling through, and so do instructions whose opcode is unknown or does not end
 * the flow.
 */
internal val CodeStep.fallsThrough: Boolean
    get() = when (this) {
        is CodeStep.Label -> true
        is CodeStep.Instruction -> field0.template.opcode?.endsFlow != true
    }
