package app.solvotix.patch.dex

import app.solvotix.patch.types.MethodInfo
import app.solvotix.patch.types.MethodRef

/** `Lowner;->name(params)ret`. */
val MethodInfo.descriptor: String
    get() = "$classDescriptor->$methodName$proto"

/** `Lowner;->name(params)ret`. */
val MethodRef.descriptor: String
    get() = "$definingClass->$name$proto"

/** The return descriptor of the prototype. */
val MethodInfo.returnType: String
    get() = proto.substringAfter(')')

/** The return descriptor of the prototype. */
val MethodRef.returnType: String
    get() = proto.substringAfter(')')

/** Parameter descriptors, without the receiver. */
val MethodRef.parameterTypes: List<String>
    get() = parseParameterTypes(proto)

/** The parameter descriptors of a prototype such as `(I[JLjava/lang/String;)V`. */
fun parseParameterTypes(proto: String): List<String> {
    // Only the text between the first '(' and the next ')' is scanned, so the return type never
    // shows up in the list.
    val params = proto.substringAfter('(').substringBefore(')')
    val types = mutableListOf<String>()
    var start = 0
    while (start < params.length) {
        var end = start
        // Array dimensions are consumed first, so `[[I` becomes one entry that ends with its
        // element type.
        while (params[end] == '[') end++
        end = if (params[end] == 'L') params.indexOf(';', end) + 1 else end + 1
        // A class element with no closing ';' makes indexOf return -1, so end becomes 0 and this
        // check fails instead of restarting the scan.
        require(end > start) { "malformed prototype $proto" }
        types += params.substring(start, end)
        start = end
    }
    return types
}

/** Registers a value of this type takes: 2 for long and double, 0 for void, else 1. */
fun String.registerWordCount(): Int = when (this) {
    "J", "D" -> 2
    "V" -> 0
    else -> 1
}

/** Whether this descriptor names a class or an array. */
val String.isReferenceType: Boolean
    get() = startsWith("L") || startsWith("[")
