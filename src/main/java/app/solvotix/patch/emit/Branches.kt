/*
 * Emits control flow into a CodeEmitter's step list: conditional branches with an optional else
 * part, unconditional and zero-test jumps, and returns checked against the method's return type. A
 * condition emits an inverted jump to an otherwise label, so the guarded block follows directly.
 * The returned Otherwise can add the else part later.
 */
package app.solvotix.patch.emit

import app.solvotix.patch.CodeScope
import app.solvotix.patch.Otherwise
import app.solvotix.patch.dex.descriptor
import app.solvotix.patch.dex.isReferenceType
import app.solvotix.patch.dex.registerWordCount
import app.solvotix.patch.dex.returnType

/**
 * Emit a branch that runs `block` when `left` and `right` satisfy `condition`. Operands that have a comparison
 * opcode are compared into a temporary first; all others are compared directly with `if-eq`/`if-ne`.
 */
internal fun CodeEmitter.equality(
    left: Value,
    right: Value,
    condition: Equality,
    block: CodeScope.() -> Unit,
): Otherwise {
    comparisonOpcode(left.assignableType, right.assignableType)?.let { comparison ->
        val result = temporary("I")
        emit(template { reg3(comparison, 0, 0, 0) }, result, left, right)
        // A comparison result of zero means the operands are equal, so EQUAL runs the block when
        // the temporary is false.
        return when (condition) {
            Equality.EQUAL -> code.whenFalse(result, block)
            Equality.NOT_EQUAL -> code.whenTrue(result, block)
        }
    }
    return branch(block) { otherwise ->
        val skip = when (condition) {
            Equality.EQUAL -> template { ifNe(0, 0, 0) }
            Equality.NOT_EQUAL -> template { ifEq(0, 0, 0) }
        }
        emit(skip, left, right, target = otherwise)
    }
}

internal fun CodeEmitter.branch(
    block: CodeScope.() -> Unit,
    condition: (Label) -> Unit,
): Otherwise {
    val otherwise = label()
    val end = label()
    condition(otherwise)
    block(code)
    // This is the index just past the block and before the otherwise label. For steps [if-ne, A,
    // B] it is 3, and a later goto inserted there gives [if-ne, A, B, goto end, otherwise,
    // else..., end].
    val otherwiseStep = steps.size
    place(otherwise)
    return object : Otherwise {
        override fun otherwise(block: CodeScope.() -> Unit) {
            // The goto is added only when the block's last step can continue. The else body is
            // appended wherever the steps end at the time of the call.
            if (steps[otherwiseStep - 1].fallsThrough) {
                emitAt(otherwiseStep, template { goto_(0) }, target = end)
            }
            block(code)
            place(end)
        }
    }
}

internal fun CodeEmitter.goto(label: Label) {
    emit(template { goto_(0) }, target = label)
}

internal fun CodeEmitter.ifZero(value: Value, label: Label) {
    requireZeroComparable(value.assignableType)
    emit(template { ifEqz(0, 0) }, value, target = label)
}

internal fun CodeEmitter.ifNonZero(value: Value, label: Label) {
    requireZeroComparable(value.assignableType)
    emit(template { ifNez(0, 0) }, value, target = label)
}

internal fun CodeEmitter.returnFromMethod(value: Value?) {
    val type = info.returnType
    val location = "return from ${info.descriptor}"
    if (value == null) {
        requireAssignableType(ValueType.Known("V"), type, location)
        emit(template { returnVoid() })
        return
    }
    requireAssignableType(value.assignableType, type, location)
    require(type != "V") {
        "${info.descriptor} returns no value"
    }
    // Reference types take return-object and two-word types take return-wide; every other type
    // uses a plain return.
    val returned = when {
        type.isReferenceType -> template { returnObject(0) }
        type.registerWordCount() == 2 -> template { returnWide(0) }
        else -> template { returnValue(0) }
    }
    emit(returned, value)
}
