package app.solvotix.patch.emit

import app.solvotix.patch.dex.isSet
import app.solvotix.patch.run.ActiveRuntime
import app.solvotix.patch.types.FieldRef
import app.solvotix.patch.types.MethodRef

/**
 * Refuses references that code in class [fromClass] may not use: a private member of another class,
 * or a package-private class or member of another package. Owners the app does not hold pass.
 */
internal class Access(private val fromClass: String) {
    fun requireMethod(ref: MethodRef) {
        // A reference the index cannot resolve is not checked at all.
        val method = ActiveRuntime.current.index.methodFor(ref) ?: return
        require(visible(ref.definingClass, method.info.accessFlags)) { "${ref.definingClass}->${ref.name}${ref.proto} is not accessible from $fromClass" }
        // A visible member still fails if its owning class is not visible from fromClass.
        requireClass(ref.definingClass)
    }

    fun requireField(ref: FieldRef) {
        val owner = ActiveRuntime.current.index.classFor(ref.definingClass) ?: return
        val field = owner.fields.firstOrNull { it.name == ref.name } ?: return
        require(visible(ref.definingClass, field.accessFlags)) { "${ref.definingClass}->${ref.name} is not accessible from $fromClass" }
        requireClass(ref.definingClass)
    }

    fun requireClass(type: String) {
        // Only the element type of an array is looked up, so `[[Lp/A;` is judged as `Lp/A;`.
        val element = type.trimStart('[')
        val owner = ActiveRuntime.current.index.classFor(element) ?: return
        require(visible(element, owner.info.accessFlags, member = false)) { "$element is not accessible from $fromClass" }
    }

    // 0x1 is ACC_PUBLIC, 0x2 ACC_PRIVATE, 0x4 ACC_PROTECTED.
    private fun visible(owner: String, flags: UInt, member: Boolean = true): Boolean = when {
        // Code may always use members of its own class, private ones included.
        owner == fromClass || 0x1u isSet flags -> true
        // For a class check, where member is false, the private and protected bits are not
        // consulted, and only public or same package counts.
        member && 0x2u isSet flags -> false
        // A protected member passes from any package, with no subclass relation checked.
        member && 0x4u isSet flags -> true
        else -> packageOf(owner) == packageOf(fromClass)
    }

    /**
     * A descriptor without '/', such as `LFoo;`, gets the default here, so it matches only other
     * classes with no package.
     */
    private fun packageOf(type: String): String = type.substringBeforeLast('/', "")
}
