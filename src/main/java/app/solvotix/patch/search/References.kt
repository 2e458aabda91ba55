package app.solvotix.patch.search

import app.solvotix.patch.dex.Method
import app.solvotix.patch.dex.parameterTypes
import app.solvotix.patch.dex.returnType
import app.solvotix.patch.native_.countFollowingCheckCast
import app.solvotix.patch.native_.findCallsIn
import app.solvotix.patch.native_.findCallsMatching
import app.solvotix.patch.native_.findFieldAccessesIn
import app.solvotix.patch.native_.findFieldAccessesMatching
import app.solvotix.patch.native_.methodReferences
import app.solvotix.patch.run.Memos
import app.solvotix.patch.types.FieldPattern
import app.solvotix.patch.types.InstructionHit
import app.solvotix.patch.types.MethodPattern
import app.solvotix.patch.types.MethodRef

/**
 * References over the compiled index: call sites, field accesses, and
 * the references a method makes.
 *
 * Per-method answers are cached per method; answers that span the whole
 * graph are cached until the next committed edit.
 */
class References(memos: Memos, private val index: SearchIndex) {

    private val methodRefs = memos.perMethod<List<MethodRef>>()
    /**
     * Each site is a caller and the position of its invoke in the caller's instructions.
     */
    private val invokeSites = memos.clearedOnEdit<MethodSignature, List<Pair<UInt, Int>>>()
    private val castCounts = memos.clearedOnEdit<CastQuery, Int>()

    /** Scan answers change with the graph, so they clear on every committed edit. */
    private val callers = memos.clearedOnEdit<MethodPattern, Set<UInt>>()
    private val accessors = memos.clearedOnEdit<FieldPattern, Set<UInt>>()

    /** Per-method scan results, keyed by pattern. */
    private val calls = memos.perMethod<MutableMap<MethodPattern, Set<Int>>>()
    private val accesses = memos.perMethod<MutableMap<FieldPattern, Set<Int>>>()

    /** Distinct method references a method makes, in encounter order. */
    fun methodRefsOf(method: UInt): List<MethodRef> = methodRefs.getOrPut(method) {
        // Repeated references to the same method collapse to one entry, keeping the position of
        // the first.
        methodReferences(method).distinct()
    }

    /** The index entries those references resolve to. */
    fun calleesOf(method: UInt): List<Method> =
        methodRefsOf(method).mapNotNull { ref -> index.methodFor(ref) }

    /** Whether `method` references `callee`. */
    fun calls(method: UInt, callee: MethodSignature): Boolean {
        // Invoke sites already computed for the callee answer directly.
        val seeded = invokeSites.get(callee)
        // A cached invoke-site list for the callee is reused so the method's references need not
        // be read; with no cached list this falls back to the method's own references.
        return if (seeded != null) {
            seeded.any { (caller, _) -> caller == method }
        } else {
            methodRefsOf(method).any { ref -> ref.signature == callee }
        }
    }

    /** Indices of call sites in `method` matching `pattern`. */
    fun callsIn(method: UInt, pattern: MethodPattern): Set<Int> =
        calls.getOrPut(method) { HashMap() }.getOrPut(pattern) {
            // A linked set keeps the scan's order while dropping repeated indices.
            findCallsIn(method, pattern).mapTo(LinkedHashSet()) { it.toInt() }
        }

    /** Every method carrying a matching call site. */
    fun methodsCalling(pattern: MethodPattern): Set<UInt> = callers.getOrPut(pattern) {
        // A method with several matching call sites appears once.
        findCallsMatching(pattern).mapTo(LinkedHashSet()) { it.method }
    }

    /** Indices of field accesses in `method` matching `pattern`. */
    fun accessesIn(method: UInt, pattern: FieldPattern): Set<Int> =
        accesses.getOrPut(method) { HashMap() }.getOrPut(pattern) {
            findFieldAccessesIn(method, pattern).mapTo(LinkedHashSet()) { it.toInt() }
        }

    /** Every method carrying a matching field access. */
    fun methodsAccessing(pattern: FieldPattern): Set<UInt> = accessors.getOrPut(pattern) {
        findFieldAccessesMatching(pattern).mapTo(LinkedHashSet()) { it.method }
    }

    /** Every `(caller, instruction position)` that invokes `callee`. */
    fun invokeSites(callee: MethodSignature): List<Pair<UInt, Int>> = invokeSites.getOrPut(callee) {
        // Owner, name and proto are rebuilt into a reference so return and parameter types can be
        // read from it for the pattern.
        val ref = MethodRef(callee.owner, callee.name, callee.proto)
        // Owner, name and types narrow the match; no parameter or assignability constraint is added.
        findCallsMatching(
            MethodPattern(
                owner = ref.definingClass,
                name = ref.name,
                returnType = ref.returnType,
                parameters = ref.parameterTypes,
                requiredParameters = emptyList(),
                ownerAssignableTo = emptyList(),
            ),
        ).map { it.method to it.index.toInt() }
    }

    /** Call sites followed by a `checkcast` to `type` within `lookAhead` instructions. */
    fun followedByCheckCast(callee: UInt, type: String, lookAhead: Int): Int {
        val signature = Method(callee).signature
        // The answer is cached per callee signature, type and look-ahead, and clears with the
        // invoke sites it depends on on the next committed edit.
        return castCounts.getOrPut(CastQuery(signature, type, lookAhead)) {
            val sites = invokeSites(signature)
                .map { (method, index) -> InstructionHit(method, index.toUInt()) }
            // A negative look-ahead is treated as zero before the unsigned conversion, so it
            // cannot wrap to a huge window.
            countFollowingCheckCast(sites, type, lookAhead.coerceAtLeast(0).toUInt()).toInt()
        }
    }
}
