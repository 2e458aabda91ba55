// Stand-in for the patcher's native engine: the in-memory app model that the natives read and edit.
package app.solvotix.stubs.engine

import app.solvotix.patch.dex.parseParameterTypes
import app.solvotix.patch.dex.registerWordCount
import app.solvotix.patch.types.AnnotationItem
import app.solvotix.patch.types.ClassInfo
import app.solvotix.patch.types.EncodedVal
import app.solvotix.patch.types.FieldInfo
import app.solvotix.patch.types.Instruction
import app.solvotix.patch.types.MethodInfo
import app.solvotix.patch.types.RunningBundleInfo

/** A request the engine refuses; the natives hand its message to the SDK as an engine error. */
internal class EngineError(message: String) : RuntimeException(message)

/** Refuses the current request with [message]. */
internal fun fail(message: String): Nothing = throw EngineError(message)

internal const val ACC_PRIVATE = 0x2u
internal const val ACC_STATIC = 0x8u
internal const val ACC_FINAL = 0x10u
internal const val ACC_CONSTRUCTOR = 0x10000u

/** A field of a class; [value] is the static initial value. */
internal data class FieldDef(
    val name: String,
    val type: String,
    val flags: UInt,
    val value: EncodedVal? = null,
    val annotations: List<AnnotationItem> = emptyList(),
)

/** A class; [methods] holds the handles of its methods in declaration order; [dex] is its dex file. */
internal data class ClassDef(
    val handle: UInt,
    val descriptor: String,
    val flags: UInt,
    val superclass: String?,
    val interfaces: List<String> = emptyList(),
    val source: String? = null,
    val dex: Int = 0,
    val fields: List<FieldDef> = emptyList(),
    val methods: List<UInt> = emptyList(),
    val annotations: List<AnnotationItem> = emptyList(),
)

/**
 * A method. [code] is a list of the SDK's instructions whose branch offsets count list entries;
 * the parameters take the last [ins] of the [registers].
 */
internal data class MethodDef(
    val handle: UInt,
    val owner: UInt,
    val name: String,
    val proto: String,
    val flags: UInt,
    val registers: Int,
    val ins: Int,
    val outs: Int,
    val code: List<Instruction>,
    val annotations: List<AnnotationItem> = emptyList(),
) {
    val isStatic: Boolean get() = flags and ACC_STATIC != 0u

    /** The first parameter register. */
    val base: Int get() = registers - ins
}

/** A Hermes function of the JS bundle. */
internal data class HermesFunction(val handle: UInt, val name: String, val params: Int, val strings: List<String>)

/** A hook recorded by `hermes_hook`: the function, the kind and the decoded code as text. */
internal data class HermesHook(val function: String, val kind: String, val code: String)

/**
 * The whole app as the engine holds it. Every value is immutable, so a savepoint keeps the model
 * itself and an edit replaces the parts it changes.
 */
internal data class Model(
    val bundle: RunningBundleInfo? = null,
    val application: String? = null,
    val dexes: Map<Int, Boolean> = mapOf(0 to false),
    val classes: Map<UInt, ClassDef> = emptyMap(),
    val methods: Map<UInt, MethodDef> = emptyMap(),
    val hermesVersion: Int? = null,
    val functions: List<HermesFunction> = emptyList(),
    val modules: Map<String, List<String>> = emptyMap(),
    val hooks: List<HermesHook> = emptyList(),
    val apk: Apk = Apk(),
) {
    fun method(handle: UInt): MethodDef = methods[handle] ?: fail("no method with handle $handle")

    fun klass(handle: UInt): ClassDef = classes[handle] ?: fail("no class with handle $handle")

    fun find(descriptor: String): ClassDef? = classes.values.firstOrNull { it.descriptor == descriptor }

    fun ownerOf(method: MethodDef): ClassDef = klass(method.owner)

    fun with(method: MethodDef): Model = copy(methods = methods + (method.handle to method))

    fun with(klass: ClassDef): Model = copy(classes = classes + (klass.handle to klass))

    fun field(klass: ClassDef, name: String): FieldDef =
        klass.fields.firstOrNull { it.name == name } ?: fail("${klass.descriptor} has no field $name")

    fun info(m: MethodDef): MethodInfo {
        val owner = ownerOf(m)
        return MethodInfo(owner.descriptor, m.name, m.proto, m.flags, owner.dex.toUInt(), m.registers.toUShort(),
            m.ins.toUShort(), m.outs.toUShort(), m.code.size.toUInt())
    }

    fun info(c: ClassDef): ClassInfo {
        val direct = c.methods.map(::method).count(::isDirect).toUInt()
        val static = c.fields.count { it.flags and ACC_STATIC != 0u }.toUInt()
        return ClassInfo(c.descriptor, c.flags, c.superclass, c.interfaces, c.source, c.dex.toUInt(), direct,
            c.methods.size.toUInt() - direct, static, c.fields.size.toUInt() - static)
    }

    fun fieldInfo(c: ClassDef, f: FieldDef) = FieldInfo(c.descriptor, f.name, f.type, f.flags, f.value)

    /** The superclasses of [c] that the app defines, nearest first. */
    fun superclasses(c: ClassDef): List<ClassDef> =
        generateSequence(c) { it.superclass?.let(::find) }.drop(1).takeWhile { it !== c }.take(classes.size).toList()

    /** Whether a value of type [actual] may be used where [expected] is wanted. */
    fun isAssignable(actual: String, expected: String): Boolean = when {
        actual == expected -> true
        !isReference(actual) || !isReference(expected) -> false
        expected == "Ljava/lang/Object;" -> true
        actual.startsWith("[") -> if (expected.startsWith("[")) isAssignable(actual.drop(1), expected.drop(1))
            else expected == "Ljava/lang/Cloneable;" || expected == "Ljava/io/Serializable;"
        else -> find(actual)?.let { c -> (listOfNotNull(c.superclass) + c.interfaces).any { isAssignable(it, expected) } } == true
    }
}

/** Direct methods: static, private and constructors; the others are virtual. */
internal fun isDirect(m: MethodDef) = m.flags and (ACC_STATIC or ACC_PRIVATE or ACC_CONSTRUCTOR) != 0u ||
    m.name == "<init>" || m.name == "<clinit>"

internal fun isReference(type: String) = type.startsWith("L") || type.startsWith("[")

internal fun returnType(proto: String) = proto.substringAfter(')')

/** The parameter words of a method: its receiver (unless static) and its parameters. */
internal fun insOf(proto: String, flags: UInt) =
    parseParameterTypes(proto).sumOf { it.registerWordCount() } + if (flags and ACC_STATIC != 0u) 0 else 1
