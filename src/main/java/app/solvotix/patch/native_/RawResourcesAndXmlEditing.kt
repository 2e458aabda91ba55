/*
 * Wraps native calls that edit resource entries and XML documents, which the native side addresses
 * by plain numeric handles. The doc handles the XML functions take are the kind xmlOpen returns,
 * and xmlClose hands one back. Element handles come from xmlRoot, xmlCreateElement,
 * xmlInsertBefore, xmlAdopt and xmlCloneElement. Unsigned Kotlin values cross the boundary as
 * signed Ints or Bytes with the same bits and are turned back with toUInt. Every body runs inside
 * bridgeCall, and results that come back as buffers are decoded with WireReader.
 */
package app.solvotix.patch.native_

import app.solvotix.patch.types.CloneDepth
import app.solvotix.patch.types.Utf8Codec
import app.solvotix.patch.types.WireReader
import app.solvotix.patch.types.WireWriter
import app.solvotix.patch.types.WireWriterPool

// Bridge functions for APK resources, XML attributes and XML tree editing. Each one packs
// its string arguments into wire buffers, calls the native layer, and unpacks the result.
// The buffers are always returned to the pool, also when the native call fails.

fun resAddRaw(
    componentName: String?,
    resType: String,
    name: String,
    dataType: UByte,
    data: UInt
): UInt? {
    return bridgeCall {
        // The capacity is one leading byte, plus a four-byte prefix and Utf8Codec.maxBytes of the
        // string when the string is present, so a null componentName needs only 1 byte.
        val __boltffi_componentName_wire = WireWriterPool.acquire(1 + (if (componentName != null) 4 + Utf8Codec.maxBytes(componentName) else 0))
        val __boltffi_componentName_writer = __boltffi_componentName_wire.writer
        __boltffi_componentName_writer.writeOptionalValue(componentName, WireWriter::writeString)
        // A required string has no leading byte, so its capacity is just the four-byte prefix plus
        // Utf8Codec.maxBytes.
        val __boltffi_resType_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(resType))
        val __boltffi_resType_writer = __boltffi_resType_wire.writer
        __boltffi_resType_writer.writeString(resType)
        val __boltffi_name_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
        val __boltffi_name_writer = __boltffi_name_wire.writer
        __boltffi_name_writer.writeString(name)
        // The try opens only after every argument buffer has been acquired and written, so the
        // finally covers the native call and the decoding of its result.
        try {
            // A null buffer from native becomes an IllegalStateException through error(). dataType
            // and data are passed as raw bits, so 200u becomes the byte -56 and 0xFFFFFFFFu
            // becomes the Int -1.
            val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_apk_resources_res_add_raw(__boltffi_componentName_wire.directBuffer(), __boltffi_componentName_wire.size(), __boltffi_resType_wire.directBuffer(), __boltffi_resType_wire.size(), __boltffi_name_wire.directBuffer(), __boltffi_name_wire.size(), dataType.toByte(), data.toInt()) ?: error("null buffer returned")
            val __boltffi_reader = WireReader(__boltffi_result)
            // The result is decoded as an optional unsigned 32-bit value, so an empty option
            // reaches the caller as null.
            __boltffi_reader.readOptionalValue { it.readU32() }
        } finally {
            __boltffi_componentName_wire.close()
            __boltffi_resType_wire.close()
            __boltffi_name_wire.close()
        }
    }
}

/**
 * Takes the same optional componentName and type pair as resAddRaw, but the answer comes back as a
 * signed 64-bit value rather than a UInt.
 */
fun resGetRaw(
    componentName: String?,
    resType: String,
    resName: String
): Long? {
    return bridgeCall {
        val __boltffi_componentName_wire = WireWriterPool.acquire(1 + (if (componentName != null) 4 + Utf8Codec.maxBytes(componentName) else 0))
        val __boltffi_componentName_writer = __boltffi_componentName_wire.writer
        __boltffi_componentName_writer.writeOptionalValue(componentName, WireWriter::writeString)
        val __boltffi_resType_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(resType))
        val __boltffi_resType_writer = __boltffi_resType_wire.writer
        __boltffi_resType_writer.writeString(resType)
        val __boltffi_resName_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(resName))
        val __boltffi_resName_writer = __boltffi_resName_wire.writer
        __boltffi_resName_writer.writeString(resName)
        try {
            val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_apk_resources_res_get_raw(__boltffi_componentName_wire.directBuffer(), __boltffi_componentName_wire.size(), __boltffi_resType_wire.directBuffer(), __boltffi_resType_wire.size(), __boltffi_resName_wire.directBuffer(), __boltffi_resName_wire.size()) ?: error("null buffer returned")
            val __boltffi_reader = WireReader(__boltffi_result)
            // Reads readI64 rather than readU32, so the Long can carry values that a UInt cannot.
            __boltffi_reader.readOptionalValue { it.readI64() }
        } finally {
            __boltffi_componentName_wire.close()
            __boltffi_resType_wire.close()
            __boltffi_resName_wire.close()
        }
    }
}

