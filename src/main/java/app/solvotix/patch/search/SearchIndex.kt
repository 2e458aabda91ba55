package app.solvotix.patch.search

import app.solvotix.patch.dex.DexClass
import app.solvotix.patch.dex.Method
import app.solvotix.patch.dex.isSet
import app.solvotix.patch.native_.allMethodHandles
import app.solvotix.patch.native_.classMethodsByName
import app.solvotix.patch.native_.findClass
import app.solvotix.patch.run.Memos
import app.solvotix.patch.types.FieldRef
import app.solvotix.patch.types.MethodRef

/** Searches over the code of the app and its extensions, memoized through the run's [Memos]. */
class SearchIndex internal constructor(memos: Memos) {
    /** Which methods carry a property. */
    val seeds: MethodSeeds = MethodSeeds(memos)

    /** Call sites, field accesses and the references methods make. */
    val references: References = References(memos, this)

    /** Every method. */
    val allMethods: List<Method>
        get() = allMethodHandles().map { Method(it) }

    /** The class [descriptor], or null when neither the app nor an extension has it. */
    fun classFor(descriptor: String): DexClass? = findClass(descriptor)?.let { DexClass(it) }

    /** The class [descriptor]; fails when neither the app nor an extension has it. */
    fun requireClass(descriptor: String): DexClass =
        classFor(descriptor) ?: error("$descriptor is not in the app or any extension")

    /** The method [ref] names, declared by its defining class. */
    fun methodFor(ref: MethodRef): Method? = classFor(ref.definingClass)?.method(ref.name, ref.proto)

    /** The methods [owner] declares, only those named [name] when given. */
    fun methodsInClass(owner: String, name: String? = null): List<Method> {
        // An owner that neither the app nor an extension has gives an empty list, not a failure.
        val classDef = classFor(owner) ?: return emptyList()
        // With no name every declared method comes back; with one, the engine's by-name lookup
        // does the filtering.
        return if (name == null) classDef.methods else classMethodsByName(classDef.handle, name).map { Method(it) }
    }

    /**
     * The methods [owner] inherits from its superclasses and does not declare itself: neither
     * constructors, static initializers nor private methods, and each name and prototype once, from
     * the nearest class.
     */
    fun inheritedMethods(owner: String, name: String? = null): List<Method> {
        val classDef = classFor(owner) ?: return emptyList()
        // Seeded with the owner's own name and prototype pairs, so a method it overrides never
        // shows up as inherited.
        val seen = methodsInClass(owner, name).mapTo(HashSet()) { it.name to it.proto }
        // Names starting with "<" are <init> and <clinit>, and 0x2 is the dex private flag. The
        // first class in superclassChain to declare a name and prototype wins, because HashSet.add
        // returns false for a pair already seen and the filter drops it.
        return classDef.superclassChain.flatMap { it.methods }
            .filter { (name == null || it.name == name) && !it.name.startsWith("<") && !(0x2u isSet it.info.accessFlags) }
            .filter { seen.add(it.name to it.proto) }
    }

    /** The constants of enum [classDef] by name, with the fields they are stored in. */
    fun enumConstants(classDef: DexClass): Map<String, FieldRef> = readEnumConstants(classDef, this)
}
