/*
 * Exposes Kotlin functions that add a resource file from a path or from raw bytes, set a style,
 * and read or replace a named array, each by calling a matching native bridge function. Each
 * function first encodes most of its arguments into pooled wire buffers sized in advance. It then
 * passes each buffer's direct view and size to the native call and turns an error buffer from the
 * bridge into an FfiException carrying the decoded message. Every pooled buffer is closed in a
 * finally block. Setters return the native result as a UInt, while the two getters decode a
 * returned buffer into a list.
 */
package app.solvotix.patch.native_

import app.solvotix.patch.types.DirectVectorCodec
import app.solvotix.patch.types.ResourceScalar
import app.solvotix.patch.types.StyleItem
import app.solvotix.patch.types.Utf8Codec
import app.solvotix.patch.types.WireReader
import app.solvotix.patch.types.WireWriterPool

// Each argument is encoded into its own pooled wire buffer; the buffers are
// handed to the native bridge and released once the call has returned.

fun resAddFile(componentName: String?, resType: String, name: String, apkPath: String, qualifiers: String): UInt {
    // This outer try only catches BoltFfiErrorBufferException raised outside the inner native-call
    // try, such as while buffers are acquired or written. It decodes the message from the error
    // bytes the same way the inner handler does.
    try {
        // Capacity is 1 byte when componentName is null, and 1 + 4 + Utf8Codec.maxBytes when
        // present, so a name whose maxBytes is 30 reserves 35 bytes; encoding of the present value
        // is delegated to resAddFileWrite.
        val componentNameWire = WireWriterPool.acquire(if (componentName != null) 1 + 4 + Utf8Codec.maxBytes(componentName) else 1)
        componentNameWire.writer.writeOptionalValue(componentName) { writer, value -> resAddFileWrite(writer, value) }
        // Each required string reserves 4 bytes plus its maximum UTF-8 size, an upper bound rather
        // than the exact encoded length, which is why size() rather than the capacity is passed to
        // the bridge.
        val resTypeWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(resType))
        resTypeWire.writer.writeString(resType)
        val nameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
        nameWire.writer.writeString(name)
        val apkPathWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(apkPath))
        apkPathWire.writer.writeString(apkPath)
        val qualifiersWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(qualifiers))
        qualifiersWire.writer.writeString(qualifiers)
        // The try/finally opens only after all five buffers are filled, so the finally releases
        // them whether the native call returns normally or throws.
        try {
            val result = try {
                Native.boltffi_function_solvotix_patcher_bridge_apk_resource_files_res_add_file(
                    componentNameWire.directBuffer(), componentNameWire.size(),
                    resTypeWire.directBuffer(), resTypeWire.size(),
                    nameWire.directBuffer(), nameWire.size(),
                    apkPathWire.directBuffer(), apkPathWire.size(),
                    qualifiersWire.directBuffer(), qualifiersWire.size())
            } catch (error: BoltFfiErrorBufferException) {
                // The error payload is read as a single string, and only that message is kept in
                // the FfiException that replaces the bridge's exception.
                val reader = WireReader(error.bytes)
                throw run {
                    val message = reader.readString()
                    FfiException(message)
                }
            }
            // toUInt keeps the bit pattern, so a native -1 comes back as 4294967295 rather than
            // failing.
            return result.toUInt()
        } finally {
            // Closing follows acquisition order, and each buffer is closed exactly once on this
            // path, after the result has already been computed.
            componentNameWire.close()
            resTypeWire.close()
            nameWire.close()
            apkPathWire.close()
            qualifiersWire.close()
        }
    } catch (error: BoltFfiErrorBufferException) {
        throw WireReader(error.bytes).readString().let { FfiException(it) }
    }
}

/**
 * Takes the same arguments as resAddFile plus the file contents as bytes, which travel in their
 * own buffer placed between apkPath and qualifiers in the native argument order.
 */
