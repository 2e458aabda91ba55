/*
 * Finds and caches the sets of method handles that have a given declaration or code property,
 * running each native scan at most once per key. Name, return-type and parameter lookups are
 * stored in the memo from `keptOnEdit`; opcode, string and literal lookups are stored in the one
 * from `clearedOnEdit`. `hasStringPrefix` and `hasLiteral` check the code memo first and fall back
 * to checking the single method.
 */
package app.solvotix.patch.search

import app.solvotix.patch.dex.Method
import app.solvotix.patch.dex.Opcode
import app.solvotix.patch.native_.findInstructionsByLiteral
import app.solvotix.patch.native_.findMethodsByName
import app.solvotix.patch.native_.findMethodsByOpcodes
import app.solvotix.patch.native_.findMethodsByProto
import app.solvotix.patch.native_.findMethodsByStringPrefix
import app.solvotix.patch.native_.findMethodsByStrings
import app.solvotix.patch.native_.indexOfFirstStringWithPrefix
import app.solvotix.patch.run.Memos

/**
 * Shared method-centric seed sources.
 *
 * These answer: which methods carry a property (name/return type/parameters/string/literal/opcode).
 * Every answer is memoized through the run's Memos registry (declarations kept on edit, code
 * properties cleared).
 */
class MethodSeeds(memos: Memos) {
    private val declarations = memos.keptOnEdit<Seed, Set<UInt>>()
    private val code = memos.clearedOnEdit<Seed, Set<UInt>>()

    /**
     * The finder runs only when the key is missing; a `LinkedHashSet` keeps the native result's
     * order and drops repeated handles.
     */
    private fun seed(memo: Memos.Memo<Seed, Set<UInt>>, key: Seed, find: () -> UIntArray): Set<UInt> =
        memo.getOrPut(key) { find().toCollection(LinkedHashSet()) }

    fun named(name: String) = seed(declarations, Seed.Name(name)) { findMethodsByName(name) }

    fun returning(type: String) = seed(declarations, Seed.Returns(type)) { findMethodsByProto(type, null, null) }

    /**
     * `toList()` copies the caller's list, so later changes to a mutable list cannot alter the
     * stored key.
     */
    fun withParameters(types: List<String>) =
        seed(declarations, Seed.Parameters(types.toList())) { findMethodsByProto(null, types, null) }

    fun withParameter(type: String) = seed(declarations, Seed.Parameter(type)) { findMethodsByProto(null, null, type) }

    fun withOpcode(opcode: Opcode) =
        seed(code, Seed.Op(opcode)) { findMethodsByOpcodes(intArrayOf(opcode.value)) }

    fun withOpcodeSequence(opcodes: List<Opcode>) =
        seed(code, Seed.Ops(opcodes.toList())) { findMethodsByOpcodes(opcodes.toPattern()) }

    fun withStrings(values: List<String>): Set<UInt> {
        // Removing duplicates and sorting lets ["b","a","a"] and ["a","b"] share one memo entry
        // and one scan.
        val key = values.distinct().sorted()
        return seed(code, Seed.Strings(key)) { findMethodsByStrings(key) }
    }

    fun withStringPrefix(prefix: String) = seed(code, Seed.Prefix(prefix)) { findMethodsByStringPrefix(prefix) }

    /**
     * A method with several matching instructions appears only once, because the set drops
     * repeats.
     */
    fun withLiteral(value: Long) =
        seed(code, Seed.Literal(value)) { findInstructionsByLiteral(value).map { it.method }.toUIntArray() }

    /**
     * Per-method predicates. The prefix and literal checks reuse an already memoized seed when
     * one exists, sparing a native scan.
     */
    fun hasString(method: Method, value: String): Boolean =
        method.indexOfFirstString(value) != null

    fun hasOpcode(method: Method, opcode: Opcode): Boolean =
        method.indexOfFirst(opcode) != null

    /**
     * If the seed is cached, the answer is a membership test; otherwise only this method is
     * scanned, and that result is not cached.
     */
    fun hasStringPrefix(method: Method, prefix: String): Boolean =
        code.get(Seed.Prefix(prefix))?.contains(method.handle) ?: (indexOfFirstStringWithPrefix(method.handle, prefix) != null)

    fun hasLiteral(method: Method, value: Long): Boolean =
        code.get(Seed.Literal(value))?.contains(method.handle) ?: method.containsLiteral(value)
}
