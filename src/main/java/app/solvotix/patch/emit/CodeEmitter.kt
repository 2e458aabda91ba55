/*
 * Collects one method body as an ordered list of steps, each an instruction or a label placement,
 * which the branch helpers append to or insert into. Temporaries and labels take ids from
 * per-emitter counters that start at zero, so an id is unique only within one emitter. An
 * instruction is stored as a one-instruction template with its operand values and an optional
 * target label id.
 */
package app.solvotix.patch.emit

import app.solvotix.patch.Capture
import app.solvotix.patch.dex.InstructionBuilder
import app.solvotix.patch.dex.Method
import app.solvotix.patch.dex.buildInstructions
import app.solvotix.patch.dex.isSet
import app.solvotix.patch.dex.opcode
import app.solvotix.patch.types.CodeInstruction
import app.solvotix.patch.types.CodePlacement
import app.solvotix.patch.types.CodeRegister
import app.solvotix.patch.types.CodeStep
import app.solvotix.patch.types.FieldRef
import app.solvotix.patch.types.Instruction

/**
 * Turns Patch code calls into dex instructions while tracking the symbolic labels and temporary registers
 * local to one method body.
 */
internal class CodeEmitter internal constructor(
    internal val method: Method,
    internal val placement: CodePlacement,
    internal val captures: List<Capture>,
) {
    internal val steps = mutableListOf<CodeStep>()
    internal val info = method.info
    internal val access = Access(info.classDescriptor)

    // 8 is the ACC_STATIC access flag.
    internal val isStaticMethod = 8u isSet info.accessFlags
    val code = EmittedCode(this)

    /**
     * These hold the next temporary and label ids; each call post-increments, so the first
     * temporary is 0.
     */
    private var temporaries = 0u
    private var labels = 0u

    fun temporary(type: String, source: FieldRef? = null, assignableType: ValueType = ValueType.Known(type)): Value =
        Value(this, CodeRegister.Temporary(temporaries++), type, source, assignableType)

    fun parameter(offset: Int, type: String): Value =
        Value(this, CodeRegister.Parameter(offset.toUShort()), type)

    fun fixed(register: Int, type: String): Value =
        Value(this, CodeRegister.Fixed(register.toUShort()), type)

    fun label(): Label = Label(labels++)

    fun emit(template: Instruction, vararg operands: Value, target: Label? = null) =
        emitAt(steps.size, template, *operands, target = target)

    /**
     * Inserts rather than appends, so branch can add a goto between a finished block and its
     * otherwise label. Operands keep their argument order, and the target is stored by id.
     */
    fun emitAt(index: Int, template: Instruction, vararg operands: Value, target: Label? = null) {
        steps.add(
            index,
            CodeStep.Instruction(CodeInstruction(
                template,
                operands.map(Value::operand),
                target?.id,
            )),
        )
    }

    fun place(label: Label) {
        steps += CodeStep.Label(label.id)
    }
}

/**
 * single() throws unless the builder produced exactly one instruction.
 */
internal fun template(build: InstructionBuilder.() -> Unit): Instruction =
    buildInstructions(build).single()

/**
 * A label always counts as falling through. An instruction falls through unless its opcode ends
 * flow, and one with no known opcode is treated as falling through.
 */
internal val CodeStep.fallsThrough: Boolean
    get() = when (this) {
        is CodeStep.Label -> true
        is CodeStep.Instruction -> field0.template.opcode?.endsFlow != true
    }
