package app.solvotix.patch

/**
 * Declares an extension class by name; member delegates build targets against its descriptor,
 * taking the member name from the property unless one is given.
 */
open class ExtClass(name: String) {

    val descriptor: String = descriptor(name)

    /** This class's identity, resolved lazily. */
    val target by lazy { klass(descriptor) }

    /** A static method of this class. */
    fun static(vararg params: String, returns: String = "V", name: String? = null) =
        MemberDelegate(name) { ExtMethod(descriptor, it, proto(returns, *params), isStatic = true) }

    /**
     * Like static, but the method is an instance method; params are type descriptors and returns
     * defaults to void.
     */
    fun method(vararg params: String, returns: String = "V", name: String? = null) =
        MemberDelegate(name) { ExtMethod(descriptor, it, proto(returns, *params), isStatic = false) }

    /** `val nativeBinding by Elf.field("Lcom/android/Elf;")` — the named field of this class. */
    fun field(type: String, name: String? = null): MemberDelegate<FieldTarget> =
        MemberDelegate(name) { app.solvotix.patch.field(descriptor, it, type) }

    override fun toString(): String = descriptor
}
