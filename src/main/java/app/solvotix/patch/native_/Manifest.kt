/*
 * Exposes reads and edits of manifest values, picked by an optional component name, as plain
 * Kotlin functions over native entry points. Each function builds a lambda that does the whole
 * job. It encodes the component as an optional string and each further string argument into a
 * writer of its own. It then calls one Native function with each writer's direct buffer and size,
 * followed by any scalar argument. Getters decode the returned buffer with WireReader, and every
 * writer is closed in a finally block. No Kotlin state is kept between calls: each call acquires,
 * uses and closes its own writers, so the functions may be called in any order as far as this code
 * goes.
 */
package app.solvotix.patch.native_

import app.solvotix.patch.types.Utf8Codec
import app.solvotix.patch.types.WireReader
import app.solvotix.patch.types.WireWriterPool

// Manifest bridge functions: arguments are encoded into pooled wire buffers, handed to the
// native patcher, and native error buffers are rethrown as FfiException.

public fun manifestVersionCode(component: String?): Int? {

        // The encode, native call and decode steps sit in a lambda that is invoked inside the try
        // below, so one catch covers a BoltFfiErrorBufferException from any of them. The requested
        // capacity is 1 for the optional marker, plus 4 and Utf8Codec.maxBytes(component) when the
        // component is non-null; a null component asks for exactly 1.
        val manifestVersionCode_bridgeCall_0 = { 
            val manifestVersionCode_bridgeIn_component_0 = component
            val manifestVersionCode_bridgeRead_function_readerOut_0 = WireWriterPool.acquire(1 + (manifestVersionCode_bridgeIn_component_0?.let { value -> 4 + Utf8Codec.maxBytes(value) } ?: 0))

            val manifestVersionCode_bridgeRead_function_writer_0 = manifestVersionCode_bridgeRead_function_readerOut_0.writer
            manifestVersionCode_bridgeRead_function_writer_0.writeOptionalValue(manifestVersionCode_bridgeIn_component_0) { w, value -> w.writeString(value) }
            try {
                // Only the writer's direct buffer and its size() cross into native code. The
                // result comes back as a nullable buffer that must be decoded before use.
                val status = Native.boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_version_code(manifestVersionCode_bridgeRead_function_readerOut_0.directBuffer(), manifestVersionCode_bridgeRead_function_readerOut_0.size())
                // Absence of a version code is carried inside the buffer, not by a null buffer. A
                // null here therefore throws IllegalStateException, which the catch below lets
                // pass because it only handles BoltFfiErrorBufferException.
                val result = status ?: throw IllegalStateException("null buffer returned")
                
                // The reader starts at the beginning of the returned buffer and reads exactly one
                // optional value from it.
                val reader = WireReader(result)
                // readOptionalI32 yields Int?, which matches the declared return type. As the
                // lambda's last expression it becomes the lambda's value, and the outer try
                // returns that value.
                reader.readOptionalI32()
            } finally {
                // This runs whether the native call returns, yields a null buffer or throws, so
                // the writer is closed before any result or exception leaves the lambda.
                manifestVersionCode_bridgeRead_function_readerOut_0.close()
            }
        }
        // Invoking the lambda here, rather than defining its body inline, keeps the error
        // translation in one place for the whole bridge call.
        try {
            return manifestVersionCode_bridgeCall_0()
        } catch (boltffi_error: BoltFfiErrorBufferException) {
            // The error bytes are decoded as one string, which becomes the FfiException message.
            // Exceptions of any other type, including the IllegalStateException raised for a null
            // buffer, propagate unchanged.
            val wrappedError = WireReader(boltffi_error.bytes).readString()
            throw FfiException(wrappedError)
        }
}
/**
 * Follows the same path as manifestVersionCode, except that the result is an optional string
 * rather than an optional Int.
 */
