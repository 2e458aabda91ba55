/*
 * Gives code being emitted into one method a scope for reading parameters, captures, reserved
 * locals and the returned value, for loading constants, touching static fields, constructing
 * objects, calling static methods, branching and returning, and each of these is handed to the
 * shared CodeEmitter. ValueRef arguments are first resolved with builtBy(emitter), so the emitter
 * receives values bound to itself. Parameter access counts register words, and several accessors
 * check the placement or whether the method is static before handing out a register.
 */
package app.solvotix.patch.emit

import app.solvotix.patch.CodeScope
import app.solvotix.patch.ExtMethod
import app.solvotix.patch.FieldTarget
import app.solvotix.patch.MethodLocal
import app.solvotix.patch.MethodTarget
import app.solvotix.patch.Otherwise
import app.solvotix.patch.ValueRef
import app.solvotix.patch.descriptor
import app.solvotix.patch.dex.InstructionBuilder
import app.solvotix.patch.dex.Opcode
import app.solvotix.patch.dex.descriptor
import app.solvotix.patch.dex.returnType
import app.solvotix.patch.dex.registerWordCount
import app.solvotix.patch.types.CodePlacement
import app.solvotix.patch.types.CodeRegister
import app.solvotix.patch.types.FieldRef
import app.solvotix.patch.types.MethodRef

/**
 * Everything code can ask while being emitted: a method's parameters, captured values, its local
 * slots, the object itself, and the building blocks to go along with them.
 */
internal class EmittedCode(val emitter: CodeEmitter) : CodeScope {
    override val thisObject: ValueRef
        get() {
            require(!emitter.isStaticMethod) { "thisObject is not available in static ${emitter.info.descriptor}" }
            // In an instance method the receiver sits in parameter slot 0, ahead of every declared
            // parameter.
            return emitter.parameter(0, emitter.info.classDescriptor)
        }

    override fun param(index: Int): ValueRef {
        val parameterDescriptors = emitter.method.parameterTypes
        require(index in parameterDescriptors.indices) {
            "Parameter index $index out of bounds for ${emitter.info.descriptor}"
        }
        // The start slot skips the receiver in instance methods and then adds the register words
        // of each earlier parameter; in Dalvik a long takes two words, so for an instance method
        // with parameters (JI), index 1 starts at 1 + 2 = 3.
        val start = (if (emitter.isStaticMethod) 0 else 1) + parameterDescriptors.take(index).sumOf { it.registerWordCount() }
        return emitter.parameter(start, parameterDescriptors[index])
    }

    override fun paramOfType(type: String): ValueRef {
        val desc = type.descriptor()
        // indexOf finds the first parameter with this descriptor, so when two parameters share a
        // type only the earlier one is reachable here; a type that is absent fails the require.
        val index = emitter.method.parameterTypes.indexOf(desc)
        require(index >= 0) { "No parameter of type $desc in ${emitter.info.descriptor}" }
        return param(index)
    }

    override val lastParam: ValueRef
        get() = param(emitter.method.parameterTypes.lastIndex)

    override val result: ValueRef
        get() {
            // The returned register is only offered for the BeforeReturns placement and only when
            // the return type is not V.
            require(emitter.placement == CodePlacement.BeforeReturns && emitter.info.returnType != "V") {
                "result exists only in a method-level after hook of a non-void method, not in ${emitter.info.descriptor}"
            }
            return Value(emitter, CodeRegister.Returned, emitter.info.returnType)
        }

    override fun capture(name: String): ValueRef {
        // An unknown name throws and lists the capture names that are available, or "none" when
        // there are none.
        val capture = emitter.captures.firstOrNull { it.name == name }
            ?: throw IllegalStateException(
                "No capture named '$name' here; available: " +
                    emitter.captures.joinToString { it.name }.ifEmpty { "none" },
            )
        return emitter.fixed(capture.register, capture.type)
    }

    override fun local(slot: MethodLocal): ValueRef {
        // Body placement replaces the original body, so its registers are refused, as are slots
        // marked lost and slots reserved for a different method.
        require(emitter.placement != CodePlacement.Body) {
            "$slot is a register of the original body, which this block replaces"
        }
        require(!slot.lost) {
            "$slot no longer exists: the method body was replaced after it was reserved"
        }
        require(slot.method == emitter.method) {
            "$slot is a local of another method, not ${emitter.info.descriptor}"
        }
        return emitter.fixed(slot.register, slot.type)
    }

    override fun int_(value: Int): ValueRef =
        constant("I", ValueType.Known("I").takeIf { value != 0 } ?: ValueType.Zero) {
            constInt(0, value)
        }

    override fun long_(value: Long): ValueRef =
        constant("J") { constLong(0, value) }

    override fun bool(value: Boolean): ValueRef =
        constant("Z") { constInt(0, if (value) 1 else 0) }

    override fun string(value: String): ValueRef =
        constant("Ljava/lang/String;") { constString(0, value) }

