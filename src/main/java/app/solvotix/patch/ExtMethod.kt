package app.solvotix.patch

import app.solvotix.patch.run.Resolution
import app.solvotix.patch.types.MethodRef

public class ExtMethod(
    val owner: String,
    val name: String,
    val proto: String,
    val isStatic: Boolean,
) {
    val ref: MethodRef = MethodRef(owner, name, proto)

    /**
     * This method as an identity, resolved when the patch runs. It is an error if neither the app nor any extension has it.
     */
    val target by lazy {
        MethodTarget("${className(owner)}.$name") { runtime ->
            with(runtime) {
                index.methodFor(ref)?.let { Resolution.direct(it, "${className(owner)}.$name", it.descriptor) } ?: error(missing())
            }
        }
    }

    /**
     * Builds the error text, listing same-named overloads of the owner, for example "; Elf
     * declares run()V and run(I)V", so a wrong proto is easy to spot.
     */
    private fun PatchRuntime.missing(): String {
        val overloads = index.methodsInClass(owner).filter { it.name == name }.map { it.proto }
        val hint = if (overloads.isEmpty()) "" else "; ${className(owner)} declares ${overloads.joinToString(" and ") { "$name$it" }}"
        return "$owner->$name$proto is not in the app or any extension$hint"
    }

    /**
     * Replaces this method's body with block; resolution happens through target, so a missing
     * method fails only when the patch runs.
     */
    fun implement(block: CodeScope.() -> Unit) {
        target.replace(block)
    }

    override fun toString(): String = "$owner->$name$proto"
}
