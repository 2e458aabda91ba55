/*
 * Builds field targets in several ways: from a lookup the caller supplies, from a fixed reference,
 * or relative to a method or class target. Each target runs its work later, in a resolver closure.
 * Closures tied to an owner resolve that owner through the runtime first and then derive the field
 * from it. Every path ends in resolvedField.
 */
package app.solvotix.patch

import app.solvotix.patch.dex.fieldRef
import app.solvotix.patch.run.Resolution
import app.solvotix.patch.search.FieldRefMatchSpec
import app.solvotix.patch.types.FieldRef

fun fieldTarget(debugName: String, resolve: (PatchRuntime) -> FieldRef): FieldTarget =
    FieldTarget(debugName) { runtime -> resolvedField(debugName, resolve(runtime)) }

fun MethodTarget.field(debugName: String? = null, block: FieldRefMatch.() -> Unit): FieldTarget {
    val owner = this
    val label = debugName ?: "${owner.label}.field"
    return FieldTarget(label) { runtime ->
        val method = runtime.resolve(owner).value
        val pattern = FieldRefMatchSpec().apply(block).pattern
        val insns = method.instructions
        // Takes the field reference of each instruction that the index reports as matching the
        // pattern, and drops duplicates so that repeated accesses to the same field count once.
        val matches = runtime.index.references.accessesIn(method.handle, pattern)
            .map { checkNotNull(insns[it].fieldRef) }.distinct()
        // Fails unless exactly one distinct field matches. If none match, or two or more do, the
        // message gives the count and lists the candidates as owner.name.
        val ref = matches.singleOrNull() ?: error(
            "$label: expected one matching field in ${method.descriptor}, got ${matches.size}: " +
                matches.joinToString { "${it.definingClass}.${it.name}" },
        )
        resolvedField(label, ref)
    }
}

fun ClassTarget.field(name: String): FieldTarget {
    val owner = this
    return FieldTarget("${owner.label}.$name") { runtime ->
        val classDef = runtime.resolve(owner).value
        resolvedField(
            "${owner.label}.$name",
            classDef.field(name) ?: error("${classDef.descriptor} has no field named $name"),
        )
    }
}

fun ClassTarget.enumConstant(name: String): FieldTarget {
    val owner = this
    val label = "${owner.label}.$name"
    return FieldTarget(label) { runtime ->
        val classDef = runtime.resolve(owner).value
        resolvedField(
            label,
            runtime.index.enumConstants(classDef)[name] ?: error("${classDef.descriptor} has no enum constant named $name"),
        )
    }
}

fun ClassTarget.fieldOfType(type: String): FieldTarget {
    val owner = this
    // Converts the type to a descriptor once, when the target is built, rather than on each
    // resolve.
    val desc = type.descriptor()
    return FieldTarget("${owner.label}:$type") { runtime ->
        resolvedField("${owner.label}:$type", runtime.resolve(owner).value.instanceFieldOfType(desc))
    }
}

fun field(owner: String, name: String, type: String): FieldTarget =
    FieldTarget.of(FieldRef(owner.descriptor(), name, type.descriptor()))

/**
 * Records the reference under the given name, with detail text in the form owner.name:type.
 */
fun resolvedField(name: String, ref: FieldRef): Resolution<FieldRef> =
    Resolution.direct(ref, name, "${ref.definingClass}.${ref.name}:${ref.fieldType}")