    override val nullObject: ValueRef
        get() = constant("Ljava/lang/Object;", ValueType.Null) { constInt(0, 0) }

    override fun enumValue(type: String, name: String): ValueRef {
        val owner = type.descriptor()
        // An enum constant is read as the static field with the constant's name, typed as the
        // enum's own descriptor.
        return staticField(FieldRef(owner, name, owner))
    }

    override fun staticField(field: FieldTarget): ValueRef =
        staticField(field.ref)

    override fun staticField(field: FieldRef): ValueRef =
        emitter.readStatic(field)

    override fun setStatic(field: FieldTarget, value: ValueRef) =
        setStatic(field.ref, value)

    override fun setStatic(field: FieldRef, value: ValueRef) {
        emitter.writeStatic(field, value.builtBy(emitter))
    }

    override fun newInstance(type: String, ctorProto: String, vararg args: ValueRef): ValueRef {
        val desc = type.descriptor()
        return emitter.construct(desc, ctorProto, args.map { it.builtBy(emitter) })
    }

    override fun call(method: ExtMethod, vararg args: ValueRef): ValueRef {
        require(method.isStatic) { "$method is an instance method; call it on a value: receiver.call(...)" }
        // evaluated only for its side effects; the call itself goes through method.ref
        method.target.method
        return invokeStatic(method.ref, args)
    }

    override fun call(method: MethodTarget, vararg args: ValueRef): ValueRef {
        require(method.method.isStatic) { "${method.descriptor} is an instance method; call it on a value: receiver.call(...)" }
        return invokeStatic(method.ref, args)
    }

    override fun callStatic(owner: String, name: String, proto: String, vararg args: ValueRef): ValueRef =
        invokeStatic(MethodRef(owner.descriptor(), name, proto), args)

    private fun invokeStatic(ref: MethodRef, args: Array<out ValueRef>): ValueRef =
        emitter.invoke(Opcode.INVOKE_STATIC, ref, args.map { it.builtBy(emitter) })

    override fun whenTrue(value: ValueRef, block: CodeScope.() -> Unit): Otherwise {
        val tested = value.builtBy(emitter)
        // The block is guarded by a BranchIfFalse over the tested value, while whenFalse below
        // guards it with ifNonZero, so the two mirror each other.
        return emitter.branch(block, BranchIfFalse(emitter, tested))
    }

    override fun whenFalse(value: ValueRef, block: CodeScope.() -> Unit): Otherwise {
        val tested = value.builtBy(emitter)
        return emitter.branch(block) { emitter.ifNonZero(tested, it) }
    }

    override fun whenNull(value: ValueRef, block: CodeScope.() -> Unit): Otherwise {
        // A null reference tests like zero, so the null checks reuse whenFalse and whenTrue once
        // the value is confirmed to be an object type.
        requireAssignableType(value.builtBy(emitter).assignableType, "Ljava/lang/Object;", "null comparison")
        return whenFalse(value, block)
    }

    override fun whenNotNull(value: ValueRef, block: CodeScope.() -> Unit): Otherwise {
        requireAssignableType(value.builtBy(emitter).assignableType, "Ljava/lang/Object;", "null comparison")
        return whenTrue(value, block)
    }

    override fun whenEqual(left: ValueRef, right: ValueRef, block: CodeScope.() -> Unit): Otherwise =
        emitter.equality(left.builtBy(emitter), right.builtBy(emitter), Equality.EQUAL, block)

    override fun whenNotEqual(left: ValueRef, right: ValueRef, block: CodeScope.() -> Unit): Otherwise =
        emitter.equality(left.builtBy(emitter), right.builtBy(emitter), Equality.NOT_EQUAL, block)

    override fun whenInstanceOf(value: ValueRef, type: String, block: CodeScope.() -> Unit): Otherwise {
        val desc = type.descriptor()
        // instanceOf leaves its result in a register, and the branch is built on that register
        // rather than on the original value.
        val register = emitter.instanceOf(value.builtBy(emitter), desc)
        return emitter.branch(block, BranchIfNotInstance(emitter, register))
    }

    override fun returnVoid() = emitter.returnFromMethod(null)

    override fun returnValue(value: ValueRef) = emitter.returnFromMethod(value.builtBy(emitter))

    /**
     * Each of these shortcuts loads a constant into a fresh temporary and then returns that
     * temporary.
     */
    override fun returnTrue() = returnValue(bool(true))

    override fun returnFalse() = returnValue(bool(false))

    override fun returnNull() = returnValue(nullObject)

    private fun constant(
        type: String,
        assignableType: ValueType = ValueType.Known(type),
        load: InstructionBuilder.() -> Unit,
    ): Value {
        // Every load builder writes register 0 of its template, and emit is given the new
        // temporary as the destination, so the returned Value is the register that holds the
        // constant.
        val destination = emitter.temporary(type, assignableType = assignableType)
        emitter.emit(template(load), destination)
        return destination
    }
}
