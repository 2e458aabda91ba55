package app.solvotix.patch.dex

import app.solvotix.patch.native_.addClassAnnotation
import app.solvotix.patch.native_.addField
import app.solvotix.patch.native_.addFieldAnnotation
import app.solvotix.patch.native_.addInterface
import app.solvotix.patch.native_.addMethod
import app.solvotix.patch.native_.classDirectMethods
import app.solvotix.patch.native_.classFields
import app.solvotix.patch.native_.classMethodsByName
import app.solvotix.patch.native_.classVirtualMethods
import app.solvotix.patch.native_.definalClass
import app.solvotix.patch.native_.removeClass
import app.solvotix.patch.native_.removeField
import app.solvotix.patch.native_.setClassAccessFlags
import app.solvotix.patch.native_.setFieldAccessFlags
import app.solvotix.patch.native_.setStaticFieldValue
import app.solvotix.patch.native_.setSuperclass
import app.solvotix.patch.native_.superclassChain
import app.solvotix.patch.run.ActiveRuntime
import app.solvotix.patch.types.AnnotationItem
import app.solvotix.patch.types.ClassInfo
import app.solvotix.patch.types.EncodedVal
import app.solvotix.patch.types.FieldInfo
import app.solvotix.patch.types.FieldRef
import app.solvotix.patch.types.NewField
import app.solvotix.patch.types.NewMethod

/**
 * Mutable handle to a class in the current patch run.
 */
@JvmInline
value class DexClass(val handle: UInt) {
    /**
     * Read from the active run's cache on every access, so a handle only resolves within the run
     * that is current at the time of the call.
     */
    val info: ClassInfo
        get() = ActiveRuntime.current.run.cache.classInfo(handle)

    /** Fully-qualified type descriptor, e.g. `La/b/C;`. */
    val descriptor: String
        get() = info.descriptor

    /** Superclass descriptor, if any. */
    val superclass: String?
        get() = info.superclass

    /** Implemented interface descriptors. */
    val interfaces: List<String>
        get() = info.interfaces

    /** Source file name, if recorded. */
    val sourceFile: String?
        get() = info.sourceFile

    /** Whether this class is an interface. */
    val isInterface: Boolean
        // 0x200 is ACC_INTERFACE
        get() = 0x200u isSet info.accessFlags

    /** All direct and virtual methods in this class. */
    val methods: List<Method>
        get() = directMethods + virtualMethods

    /** Direct methods (static, private, instance initializers). */
    val directMethods: List<Method>
        get() = classDirectMethods(handle).map { Method(it) }

    /** Virtual methods (instance methods that can be overridden). */
    val virtualMethods: List<Method>
        get() = classVirtualMethods(handle).map { Method(it) }

    /** All static and instance fields declared by this class. */
    val fields: List<FieldInfo>
        get() = classFields(handle)

    /** Static fields declared by this class. */
    val staticFields: List<FieldInfo>
        // 0x8 is ACC_STATIC
        get() = fields.filter { 0x8u isSet it.accessFlags }

    /** Instance fields declared by this class. */
    val instanceFields: List<FieldInfo>
        get() = fields.filterNot { 0x8u isSet it.accessFlags }

    /** Superclass chain of this class. */
    val superclassChain: List<DexClass>
        get() = superclassChain(handle).map { DexClass(it) }

    /** Look up a method by name and optional prototype descriptor. Returns the first match if [proto] is null. */
    fun method(name: String, proto: String? = null): Method? =
        classMethodsByName(handle, name)
            .map { Method(it) }
            .firstOrNull { proto == null || it.proto == proto }

    /** The unique instance field of [type]. Throws [java.lang.IllegalArgumentException] unless exactly one exists. */
    internal fun instanceFieldOfType(type: String): FieldRef {
        // Only instance fields are considered, so a static field of the same type never makes this
        // ambiguous; types compare as exact descriptor strings.
        val matches = instanceFields.filter { it.fieldType == type }
        // Both zero and several matches fail here, and the message reports which by giving the
        // count.
        require(matches.size == 1) {
            "Expected exactly one instance field of type $type on $descriptor, found ${matches.size}"
        }
        // The require above guarantees exactly one element, so single() cannot throw.
        return matches.single().ref
    }

    /** Look up a field by name. */
    fun field(name: String): FieldRef? =
        fields.firstOrNull { it.name == name }?.ref

    /** Replace the class access flags. */
    fun setAccessFlags(flags: Int) {
        // toUInt keeps the bit pattern, so a negative Int sets the high bits; for example -1
        // becomes 0xFFFFFFFF with every flag set.
        setClassAccessFlags(handle, flags.toUInt())
    }

    /** Change the superclass. */
    fun setSuperclass(superclass: String) {
        // The two-argument call resolves to the imported top-level function, not to this
        // one-argument member, so it does not recurse.
        setSuperclass(handle, superclass)
    }

    /** Add an implemented interface. */
    fun addInterface(descriptor: String) {
        // Like the other mutators, this calls the imported function of the same name with the
        // handle prepended.
        addInterface(handle, descriptor)
    }

    /** Remove final modifiers from this class. */
    fun definal() {
        definalClass(handle)
    }

    /** Remove this class. */
    fun remove() {
        removeClass(handle)
    }

    /** Add a new method. */
    fun addMethod(method: NewMethod): Method =
        Method(addMethod(handle, method))

    /** Add a new field. */
    fun addField(field: NewField) {
        addField(handle, field)
    }

    /** Remove a field by name from this class. */
    fun removeField(name: String) {
        removeField(handle, name)
    }

    /** Replace the access flags of an existing field by name. */
    fun setFieldAccessFlags(fieldName: String, flags: Int) {
        // As with the class flags, the Int is reinterpreted bit for bit as a UInt, and the new
        // value replaces the old flags entirely.
        setFieldAccessFlags(handle, fieldName, flags.toUInt())
    }

    /** Set the initial static value of a field by name. */
    fun setStaticFieldValue(fieldName: String, value: EncodedVal) {
        setStaticFieldValue(handle, fieldName, value)
    }

    /** Add an annotation to this class. */
    fun addAnnotation(annotation: AnnotationItem) {
        addClassAnnotation(handle, annotation)
    }

    /** Add an annotation to an existing field by name. */
    fun addFieldAnnotation(fieldName: String, annotation: AnnotationItem) {
        addFieldAnnotation(handle, fieldName, annotation)
    }
}

/**
 * The reference uses the field's own class descriptor, not the descriptor of the class it was
 * looked up on.
 */
internal val FieldInfo.ref: FieldRef
    get() = FieldRef(classDescriptor, name, fieldType)
