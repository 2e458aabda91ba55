/*
 * Wrappers that call native functions for APK components, files and the manifest package name.
 * Each function encodes its arguments into writers taken from WireWriterPool and passes each one
 * to Native as a direct buffer and size pair, in parameter order. Returned buffers are decoded
 * with WireReader, and every writer is closed in a finally block once the native call ends. Native
 * errors arrive as BoltFfiErrorBufferException, whose bytes hold one string that is rethrown as
 * FfiException. The functions share no state except the writer pool.
 */
package app.solvotix.patch.native_

import app.solvotix.patch.types.FileCompression
import app.solvotix.patch.types.Utf8Codec
import app.solvotix.patch.types.WireReader
import app.solvotix.patch.types.WireWriterPool

public fun componentNames(): List<String> {
    try {
        // There are no arguments, so no writer is acquired and the native call takes no buffers.
        val buf = Native.boltffi_function_solvotix_patcher_bridge_apk_components_component_names()
            ?: throw IllegalStateException("null buffer returned")
        return WireReader(buf).readSequence { reader -> reader.readString() }
    } catch (e: BoltFfiErrorBufferException) {
        // The error payload is decoded as a single string and becomes the FfiException message.
        throw WireReader(e.bytes).readString().let { FfiException(it) }
    }
}

public fun fileList(componentName: String?): List<String> {
    try {
        // The capacity is one presence byte, plus a 4-byte length prefix and the UTF-8 upper bound
        // when the name is present; a null name needs exactly 1 byte.
        val wrComponentName = WireWriterPool.acquire(1 + (if (componentName != null) 4 + Utf8Codec.maxBytes(componentName) else 0))
        val wWrComponentName = wrComponentName.writer
        // A null name writes only the presence marker, so the native side receives an absent value
        // rather than an empty string.
        wWrComponentName.writeOptionalValue(componentName) { writer, value -> writer.writeString(value) }
        try {
            val buf = Native.boltffi_function_solvotix_patcher_bridge_apk_files_file_list(wrComponentName.directBuffer(), wrComponentName.size())
                ?: throw IllegalStateException("null buffer returned")
            return WireReader(buf).readSequence { reader -> reader.readString() }
        } finally {
            // This releases the writer whether the native call returned, threw or produced a null
            // buffer.
            wrComponentName.close()
        }
    } catch (e: BoltFfiErrorBufferException) {
        throw WireReader(e.bytes).readString().let { FfiException(it) }
    }
}

public fun fileRead(componentName: String?, apkPath: String): ByteArray? {
    try {
        val wrComponentName = WireWriterPool.acquire(1 + (if (componentName != null) 4 + Utf8Codec.maxBytes(componentName) else 0))
        val wWrComponentName = wrComponentName.writer
        wWrComponentName.writeOptionalValue(componentName) { writer, value -> writer.writeString(value) }
        // A required string has no presence byte, only the 4-byte length prefix and the UTF-8
        // bound.
        val wrApkPath = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(apkPath))
        val wWrApkPath = wrApkPath.writer
        wWrApkPath.writeString(apkPath)
        try {
            val buf = Native.boltffi_function_solvotix_patcher_bridge_apk_files_file_read(wrComponentName.directBuffer(), wrComponentName.size(), wrApkPath.directBuffer(), wrApkPath.size())
                ?: throw IllegalStateException("null buffer returned")
            // The result is decoded as an optional, so a missing entry comes back as null rather
            // than as an error.
            return WireReader(buf).readOptionalValue { reader -> reader.readBytes() }
        } finally {
            wrComponentName.close()
            // Both writers are released in the order they were acquired.
            wrApkPath.close()
        }
    } catch (e: BoltFfiErrorBufferException) {
        throw WireReader(e.bytes).readString().let { FfiException(it) }
    }
}