public fun manifestVersionName(component: String?): String? {

        val manifestVersionName_bridgeCall_0 = { 
            val manifestVersionName_bridgeIn_component_0 = component
            val manifestVersionName_bridgeRead_function_readerOut_0 = WireWriterPool.acquire(1 + (manifestVersionName_bridgeIn_component_0?.let { value -> 4 + Utf8Codec.maxBytes(value) } ?: 0))

            val manifestVersionName_bridgeRead_function_writer_0 = manifestVersionName_bridgeRead_function_readerOut_0.writer
            manifestVersionName_bridgeRead_function_writer_0.writeOptionalValue(manifestVersionName_bridgeIn_component_0) { w, value -> w.writeString(value) }
            try {
                // The component is the only argument, so a single writer's buffer and size are
                // passed.
                val status = Native.boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_version_name(manifestVersionName_bridgeRead_function_readerOut_0.directBuffer(), manifestVersionName_bridgeRead_function_readerOut_0.size())
                val result = status ?: throw IllegalStateException("null buffer returned")
                
                val reader = WireReader(result)
                // readOptionalValue takes a decoder for the inner value, here readString. The
                // lambda parameter shadows the outer reader of the same name, and the call
                // produces the String? that the function returns.
                reader.readOptionalValue { reader -> reader.readString() }
            } finally {
                // This is the single close for the single writer acquired above.
                manifestVersionName_bridgeRead_function_readerOut_0.close()
            }
        }
        try {
            return manifestVersionName_bridgeCall_0()
        } catch (boltffi_error: BoltFfiErrorBufferException) {
            // The error path is identical to the getter above, so callers see the same
            // FfiException type from every function here.
            val wrappedError = WireReader(boltffi_error.bytes).readString()
            throw FfiException(wrappedError)
        }
}
/**
 * Decodes an optional unsigned 32-bit value as UInt?, the same type that manifestSetMinSdk takes
 * as input.
 */
public fun manifestMinSdkVersion(component: String?): UInt? {

        val manifestMinSdkVersion_bridgeCall_0 = { 
            val manifestMinSdkVersion_bridgeIn_component_0 = component
            val manifestMinSdkVersion_bridgeRead_function_readerOut_0 = WireWriterPool.acquire(1 + (manifestMinSdkVersion_bridgeIn_component_0?.let { value -> 4 + Utf8Codec.maxBytes(value) } ?: 0))

            val manifestMinSdkVersion_bridgeRead_function_writer_0 = manifestMinSdkVersion_bridgeRead_function_readerOut_0.writer
            manifestMinSdkVersion_bridgeRead_function_writer_0.writeOptionalValue(manifestMinSdkVersion_bridgeIn_component_0) { w, value -> w.writeString(value) }
            try {
                // Only the encoded component is passed. The unsigned result is produced entirely
                // from the returned buffer.
                val status = Native.boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_min_sdk_version(manifestMinSdkVersion_bridgeRead_function_readerOut_0.directBuffer(), manifestMinSdkVersion_bridgeRead_function_readerOut_0.size())
                val result = status ?: throw IllegalStateException("null buffer returned")
                
                val reader = WireReader(result)
                // readOptionalU32 returns UInt? directly, so no Int-to-UInt conversion is needed
                // on this path.
                reader.readOptionalU32()
            } finally {
                // The writer is closed even when decoding throws, because the read happens inside
                // the try.
                manifestMinSdkVersion_bridgeRead_function_readerOut_0.close()
            }
        }
        try {
            return manifestMinSdkVersion_bridgeCall_0()
        } catch (boltffi_error: BoltFfiErrorBufferException) {
            val wrappedError = WireReader(boltffi_error.bytes).readString()
            throw FfiException(wrappedError)
        }
}
/**
 * Has the same shape as manifestVersionName: an optional component goes in and an optional string
 * is decoded from the returned buffer.
 */
