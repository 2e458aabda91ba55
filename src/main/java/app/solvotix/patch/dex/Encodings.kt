/*
 * Chooses the Dalvik opcode variant for constants, moves, move-results and field accesses from the
 * value, the register numbers or the type descriptor, so built code uses the narrowest form that
 * fits.
 */
package app.solvotix.patch.dex

/**
 * Checked in order: dest 3 with value 5 gives CONST_4, dest 20 with value 5 gives CONST_16, and
 * 0x10000, whose low half is zero, gives CONST_HIGH16.
 */
internal fun constIntOpcode(dest: Int, value: Int): Opcode = when {
    dest <= 0xF && value in -8..7 -> Opcode.CONST_4
    value in Short.MIN_VALUE..Short.MAX_VALUE -> Opcode.CONST_16
    (value and 0xFFFF) == 0 -> Opcode.CONST_HIGH16
    else -> Opcode.CONST
}

internal fun constLongOpcode(value: Long): Opcode = when {
    value in Short.MIN_VALUE..Short.MAX_VALUE -> Opcode.CONST_WIDE_16
    value in Int.MIN_VALUE..Int.MAX_VALUE -> Opcode.CONST_WIDE_32
    else -> Opcode.CONST_WIDE
}

internal fun moveOpcode(dest: Int, src: Int, type: String): Opcode {
    val base = when {
        type.registerWordCount() == 2 -> Opcode.MOVE_WIDE
        type.isReferenceType -> Opcode.MOVE_OBJECT
        else -> Opcode.MOVE
    }
    // Offset added to the base opcode: 0 when both registers fit in 4 bits, 1 when dest fits in 8
    // bits, else 2.
    val width = when {
        dest <= 0xF && src <= 0xF -> 0
        dest <= 0xFF -> 1
        else -> 2
    }
    return checkNotNull(Opcode.of(base.value + width))
}

internal fun moveResultOpcode(type: String): Opcode = when {
    type.isReferenceType -> Opcode.MOVE_RESULT_OBJECT
    type.registerWordCount() == 2 -> Opcode.MOVE_RESULT_WIDE
    else -> Opcode.MOVE_RESULT
}

// `kind` is the offset from the plain opcode: 0 = 32-bit primitive, 1 = wide,
// 2 = reference, 3 = boolean, 4 = byte, 5 = char, 6 = short.
internal fun fieldOpcode(plain: Opcode, fieldType: String): Opcode {
    // Unlisted descriptors, such as object or array types, count as references.
    val kind = when (fieldType) {
        "J", "D" -> 1
        "Z" -> 3
        "B" -> 4
        "C" -> 5
        "S" -> 6
        "I", "F" -> 0
        else -> 2
    }
    return checkNotNull(Opcode.of(plain.value + kind))
}
