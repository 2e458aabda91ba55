/*
 * Emits single Dalvik instructions on a CodeEmitter: method calls, instance and static field
 * access, casts, type tests, zero constants, int arithmetic and object construction. Most helpers
 * first check operand types and then check access through `access`, so a failed check throws
 * before any instruction is emitted. Each instruction is built by `template` with placeholder
 * registers, and `emit` binds those placeholders to the given Values in the order passed. Results
 * go into fresh temporaries. `construct` chains `new-instance` into `invoke`, and `invoke` chains
 * `emitInvoke` and then `move-result`.
 */
package app.solvotix.patch.emit

import app.solvotix.patch.MethodTarget
import app.solvotix.patch.ValueRef
import app.solvotix.patch.dex.DexClass
import app.solvotix.patch.dex.Opcode
import app.solvotix.patch.dex.descriptor
import app.solvotix.patch.dex.isReferenceType
import app.solvotix.patch.dex.isSet
import app.solvotix.patch.dex.parameterTypes
import app.solvotix.patch.dex.returnType
import app.solvotix.patch.run.ActiveRuntime
import app.solvotix.patch.types.FieldRef
import app.solvotix.patch.types.MethodRef

// ---------------------------------------------------------------------------
// Invocation
// ---------------------------------------------------------------------------

/**
 * Emits an `invoke-*` after the argument type and access checks. Returns the
 * `move-result` value, or a void value for a `V` return.
 */
internal fun CodeEmitter.invoke(opcode: Opcode, ref: MethodRef, args: List<Value>): ValueRef {
    // The type and access checks happen inside emitInvoke, and `move-result` must come right after
    // the call instruction.
    emitInvoke(opcode, ref, args)
    val returnType = ref.returnType
    // A void call returns a Value with no register and type V, so callers still receive a
    // ValueRef.
    if (returnType == "V") return Value(this, null, "V")
    return temporary(returnType).also {
        emit(template { moveResult(0, returnType) }, it)
    }
}

/**
 * The [invoke], without the `move-result`.
 */
internal fun CodeEmitter.emitInvoke(opcode: Opcode, ref: MethodRef, args: List<Value>) {
    // Only the two static opcodes omit the receiver.
    val takesReceiver =
        opcode != Opcode.INVOKE_STATIC && opcode != Opcode.INVOKE_STATIC_RANGE
    // For example, a virtual call to Lfoo;->bar(IJ)V expects [Lfoo;, I, J], while a static call to
    // the same proto expects [I, J].
    val expected = if (takesReceiver) listOf(ref.definingClass) + ref.parameterTypes
    else ref.parameterTypes
    requireArgumentTypes(args.map { it.assignableType }, expected, ref.descriptor)

    access.requireMethod(ref)

    // The count is in register words because wide values occupy two, so a receiver, an int and a
    // long give 1 + 1 + 2 = 4.
    val words = args.sumOf { it.wordCount }
    // Each call is emitted in its range form, covering the argument registers by word count.
    // Opcodes with no mapping, such as ones that are already range forms, are emitted as given.
    emit(template { invokeRange(opcode.rangeVariant() ?: opcode, ref, 0, words) }, *args.toTypedArray())
}

private fun Opcode.rangeVariant(): Opcode? = when (this) {
    Opcode.INVOKE_VIRTUAL -> Opcode.INVOKE_VIRTUAL_RANGE
    Opcode.INVOKE_SUPER -> Opcode.INVOKE_SUPER_RANGE
    Opcode.INVOKE_DIRECT -> Opcode.INVOKE_DIRECT_RANGE
    Opcode.INVOKE_STATIC -> Opcode.INVOKE_STATIC_RANGE
    Opcode.INVOKE_INTERFACE -> Opcode.INVOKE_INTERFACE_RANGE
    else -> null
}

/**
 * The right instance invocation for [target]: a virtual or interface dispatch for
 * an overridable method, `invoke-direct` for a constructor or private method.
 */
internal fun CodeEmitter.instanceInvokeKind(target: MethodTarget): Opcode {
    val info = target.method.info
    return when {
        // 0x2 is private, 0x10000 is constructor.
        0x2u.isSet(info.accessFlags) ||
            0x10000u.isSet(info.accessFlags) -> Opcode.INVOKE_DIRECT
        // This lookup is reached only when the method is neither private nor a constructor. If the
        // owner is missing from the index, the result is null and the call falls through to
        // INVOKE_VIRTUAL.
        ActiveRuntime.current.index.classFor(target.owner)
            ?.let(DexClass::isInterface) == true -> Opcode.INVOKE_INTERFACE
        else -> Opcode.INVOKE_VIRTUAL
    }
}

// ---------------------------------------------------------------------------
// Fields
// ---------------------------------------------------------------------------

/** Instance field read: `iget-<kind>`. */
internal fun CodeEmitter.readField(value: Value, field: FieldRef): ValueRef {
    requireAssignableType(value.assignableType, field.definingClass, "read ${field.name} receiver")
    access.requireField(field)
    // The destination temporary records the field it came from as well as its type.
    val dest = temporary(field.fieldType, field)
    // Register order for `iget` is the destination first, then the object being read.
    emit(template { iget(0, 0, field) }, dest, value)
    return dest
}

