/*
 * Builds ClassTarget values that find a class only when a PatchRuntime resolves them: from a
 * caller's lambda, from a name looked up in the app's index, or from a ClassQuery block.
 */
package app.solvotix.patch

import app.solvotix.patch.dex.DexClass
import app.solvotix.patch.run.Resolution
import app.solvotix.patch.search.ClassQuerySpec

/**
 * The class the lambda returns supplies its own descriptor, and debugName serves only as the
 * label.
 */
fun classTarget(debugName: String, resolve: PatchRuntime.() -> DexClass): ClassTarget =
    ClassTarget(debugName) { this.resolve().let { Resolution.direct(it, debugName, it.descriptor) } }

/** `klass("com/android/Elf")` — a class by name, looked up in the app's index. */
fun klass(name: String): ClassTarget {
    val desc = descriptor(name)
    // The class is looked up in the index only when the target is resolved, not when klass is
    // called.
    return ClassTarget(className(desc)) { Resolution.direct(index.requireClass(desc), className(desc), desc) }
}

fun klass(debugName: String, block: ClassQuery.() -> Unit): ClassTarget =
    ClassTarget(debugName) { ClassQuerySpec().apply(block).resolveOne(this, debugName) }
