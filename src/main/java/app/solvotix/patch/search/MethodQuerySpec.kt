package app.solvotix.patch.search

import app.solvotix.patch.ClassTarget
import app.solvotix.patch.FieldRefMatch
import app.solvotix.patch.MethodQuery
import app.solvotix.patch.MethodRefMatch
import app.solvotix.patch.MethodTarget
import app.solvotix.patch.PatchRuntime
import app.solvotix.patch.descriptor
import app.solvotix.patch.dex.Method
import app.solvotix.patch.dex.Opcode
import app.solvotix.patch.dex.allSet
import app.solvotix.patch.native_.indexOfOpcodeSequence
import app.solvotix.patch.run.Resolution
import app.solvotix.patch.types.FieldPattern
import app.solvotix.patch.types.MethodPattern
import app.solvotix.patch.types.MethodRef

/**
 * A method query: the constraints its block declares, the seed plan that narrows the candidates
 * ([seedPlan]), and the check of every constraint on each candidate.
 */
class MethodQuerySpec : MethodQuery {
    internal var inClass: ClassTarget? = null
    internal var methodScope = MethodScope.DECLARED
    internal var methodName: String? = null
    internal var parameterTypes: List<String>? = null
    internal var returnType: String? = null
    internal val hasParameters = mutableListOf<String>()
    /**
     * Flags accumulate: flags(0x1) then flags(0x8) require 0x9.
     */
    internal var requiredFlags = 0u
    internal val stringValues = mutableListOf<String>()
    internal val stringPrefixes = mutableListOf<String>()
    internal val literalValues = mutableListOf<Long>()
    internal val opcodes = mutableListOf<Opcode>()
    internal val opcodeSequences = mutableListOf<List<Opcode>>()
    /**
     * Kept as lambdas so each target's ref is read only when the checks are built.
     */
    internal val calls = mutableListOf<() -> MethodRef>()
    internal val calledBy = mutableListOf<MethodTarget>()
    internal val callMatches = mutableListOf<MethodPattern>()
    internal val accessMatches = mutableListOf<FieldPattern>()

    /** The constraints as written, for messages. */
    private val written = mutableListOf<String>()

    private fun note(constraint: String) {
        written += constraint
    }

    override fun inClass(target: ClassTarget, inherited: Boolean) {
        inClass = target
        methodScope = if (inherited) MethodScope.INHERITED else MethodScope.DECLARED
        note("inClass(${target.label}${if (inherited) ", inherited" else ""})")
    }

    override fun name(value: String) {
        methodName = value
        note("name($value)")
    }

    override fun params(vararg types: String) {
        parameterTypes = types.map { it.descriptor() }
        // Each call replaces the earlier parameter list, so the last params call wins.
        note("params(${parameterTypes!!.joinToString()})")
    }

    override fun returns(type: String) {
        returnType = type.descriptor()
        note("returns($returnType)")
    }

    override fun hasParam(type: String) {
        hasParameters += type.descriptor()
        note("hasParam(${type.descriptor()})")
    }

    override fun flags(mask: Int) {
        requiredFlags = requiredFlags or mask.toUInt()
        note("flags(0x${mask.toString(16)})")
    }

    override fun strings(vararg values: String) {
        stringValues += values
        note("strings(${values.joinToString(transform = ::quoted)})")
    }

    override fun stringsStartingWith(prefix: String) {
        stringPrefixes += prefix
        note("stringsStartingWith(${quoted(prefix)})")
    }

    override fun literals(vararg values: Long) {
        literalValues += values.toList()
        note("literals(${values.joinToString()})")
    }

    override fun opcode(opcode: Opcode) {
        opcodes += opcode
        note("opcode($opcode)")
    }

    override fun opcodeSequence(vararg opcodes: Opcode) {
        opcodeSequences += opcodes.toList()
        note("opcodeSequence(${describeSequence(opcodes.toList())})")
    }

    override fun calls(target: MethodTarget) {
        calls += { target.ref }
        note("calls(${target.label})")
    }

    override fun calls(block: MethodRefMatch.() -> Unit) {
        callMatches += MethodRefMatchSpec().apply(block).pattern
        note("calls(${callMatches.last()})")
    }

    override fun accesses(block: FieldRefMatch.() -> Unit) {
        accessMatches += FieldRefMatchSpec().apply(block).pattern
        note("accesses(${accessMatches.last()})")
    }

    override fun calledBy(caller: MethodTarget) {
        calledBy += caller
        note("calledBy(${caller.label})")
    }

    /** The one method meeting every constraint; fails with the query's diagnostics otherwise. */
    fun resolveOne(runtime: PatchRuntime, debugName: String?): Resolution<Method> {
        val label = label(debugName)
        val found = matches(runtime, label, "exactly one") { it.size == 1 }
        // matches already ensured exactly one, so single cannot fail here.
        return Resolution.direct(found.single(), label, found.single().descriptor)
    }