public fun fileXmlWith(componentName: String?, attributes: List<String>): List<String> {
    try {
        val wrComponentName = WireWriterPool.acquire(1 + (if (componentName != null) 4 + Utf8Codec.maxBytes(componentName) else 0))
        val wWrComponentName = wrComponentName.writer
        wWrComponentName.writeOptionalValue(componentName) { writer, value -> writer.writeString(value) }
        // The list capacity is a 4-byte count plus, for each element, a 4-byte prefix and its
        // UTF-8 bound; an empty list needs 4 bytes, and ["a", "b"] needs 4 plus two element
        // bounds.
        val wrAttributes = WireWriterPool.acquire(4 + attributes.sumOf { 4 + Utf8Codec.maxBytes(it) })
        val wWrAttributes = wrAttributes.writer
        // The element count is passed explicitly and is written ahead of the elements.
        wWrAttributes.writeSequence(attributes, attributes.size) { writer, value -> writer.writeString(value) }
        try {
            val buf = Native.boltffi_function_solvotix_patcher_bridge_apk_files_file_xml_with(wrComponentName.directBuffer(), wrComponentName.size(), wrAttributes.directBuffer(), wrAttributes.size())
                ?: throw IllegalStateException("null buffer returned")
            return WireReader(buf).readSequence { reader -> reader.readString() }
        } finally {
            wrComponentName.close()
            wrAttributes.close()
        }
    } catch (e: BoltFfiErrorBufferException) {
        throw WireReader(e.bytes).readString().let { FfiException(it) }
    }
}

public fun fileSourceSize(componentName: String?): ULong {
    try {
        val wrComponentName = WireWriterPool.acquire(1 + (if (componentName != null) 4 + Utf8Codec.maxBytes(componentName) else 0))
        val wWrComponentName = wrComponentName.writer
        wWrComponentName.writeOptionalValue(componentName) { writer, value -> writer.writeString(value) }
        try {
            try {
                // This call returns a primitive instead of a buffer, so there is no null check.
                val raw = Native.boltffi_function_solvotix_patcher_bridge_apk_files_file_source_size(wrComponentName.directBuffer(), wrComponentName.size())
                // toULong keeps the bit pattern, so a raw value of -1 reads as
                // 18446744073709551615.
                return raw.toULong()
            } catch (e: BoltFfiErrorBufferException) {
                // Native errors are converted inside the finally-protected region, so the writer
                // is still released afterwards.
                throw WireReader(e.bytes).readString().let { FfiException(it) }
            }
        } finally {
            wrComponentName.close()
        }
    } catch (e: BoltFfiErrorBufferException) {
        throw WireReader(e.bytes).readString().let { FfiException(it) }
    }
}

public fun fileSourceRange(componentName: String?, offset: ULong, length: UInt): ByteArray {
    try {
        val wrComponentName = WireWriterPool.acquire(1 + (if (componentName != null) 4 + Utf8Codec.maxBytes(componentName) else 0))
        val wWrComponentName = wrComponentName.writer
        wWrComponentName.writeOptionalValue(componentName) { writer, value -> writer.writeString(value) }
        try {
            try {
                // The unsigned arguments are narrowed by bit pattern: an offset above
                // Long.MAX_VALUE arrives negative, and a length of 4294967295u arrives as -1.
                val buf = Native.boltffi_function_solvotix_patcher_bridge_apk_files_file_source_range(wrComponentName.directBuffer(), wrComponentName.size(), offset.toLong(), length.toInt())
                    ?: throw IllegalStateException("null buffer returned")
                // The payload is read as a plain byte array, not as an optional, so a null result
                // is never returned.
                return WireReader(buf).readBytes()
            } catch (e: BoltFfiErrorBufferException) {
                throw WireReader(e.bytes).readString().let { FfiException(it) }
            }
        } finally {
            wrComponentName.close()
        }
    } catch (e: BoltFfiErrorBufferException) {
        throw WireReader(e.bytes).readString().let { FfiException(it) }
    }
}

public fun fileSigners(componentName: String?): List<ByteArray> {
    try {
        val wrComponentName = WireWriterPool.acquire(1 + (if (componentName != null) 4 + Utf8Codec.maxBytes(componentName) else 0))
        val wWrComponentName = wrComponentName.writer
        wWrComponentName.writeOptionalValue(componentName) { writer, value -> writer.writeString(value) }
        try {
            val buf = Native.boltffi_function_solvotix_patcher_bridge_apk_files_file_signers(wrComponentName.directBuffer(), wrComponentName.size())
                ?: throw IllegalStateException("null buffer returned")
            // Each signer is decoded as its own length-prefixed byte array, in buffer order.
            return WireReader(buf).readSequence { reader -> reader.readBytes() }
        } finally {
            wrComponentName.close()
        }
    } catch (e: BoltFfiErrorBufferException) {
        throw WireReader(e.bytes).readString().let { FfiException(it) }
    }
}