/**
 * No result buffer is read here, so apart from whatever bridgeCall does, the caller learns nothing
 * from the native side.
 */
fun resSetPackageName(componentName: String?, name: String) {
    return bridgeCall {
        val __boltffi_componentName_wire = WireWriterPool.acquire(1 + (if (componentName != null) 4 + Utf8Codec.maxBytes(componentName) else 0))
        val __boltffi_componentName_writer = __boltffi_componentName_wire.writer
        __boltffi_componentName_writer.writeOptionalValue(componentName, WireWriter::writeString)
        val __boltffi_name_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
        val __boltffi_name_writer = __boltffi_name_wire.writer
        __boltffi_name_writer.writeString(name)
        try {
            Native.boltffi_function_solvotix_patcher_bridge_apk_resources_res_set_package_name(__boltffi_componentName_wire.directBuffer(), __boltffi_componentName_wire.size(), __boltffi_name_wire.directBuffer(), __boltffi_name_wire.size())
        } finally {
            __boltffi_componentName_wire.close()
            __boltffi_name_wire.close()
        }
    }
}

/**
 * doc and element are handles that were handed out earlier by this file's open and tree functions,
 * and only the attribute name travels as a wire buffer.
 */
fun xmlGetAttribute(
    doc: UInt,
    element: UInt,
    name: String
): String? {
    return bridgeCall {
        val __boltffi_name_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
        val __boltffi_name_writer = __boltffi_name_wire.writer
        __boltffi_name_writer.writeString(name)
        try {
            // The handles are reinterpreted with toInt, so a handle above Int.MAX_VALUE arrives as
            // a negative Int with the same bits.
            val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_apk_xml_attributes_xml_get_attribute(doc.toInt(), element.toInt(), __boltffi_name_wire.directBuffer(), __boltffi_name_wire.size()) ?: error("null buffer returned")
            val __boltffi_reader = WireReader(__boltffi_result)
            // An empty option decodes to null, and the caller gets that null back unchanged.
            __boltffi_reader.readOptionalValue { it.readString() }
        } finally {
            __boltffi_name_wire.close()
        }
    }
}

/**
 * Needs two string buffers, one for the name and one for the value, and the finally closes both.
 */
fun xmlSetAttribute(
    doc: UInt,
    element: UInt,
    name: String,
    value: String
) {
    // Unlike xmlGetAttribute, nothing is read back, so success or failure is only visible through
    // bridgeCall.
    return bridgeCall {
        val __boltffi_name_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
        val __boltffi_name_writer = __boltffi_name_wire.writer
        __boltffi_name_writer.writeString(name)
        val __boltffi_value_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(value))
        val __boltffi_value_writer = __boltffi_value_wire.writer
        __boltffi_value_writer.writeString(value)
        try {
            Native.boltffi_function_solvotix_patcher_bridge_apk_xml_attributes_xml_set_attribute(doc.toInt(), element.toInt(), __boltffi_name_wire.directBuffer(), __boltffi_name_wire.size(), __boltffi_value_wire.directBuffer(), __boltffi_value_wire.size())
        } finally {
            __boltffi_name_wire.close()
            __boltffi_value_wire.close()
        }
    }
}

/**
 * Unlike xmlSetAttribute, the value is a resource number passed directly as an Int rather than as
 * an encoded string.
 */
fun xmlSetAttributeRef(
    doc: UInt,
    element: UInt,
    name: String,
    resource: UInt
) {
    return bridgeCall {
        val __boltffi_name_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
        val __boltffi_name_writer = __boltffi_name_wire.writer
        __boltffi_name_writer.writeString(name)
        try {
            Native.boltffi_function_solvotix_patcher_bridge_apk_xml_attributes_xml_set_attribute_ref(doc.toInt(), element.toInt(), __boltffi_name_wire.directBuffer(), __boltffi_name_wire.size(), resource.toInt())
        } finally {
            __boltffi_name_wire.close()
        }
    }
}

/**
 * Only the name is encoded, and the element is picked out by the two handles.
 */
fun xmlRemoveAttribute(
    doc: UInt,
    element: UInt,
    name: String
) {
    return bridgeCall {
        val __boltffi_name_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
        val __boltffi_name_writer = __boltffi_name_wire.writer
        __boltffi_name_writer.writeString(name)
        try {
            Native.boltffi_function_solvotix_patcher_bridge_apk_xml_attributes_xml_remove_attribute(doc.toInt(), element.toInt(), __boltffi_name_wire.directBuffer(), __boltffi_name_wire.size())
        } finally {
            __boltffi_name_wire.close()
        }
    }
}