/** Instance field write: `iput-<kind>`. */
internal fun CodeEmitter.writeField(value: Value, field: FieldRef, newValue: Value) {
    requireAssignableType(value.assignableType, field.definingClass, "write ${field.name} receiver")
    requireAssignableType(newValue.assignableType, field.fieldType, "write ${field.definingClass}->${field.name}")
    access.requireField(field)
    // Register order for `iput` is the value being stored first, then the object.
    emit(template { iput(0, 0, field) }, newValue, value)
}

/** Static field read: `sget-<kind>`. */
internal fun CodeEmitter.readStatic(field: FieldRef): Value {
    access.requireField(field)
    val dest = temporary(field.fieldType, field)
    emit(template { sget(0, field) }, dest)
    return dest
}

/** Static field write: `sput-<kind>`. */
internal fun CodeEmitter.writeStatic(field: FieldRef, value: Value) {
    access.requireField(field)
    requireAssignableType(value.assignableType, field.fieldType, "write ${field.definingClass}->${field.name}")
    emit(template { sput(0, field) }, value)
}

// ---------------------------------------------------------------------------
// Casts and checks
// ---------------------------------------------------------------------------

/**
 * `check-cast`. The returned [ValueRef] is a copy of [value], statically typed as [type].
 */
internal fun CodeEmitter.cast(value: Value, type: String): ValueRef {
    // A Zero-typed source, such as a loaded literal 0, is accepted here as a null reference.
    require((value.type.isReferenceType || value.assignableType is ValueType.Zero) && type.isReferenceType) {
        "check-cast requires reference types"
    }
    access.requireClass(type)
    // Null or Zero sources stay Null, so the result is not claimed to be an instance of the target
    // type.
    val assignableType = when (value.assignableType) {
        ValueType.Null, ValueType.Zero -> ValueType.Null
        is ValueType.Known -> ValueType.Known(type)
    }
    val dest = temporary(type, assignableType = assignableType)
    // The value is copied into a new register before `check-cast`, so the source keeps its earlier
    // static type.
    move(dest, value)
    emit(template { checkCast(0, type) }, dest)
    return dest
}

/** `instance-of`. */
internal fun CodeEmitter.instanceOf(value: Value, type: String): Value {
    // The operand must be assignable to Object, which means it has to be a reference.
    requireAssignableType(value.assignableType, "Ljava/lang/Object;", "instance-of operand")
    require(type.isReferenceType) { "instance-of requires a reference type" }
    access.requireClass(type)
    val dest = temporary("Z")
    emit(template { instanceOf(0, 0, type) }, dest, value)
    return dest
}

// ---------------------------------------------------------------------------
// Constants and shared movement
// ---------------------------------------------------------------------------

/** Loads zero (or null) into an existing [dest] of any width. */
internal fun CodeEmitter.constZero(dest: Value) {
    // Two-word destinations such as long or double need the wide constant form. An all-zero bit
    // pattern also reads as 0.0 or as null.
    if (dest.wordCount == 2) {
        emit(template { constLong(0, 0) }, dest)
    } else {
        emit(template { constInt(0, 0) }, dest)
    }
}

/** Copies [src] into [dest] with `move`. */
internal fun CodeEmitter.move(dest: Value, src: Value) {
    // The destination's type picks the move variant.
    emit(template { move(0, 0, dest.type) }, dest, src)
}

// ---------------------------------------------------------------------------
// Arithmetic
// ---------------------------------------------------------------------------

/** Binary arithmetic and bitwise ops on two `int`s. */
internal fun CodeEmitter.arithmetic(opcode: Opcode, left: Value, right: Value): ValueRef {
    // Both operands must be int, and the result is always a new int temporary.
    requireArgumentTypes(listOf(left.assignableType, right.assignableType), listOf("I", "I"), "$opcode operands")
    val dest = temporary("I")
    emit(template { reg3(opcode, 0, 0, 0) }, dest, left, right)
    return dest
}

// ---------------------------------------------------------------------------
// Construction
// ---------------------------------------------------------------------------

/**
 * Allocates an instance of [owner] and runs the matching constructor. Returns the
 * initialized object.
 */
internal fun CodeEmitter.construct(owner: String, ctorProto: String, args: List<Value>): Value {
    // Only class descriptors such as Lfoo; pass this check: arrays and primitives are rejected,
    // and the length check rejects a bare L;.
    require(owner.startsWith('L') && owner.endsWith(';') && owner.length > 2) { "new-instance requires a class type: $owner" }
    val ctor = MethodRef(owner, "<init>", ctorProto)
    require(ctor.returnType == "V") { "A constructor must return void: $ctorProto" }
    access.requireClass(owner)
    val instance = temporary(owner)
    emit(template { newInstance(0, owner) }, instance)
    // The uninitialized instance is passed as the receiver. The void result is ignored, and
    // afterwards the same register holds the initialized object.
    invoke(Opcode.INVOKE_DIRECT, ctor, listOf(instance) + args)
    return instance
}
