/*
 * Builds method targets that resolve lazily. `method` and `methods` apply the caller's query block
 * to a MethodQuerySpec inside a resolver, so no lookup happens until a PatchRuntime resolves the
 * target. `method` expects one match and `methods` collects every match. The ClassTarget
 * extensions limit such queries to one class and name the target "label.name". `addMethod` works
 * differently: it edits the class definition straight away and then writes the method body.
 */
package app.solvotix.patch

import app.solvotix.patch.dex.Method
import app.solvotix.patch.run.Resolution
import app.solvotix.patch.search.MethodQuerySpec
import app.solvotix.patch.types.NewMethod

fun method(debugName: String? = null, block: MethodQuery.() -> Unit): MethodTarget =
    MethodTarget(debugName) { runtime ->
        MethodQuerySpec().apply(block).resolveOne(runtime, debugName)
    }

fun methods(debugName: String? = null, block: MethodQuery.() -> Unit): MethodsTarget =
    MethodsTarget(debugName) { runtime ->
        MethodQuerySpec().apply(block).resolveAll(runtime, debugName)
    }

fun methodTarget(debugName: String, resolve: (PatchRuntime) -> Method): MethodTarget =
    MethodTarget(debugName) { runtime ->
        resolve(runtime).let { Resolution.direct(it, debugName, it.descriptor) }
    }

fun ClassTarget.method(name: String, inherited: Boolean = false, block: MethodQuery.() -> Unit = {}): MethodTarget =
    app.solvotix.patch.method("$label.$name") query@{
        // `this@method` is the receiving ClassTarget. For label "Foo" and name "bar", the target
        // is named "Foo.bar".
        inClass(this@method, inherited)
        name(name)
        block()
    }

fun ClassTarget.methods(debugName: String? = null, inherited: Boolean = false, block: MethodQuery.() -> Unit): MethodsTarget =
    app.solvotix.patch.methods(debugName ?: label) query@{
        inClass(this@methods, inherited)
        block()
    }

fun ClassTarget.addMethod(
    name: String,
    proto: String,
    // public on interfaces, public final otherwise
    accessFlags: Int = if (classDef.isInterface) 1 else 17,
    body: CodeScope.() -> Unit,
): MethodTarget {
    // A method that already has this name and proto is reused, and its existing flags are kept.
    // Otherwise an empty method with zero register counts is added.
    val method = classDef.method(name, proto) ?: classDef.addMethod(
        NewMethod(
            name = name,
            proto = proto,
            accessFlags = accessFlags.toUInt(),
            registersSize = 0u,
            insSize = 0u,
            outsSize = 0u,
            instructions = emptyList(),
            tries = emptyList(),
            catchHandlers = emptyList(),
        ),
    )
    // The body is replaced right away, so a reused method loses its previous code.
    return MethodTarget.of(method, "$label.$name").also { it.replace(body) }
}