public fun manifestSplitName(component: String?): String? {

        val manifestSplitName_bridgeCall_0 = { 
            val manifestSplitName_bridgeIn_component_0 = component
            val manifestSplitName_bridgeRead_function_readerOut_0 = WireWriterPool.acquire(1 + (manifestSplitName_bridgeIn_component_0?.let { value -> 4 + Utf8Codec.maxBytes(value) } ?: 0))

            val manifestSplitName_bridgeRead_function_writer_0 = manifestSplitName_bridgeRead_function_readerOut_0.writer
            manifestSplitName_bridgeRead_function_writer_0.writeOptionalValue(manifestSplitName_bridgeIn_component_0) { w, value -> w.writeString(value) }
            try {
                val status = Native.boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_split_name(manifestSplitName_bridgeRead_function_readerOut_0.directBuffer(), manifestSplitName_bridgeRead_function_readerOut_0.size())
                // A null buffer is an error here, never a null split name; a null name can only
                // come from the optional marker inside the buffer.
                val result = status ?: throw IllegalStateException("null buffer returned")
                
                val reader = WireReader(result)
                // readString runs only through readOptionalValue, so the result's type is String?.
                reader.readOptionalValue { reader -> reader.readString() }
            } finally {
                manifestSplitName_bridgeRead_function_readerOut_0.close()
            }
        }
        try {
            return manifestSplitName_bridgeCall_0()
        } catch (boltffi_error: BoltFfiErrorBufferException) {
            val wrappedError = WireReader(boltffi_error.bytes).readString()
            throw FfiException(wrappedError)
        }
}
/**
 * Only string arguments go through writers. The Int code is passed to the native entry as a plain
 * argument, so only one writer is acquired even though there are two parameters.
 */
public fun manifestSetVersionCode(component: String?, code: Int) {

        val manifestSetVersionCode_bridgeCall_0 = { 
            val manifestSetVersionCode_bridgeIn_component_0 = component
            val manifestSetVersionCode_bridgeIn_code_0 = code
            val manifestSetVersionCode_bridgeRead_function_readerOut_0 = WireWriterPool.acquire(1 + (manifestSetVersionCode_bridgeIn_component_0?.let { value -> 4 + Utf8Codec.maxBytes(value) } ?: 0))

            val manifestSetVersionCode_bridgeRead_function_writer_0 = manifestSetVersionCode_bridgeRead_function_readerOut_0.writer
            manifestSetVersionCode_bridgeRead_function_writer_0.writeOptionalValue(manifestSetVersionCode_bridgeIn_component_0) { w, value -> w.writeString(value) }
            try {
                // The code travels unencoded as the last argument, after the component's buffer
                // and size.
                val status = Native.boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_set_version_code(manifestSetVersionCode_bridgeRead_function_readerOut_0.directBuffer(), manifestSetVersionCode_bridgeRead_function_readerOut_0.size(), manifestSetVersionCode_bridgeIn_code_0)
                // The native return value becomes the lambda's value, but the outer call ignores
                // it, so the function returns Unit. There is also no null check here, unlike in
                // the getters.
                status
            } finally {
                // This close runs even when the native call throws, so the writer is closed before
                // the exception reaches the outer catch.
                manifestSetVersionCode_bridgeRead_function_readerOut_0.close()
            }
        }
        try {
            // The call's value is discarded; success is signalled only by the absence of an
            // exception.
            manifestSetVersionCode_bridgeCall_0()
        } catch (boltffi_error: BoltFfiErrorBufferException) {
            val wrappedError = WireReader(boltffi_error.bytes).readString()
            throw FfiException(wrappedError)
        }
}
/**
 * Two string arguments mean two writers. The component is written as an optional value, and the
 * name is written as a plain string sized 4 + Utf8Codec.maxBytes(name).
 */
