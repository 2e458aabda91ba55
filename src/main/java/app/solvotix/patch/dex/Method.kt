package app.solvotix.patch.dex

import app.solvotix.patch.native_.getInstructions
import app.solvotix.patch.native_.getMethodInfo
import app.solvotix.patch.native_.indexOfFirst
import app.solvotix.patch.native_.indexOfFirstLiteral
import app.solvotix.patch.native_.indexOfFirstString
import app.solvotix.patch.types.Instruction
import app.solvotix.patch.types.MethodInfo

/**
 * Handle to a method in the current patch run.
 */
@JvmInline
value class Method(val handle: UInt) {
    /** Read from the engine on every access, so it reflects edits at once. */
    val info: MethodInfo
        get() = getMethodInfo(handle) ?: error("No method has handle $handle")

    /** Descriptor of the declaring class. */
    val owner: String
        get() = info.classDescriptor

    /**
     * Like every property here, this goes through info on each access. An edit shows at once, and
     * each read costs an engine call.
     */
    val name: String
        get() = info.methodName

    /** Prototype, e.g. `(ILjava/lang/String;)V`. */
    val proto: String
        get() = info.proto

    /** `Lowner;->name(params)ret`. */
    val descriptor: String
        get() = info.descriptor

    /** Parameter descriptors, without the receiver. */
    val parameterTypes: List<String>
        get() = parseParameterTypes(proto)

    /**
     * Tests the flags the engine reports now; info is fetched again just for this one bit.
     */
    val isStatic: Boolean
        // 0x8 is ACC_STATIC
        get() = 0x8u isSet info.accessFlags

    /** Registers of the frame, parameters included. */
    val registersSize: Int
        get() = info.registerCount.toInt()

    /** Registers taken by the parameters, receiver included. */
    val insSize: Int
        get() = info.insSize.toInt()

    /** The method's code; positions elsewhere are indices into this list. */
    val instructions: List<Instruction>
        get() = getInstructions(handle)

    /** Position of the first instruction with [op], or null. */
    fun indexOfFirst(op: Opcode): UInt? = indexOfFirst(handle, 0u, op.value.toUShort())

    /** Position of the first instruction that loads [value], or null. */
    fun indexOfFirstString(value: String): UInt? = indexOfFirstString(handle, value)

    /** Whether the code loads the literal [value]. */
    fun containsLiteral(value: Long): Boolean = indexOfFirstLiteral(handle, value) != null
}