    /** Every method meeting every constraint, at least one; fails with the query's diagnostics otherwise. */
    fun resolveAll(runtime: PatchRuntime, debugName: String?): Resolution<List<Method>> {
        val label = label(debugName)
        val found = matches(runtime, label, "at least one") { it.isNotEmpty() }
        return Resolution.direct(found, label, found.joinToString { it.descriptor })
    }

    /**
     * Without a debug name, the written constraints form the label, e.g. "method(name(run),
     * returns(V))".
     */
    private fun label(debugName: String?) = debugName ?: "method(${written.joinToString()})"

    private fun matches(runtime: PatchRuntime, label: String, expected: String, accept: (List<Method>) -> Boolean): List<Method> {
        val plan = seedPlan(runtime)
        val checks = checks(runtime)
        val narrowed = plan.narrowedPool()
        val rejected = mutableListOf<Rejected<Method>>()
        val found = narrowed.candidates.filter { method -> rejected.passes(method, checks) { it.value.descriptor } }
        if (accept(found)) return found
        // The narrowed pool stops early; the exhaustive one tells which seed left nothing.
        val exhaustive = plan.exhaustivePool()
        val report = buildList {
            add("$label: expected $expected method, found ${found.size}")
            add("query: ${written.joinToString().ifEmpty { "no constraints" }}")
            exhaustive.pipeline.forEach { add("  seed $it") }
            exhaustive.exhaustedBy?.let { add("  no candidate left after $it") }
            found.forEach { add("  match: ${it.descriptor}") }
            // Sorted so the report is stable from run to run.
            rejected.sortedBy { it.value.descriptor }.forEach { add("  rejected ${it.value.descriptor}: ${it.failure}") }
            // Near misses already listed as matches are left out, and at most twelve are shown.
            exhaustive.nearMisses.filter { it !in found }.take(12).forEach { add("  near miss: ${it.descriptor}") }
        }
        error(report.joinToString("\n"))
    }

    /** Every constraint as a check of one candidate, with its label. */
    private fun checks(runtime: PatchRuntime): List<Pair<String, (Method) -> Boolean>> {
        val index = runtime.index
        return buildList {
            inClass?.let { target ->
                val owner = runtime.resolve(target).value.descriptor
                // The inherited set is filtered by methodName, which may still be null here.
                val inherited = if (methodScope == MethodScope.INHERITED) index.inheritedMethods(owner, methodName).toSet() else emptySet()
                add("inClass($owner)" to { m: Method -> m.owner == owner || m in inherited })
            }
            methodName?.let { name -> add("name($name)" to { m: Method -> m.name == name }) }
            parameterTypes?.let { types -> add("params(${types.joinToString()})" to { m: Method -> m.parameterTypes == types }) }
            // The return type is the proto after ')': "(ILjava/lang/String;)V" gives "V".
            returnType?.let { type -> add("returns($type)" to { m: Method -> m.proto.substringAfter(')') == type }) }
            hasParameters.forEach { type -> add("hasParam($type)" to { m: Method -> type in m.parameterTypes }) }
            // With no flags asked for, no check is added at all.
            if (requiredFlags != 0u) add("flags(0x${requiredFlags.toString(16)})" to { m: Method -> requiredFlags allSet m.info.accessFlags })
            stringValues.forEach { s -> add("strings(${quoted(s)})" to { m: Method -> index.seeds.hasString(m, s) }) }
            stringPrefixes.forEach { p -> add("stringsStartingWith(${quoted(p)})" to { m: Method -> index.seeds.hasStringPrefix(m, p) }) }
            literalValues.forEach { l -> add("literals($l)" to { m: Method -> index.seeds.hasLiteral(m, l) }) }
            opcodes.forEach { op -> add("opcode($op)" to { m: Method -> index.seeds.hasOpcode(m, op) }) }
            opcodeSequences.forEach { seq ->
                add("opcodeSequence(${describeSequence(seq)})" to { m: Method -> indexOfOpcodeSequence(m.handle, seq.toPattern(), 0u) != null })
            }
            calls.forEach { call ->
                val callee = call().signature
                add("calls(${callee.owner}->${callee.name}${callee.proto})" to { m: Method -> index.references.calls(m.handle, callee) })
            }
            calledBy.forEach { target ->
                val caller = runtime.resolve(target).value
                // The caller's callees are computed once, so each candidate costs a set lookup.
                val callees = index.references.calleesOf(caller.handle).toSet()
                add("calledBy(${caller.descriptor})" to { m: Method -> m in callees })
            }
            callMatches.forEach { p -> add("calls($p)" to { m: Method -> index.references.callsIn(m.handle, p).isNotEmpty() }) }
            accessMatches.forEach { p -> add("accesses($p)" to { m: Method -> index.references.accessesIn(m.handle, p).isNotEmpty() }) }
        }
    }
}
