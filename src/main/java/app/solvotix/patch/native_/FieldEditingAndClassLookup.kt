/*
 * Wraps native bytecode operations for editing a class's fields and for looking up classes and
 * methods, each as a plain top-level function. Every function follows the same path. String, list
 * or encoded-value arguments are written into buffers taken from WireWriterPool, and the Native
 * entry is called with each buffer's direct memory and size. The buffers are closed in a finally
 * block, and the returned buffer is decoded with WireReader or DirectVectorCodec. Class and method
 * handles are UInt in Kotlin and are reinterpreted as Int for the native call, and a
 * BoltFfiErrorBufferException is rethrown as an FfiException carrying the string read from its
 * bytes.
 */
package app.solvotix.patch.native_

import app.solvotix.patch.types.ClassInfo
import app.solvotix.patch.types.DirectVectorCodec
import app.solvotix.patch.types.EncodedVal
import app.solvotix.patch.types.FieldInfo
import app.solvotix.patch.types.MethodInfo
import app.solvotix.patch.types.Utf8Codec
import app.solvotix.patch.types.WireReader
import app.solvotix.patch.types.WireWriterPool

/**
 * Removes the named field from class handle c; nothing is returned, so success is signalled only
 * by the absence of an exception.
 */
fun removeField(c: UInt, name: String): Unit {
    try {
        // The capacity is the string's maximum encoded size plus four extra bytes, so the writer
        // has room whatever characters name holds.
        val nameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
        val nameWriter = nameWire.writer
        nameWriter.writeString(name)
        try {
            // Only the first size() bytes of the direct buffer are passed, so a pooled buffer
            // larger than what was written does no harm.
            Native.boltffi_function_solvotix_patcher_bridge_bytecode_fields_remove_field(c.toInt(), nameWire.directBuffer(), nameWire.size())
        } finally {
            // Closing in finally returns the buffer to the pool even when the native call throws.
            nameWire.close()
        }
        return
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Changes the access flags of the named field in class c; flags is sent as an Int with the same
 * bits, so values at or above 0x80000000 arrive negative but with an unchanged bit pattern.
 */
fun setFieldAccessFlags(c: UInt, fieldName: String, flags: UInt): Unit {
    try {
        val fieldNameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(fieldName))
        val fieldNameWriter = fieldNameWire.writer
        fieldNameWriter.writeString(fieldName)
        try {
            Native.boltffi_function_solvotix_patcher_bridge_bytecode_fields_set_field_access_flags(c.toInt(), fieldNameWire.directBuffer(), fieldNameWire.size(), flags.toInt())
        } finally {
            fieldNameWire.close()
        }
        return
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Sets a static field from an EncodedVal, which is serialized with its own wireSize() and
 * writeTo() rather than the string sizing used for the name.
 */
fun setStaticFieldValue(c: UInt, fieldName: String, value: EncodedVal): Unit {
    try {
        val fieldNameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(fieldName))
        val fieldNameWriter = fieldNameWire.writer
        fieldNameWriter.writeString(fieldName)
        // This buffer is sized exactly by value.wireSize(), which must cover everything writeTo
        // emits.
        val valueWire = WireWriterPool.acquire(value.wireSize())
        val valueWriter = valueWire.writer
        value.writeTo(valueWriter)
        try {
            Native.boltffi_function_solvotix_patcher_bridge_bytecode_fields_set_static_field_value(c.toInt(), fieldNameWire.directBuffer(), fieldNameWire.size(), valueWire.directBuffer(), valueWire.size())
        } finally {
            // Both buffers are closed after the native call, whether it returned or threw.
            fieldNameWire.close()
            valueWire.close()
        }
        return
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Returns the handle the native side reports as the app entry hook; there are no arguments to
 * marshal.
 */
fun appEntryHook(): UInt {
    try {
        // The inner catch converts native errors at the call site, and the outer catch repeats the
        // same conversion, so either way the caller gets an FfiException.
        val boltffiResult = try {
            Native.boltffi_function_solvotix_patcher_bridge_bytecode_lookup_app_entry_hook()
        } catch (boltffiError: BoltFfiErrorBufferException) {
            val boltffiErrorReader = WireReader(boltffiError.bytes)
            throw FfiException(boltffiErrorReader.readString())
        }
        // toUInt reinterprets the bits, so an Int of -1 comes back as 4294967295 rather than
        // failing.
        return boltffiResult.toUInt()
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Collects handles of methods matching name, decoded from a raw vector by DirectVectorCodec rather
 * than from a WireReader stream.
 */
fun findMethodsByName(name: String): UIntArray {
    try {
        val nameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
        val nameWriter = nameWire.writer
        nameWriter.writeString(name)
        try {
            // A null reply makes error() throw IllegalStateException, which the
            // BoltFfiErrorBufferException handler below does not catch.
            val boltffiResult = Native.boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_methods_by_name(nameWire.directBuffer(), nameWire.size()) ?: error("null buffer returned")
            return DirectVectorCodec.readUIntArray(boltffiResult)
        } finally {
            nameWire.close()
        }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Finds methods by a list of strings, all sent as one encoded sequence.
 */
fun findMethodsByStrings(strings: List<String>): UIntArray {
    try {
        // Each string adds four bytes plus its maximum encoded size, and the acquire below adds
        // four more for the sequence count. For two strings a and b, the buffer gets 4 + (4 +
        // maxBytes(a)) + (4 + maxBytes(b)) bytes, and an empty list still gets four.
        var stringsSize = 0
        strings.forEach { item ->
            stringsSize += 4 + Utf8Codec.maxBytes(item)
        }
        val stringsWire = WireWriterPool.acquire(4 + stringsSize)
        val stringsWriter = stringsWire.writer
        // strings.size is passed explicitly as the count written ahead of the elements.
        stringsWriter.writeSequence(strings, strings.size) { wire, item -> wire.writeString(item) }
        try {
            val boltffiResult = Native.boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_methods_by_strings(stringsWire.directBuffer(), stringsWire.size()) ?: error("null buffer returned")
            return DirectVectorCodec.readUIntArray(boltffiResult)
        } finally {
            stringsWire.close()
        }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Finds methods by prototype, where each of the three filters may be null; each filter goes into
 * its own buffer, so the native side receives three separate optional values.
 */
fun findMethodsByProto(returnType: String?, parameterTypes: List<String>?, parameter: String?): UIntArray {
    try {
        // Each optional value takes one extra byte on the wire besides its payload
        val returnTypeSize = if (returnType != null) 4 + Utf8Codec.maxBytes(returnType) else 0
        val returnTypeWire = WireWriterPool.acquire(1 + returnTypeSize)
        val returnTypeWriter = returnTypeWire.writer
        returnTypeWriter.writeOptionalValue(returnType) { wire, item -> wire.writeString(item) }
        // A present parameterTypes needs the per-element string sizes plus four for the count. An
        // empty list therefore needs 1 + 4 = 5 bytes, while null needs only the one presence byte.
        var parameterTypesSize = 0
        if (parameterTypes != null) {
            parameterTypes.forEach { item ->
                parameterTypesSize += 4 + Utf8Codec.maxBytes(item)
            }
            parameterTypesSize += 4
        }
        val parameterTypesWire = WireWriterPool.acquire(1 + parameterTypesSize)
        val parameterTypesWriter = parameterTypesWire.writer
        // The optional wrapper holds a nested sequence, so the lambda writes the count and each
        // element string after the presence marker.
        parameterTypesWriter.writeOptionalValue(parameterTypes) { wire, item ->
            wire.writeSequence(item, item.size) { elementWire, element -> elementWire.writeString(element) }
        }
        val parameterSize = if (parameter != null) 4 + Utf8Codec.maxBytes(parameter) else 0
        val parameterWire = WireWriterPool.acquire(1 + parameterSize)
        val parameterWriter = parameterWire.writer
        parameterWriter.writeOptionalValue(parameter) { wire, item -> wire.writeString(item) }
        try {
            val boltffiResult = Native.boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_methods_by_proto(returnTypeWire.directBuffer(), returnTypeWire.size(), parameterTypesWire.directBuffer(), parameterTypesWire.size(), parameterWire.directBuffer(), parameterWire.size()) ?: error("null buffer returned")
            return DirectVectorCodec.readUIntArray(boltffiResult)
        } finally {
            // All three buffers are closed together after the call, whether it returned or threw.
            returnTypeWire.close()
            parameterTypesWire.close()
            parameterWire.close()
        }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * The opcode pattern is passed as a plain IntArray with no wire buffer, so there is nothing to
 * close here.
 */
fun findMethodsByOpcodes(pattern: IntArray): UIntArray {
    try {
        val boltffiResult = Native.boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_methods_by_opcodes(pattern) ?: error("null buffer returned")
        return DirectVectorCodec.readUIntArray(boltffiResult)
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Resolves a class descriptor to a handle, or to null when the native reply encodes no value.
 */
fun findClass(descriptor: String): UInt? {
    try {
        val descriptorWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(descriptor))
        val descriptorWriter = descriptorWire.writer
        descriptorWriter.writeString(descriptor)
        try {
            val boltffiResult = Native.boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_class(descriptorWire.directBuffer(), descriptorWire.size()) ?: error("null buffer returned")
            val boltffiReader = WireReader(boltffiResult)
            // The reply holds an optional 32-bit value, so a class that is not found yields null
            // rather than a sentinel handle.
            return boltffiReader.readOptionalU32()
        } finally {
            descriptorWire.close()
        }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Returns every class handle the native side reports, decoded as a vector.
 */
fun getAllClasses(): UIntArray {
    try {
        val boltffiResult = Native.boltffi_function_solvotix_patcher_bridge_bytecode_lookup_get_all_classes() ?: error("null buffer returned")
        return DirectVectorCodec.readUIntArray(boltffiResult)
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Returns decoded info for method handle m, or null when the reply encodes no value.
 */
fun getMethodInfo(m: UInt): MethodInfo? {
    try {
        val boltffiResult = Native.boltffi_function_solvotix_patcher_bridge_bytecode_lookup_get_method_info(m.toInt()) ?: error("null buffer returned")
        val boltffiReader = WireReader(boltffiResult)
        return boltffiReader.readOptionalValue { reader -> MethodInfo.fromReader(reader) }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Returns decoded info for class handle c, or null when the reply encodes no value.
 */
fun getClassInfo(c: UInt): ClassInfo? {
    try {
        val boltffiResult = Native.boltffi_function_solvotix_patcher_bridge_bytecode_lookup_get_class_info(c.toInt()) ?: error("null buffer returned")
        val boltffiReader = WireReader(boltffiResult)
        return boltffiReader.readOptionalValue { reader -> ClassInfo.fromReader(reader) }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Fetches info for many methods in one native call; asIntArray passes a view over the same storage
 * rather than a converted copy.
 */
fun getMethodInfos(methods: UIntArray): List<MethodInfo> {
    try {
        val boltffiResult = Native.boltffi_function_solvotix_patcher_bridge_bytecode_lookup_get_method_infos(methods.asIntArray()) ?: error("null buffer returned")
        val boltffiReader = WireReader(boltffiResult)
        // Each entry is decoded with MethodInfo.fromReader and collected into the returned list.
        return boltffiReader.readSequence { reader -> MethodInfo.fromReader(reader) }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Uses the same batched pattern for classes, decoding each entry with ClassInfo.fromReader.
 */
fun getClassInfos(classes: UIntArray): List<ClassInfo> {
    try {
        val boltffiResult = Native.boltffi_function_solvotix_patcher_bridge_bytecode_lookup_get_class_infos(classes.asIntArray()) ?: error("null buffer returned")
        val boltffiReader = WireReader(boltffiResult)
        return boltffiReader.readSequence { reader -> ClassInfo.fromReader(reader) }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Returns the handles of class c's direct methods, decoded as a vector.
 */
fun classDirectMethods(c: UInt): UIntArray {
    try {
        val boltffiResult = Native.boltffi_function_solvotix_patcher_bridge_bytecode_lookup_class_direct_methods(c.toInt()) ?: error("null buffer returned")
        return DirectVectorCodec.readUIntArray(boltffiResult)
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Returns the handles of class c's virtual methods, decoded as a vector.
 */
fun classVirtualMethods(c: UInt): UIntArray {
    try {
        val boltffiResult = Native.boltffi_function_solvotix_patcher_bridge_bytecode_lookup_class_virtual_methods(c.toInt()) ?: error("null buffer returned")
        return DirectVectorCodec.readUIntArray(boltffiResult)
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Restricts the name search to class c, unlike findMethodsByName, which takes no class handle.
 */
fun classMethodsByName(c: UInt, name: String): UIntArray {
    try {
        val nameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
        val nameWriter = nameWire.writer
        nameWriter.writeString(name)
        try {
            val boltffiResult = Native.boltffi_function_solvotix_patcher_bridge_bytecode_lookup_class_methods_by_name(c.toInt(), nameWire.directBuffer(), nameWire.size()) ?: error("null buffer returned")
            return DirectVectorCodec.readUIntArray(boltffiResult)
        } finally {
            nameWire.close()
        }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Returns FieldInfo records for class c; unlike the method queries, the reply is a wire sequence
 * read through WireReader rather than a raw vector.
 */
fun classFields(c: UInt): List<FieldInfo> {
    try {
        val boltffiResult = Native.boltffi_function_solvotix_patcher_bridge_bytecode_lookup_class_fields(c.toInt()) ?: error("null buffer returned")
        val boltffiReader = WireReader(boltffiResult)
        return boltffiReader.readSequence { reader -> FieldInfo.fromReader(reader) }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Finds the handles of classes extending the given superclass string, which is marshalled like the
 * other single-string arguments.
 */
fun findClassesExtending(superclass: String): UIntArray {
    try {
        val superclassWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(superclass))
        val superclassWriter = superclassWire.writer
        superclassWriter.writeString(superclass)
        try {
            val boltffiResult = Native.boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_classes_extending(superclassWire.directBuffer(), superclassWire.size()) ?: error("null buffer returned")
            return DirectVectorCodec.readUIntArray(boltffiResult)
        } finally {
            superclassWire.close()
        }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}
