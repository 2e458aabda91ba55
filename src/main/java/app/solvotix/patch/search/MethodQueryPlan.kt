/*
 * Turns a MethodQuerySpec into a plan of labelled seed sets of method handles drawn from the
 * runtime's SearchIndex. Seeds come in tiers: selective constraints first, then reference-pattern
 * queries, then the method name, then structural shape. Only the first non-empty tier is kept. The
 * QueryPlan maps handles back to Method objects and also gets a fallback pool of all indexed
 * methods, with the first 12 as a sample.
 */
package app.solvotix.patch.search

import app.solvotix.patch.PatchRuntime
import app.solvotix.patch.dex.Method
import app.solvotix.patch.dex.descriptor

internal fun MethodQuerySpec.seedPlan(runtime: PatchRuntime): QueryPlan<Method> {
    val index = runtime.index
    // The inClass, calledBy and calls values are resolved here, before any seed lambda runs, so
    // this work happens even if a lambda is never invoked.
    val owner = inClass?.let { runtime.resolve(it).value.descriptor }
    val callTargets = calls.map { it() }
    val callers = calledBy.map { runtime.resolve(it).value }
    // Each entry is a thunk, so its index lookup waits until the plan calls it; unset constraints
    // add nothing, so a spec holding only two literals yields two entries.
    val selective = buildList {
        owner?.let { add { classSeed(index, it) } }
        callers.forEach { method ->
            add { Seeded("calledBy(${method.descriptor})", index.references.calleesOf(method.handle).map { it.handle }.toSet()) }
        }
        // All string values share one seed, while each prefix and each literal gets its own.
        if (stringValues.isNotEmpty()) add { Seeded("strings(${stringValues.joinToString(transform = ::quoted)})", index.seeds.withStrings(stringValues)) }
        callTargets.forEach { call ->
            add { Seeded("calls(${call.descriptor})", index.references.invokeSites(call.signature).map { it.first }.toSet()) }
        }
        stringPrefixes.forEach { prefix -> add { Seeded("stringsStartingWith(${quoted(prefix)})", index.seeds.withStringPrefix(prefix)) } }
        literalValues.forEach { literal -> add { Seeded("literals($literal)", index.seeds.withLiteral(literal)) } }
    }
    // Fall back from selective seeds to reference queries, then the method name, then structural constraints.
    val reference = selective.ifEmpty { callMatches.map { pattern -> { Seeded("calls(reference query)", index.references.methodsCalling(pattern)) } } + accessMatches.map { pattern -> { Seeded("accesses(reference query)", index.references.methodsAccessing(pattern)) } } }
    // A null methodName gives an empty list here, which drops the plan through to the structural
    // seeds.
    val seeds = reference.ifEmpty { listOfNotNull(methodName?.let { name -> { Seeded("name($name)", index.seeds.named(name)) } }) }
        .ifEmpty { structuralSeeds(index) }
    return QueryPlan(seeds, "method(s)", { handles -> handles.map { Method(it) } }) {
        CandidatePool(index.allMethods, listOf("no selective constraints; considering all ${index.allMethods.size} methods"), index.allMethods.size, index.allMethods.take(12), null)
    }
}

/**
 * Declared methods are always included, and inherited ones only under INHERITED scope; otherwise
 * the label reports how many were left out, for example "3 inherited method(s)". The set removes
 * handles that are both declared and inherited.
 */
private fun MethodQuerySpec.classSeed(index: SearchIndex, owner: String): Seeded {
    val declared = index.methodsInClass(owner, methodName)
    val inherited = index.inheritedMethods(owner, methodName)
    val label = when {
        methodScope == MethodScope.INHERITED -> "inClass($owner) with ${inherited.size} inherited"
        inherited.isEmpty() -> "inClass($owner)"
        else -> "inClass($owner) declaring only; ${inherited.size} inherited method(s) need inClass(target, inherited = true)"
    }
    val candidates = if (methodScope == MethodScope.INHERITED) declared + inherited else declared
    return Seeded(label, candidates.map { it.handle }.toSet())
}

/**
 * Adds at most one seed each for parameterTypes and returnType, and one per entry for the list
 * constraints; the result is empty when none are set.
 */
private fun MethodQuerySpec.structuralSeeds(index: SearchIndex) = buildList<() -> Seeded> {
    parameterTypes?.let { types -> add { Seeded("params(${types.joinToString()})", index.seeds.withParameters(types)) } }
    returnType?.let { type -> add { Seeded("returns($type)", index.seeds.returning(type)) } }
    hasParameters.forEach { type -> add { Seeded("hasParam($type)", index.seeds.withParameter(type)) } }
    opcodeSequences.forEach { sequence -> add { Seeded("opcodeSequence(${describeSequence(sequence)})", index.seeds.withOpcodeSequence(sequence)) } }
    opcodes.forEach { opcode ->
        add { Seeded("opcode($opcode)", index.seeds.withOpcode(opcode)) }
    }
}
