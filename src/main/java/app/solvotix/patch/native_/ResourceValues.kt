/*
 * Wraps native resource-table entry points so Kotlin callers can look up ids, check existence,
 * read and write string values by name or id, and add entries. Each wrapper encodes its string
 * arguments into separate pooled wire buffers, writing the nullable component name through a
 * per-function helper, then passes each buffer's direct memory and size to a Native function.
 * Calls that return data get an encoded reply buffer, which a WireReader decodes through a
 * per-function read helper; Boolean results come back directly. Native error buffers become
 * FfiException with the decoded message, and the buffers are closed in a finally block after the
 * call and decoding finish.
 */
package app.solvotix.patch.native_

import app.solvotix.patch.types.Utf8Codec
import app.solvotix.patch.types.WireReader
import app.solvotix.patch.types.WireWriter
import app.solvotix.patch.types.WireWriterPool

/**
 * Asks native code for the id of the resource with this type and name, optionally scoped to a
 * component, and returns null when the decoded reply holds no value. The three arguments travel in
 * three separate buffers, ordered component, type, name, matching the native parameter order.
 */
fun resId(componentName: String?, resType: String, resName: String): UInt? {
    try {
    // A null component adds no payload bytes, so the next line allocates a capacity of just 1; for
    // a component whose maxBytes bound is 12, the capacity is 1 + 4 + 12 = 17.
    val __boltffi_componentName_size = (if (componentName != null) { 4 + Utf8Codec.maxBytes(componentName) } else { 0 })
    val __boltffi_componentName_wire =     WireWriterPool.acquire(1 + __boltffi_componentName_size)
    val __boltffi_componentName_writer = __boltffi_componentName_wire.writer
    // writeOptionalValue gets the nullable name, and resIdWriteComponent receives only a non-null
    // item, which it writes as a plain string.
    __boltffi_componentName_writer.writeOptionalValue(componentName) { __boltffi_componentName_item_writer, __boltffi_componentName_item -> resIdWriteComponent(__boltffi_componentName_item_writer, __boltffi_componentName_item) }
    // Each required string gets its own buffer with a capacity of 4 plus the maxBytes bound of its
    // text, the same sizing the component gets when present.
    val __boltffi_resType_wire =     WireWriterPool.acquire(4 + Utf8Codec.maxBytes(resType))
    val __boltffi_resType_writer = __boltffi_resType_wire.writer
    __boltffi_resType_writer.writeString(resType)
    val __boltffi_resName_wire =     WireWriterPool.acquire(4 + Utf8Codec.maxBytes(resName))
    val __boltffi_resName_writer = __boltffi_resName_wire.writer
    __boltffi_resName_writer.writeString(resName)
    // The inner try converts error buffers thrown by the native call or by decoding. The finally
    // around it closes all three wires whether the call returned or threw.
    try {
    // A null reply buffer is raised as IllegalStateException, which the
    // BoltFfiErrorBufferException handlers below do not catch, so it reaches the caller unchanged.
    return try {
        (Native.boltffi_function_solvotix_patcher_bridge_apk_resources_res_id(__boltffi_componentName_wire.directBuffer(), __boltffi_componentName_wire.size(), __boltffi_resType_wire.directBuffer(), __boltffi_resType_wire.size(), __boltffi_resName_wire.directBuffer(), __boltffi_resName_wire.size()) ?: throw IllegalStateException("null buffer returned")).let { encoded ->
            val reader = WireReader(encoded)
            // The reader determines whether a value is present; when one is, resIdReadResult reads
            // it as an unsigned 32-bit integer.
            reader.readOptionalValue { _readerOpt -> resIdReadResult(_readerOpt) }
        }
    } catch (boltffiError: BoltFfiErrorBufferException) {
        // The error payload is decoded as a single string, which becomes the FfiException message.
        throw FfiException(WireReader(boltffiError.bytes).readString())
    }
    } finally {
        // Closing happens only after the reply is fully decoded, because the return value is
        // computed inside the try that this finally guards.
        __boltffi_componentName_wire.close()
        __boltffi_resType_wire.close()
        __boltffi_resName_wire.close()
    }
    } catch (error: BoltFfiErrorBufferException) {
        // The outer handler covers the encoding steps before the native call and converts an error
        // buffer thrown there the same way the inner handler does.
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Uses the same encoding as resId, but the native function returns a Boolean directly, so there is
 * no reply buffer to null-check or decode.
 */
fun resExists(componentName: String?, resType: String, resName: String): Boolean {
    try {
    val __boltffi_componentName_size = (if (componentName != null) { 4 + Utf8Codec.maxBytes(componentName) } else { 0 })
    val __boltffi_componentName_wire =     WireWriterPool.acquire(1 + __boltffi_componentName_size)
    val __boltffi_componentName_writer = __boltffi_componentName_wire.writer
    __boltffi_componentName_writer.writeOptionalValue(componentName) { __boltffi_componentName_item_writer, __boltffi_componentName_item -> resExistsWriteComponent(__boltffi_componentName_item_writer, __boltffi_componentName_item) }
    val __boltffi_resType_wire =     WireWriterPool.acquire(4 + Utf8Codec.maxBytes(resType))
    val __boltffi_resType_writer = __boltffi_resType_wire.writer
    __boltffi_resType_writer.writeString(resType)
    val __boltffi_resName_wire =     WireWriterPool.acquire(4 + Utf8Codec.maxBytes(resName))
    val __boltffi_resName_writer = __boltffi_resName_wire.writer
    __boltffi_resName_writer.writeString(resName)
    try {
    return try {
        // Arguments go as pointer and length pairs in the fixed order component, type, name;
        // reordering the buffers here would hand native code the wrong strings.
        Native.boltffi_function_solvotix_patcher_bridge_apk_resources_res_exists(__boltffi_componentName_wire.directBuffer(), __boltffi_componentName_wire.size(), __boltffi_resType_wire.directBuffer(), __boltffi_resType_wire.size(), __boltffi_resName_wire.directBuffer(), __boltffi_resName_wire.size())
    } catch (boltffiError: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(boltffiError.bytes).readString())
    }
    } finally {
        __boltffi_componentName_wire.close()
        __boltffi_resType_wire.close()
        __boltffi_resName_wire.close()
    }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Reads the string stored under name. Only two buffers are built because no type argument is sent,
 * and the reply is an optional string decoded by resGetStringReadResult.
 */
fun resGetString(componentName: String?, name: String): String? {
    try {
    val __boltffi_componentName_size = (if (componentName != null) { 4 + Utf8Codec.maxBytes(componentName) } else { 0 })
    val __boltffi_componentName_wire =     WireWriterPool.acquire(1 + __boltffi_componentName_size)
    val __boltffi_componentName_writer = __boltffi_componentName_wire.writer
    __boltffi_componentName_writer.writeOptionalValue(componentName) { __boltffi_componentName_item_writer, __boltffi_componentName_item -> resGetStringWriteComponent(__boltffi_componentName_item_writer, __boltffi_componentName_item) }
    val __boltffi_name_wire =     WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
    val __boltffi_name_writer = __boltffi_name_wire.writer
    __boltffi_name_writer.writeString(name)
    try {
    return try {
        (Native.boltffi_function_solvotix_patcher_bridge_apk_resources_res_get_string(__boltffi_componentName_wire.directBuffer(), __boltffi_componentName_wire.size(), __boltffi_name_wire.directBuffer(), __boltffi_name_wire.size()) ?: throw IllegalStateException("null buffer returned")).let { encoded ->
            val reader = WireReader(encoded)
            // A missing value yields null, and a present one is read as a string.
            reader.readOptionalValue { _readerOpt -> resGetStringReadResult(_readerOpt) }
        }
    } catch (boltffiError: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(boltffiError.bytes).readString())
    }
    } finally {
        __boltffi_componentName_wire.close()
        __boltffi_name_wire.close()
    }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Sends name and value to the native setter and returns its Boolean. The value gets a third
 * buffer, so all three wires must be closed in the finally block.
 */
fun resSetString(componentName: String?, name: String, value: String): Boolean {
    try {
    val __boltffi_componentName_size = (if (componentName != null) { 4 + Utf8Codec.maxBytes(componentName) } else { 0 })
    val __boltffi_componentName_wire =     WireWriterPool.acquire(1 + __boltffi_componentName_size)
    val __boltffi_componentName_writer = __boltffi_componentName_wire.writer
    __boltffi_componentName_writer.writeOptionalValue(componentName) { __boltffi_componentName_item_writer, __boltffi_componentName_item -> resSetStringWriteComponent(__boltffi_componentName_item_writer, __boltffi_componentName_item) }
    val __boltffi_name_wire =     WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
    val __boltffi_name_writer = __boltffi_name_wire.writer
    __boltffi_name_writer.writeString(name)
    val __boltffi_value_wire =     WireWriterPool.acquire(4 + Utf8Codec.maxBytes(value))
    val __boltffi_value_writer = __boltffi_value_wire.writer
    __boltffi_value_writer.writeString(value)
    try {
    return try {
        // No reply buffer is involved, so the Boolean returned by native code is the function's
        // result as is.
        Native.boltffi_function_solvotix_patcher_bridge_apk_resources_res_set_string(__boltffi_componentName_wire.directBuffer(), __boltffi_componentName_wire.size(), __boltffi_name_wire.directBuffer(), __boltffi_name_wire.size(), __boltffi_value_wire.directBuffer(), __boltffi_value_wire.size())
    } catch (boltffiError: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(boltffiError.bytes).readString())
    }
    } finally {
        __boltffi_componentName_wire.close()
        __boltffi_name_wire.close()
        __boltffi_value_wire.close()
    }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Only the component is buffered; the id goes to native code as an Int through UInt.toInt, which
 * keeps the same 32 bits, so 0x80000000u is passed as -2147483648.
 */
fun resGetStringById(componentName: String?, resId: UInt): String? {
    try {
    val __boltffi_componentName_size = (if (componentName != null) { 4 + Utf8Codec.maxBytes(componentName) } else { 0 })
    val __boltffi_componentName_wire =     WireWriterPool.acquire(1 + __boltffi_componentName_size)
    val __boltffi_componentName_writer = __boltffi_componentName_wire.writer
    __boltffi_componentName_writer.writeOptionalValue(componentName) { __boltffi_componentName_item_writer, __boltffi_componentName_item -> resGetStringByIdWriteComponent(__boltffi_componentName_item_writer, __boltffi_componentName_item) }
    try {
    return try {
        (Native.boltffi_function_solvotix_patcher_bridge_apk_resources_res_get_string_by_id(__boltffi_componentName_wire.directBuffer(), __boltffi_componentName_wire.size(), resId.toInt()) ?: throw IllegalStateException("null buffer returned")).let { encoded ->
            val reader = WireReader(encoded)
            // The reply is an optional string decoded by resGetStringByIdReadResult, giving null
            // when no value is present.
            reader.readOptionalValue { _readerOpt -> resGetStringByIdReadResult(_readerOpt) }
        }
    } catch (boltffiError: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(boltffiError.bytes).readString())
    }
    } finally {
        // Only one wire was acquired in this function, so only one is closed.
        __boltffi_componentName_wire.close()
    }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Combines the id passing of resGetStringById with a buffered value string and returns the native
 * Boolean. Two wires are acquired, and both are closed in the finally block.
 */
fun resSetStringById(componentName: String?, resId: UInt, value: String): Boolean {
    try {
    val __boltffi_componentName_size = (if (componentName != null) { 4 + Utf8Codec.maxBytes(componentName) } else { 0 })
    val __boltffi_componentName_wire =     WireWriterPool.acquire(1 + __boltffi_componentName_size)
    val __boltffi_componentName_writer = __boltffi_componentName_wire.writer
    __boltffi_componentName_writer.writeOptionalValue(componentName) { __boltffi_componentName_item_writer, __boltffi_componentName_item -> resSetStringByIdWriteComponent(__boltffi_componentName_item_writer, __boltffi_componentName_item) }
    val __boltffi_value_wire =     WireWriterPool.acquire(4 + Utf8Codec.maxBytes(value))
    val __boltffi_value_writer = __boltffi_value_wire.writer
    __boltffi_value_writer.writeString(value)
    try {
    return try {
        // The raw id Int sits between the component pair and the value pair, matching the native
        // parameter order.
        Native.boltffi_function_solvotix_patcher_bridge_apk_resources_res_set_string_by_id(__boltffi_componentName_wire.directBuffer(), __boltffi_componentName_wire.size(), resId.toInt(), __boltffi_value_wire.directBuffer(), __boltffi_value_wire.size())
    } catch (boltffiError: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(boltffiError.bytes).readString())
    }
    } finally {
        __boltffi_componentName_wire.close()
        __boltffi_value_wire.close()
    }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Sends component, type, name, value and qualifiers to the native add entry point and returns the
 * decoded optional UInt. This is the widest call: five buffers passed as ten pointer and size
 * arguments.
 */
fun resAddIn(componentName: String?, resType: String, name: String, value: String, qualifiers: String): UInt? {
    try {
    val __boltffi_componentName_size = (if (componentName != null) { 4 + Utf8Codec.maxBytes(componentName) } else { 0 })
    val __boltffi_componentName_wire =     WireWriterPool.acquire(1 + __boltffi_componentName_size)
    val __boltffi_componentName_writer = __boltffi_componentName_wire.writer
    __boltffi_componentName_writer.writeOptionalValue(componentName) { __boltffi_componentName_item_writer, __boltffi_componentName_item -> resAddInWriteComponent(__boltffi_componentName_item_writer, __boltffi_componentName_item) }
    val __boltffi_resType_wire =     WireWriterPool.acquire(4 + Utf8Codec.maxBytes(resType))
    val __boltffi_resType_writer = __boltffi_resType_wire.writer
    __boltffi_resType_writer.writeString(resType)
    val __boltffi_name_wire =     WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
    val __boltffi_name_writer = __boltffi_name_wire.writer
    __boltffi_name_writer.writeString(name)
    val __boltffi_value_wire =     WireWriterPool.acquire(4 + Utf8Codec.maxBytes(value))
    val __boltffi_value_writer = __boltffi_value_wire.writer
    __boltffi_value_writer.writeString(value)
    // qualifiers is a required String and is always encoded; only the component name may be null.
    val __boltffi_qualifiers_wire =     WireWriterPool.acquire(4 + Utf8Codec.maxBytes(qualifiers))
    val __boltffi_qualifiers_writer = __boltffi_qualifiers_wire.writer
    __boltffi_qualifiers_writer.writeString(qualifiers)
    try {
    return try {
        (Native.boltffi_function_solvotix_patcher_bridge_apk_resources_res_add_in(__boltffi_componentName_wire.directBuffer(), __boltffi_componentName_wire.size(), __boltffi_resType_wire.directBuffer(), __boltffi_resType_wire.size(), __boltffi_name_wire.directBuffer(), __boltffi_name_wire.size(), __boltffi_value_wire.directBuffer(), __boltffi_value_wire.size(), __boltffi_qualifiers_wire.directBuffer(), __boltffi_qualifiers_wire.size()) ?: throw IllegalStateException("null buffer returned")).let { encoded ->
            val reader = WireReader(encoded)
            // The reply is decoded like resId's, as an optional unsigned 32-bit integer.
            reader.readOptionalValue { _readerOpt -> resAddInReadResult(_readerOpt) }
        }
    } catch (boltffiError: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(boltffiError.bytes).readString())
    }
    } finally {
        // All five wires are closed in the order they were acquired, after the reply has been
        // decoded.
        __boltffi_componentName_wire.close()
        __boltffi_resType_wire.close()
        __boltffi_name_wire.close()
        __boltffi_value_wire.close()
        __boltffi_qualifiers_wire.close()
    }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Sends the component and name to the native add-id entry point and returns the decoded optional
 * UInt, using two buffers.
 */
fun resAddId(componentName: String?, name: String): UInt? {
    try {
    val __boltffi_componentName_size = (if (componentName != null) { 4 + Utf8Codec.maxBytes(componentName) } else { 0 })
    val __boltffi_componentName_wire =     WireWriterPool.acquire(1 + __boltffi_componentName_size)
    val __boltffi_componentName_writer = __boltffi_componentName_wire.writer
    __boltffi_componentName_writer.writeOptionalValue(componentName) { __boltffi_componentName_item_writer, __boltffi_componentName_item -> resAddIdWriteComponent(__boltffi_componentName_item_writer, __boltffi_componentName_item) }
    val __boltffi_name_wire =     WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
    val __boltffi_name_writer = __boltffi_name_wire.writer
    __boltffi_name_writer.writeString(name)
    try {
    return try {
        (Native.boltffi_function_solvotix_patcher_bridge_apk_resources_res_add_id(__boltffi_componentName_wire.directBuffer(), __boltffi_componentName_wire.size(), __boltffi_name_wire.directBuffer(), __boltffi_name_wire.size()) ?: throw IllegalStateException("null buffer returned")).let { encoded ->
            val reader = WireReader(encoded)
            // A present value is read by resAddIdReadResult as an unsigned 32-bit integer; an
            // absent one gives null.
            reader.readOptionalValue { _readerOpt -> resAddIdReadResult(_readerOpt) }
        }
    } catch (boltffiError: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(boltffiError.bytes).readString())
    }
    } finally {
        __boltffi_componentName_wire.close()
        __boltffi_name_wire.close()
    }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Each function has its own write and read helpers. Every write helper writes the component name
 * as a plain string and every read helper reads one value, so changing one function's wire form
 * means editing only its helpers.
 */
private fun resIdWriteComponent(componentNameWriter: WireWriter, value: String) {
    componentNameWriter.writeString(value)
}

/**
 * Reads the present value of resId's optional reply as an unsigned 32-bit integer.
 */
private fun resIdReadResult(reader: WireReader): UInt {
    return reader.readU32()
}

private fun resExistsWriteComponent(componentNameWriter: WireWriter, value: String) {
    componentNameWriter.writeString(value)
}

private fun resGetStringWriteComponent(componentNameWriter: WireWriter, value: String) {
    componentNameWriter.writeString(value)
}

/**
 * Reads the present value of resGetString's reply as a string.
 */
private fun resGetStringReadResult(reader: WireReader): String {
    return reader.readString()
}

private fun resSetStringWriteComponent(componentNameWriter: WireWriter, value: String) {
    componentNameWriter.writeString(value)
}

private fun resGetStringByIdWriteComponent(componentNameWriter: WireWriter, value: String) {
    componentNameWriter.writeString(value)
}

/**
 * Reads the present value of resGetStringById's reply as a string.
 */
private fun resGetStringByIdReadResult(reader: WireReader): String {
    return reader.readString()
}

private fun resSetStringByIdWriteComponent(componentNameWriter: WireWriter, value: String) {
    componentNameWriter.writeString(value)
}

private fun resAddInWriteComponent(componentNameWriter: WireWriter, value: String) {
    componentNameWriter.writeString(value)
}

/**
 * Reads the present value of resAddIn's reply as an unsigned 32-bit integer.
 */
private fun resAddInReadResult(reader: WireReader): UInt {
    return reader.readU32()
}

private fun resAddIdWriteComponent(componentNameWriter: WireWriter, value: String) {
    componentNameWriter.writeString(value)
}

/**
 * Reads the present value of resAddId's reply as an unsigned 32-bit integer.
 */
private fun resAddIdReadResult(reader: WireReader): UInt {
    return reader.readU32()
}