public fun manifestSetVersionName(component: String?, name: String) {

        val manifestSetVersionName_bridgeCall_0 = { 
            val manifestSetVersionName_bridgeIn_component_0 = component
            val manifestSetVersionName_bridgeIn_name_0 = name
            val manifestSetVersionName_bridgeRead_function_readerOut_0 = WireWriterPool.acquire(1 + (manifestSetVersionName_bridgeIn_component_0?.let { value -> 4 + Utf8Codec.maxBytes(value) } ?: 0))

            val manifestSetVersionName_bridgeRead_function_writer_0 = manifestSetVersionName_bridgeRead_function_readerOut_0.writer
            manifestSetVersionName_bridgeRead_function_writer_0.writeOptionalValue(manifestSetVersionName_bridgeIn_component_0) { w, value -> w.writeString(value) }
            val manifestSetVersionName_bridgeRead_function_readerOut_1 = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(manifestSetVersionName_bridgeIn_name_0))

            val manifestSetVersionName_bridgeRead_function_writer_1 = manifestSetVersionName_bridgeRead_function_readerOut_1.writer
            manifestSetVersionName_bridgeRead_function_writer_1.writeString(manifestSetVersionName_bridgeIn_name_0)
            try {
                // Buffers go in parameter order as buffer/size pairs: the component first, then
                // the name. Swapping them would hand the native side the wrong encoding for each
                // parameter.
                val status = Native.boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_set_version_name(manifestSetVersionName_bridgeRead_function_readerOut_0.directBuffer(), manifestSetVersionName_bridgeRead_function_readerOut_0.size(), manifestSetVersionName_bridgeRead_function_readerOut_1.directBuffer(), manifestSetVersionName_bridgeRead_function_readerOut_1.size())
                status
            } finally {
                // Both writers are closed in the order they were acquired, and this happens after
                // the native call whether it returns or throws.
                manifestSetVersionName_bridgeRead_function_readerOut_0.close()
                manifestSetVersionName_bridgeRead_function_readerOut_1.close()
            }
        }
        try {
            manifestSetVersionName_bridgeCall_0()
        } catch (boltffi_error: BoltFfiErrorBufferException) {
            val wrappedError = WireReader(boltffi_error.bytes).readString()
            throw FfiException(wrappedError)
        }
}
/**
 * The writer holds only the component. The sdk value is passed as a scalar after the component's
 * buffer and size.
 */
public fun manifestSetMinSdk(component: String?, sdk: UInt) {

        val manifestSetMinSdk_Qn1smSk_bridgeCall_0 = { 
            val manifestSetMinSdk_Qn1smSk_bridgeIn_component_0 = component
            val manifestSetMinSdk_Qn1smSk_bridgeIn_sdk_0 = sdk
            val manifestSetMinSdk_Qn1smSk_bridgeRead_function_readerOut_0 = WireWriterPool.acquire(1 + (manifestSetMinSdk_Qn1smSk_bridgeIn_component_0?.let { value -> 4 + Utf8Codec.maxBytes(value) } ?: 0))

            val manifestSetMinSdk_Qn1smSk_bridgeRead_function_writer_0 = manifestSetMinSdk_Qn1smSk_bridgeRead_function_readerOut_0.writer
            manifestSetMinSdk_Qn1smSk_bridgeRead_function_writer_0.writeOptionalValue(manifestSetMinSdk_Qn1smSk_bridgeIn_component_0) { w, value -> w.writeString(value) }
            try {
                // toInt reinterprets the UInt bits. Values up to 2147483647u pass as the same
                // number, while larger ones arrive negative: for example 4294967295u becomes -1
                // and 2147483648u becomes -2147483648.
                val status = Native.boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_set_min_sdk(manifestSetMinSdk_Qn1smSk_bridgeRead_function_readerOut_0.directBuffer(), manifestSetMinSdk_Qn1smSk_bridgeRead_function_readerOut_0.size(), manifestSetMinSdk_Qn1smSk_bridgeIn_sdk_0.toInt())
                // The value is the native return, which the outer call discards just as in the
                // other setters.
                status
            } finally {
                manifestSetMinSdk_Qn1smSk_bridgeRead_function_readerOut_0.close()
            }
        }
        try {
            // Like the other setters, this returns Unit; any BoltFfiErrorBufferException is turned
            // into FfiException below.
            manifestSetMinSdk_Qn1smSk_bridgeCall_0()
        } catch (boltffi_error: BoltFfiErrorBufferException) {
            val wrappedError = WireReader(boltffi_error.bytes).readString()
            throw FfiException(wrappedError)
        }
}
/**
 * The component and the permission are encoded into two separate writers. The permission is
 * non-null, so it is written as a plain string rather than an optional one.
 */
