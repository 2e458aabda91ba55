package app.solvotix.patch.emit

import app.solvotix.patch.ValueRef
import app.solvotix.patch.dex.registerWordCount
import app.solvotix.patch.types.CodeOperand
import app.solvotix.patch.types.CodeRegister
import app.solvotix.patch.types.FieldRef

/**
 * A value in code made by [emitter]: held in [register] (none for the result of a void call), of
 * [type]; [assignableType] says what it may be passed as; [source] is the field it was read from.
 */
internal class Value(
    val emitter: CodeEmitter,
    val register: CodeRegister?,
    val type: String,
    val source: FieldRef? = null,
    val assignableType: ValueType = ValueType.Known(type),
) : ValueRef {
    /** Registers the value takes. */
    val wordCount: Int get() = type.registerWordCount()

    /** This value as an instruction operand. */
    val operand: CodeOperand
        get() = CodeOperand(register ?: throw IllegalArgumentException("a void call has no value to use"), type)

    /**
     * This is the text the refusal in builtBy names.
     */
    override fun toString(): String = "$type value"
}

/** What a value may be passed as. */
internal sealed class ValueType {
    /** A value of type [descriptor]. */
    data class Known(val descriptor: String) : ValueType()

    /** The null reference: passes as any reference. */
    object Null : ValueType()

    /** The int 0, which also serves as null. */
    object Zero : ValueType()
}

/** This value as a [Value] of [emitter]'s code; values of other code are refused. */
internal fun ValueRef.builtBy(emitter: CodeEmitter): Value {
    // The emitter is compared by identity, so a Value from another CodeEmitter is refused even if
    // equal. Any other ValueRef implementation is refused too.
    require(this is Value && this.emitter === emitter) { "$this belongs to other code" }
    // The require above has smart-cast this to Value.
    return this
}