public fun fileInject(componentName: String?, apkPath: String, data: ByteArray, compression: FileCompression) {
    try {
        val wrComponentName = WireWriterPool.acquire(1 + (if (componentName != null) 4 + Utf8Codec.maxBytes(componentName) else 0))
        val wWrComponentName = wrComponentName.writer
        wWrComponentName.writeOptionalValue(componentName) { writer, value -> writer.writeString(value) }
        val wrApkPath = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(apkPath))
        val wWrApkPath = wrApkPath.writer
        wWrApkPath.writeString(apkPath)
        // A byte array needs only its 4-byte length prefix plus its exact size, so 10 bytes
        // reserve 14.
        val wrData = WireWriterPool.acquire(4 + data.size)
        val wWrData = wrData.writer
        wWrData.writeBytes(data)
        try {
            // The compression setting is passed as its raw value field instead of being encoded in
            // a buffer, and nothing is returned.
            Native.boltffi_function_solvotix_patcher_bridge_apk_files_file_inject(wrComponentName.directBuffer(), wrComponentName.size(), wrApkPath.directBuffer(), wrApkPath.size(), wrData.directBuffer(), wrData.size(), compression.value)
        } finally {
            wrComponentName.close()
            wrApkPath.close()
            // All three writers are released even when the native call throws.
            wrData.close()
        }
    } catch (e: BoltFfiErrorBufferException) {
        throw WireReader(e.bytes).readString().let { FfiException(it) }
    }
}

public fun fileDelete(componentName: String?, apkPath: String) {
    try {
        val wrComponentName = WireWriterPool.acquire(1 + (if (componentName != null) 4 + Utf8Codec.maxBytes(componentName) else 0))
        val wWrComponentName = wrComponentName.writer
        wWrComponentName.writeOptionalValue(componentName) { writer, value -> writer.writeString(value) }
        val wrApkPath = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(apkPath))
        val wWrApkPath = wrApkPath.writer
        wWrApkPath.writeString(apkPath)
        try {
            // Only the component and path buffers are passed; the function returns nothing, so
            // failure shows only as an exception.
            Native.boltffi_function_solvotix_patcher_bridge_apk_files_file_delete(wrComponentName.directBuffer(), wrComponentName.size(), wrApkPath.directBuffer(), wrApkPath.size())
        } finally {
            wrComponentName.close()
            wrApkPath.close()
        }
    } catch (e: BoltFfiErrorBufferException) {
        throw WireReader(e.bytes).readString().let { FfiException(it) }
    }
}

public fun fileCopy(componentName: String?, bundleRelative: String, apkPath: String) {
    try {
        val wrComponentName = WireWriterPool.acquire(1 + (if (componentName != null) 4 + Utf8Codec.maxBytes(componentName) else 0))
        val wWrComponentName = wrComponentName.writer
        wWrComponentName.writeOptionalValue(componentName) { writer, value -> writer.writeString(value) }
        val wrBundleRelative = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(bundleRelative))
        val wWrBundleRelative = wrBundleRelative.writer
        wWrBundleRelative.writeString(bundleRelative)
        // The paths are encoded into separate writers and passed as bundleRelative first, then
        // apkPath, matching the native parameter order.
        val wrApkPath = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(apkPath))
        val wWrApkPath = wrApkPath.writer
        wWrApkPath.writeString(apkPath)
        try {
            Native.boltffi_function_solvotix_patcher_bridge_apk_files_file_copy(wrComponentName.directBuffer(), wrComponentName.size(), wrBundleRelative.directBuffer(), wrBundleRelative.size(), wrApkPath.directBuffer(), wrApkPath.size())
        } finally {
            wrComponentName.close()
            wrBundleRelative.close()
            // Writers are closed in acquisition order.
            wrApkPath.close()
        }
    } catch (e: BoltFfiErrorBufferException) {
        throw WireReader(e.bytes).readString().let { FfiException(it) }
    }
}

public fun manifestPackageName(component: String?): String? {
    try {
        // The same optional encoding as in the file functions is used here under the parameter
        // name component.
        val wrComponent = WireWriterPool.acquire(1 + (if (component != null) 4 + Utf8Codec.maxBytes(component) else 0))
        val wWrComponent = wrComponent.writer
        wWrComponent.writeOptionalValue(component) { writer, value -> writer.writeString(value) }
        try {
            val buf = Native.boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_package_name(wrComponent.directBuffer(), wrComponent.size())
                ?: throw IllegalStateException("null buffer returned")
            // A missing package name decodes to null, while native failures still arrive as
            // FfiException.
            return WireReader(buf).readOptionalValue { reader -> reader.readString() }
        } finally {
            wrComponent.close()
        }
    } catch (e: BoltFfiErrorBufferException) {
        throw WireReader(e.bytes).readString().let { FfiException(it) }
    }
}