public fun manifestAddPermission(component: String?, permission: String) {

        val manifestAddPermission_bridgeCall_0 = { 
            val manifestAddPermission_bridgeIn_component_0 = component
            val manifestAddPermission_bridgeIn_permission_0 = permission
            val manifestAddPermission_bridgeRead_function_readerOut_0 = WireWriterPool.acquire(1 + (manifestAddPermission_bridgeIn_component_0?.let { value -> 4 + Utf8Codec.maxBytes(value) } ?: 0))

            val manifestAddPermission_bridgeRead_function_writer_0 = manifestAddPermission_bridgeRead_function_readerOut_0.writer
            manifestAddPermission_bridgeRead_function_writer_0.writeOptionalValue(manifestAddPermission_bridgeIn_component_0) { w, value -> w.writeString(value) }
            val manifestAddPermission_bridgeRead_function_readerOut_1 = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(manifestAddPermission_bridgeIn_permission_0))

            val manifestAddPermission_bridgeRead_function_writer_1 = manifestAddPermission_bridgeRead_function_readerOut_1.writer
            manifestAddPermission_bridgeRead_function_writer_1.writeString(manifestAddPermission_bridgeIn_permission_0)
            try {
                // The argument order is the component buffer and size, then the permission buffer
                // and size, matching the order in which the writers were filled.
                val status = Native.boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_add_permission(manifestAddPermission_bridgeRead_function_readerOut_0.directBuffer(), manifestAddPermission_bridgeRead_function_readerOut_0.size(), manifestAddPermission_bridgeRead_function_readerOut_1.directBuffer(), manifestAddPermission_bridgeRead_function_readerOut_1.size())
                status
            } finally {
                // Both writers are closed on every path out of the native call, in the order they
                // were acquired.
                manifestAddPermission_bridgeRead_function_readerOut_0.close()
                manifestAddPermission_bridgeRead_function_readerOut_1.close()
            }
        }
        try {
            // The lambda runs once per call, so each permission added needs its own call and its
            // own pair of writers.
            manifestAddPermission_bridgeCall_0()
        } catch (boltffi_error: BoltFfiErrorBufferException) {
            val wrappedError = WireReader(boltffi_error.bytes).readString()
            throw FfiException(wrappedError)
        }
}
/**
 * Three writers are acquired, one for each string parameter, while the Int value bypasses
 * encoding. Each plain string writer is sized 4 plus Utf8Codec.maxBytes of that string.
 */
