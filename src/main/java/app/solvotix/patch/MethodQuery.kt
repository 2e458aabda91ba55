package app.solvotix.patch

import app.solvotix.patch.dex.Opcode

/** Constraints of a method query; each call adds one, and a method must meet them all. */
public interface MethodQuery {
    /** Declared in [target]; with [inherited], also inherited from its superclasses. */
    public fun inClass(target: ClassTarget, inherited: Boolean = false)

    /**
     * All constraints must hold at once, so calling name with two different values leaves no
     * method that can match.
     */
    public fun name(value: String)

    /** Exactly these parameter types, as descriptors or class names. */
    public fun params(vararg types: String)

    /**
     * The return type. Like name, a second call with another type leaves no method that can match.
     */
    public fun returns(type: String)

    /** Has at least one parameter of [type]. */
    public fun hasParam(type: String)

    /** Has all bits of [mask] set in its access flags. */
    public fun flags(mask: Int)

    /** Its code loads each of these strings. */
    public fun strings(vararg values: String)

    /** Its code loads a string starting with [prefix]. */
    public fun stringsStartingWith(prefix: String)

    /** Its code loads each of these literals. */
    public fun literals(vararg values: Long)

    /** Its code contains [opcode]. */
    public fun opcode(opcode: Opcode)

    /** Its code contains these opcodes one after another. */
    public fun opcodeSequence(vararg opcodes: Opcode)

    /** It calls [target]. */
    public fun calls(target: MethodTarget)

    /** It calls a method matching [block]. */
    public fun calls(block: MethodRefMatch.() -> Unit)

    /** It reads or writes a field matching [block]. */
    public fun accesses(block: FieldRefMatch.() -> Unit)

    /** [caller] calls it. */
    public fun calledBy(caller: MethodTarget)
}
