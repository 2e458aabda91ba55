package app.solvotix.patch.search

import app.solvotix.patch.dex.Method
import app.solvotix.patch.types.MethodRef

/**
 * Diagnostic rejections are a sample, not a transcript.
 */
private const val MAX_REJECTED = 32

internal inline fun <T: Any> MutableList<Rejected<T>>.addBounded(
    candidate: Rejected<T>,
    crossinline describe: (Rejected<T>) -> String,
) {
    // Adding before trimming lets the new candidate compete by description order.
    add(candidate)
    // Past the cap, keep only the first MAX_REJECTED in description order.
    if (size > MAX_REJECTED) {
        // The list is sorted only once it overflows, so up to 32 entries stay in insertion order.
        sortBy(describe)
        subList(MAX_REJECTED, size).clear()
    }
}

/**
 * Whether [candidate] passes every labelled check; the first check it fails is recorded in this
 * list as its rejection.
 */
internal inline fun <T : Any> MutableList<Rejected<T>>.passes(
    candidate: T,
    checks: List<Pair<String, (T) -> Boolean>>,
    crossinline describe: (Rejected<T>) -> String,
): Boolean {
    val failed = checks.firstOrNull { (_, check) -> !check(candidate) } ?: return true
    addBounded(Rejected(candidate, "fails ${failed.first}"), describe)
    return false
}

/** The identity a method has independent of the 32-bit [Method] handle. */
internal val MethodRef.signature: MethodSignature
    get() = MethodSignature(definingClass, name, proto)

/** The identity of the declaration behind a [Method] handle. */
internal val Method.signature: MethodSignature
    get() = MethodSignature(owner, name, proto)
