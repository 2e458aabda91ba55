package app.solvotix.patch

import app.solvotix.patch.types.FieldRef

/**
 * Receiver of generated code: the values it can read, the calls and branches it can make and the
 * returns that end it. Values are valid only in the code they were made for.
 */
public interface CodeScope {
    /** The receiver of an instance method. */
    public val thisObject: ValueRef

    /** Parameter [index], not counting the receiver. */
    public fun param(index: Int): ValueRef

    /** The first parameter of [type]. */
    public fun paramOfType(type: String): ValueRef

    /** The last parameter. */
    public val lastParam: ValueRef

    /** The value being returned, in code placed before the returns of a non-void method. */
    public val result: ValueRef

    /** The value captured under [name] at this code point. */
    public fun capture(name: String): ValueRef

    /** The value in a register reserved in the original body. */
    public fun local(slot: MethodLocal): ValueRef

    /**
     * Constants. Like every value this scope makes, they are usable only in the code it generates.
     */
    public fun int_(value: Int): ValueRef

    public fun long_(value: Long): ValueRef

    public fun bool(value: Boolean): ValueRef

    public fun string(value: String): ValueRef

    /**
     * The null reference, for object-typed parameters, fields and returns.
     */
    public val nullObject: ValueRef

    /** The constant [name] of enum [type]. */
    public fun enumValue(type: String, name: String): ValueRef

    /**
     * Reads a static field, given either as a target found in this run or as a plain reference.
     */
    public fun staticField(field: FieldTarget): ValueRef

    public fun staticField(field: FieldRef): ValueRef

    /**
     * The value must come from this same scope.
     */
    public fun setStatic(field: FieldTarget, value: ValueRef)

    public fun setStatic(field: FieldRef, value: ValueRef)

    /** A new [type] made by its constructor of prototype [ctorProto]. */
    public fun newInstance(type: String, ctorProto: String, vararg args: ValueRef): ValueRef

    /** Calls a static method; the result of a void method cannot be used. */
    public fun call(method: ExtMethod, vararg args: ValueRef): ValueRef

    public fun call(method: MethodTarget, vararg args: ValueRef): ValueRef

    /**
     * Calls a static method by owner, name and prototype. For example, proto("I", "J") gives
     * "(J)I".
     */
    public fun callStatic(owner: String, name: String, proto: String, vararg args: ValueRef): ValueRef

    /** Runs [block] when [value] is true (non-zero); the result adds the code for the other case. */
    public fun whenTrue(value: ValueRef, block: CodeScope.() -> Unit): Otherwise

    /**
     * The opposite of whenTrue: runs block when value is zero or false.
     */
    public fun whenFalse(value: ValueRef, block: CodeScope.() -> Unit): Otherwise

    /**
     * Tests a reference for null. The result adds the code for the other case.
     */
    public fun whenNull(value: ValueRef, block: CodeScope.() -> Unit): Otherwise

    public fun whenNotNull(value: ValueRef, block: CodeScope.() -> Unit): Otherwise

    /**
     * Compares two values from this scope.
     */
    public fun whenEqual(left: ValueRef, right: ValueRef, block: CodeScope.() -> Unit): Otherwise

    public fun whenNotEqual(left: ValueRef, right: ValueRef, block: CodeScope.() -> Unit): Otherwise

    public fun whenInstanceOf(value: ValueRef, type: String, block: CodeScope.() -> Unit): Otherwise

    /**
     * Each return ends the path it is on, so code after it on that path does not run.
     */
    public fun returnVoid()

    public fun returnValue(value: ValueRef)

    public fun returnTrue()

    public fun returnFalse()

    public fun returnNull()
}