/**
 * path is always encoded, while componentName uses the optional layout, so passing null costs a
 * single byte.
 */
fun xmlOpen(componentName: String?, path: String): UInt? {
    return bridgeCall {
        val __boltffi_componentName_wire = WireWriterPool.acquire(1 + (if (componentName != null) 4 + Utf8Codec.maxBytes(componentName) else 0))
        val __boltffi_componentName_writer = __boltffi_componentName_wire.writer
        __boltffi_componentName_writer.writeOptionalValue(componentName, WireWriter::writeString)
        val __boltffi_path_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(path))
        val __boltffi_path_writer = __boltffi_path_wire.writer
        __boltffi_path_writer.writeString(path)
        try {
            val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_apk_xml_documents_xml_open(__boltffi_componentName_wire.directBuffer(), __boltffi_componentName_wire.size(), __boltffi_path_wire.directBuffer(), __boltffi_path_wire.size()) ?: error("null buffer returned")
            val __boltffi_reader = WireReader(__boltffi_result)
            // readOptionalU32 is used here instead of readOptionalValue, and a null result means
            // no document handle was produced.
            __boltffi_reader.readOptionalU32()
        } finally {
            __boltffi_componentName_wire.close()
            __boltffi_path_wire.close()
        }
    }
}

/**
 * No buffers are involved, only the handle's bits as an Int. Handles obtained for this document
 * should not be reused once it is closed.
 */
fun xmlClose(handle: UInt) {
    return bridgeCall {
        Native.boltffi_function_solvotix_patcher_bridge_apk_xml_documents_xml_close(handle.toInt())
    }
}

/**
 * tag is the only encoded argument, and the new element's handle comes back directly as an Int
 * rather than in a buffer.
 */
fun xmlCreateElement(doc: UInt, tag: String): UInt {
    return bridgeCall {
        val __boltffi_tag_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(tag))
        val __boltffi_tag_writer = __boltffi_tag_wire.writer
        __boltffi_tag_writer.writeString(tag)
        try {
            // toUInt restores the unsigned handle, so an Int of -1 becomes 4294967295u.
            Native.boltffi_function_solvotix_patcher_bridge_apk_xml_tree_xml_create_element(doc.toInt(), __boltffi_tag_wire.directBuffer(), __boltffi_tag_wire.size()).toUInt()
        } finally {
            __boltffi_tag_wire.close()
        }
    }
}

/**
 * All three arguments are handles, so no wire buffer or finally block is needed.
 */
fun xmlAppendChild(doc: UInt, parent: UInt, child: UInt) {
    return bridgeCall {
        Native.boltffi_function_solvotix_patcher_bridge_apk_xml_tree_xml_append_child(doc.toInt(), parent.toInt(), child.toInt())
    }
}

/**
 * Unlike xmlAppendChild, this returns a handle, turned back from Int with toUInt.
 */
fun xmlInsertBefore(doc: UInt, child: UInt, before: UInt): UInt {
    return bridgeCall {
        Native.boltffi_function_solvotix_patcher_bridge_apk_xml_tree_xml_insert_before(doc.toInt(), child.toInt(), before.toInt()).toUInt()
    }
}

/**
 * Only handles are passed, and nothing is returned to the caller.
 */
fun xmlRemoveElement(doc: UInt, element: UInt) {
    return bridgeCall {
        Native.boltffi_function_solvotix_patcher_bridge_apk_xml_tree_xml_remove_element(doc.toInt(), element.toInt())
    }
}

/**
 * Takes two document handles: doc receives the element and source is where element currently
 * lives. The returned UInt is the handle the native side gives back.
 */
fun xmlAdopt(doc: UInt, source: UInt, element: UInt): UInt {
    return bridgeCall {
        Native.boltffi_function_solvotix_patcher_bridge_apk_xml_tree_xml_adopt(doc.toInt(), source.toInt(), element.toInt()).toUInt()
    }
}

/**
 * The clone depth crosses as CloneDepth.value, and the returned handle is converted with toUInt
 * like the other tree calls.
 */
fun xmlCloneElement(doc: UInt, element: UInt, depth: CloneDepth): UInt {
    return bridgeCall {
        Native.boltffi_function_solvotix_patcher_bridge_apk_xml_tree_xml_clone_element(doc.toInt(), element.toInt(), depth.value).toUInt()
    }
}

/**
 * Needs only the document handle, and its result is an element handle that the attribute and tree
 * functions can take.
 */
fun xmlRoot(doc: UInt): UInt {
    return bridgeCall {
        Native.boltffi_function_solvotix_patcher_bridge_apk_xml_xml_root(doc.toInt()).toUInt()
    }
}
