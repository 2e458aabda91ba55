package app.solvotix.patch.emit

import app.solvotix.patch.dex.Opcode
import app.solvotix.patch.dex.isReferenceType
import app.solvotix.patch.native_.isAssignable

/**
 * Types held in a single int register. Any one of them is accepted where another is expected.
 */
private val intLike = setOf("I", "Z", "B", "S", "C")

/** Fails, naming [location], unless a value of [actual] type may be used where [expected] is. */
internal fun requireAssignableType(actual: ValueType, expected: String, location: String) {
    val fits = when (actual) {
        // Null fits any class or array type but no primitive.
        ValueType.Null -> expected.isReferenceType
        // The literal 0 fits int-like and reference parameters, but not long, float or double.
        ValueType.Zero -> expected.isReferenceType || expected in intLike
        is ValueType.Known -> actual.descriptor == expected ||
            (actual.descriptor in intLike && expected in intLike) ||
            (actual.descriptor.isReferenceType && expected.isReferenceType && isAssignable(actual.descriptor, expected))
    }
    require(fits) { "$location: expected $expected, got ${actual.describe()}" }
}

/** Fails, naming [location], unless [actual] arguments fit the [expected] parameter types. */
internal fun requireArgumentTypes(actual: List<ValueType>, expected: List<String>, location: String) {
    // Counts are compared first because zip would quietly drop the extra arguments or parameters.
    require(actual.size == expected.size) { "$location: expected ${expected.size} argument(s), got ${actual.size}" }
    actual.zip(expected).forEachIndexed { index, (type, parameter) ->
        requireAssignableType(type, parameter, "$location argument $index")
    }
}

/** Only int-like and reference values can be tested against zero. */
internal fun requireZeroComparable(type: ValueType) {
    // Null and Zero always pass. A Known long, float or double is refused.
    require(type !is ValueType.Known || type.descriptor in intLike || type.descriptor.isReferenceType) {
        "A ${type.describe()} value cannot be tested against zero"
    }
}

/** The compare opcode that reduces two longs, floats or doubles to an int; null for other types. */
internal fun comparisonOpcode(left: ValueType, right: ValueType): Opcode? {
    // Different descriptors, such as a long against an int, and any Null or Zero operand get no
    // opcode.
    if (left !is ValueType.Known || right !is ValueType.Known || left.descriptor != right.descriptor) return null
    // The CMPL variants are chosen for float and double. They yield -1 when either operand is NaN.
    return when (left.descriptor) {
        "J" -> Opcode.CMP_LONG
        "F" -> Opcode.CMPL_FLOAT
        "D" -> Opcode.CMPL_DOUBLE
        else -> null
    }
}

private fun ValueType.describe(): String = when (this) {
    ValueType.Null -> "null"
    ValueType.Zero -> "0"
    is ValueType.Known -> descriptor
}
