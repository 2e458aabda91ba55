package app.solvotix.patch.binding

import app.solvotix.patch.BindingQuery
import app.solvotix.patch.BindingTarget
import app.solvotix.patch.ClassTarget
import app.solvotix.patch.FieldLocator
import app.solvotix.patch.FieldTarget
import app.solvotix.patch.MethodTarget
import app.solvotix.patch.PatchRuntime
import app.solvotix.patch.PathQuery
import app.solvotix.patch.ResolvedBinding
import app.solvotix.patch.ValueRef
import app.solvotix.patch.descriptor
import app.solvotix.patch.dex.returnType
import app.solvotix.patch.emit.Value
import app.solvotix.patch.emit.cast
import app.solvotix.patch.emit.instanceInvokeKind
import app.solvotix.patch.emit.invoke
import app.solvotix.patch.emit.readField
import app.solvotix.patch.resolvedField
import app.solvotix.patch.run.ActiveRuntime

/**
 * The declarations of one binding: where its source object comes from, and the paths from that
 * source to its raw leaf and its named members.
 */
internal class BindingSpec : BindingQuery {
    /**
     * Set once by fromField, fromMethod or fromClass. It runs in each runtime to give the root
     * type and, for fromField, the source field.
     */
    private var source: ((PatchRuntime) -> Pair<String, FieldTarget?>)? = null
    /**
     * The path is empty by default, so raw is then the source value itself.
     */
    private var raw: (PathQuery.() -> Unit) = {}
    /**
     * Linked maps keep the declaration order, so members resolve in the order they were declared.
     */
    private val members = linkedMapOf<String, PathQuery.() -> Unit>()
    /**
     * Members whose own path continues into the raw path of another binding.
     */
    private val bound = linkedMapOf<String, BindingTarget>()

    /**
     * The source is resolved again in the active runtime on every read, so this needs a running
     * patch.
     */
    override val sourceType: String
        get() = sourceOf(ActiveRuntime.current).first

    override fun fromField(debugName: String?, block: FieldLocator.() -> Unit) {
        from { runtime ->
            val ref = FieldLocatorSpec().apply(block).locate(runtime, debugName ?: "source field")
            // The field target wraps the reference already located. Without a debug name, its
            // label is owner.name.
            ref.fieldType to FieldTarget(debugName) { resolvedField(debugName ?: "${ref.definingClass}.${ref.name}", ref) }
        }
    }

    override fun fromMethod(target: MethodTarget) {
        // The method's return type becomes the root, and there is no source field.
        from { runtime -> runtime.resolve(target).value.info.returnType to null }
    }

    override fun fromClass(target: ClassTarget) {
        from { runtime -> runtime.resolve(target).value.descriptor to null }
    }

    override fun raw(block: PathQuery.() -> Unit) {
        raw = block
    }

    override fun member(name: String, block: PathQuery.() -> Unit) {
        // A duplicate name fails, including one declared through bind.
        require(members.putIfAbsent(name, block) == null) { "member '$name' is declared twice" }
    }

    override fun bind(name: String, target: BindingTarget, block: PathQuery.() -> Unit) {
        // The member is declared first, so a duplicate name fails before any target is recorded
        // for it.
        member(name, block)
        bound[name] = target
    }

    /** Resolves the source and every path in [runtime]. */
    fun compile(runtime: PatchRuntime, label: String): ResolvedBinding {
        val (root, field) = sourceOf(runtime)
        return ResolvedBinding(
            raw = path(runtime, root, raw),
            members = members.mapValues { (name, block) ->
                val own = path(runtime, root, block)
                // A member without a bound target keeps its own path.
                val next = bound[name]?.let { runtime.resolve(it).value.raw } ?: return@mapValues own
                // Descriptors must match exactly. A path ending in La/B; fails against one
                // starting at La/C;, even when C is a supertype of B.
                require(next.rootType == own.resultType) { "$label.$name gives ${own.resultType}, but ${bound[name]} starts from ${next.rootType}" }
                // The own steps come first, then the bound binding's raw steps. The result is that
                // binding's result type.
                ResolvedPath(root, next.resultType, own.steps + next.steps)
            },
            sourceField = field,
        )
    }

    private fun from(resolve: (PatchRuntime) -> Pair<String, FieldTarget?>) {
        // A second call to fromField, fromMethod or fromClass fails.
        check(source == null) { "a binding has one source" }
        source = resolve
    }

    private fun sourceOf(runtime: PatchRuntime) =
        checkNotNull(source) { "a binding needs a source: fromField, fromMethod or fromClass" }(runtime)

    private fun path(runtime: PatchRuntime, root: String, block: PathQuery.() -> Unit): ResolvedPath {
        val steps = mutableListOf<PathStep>()
        var result = root
        // Each step's result type becomes the input of the next. A cast sets the type without
        // checking it.
        object : PathQuery {
            override fun field(target: FieldTarget) {
                val ref = runtime.resolve(target).value
                steps += PathStep.Read(ref)
                result = ref.fieldType
            }

            override fun call(target: MethodTarget) {
                steps += PathStep.Call(target)
                result = runtime.resolve(target).value.info.returnType
            }

            override fun cast(type: String) {
                steps += PathStep.Cast(type.descriptor())
                result = type.descriptor()
            }
        }.block()
        return ResolvedPath(root, result, steps)
    }
}

/** Emits the reads, calls and casts of [path] on [value], in the code [value] belongs to. */
internal fun emit(path: ResolvedPath, value: ValueRef, label: String): ValueRef {
    // Only values from generated code carry an emitter that the steps can be appended to.
    require(value is Value) { "$label: $value was not made by generated code" }
    val emitter = value.emitter
    // Each step takes the previous step's output, and an empty path returns value itself.
    return path.steps.fold(value) { current, step ->
        when (step) {
            is PathStep.Read -> emitter.readField(current, step.field)
            is PathStep.Call -> emitter.invoke(emitter.instanceInvokeKind(step.method), step.method.ref, listOf(current))
            is PathStep.Cast -> emitter.cast(current, step.type)
        } as Value
    }
}