fun resAddFileData(componentName: String?, resType: String, name: String, apkPath: String, data: ByteArray, qualifiers: String): UInt {
    try {
        val componentNameWire = WireWriterPool.acquire(if (componentName != null) 1 + 4 + Utf8Codec.maxBytes(componentName) else 1)
        // The optional encoding is delegated to resAddFileDataWrite, and the sizing rule matches
        // resAddFile: 1 byte for null, otherwise 1 + 4 + maxBytes.
        componentNameWire.writer.writeOptionalValue(componentName) { writer, value -> resAddFileDataWrite(writer, value) }
        val resTypeWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(resType))
        resTypeWire.writer.writeString(resType)
        val nameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
        nameWire.writer.writeString(name)
        val apkPathWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(apkPath))
        apkPathWire.writer.writeString(apkPath)
        // Byte payloads need no UTF-8 estimate, so a 100-byte array reserves exactly 104 bytes and
        // an empty array reserves 4.
        val dataWire = WireWriterPool.acquire(4 + data.size)
        dataWire.writer.writeBytes(data)
        val qualifiersWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(qualifiers))
        qualifiersWire.writer.writeString(qualifiers)
        try {
            val result = try {
                Native.boltffi_function_solvotix_patcher_bridge_apk_resource_files_res_add_file_data(
                    componentNameWire.directBuffer(), componentNameWire.size(),
                    resTypeWire.directBuffer(), resTypeWire.size(),
                    nameWire.directBuffer(), nameWire.size(),
                    apkPathWire.directBuffer(), apkPathWire.size(),
                    dataWire.directBuffer(), dataWire.size(),
                    qualifiersWire.directBuffer(), qualifiersWire.size())
            } catch (error: BoltFfiErrorBufferException) {
                val reader = WireReader(error.bytes)
                throw run {
                    val message = reader.readString()
                    FfiException(message)
                }
            }
            // Same bit-preserving conversion as in resAddFile; a negative native value maps to a
            // large UInt.
            return result.toUInt()
        } finally {
            componentNameWire.close()
            resTypeWire.close()
            nameWire.close()
            apkPathWire.close()
            dataWire.close()
            qualifiersWire.close()
        }
    } catch (error: BoltFfiErrorBufferException) {
        throw WireReader(error.bytes).readString().let { FfiException(it) }
    }
}

/**
 * Both componentName and parent are optional here, each getting its own marker-sized buffer when
 * null.
 */
fun resStyleSet(componentName: String?, name: String, parent: String?, items: List<StyleItem>): UInt {
    try {
        val componentNameWire = WireWriterPool.acquire(if (componentName != null) 1 + 4 + Utf8Codec.maxBytes(componentName) else 1)
        componentNameWire.writer.writeOptionalValue(componentName) { writer, value -> resStyleSetWrite(writer, value) }
        val nameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
        nameWire.writer.writeString(name)
        // A null parent costs a single byte; a present one follows the same 1 + 4 + maxBytes rule
        // as componentName, written through resStyleSetParentWrite.
        val parentWire = WireWriterPool.acquire(if (parent != null) 1 + 4 + Utf8Codec.maxBytes(parent) else 1)
        parentWire.writer.writeOptionalValue(parent) { writer, value -> resStyleSetParentWrite(writer, value) }
        // The fold adds each item's wireSize to 4, so two items of sizes 10 and 14 reserve 28
        // bytes, while an empty list reserves only 4 and still writes a zero count.
        val itemsWire = WireWriterPool.acquire(4 + items.fold(0) { total, item -> total + (item.wireSize()) })
        itemsWire.writer.writeSequence(items, items.size) { writer, item -> resStyleSetItemsWrite(writer, item) }
        try {
            val result = try {
                // Argument order matters: componentName, name, parent, items, each followed by its
                // encoded size.
                Native.boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_style_set(
                    componentNameWire.directBuffer(), componentNameWire.size(),
                    nameWire.directBuffer(), nameWire.size(),
                    parentWire.directBuffer(), parentWire.size(),
                    itemsWire.directBuffer(), itemsWire.size())
            } catch (error: BoltFfiErrorBufferException) {
                val reader = WireReader(error.bytes)
                throw run {
                    val message = reader.readString()
                    FfiException(message)
                }
            }
            return result.toUInt()
        } finally {
            componentNameWire.close()
            nameWire.close()
            parentWire.close()
            itemsWire.close()
        }
    } catch (error: BoltFfiErrorBufferException) {
        throw WireReader(error.bytes).readString().let { FfiException(it) }
    }
}

/**
 * Looks up a named array and returns its entries as strings decoded from a buffer the native side
 * returns.
 */