public fun manifestSetAttributeInt(component: String?, elementName: String, attrName: String, value: Int) {

        val manifestSetAttributeInt_bridgeCall_0 = { 
            val manifestSetAttributeInt_bridgeIn_component_0 = component
            val manifestSetAttributeInt_bridgeIn_elementName_0 = elementName
            val manifestSetAttributeInt_bridgeIn_attrName_0 = attrName
            val manifestSetAttributeInt_bridgeIn_value_0 = value
            val manifestSetAttributeInt_bridgeRead_function_readerOut_0 = WireWriterPool.acquire(1 + (manifestSetAttributeInt_bridgeIn_component_0?.let { value -> 4 + Utf8Codec.maxBytes(value) } ?: 0))

            val manifestSetAttributeInt_bridgeRead_function_writer_0 = manifestSetAttributeInt_bridgeRead_function_readerOut_0.writer
            manifestSetAttributeInt_bridgeRead_function_writer_0.writeOptionalValue(manifestSetAttributeInt_bridgeIn_component_0) { w, value -> w.writeString(value) }
            val manifestSetAttributeInt_bridgeRead_function_readerOut_1 = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(manifestSetAttributeInt_bridgeIn_elementName_0))

            val manifestSetAttributeInt_bridgeRead_function_writer_1 = manifestSetAttributeInt_bridgeRead_function_readerOut_1.writer
            manifestSetAttributeInt_bridgeRead_function_writer_1.writeString(manifestSetAttributeInt_bridgeIn_elementName_0)
            val manifestSetAttributeInt_bridgeRead_function_readerOut_2 = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(manifestSetAttributeInt_bridgeIn_attrName_0))

            val manifestSetAttributeInt_bridgeRead_function_writer_2 = manifestSetAttributeInt_bridgeRead_function_readerOut_2.writer
            manifestSetAttributeInt_bridgeRead_function_writer_2.writeString(manifestSetAttributeInt_bridgeIn_attrName_0)
            try {
                // The native argument order is component, elementName and attrName as buffer/size
                // pairs, then value as a raw Int last. Reordering any pair would pass mismatched
                // data.
                val status = Native.boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_set_attribute_int(manifestSetAttributeInt_bridgeRead_function_readerOut_0.directBuffer(), manifestSetAttributeInt_bridgeRead_function_readerOut_0.size(), manifestSetAttributeInt_bridgeRead_function_readerOut_1.directBuffer(), manifestSetAttributeInt_bridgeRead_function_readerOut_1.size(), manifestSetAttributeInt_bridgeRead_function_readerOut_2.directBuffer(), manifestSetAttributeInt_bridgeRead_function_readerOut_2.size(), manifestSetAttributeInt_bridgeIn_value_0)
                status
            } finally {
                // All three writers are closed in the order they were acquired, after the native
                // call finishes or throws.
                manifestSetAttributeInt_bridgeRead_function_readerOut_0.close()
                manifestSetAttributeInt_bridgeRead_function_readerOut_1.close()
                manifestSetAttributeInt_bridgeRead_function_readerOut_2.close()
            }
        }
        try {
            // As in the other setters, the lambda's value is discarded, and only a
            // BoltFfiErrorBufferException is translated.
            manifestSetAttributeInt_bridgeCall_0()
        } catch (boltffi_error: BoltFfiErrorBufferException) {
            val wrappedError = WireReader(boltffi_error.bytes).readString()
            throw FfiException(wrappedError)
        }
}
/**
 * The string counterpart of manifestSetAttributeInt. Here the value is also a string, so four
 * writers are needed instead of three plus a scalar.
 */
