package app.solvotix.patch.dex

import app.solvotix.patch.types.Instruction

/**
 * Runs [block] on a fresh [InstructionBuilder] and returns the built instructions.
 */
fun buildInstructions(block: InstructionBuilder.() -> Unit): List<Instruction> =
    InstructionBuilder().apply(block).build()