fun resArrayGet(componentName: String?, name: String): List<String> {
    try {
        val componentNameWire = WireWriterPool.acquire(if (componentName != null) 1 + 4 + Utf8Codec.maxBytes(componentName) else 1)
        componentNameWire.writer.writeOptionalValue(componentName) { writer, value -> resArrayGetWrite(writer, value) }
        val nameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
        nameWire.writer.writeString(name)
        try {
            val returnBuffer = try {
                Native.boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_array_get(
                    componentNameWire.directBuffer(), componentNameWire.size(),
                    nameWire.directBuffer(), nameWire.size())
            } catch (error: BoltFfiErrorBufferException) {
                val reader = WireReader(error.bytes)
                throw run {
                    val message = reader.readString()
                    FfiException(message)
                }
            }
            // A null buffer raises IllegalStateException with "null buffer returned", which is not
            // converted to FfiException because neither catch handles that type.
            checkNotNull(returnBuffer) { "null buffer returned" }
            // The return expression is evaluated before the finally runs, so decoding through
            // resArrayGetRead finishes while the pooled argument buffers are still open.
            return WireReader(returnBuffer).readSequence { reader -> resArrayGetRead(reader) }
        } finally {
            componentNameWire.close()
            nameWire.close()
        }
    } catch (error: BoltFfiErrorBufferException) {
        throw WireReader(error.bytes).readString().let { FfiException(it) }
    }
}

/**
 * Mirrors resArrayGet, but each element is decoded as a ResourceScalar through
 * resArrayValuesGetRead.
 */
fun resArrayValuesGet(componentName: String?, name: String): List<ResourceScalar> {
    try {
        val componentNameWire = WireWriterPool.acquire(if (componentName != null) 1 + 4 + Utf8Codec.maxBytes(componentName) else 1)
        componentNameWire.writer.writeOptionalValue(componentName) { writer, value -> resArrayValuesGetWrite(writer, value) }
        val nameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
        nameWire.writer.writeString(name)
        try {
            val returnBuffer = try {
                Native.boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_array_values_get(
                    componentNameWire.directBuffer(), componentNameWire.size(),
                    nameWire.directBuffer(), nameWire.size())
            } catch (error: BoltFfiErrorBufferException) {
                val reader = WireReader(error.bytes)
                throw run {
                    val message = reader.readString()
                    FfiException(message)
                }
            }
            // Same null-buffer check as resArrayGet, surfacing as IllegalStateException rather
            // than FfiException.
            checkNotNull(returnBuffer) { "null buffer returned" }
            return WireReader(returnBuffer).readSequence { reader -> resArrayValuesGetRead(reader) }
        } finally {
            componentNameWire.close()
            nameWire.close()
        }
    } catch (error: BoltFfiErrorBufferException) {
        throw WireReader(error.bytes).readString().let { FfiException(it) }
    }
}

/**
 * Only componentName and name go through the wire pool; values are laid out separately for the
 * native call.
 */
fun resArrayValuesSet(componentName: String?, name: String, values: List<ResourceScalar>): UInt {
    try {
        val componentNameWire = WireWriterPool.acquire(if (componentName != null) 1 + 4 + Utf8Codec.maxBytes(componentName) else 1)
        componentNameWire.writer.writeOptionalValue(componentName) { writer, value -> resArrayValuesSetWrite(writer, value) }
        val nameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
        nameWire.writer.writeString(name)
        try {
            // writeRecordList builds the values buffer at call time, with resArrayValuesSetItem
            // filling each element at its offset, so three values take 24 bytes of record data and
            // an empty list takes none.
            val result = try {
                // The values go to the bridge as a direct record buffer of 8 bytes per element.
                Native.boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_array_values_set(
                    componentNameWire.directBuffer(), componentNameWire.size(),
                    nameWire.directBuffer(), nameWire.size(),
                    DirectVectorCodec.writeRecordList(values, 8) { value, buffer, offset -> resArrayValuesSetItem(value, buffer, offset) })
            } catch (error: BoltFfiErrorBufferException) {
                val reader = WireReader(error.bytes)
                throw run {
                    val message = reader.readString()
                    FfiException(message)
                }
            }
            return result.toUInt()
        } finally {
            // Only two pooled buffers exist here, since the values record buffer never came from
            // WireWriterPool.
            componentNameWire.close()
            nameWire.close()
        }
    } catch (error: BoltFfiErrorBufferException) {
        // Same outer translation as the other functions, covering failures raised while the two
        // pooled buffers are being filled.
        throw WireReader(error.bytes).readString().let { FfiException(it) }
    }
}