public fun manifestSetAttributeString(
    component: String?,
    elementName: String,
    attrName: String,
    value: String,
) {

        val manifestSetAttributeString_bridgeCall_0 = { 
            val manifestSetAttributeString_bridgeIn_component_0 = component
            val manifestSetAttributeString_bridgeIn_elementName_0 = elementName
            val manifestSetAttributeString_bridgeIn_attrName_0 = attrName
            val manifestSetAttributeString_bridgeIn_value_0 = value
            val manifestSetAttributeString_bridgeRead_function_readerOut_0 = WireWriterPool.acquire(1 + (manifestSetAttributeString_bridgeIn_component_0?.let { value -> 4 + Utf8Codec.maxBytes(value) } ?: 0))

            val manifestSetAttributeString_bridgeRead_function_writer_0 = manifestSetAttributeString_bridgeRead_function_readerOut_0.writer
            manifestSetAttributeString_bridgeRead_function_writer_0.writeOptionalValue(manifestSetAttributeString_bridgeIn_component_0) { w, value -> w.writeString(value) }
            val manifestSetAttributeString_bridgeRead_function_readerOut_1 = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(manifestSetAttributeString_bridgeIn_elementName_0))

            val manifestSetAttributeString_bridgeRead_function_writer_1 = manifestSetAttributeString_bridgeRead_function_readerOut_1.writer
            manifestSetAttributeString_bridgeRead_function_writer_1.writeString(manifestSetAttributeString_bridgeIn_elementName_0)
            val manifestSetAttributeString_bridgeRead_function_readerOut_2 = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(manifestSetAttributeString_bridgeIn_attrName_0))

            val manifestSetAttributeString_bridgeRead_function_writer_2 = manifestSetAttributeString_bridgeRead_function_readerOut_2.writer
            manifestSetAttributeString_bridgeRead_function_writer_2.writeString(manifestSetAttributeString_bridgeIn_attrName_0)
            val manifestSetAttributeString_bridgeRead_function_readerOut_3 = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(manifestSetAttributeString_bridgeIn_value_0))

            val manifestSetAttributeString_bridgeRead_function_writer_3 = manifestSetAttributeString_bridgeRead_function_readerOut_3.writer
            manifestSetAttributeString_bridgeRead_function_writer_3.writeString(manifestSetAttributeString_bridgeIn_value_0)
            try {
                // Four buffer/size pairs follow the parameter order (component, elementName,
                // attrName, value), with no scalar argument after them.
                val status = Native.boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_set_attribute_string(manifestSetAttributeString_bridgeRead_function_readerOut_0.directBuffer(), manifestSetAttributeString_bridgeRead_function_readerOut_0.size(), manifestSetAttributeString_bridgeRead_function_readerOut_1.directBuffer(), manifestSetAttributeString_bridgeRead_function_readerOut_1.size(), manifestSetAttributeString_bridgeRead_function_readerOut_2.directBuffer(), manifestSetAttributeString_bridgeRead_function_readerOut_2.size(), manifestSetAttributeString_bridgeRead_function_readerOut_3.directBuffer(), manifestSetAttributeString_bridgeRead_function_readerOut_3.size())
                status
            } finally {
                // Each of the four writers is closed in turn after the call, whether it returned
                // or threw.
                manifestSetAttributeString_bridgeRead_function_readerOut_0.close()
                manifestSetAttributeString_bridgeRead_function_readerOut_1.close()
                manifestSetAttributeString_bridgeRead_function_readerOut_2.close()
                manifestSetAttributeString_bridgeRead_function_readerOut_3.close()
            }
        }
        try {
            // Success returns Unit, and a native error buffer becomes an FfiException whose
            // message is decoded from that buffer.
            manifestSetAttributeString_bridgeCall_0()
        } catch (boltffi_error: BoltFfiErrorBufferException) {
            val wrappedError = WireReader(boltffi_error.bytes).readString()
            throw FfiException(wrappedError)
        }
}
/**
 * The parameter here is componentName rather than component, but it is encoded the same way, as an
 * optional string into one writer.
 */
public fun manifestGetDocument(componentName: String?): UInt? {

        val manifestGetDocument_bridgeCall_0 = { 
            val manifestGetDocument_bridgeIn_componentName_0 = componentName
            val manifestGetDocument_bridgeRead_function_readerOut_0 = WireWriterPool.acquire(1 + (manifestGetDocument_bridgeIn_componentName_0?.let { value -> 4 + Utf8Codec.maxBytes(value) } ?: 0))

            val manifestGetDocument_bridgeRead_function_writer_0 = manifestGetDocument_bridgeRead_function_readerOut_0.writer
            manifestGetDocument_bridgeRead_function_writer_0.writeOptionalValue(manifestGetDocument_bridgeIn_componentName_0) { w, value -> w.writeString(value) }
            try {
                // As in the other getters, only the encoded name crosses into native code, and a
                // nullable buffer is returned.
                val status = Native.boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_get_document(manifestGetDocument_bridgeRead_function_readerOut_0.directBuffer(), manifestGetDocument_bridgeRead_function_readerOut_0.size())
                // A null buffer throws IllegalStateException, which leaves the function unchanged
                // because the catch only handles BoltFfiErrorBufferException.
                val result = status ?: throw IllegalStateException("null buffer returned")
                
                val reader = WireReader(result)
                // The result is decoded as an optional u32, giving the UInt? that the function
                // returns.
                reader.readOptionalU32()
            } finally {
                // The single writer is closed after decoding, so the reader must finish with the
                // result before the lambda exits.
                manifestGetDocument_bridgeRead_function_readerOut_0.close()
            }
        }
        try {
            return manifestGetDocument_bridgeCall_0()
        } catch (boltffi_error: BoltFfiErrorBufferException) {
            // The error string is the only data taken from the error bytes, and it becomes the
            // FfiException message.
            val wrappedError = WireReader(boltffi_error.bytes).readString()
            throw FfiException(wrappedError)
        }
}
