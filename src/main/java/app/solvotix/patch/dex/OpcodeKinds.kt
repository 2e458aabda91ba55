package app.solvotix.patch.dex

/**
 * Classifications on raw opcode bytes, so they also work for bytes [Opcode] does not name.
 */
internal object OpcodeKinds {

    /**
     * Lists every invoke byte directly, so this is true for 0xfa through 0xfd even when the caller
     * holds a raw byte with no [Opcode].
     */
    fun invokes(opcode: Int): Boolean = when (opcode) {
        0x6e, 0x6f, 0x70, 0x71, 0x72 -> true // invoke-virtual, -super, -direct, -static, -interface
        0x74, 0x75, 0x76, 0x77, 0x78 -> true // ...-range forms of the same
        0xfa, 0xfb -> true                    // invoke-polymorphic
        0xfc, 0xfd -> true                    // invoke-custom
        else -> false
    }

    /**
     * Covers 0x0e through 0x11; `throw` (0x27) is a separate check in [Opcode.endsFlow].
     */
    fun returns(opcode: Int): Boolean = opcode in 0x0e..0x11
}
