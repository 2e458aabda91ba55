package app.solvotix.patch.search

import app.solvotix.patch.dex.DexClass
import app.solvotix.patch.dex.Method
import app.solvotix.patch.dex.Opcode
import app.solvotix.patch.dex.fieldRef
import app.solvotix.patch.dex.methodRef
import app.solvotix.patch.dex.opcode
import app.solvotix.patch.dex.regA
import app.solvotix.patch.dex.registerWordCount
import app.solvotix.patch.dex.stringValue
import app.solvotix.patch.dex.typeRef
import app.solvotix.patch.points.ArgumentOrigins
import app.solvotix.patch.types.FieldRef
import app.solvotix.patch.types.Instruction
import app.solvotix.patch.types.MethodRef

private const val ENUM = "Ljava/lang/Enum;"

/**
 * Each constant of [classDef], by the name its constructor gives it together with the field it is
 * stored in (empty where [classDef] is not an enum).
 *
 * Name and field are tied together by construction: a field is named only when the value stored in
 * it comes from the same construction sites as the `<init>` call the name was read from.
 */
fun readEnumConstants(classDef: DexClass, index: SearchIndex): Map<String, FieldRef> {
    if (classDef.superclass != ENUM) return emptyMap()
    val type = classDef.descriptor
    // Without exactly one static initializer there are no construction sites to read.
    val clinit = index.methodsInClass(type, "<clinit>").singleOrNull() ?: return emptyMap()
    val insns = clinit.instructions
    val origins = ArgumentOrigins(clinit)

    val nameParam = LinkedHashMap<MethodRef, Int?>()
    val named = LinkedHashMap<Set<Int>, String>()
    for ((pos, insn) in insns.withIndex()) {
        val call = insn.methodRef ?: continue
        if (insn.opcode !in constructorCalls || call.name != "<init>") continue
        // `this` must come only from `new-instance` of the enum type or of a subclass of it
        // (a constant with a body, `RED { ... }`).
        val target = sites(origins.argument(insns, pos, 0)) ?: continue
        if (!target.all { createsConstant(insns, type, index, it) }) continue
        // Which constructor argument carries the name, cached per constructor.
        val param = nameParam.getOrPut(call) { nameArgument(call, index, mutableSetOf()) } ?: continue
        // Every site of the name argument must be a string constant, and all must agree on one value.
        val values = sites(origins.argument(insns, pos, param))?.map { insns[it].stringValue } ?: continue
        if (values.any { it == null }) continue
        // Differing strings across branches leave the constant unnamed rather than picking one.
        val name = values.distinct().singleOrNull() ?: continue
        named[target] = name
    }

    // Tied by construction: one slot, and the name its constructor received.
    return buildMap {
        for ((pos, insn) in insns.withIndex()) {
            val field = insn.fieldRef ?: continue
            // Only stores of the enum type into its own static fields can hold constants.
            if (insn.opcode != Opcode.SPUT_OBJECT || field.definingClass != type || field.fieldType != type) continue
            // Keys of `named` are whole site sets, so a field is named only when its value has
            // exactly the sites of one `<init>` receiver.
            val stored = sites(origins.register(insns, pos, insn.regA ?: continue)) ?: continue
            val name = named[stored] ?: continue
            put(name, field)
        }
    }
}

/**
 * The constructor argument the `name` value comes from. `java.lang.Enum.<init>(String, int)`
 * takes the name as argument 1 (after `this`); walking up through the constructors that forward
 * a parameter wherever it sits makes the index independent of the actual superclass.
 */
private fun nameArgument(constructor: MethodRef, index: SearchIndex, seen: MutableSet<MethodRef>): Int? {
    if (constructor.definingClass == ENUM) return 1
    // A constructor cycle yields null instead of recursing forever.
    if (!seen.add(constructor)) return null
    val method = index.methodFor(constructor) ?: return null
    val insns = method.instructions
    val origins = ArgumentOrigins(method)
    for ((pos, insn) in insns.withIndex()) {
        val call = insn.methodRef ?: continue
        if (insn.opcode !in constructorCalls || call.name != "<init>") continue
        // Only a call on this constructor's own `this` hands over to another constructor.
        val from = parameterIndex(origins, insns, method, pos, argument = 0) ?: continue
        // Receivers other than parameter 0 are other objects being built, not a chained
        // constructor.
        if (from != 0) continue
        // A forwarding call whose callee's name argument is unknown gives no answer, and later
        // calls are not tried.
        val passedAt = nameArgument(call, index, seen) ?: return null
        // The name reaches this constructor through whichever parameter feeds the callee's name argument.
        return parameterIndex(origins, insns, method, pos, passedAt)
    }
    return null
}

/** The argument index of [method] that [argument] of the call at [at] comes from, `null` when it is not exactly one. */
private fun parameterIndex(origins: ArgumentOrigins, insns: List<Instruction>,
                           method: Method, at: Int, argument: Int): Int? {
    val found = origins.argument(insns, at, argument, 0) ?: return null
    // A value created inside the constructor rather than passed in is not a forwarded parameter.
    if (found.unknown || found.sites.isNotEmpty()) return null
    return argumentIn(method, found.registersAtBoundary?.singleOrNull() ?: return null)
}

/** The argument index owning register [register] at the top of the frame; wide types take two. */
private fun argumentIn(method: Method, register: Int): Int? {
    // Parameters occupy the last insSize registers, so the first of them (`this`) starts at
    // registersSize - insSize.
    var reg = method.registersSize - method.insSize
    // Index 0 is `this`; with registers 10 and ins 3 for (J) the receiver sits in v7 and the long
    // in v8-v9, so v8 gives 1 and v9 gives null.
    for ((index, type) in (listOf(method.owner) + method.parameterTypes).withIndex()) {
        if (reg == register) return index
        reg += type.registerWordCount()
    }
    return null
}

/**
 * The construction sites of a value, or `null` when its origin is unknown, reaches the method entry
 * or has no site at all.
 */
private fun sites(found: ArgumentOrigins.Origins?): Set<Int>? =
    if (found == null || found.unknown || found.entry || found.sites.isEmpty()) null else found.sites

/**
 * Whether the site creates a constant of `type`: exactly the type, or one of its subclasses, in a
 * `<enum-entry> {...}`.
 */
private fun createsConstant(insns: List<Instruction>, type: String, index: SearchIndex, site: Int): Boolean {
    val created = insns[site].takeIf { it.opcode == Opcode.NEW_INSTANCE }?.typeRef ?: return false
    // Only a direct subclass counts; a deeper one is not looked up.
    return created == type || index.classFor(created)?.superclass == type
}

private val constructorCalls = setOf(Opcode.INVOKE_DIRECT, Opcode.INVOKE_DIRECT_RANGE)
