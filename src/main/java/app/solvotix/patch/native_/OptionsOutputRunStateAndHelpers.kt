/*
 * Exposes option lookups, output-path operations and run-state checks as plain Kotlin functions
 * that forward to Native and decode its replies. The path is the same for each call. String
 * arguments are written into writers taken from WireWriterPool, and the native function receives
 * each writer's direct buffer and size. The returned buffer is read with WireReader, and the
 * writers are closed in a finally block. Every public function runs inside bridgeCall, so an error
 * buffer from the native side reaches the caller as an FfiException. The private helpers at the
 * end each write one string into a WireWriter or read one string or byte array from a WireReader.
 */
package app.solvotix.patch.native_

import app.solvotix.patch.types.Utf8Codec
import app.solvotix.patch.types.WireReader
import app.solvotix.patch.types.WireWriter
import app.solvotix.patch.types.WireWriterPool

/**
 * Returns null when the native reply encodes an absent value; a present value is read as a 64-bit
 * float, so the result is a Double rather than a Float.
 */
public fun optionGetFloat(key: String): Double? = bridgeCall {
    // Capacity is a 4-byte length prefix plus the most bytes the key can take in UTF-8, so the
    // prefixed key fits in the buffer.
    val keyWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(key))
    keyWire.writer.writeString(key)
    try {
        // A null return is raised as an error with the message shown instead of being read as an
        // empty reply; the finally block still closes the writer.
        val result = Native.boltffi_function_solvotix_patcher_bridge_options_option_get_float(keyWire.directBuffer(), keyWire.size()) ?: error("null buffer returned")
        val reader = WireReader(result)
        return@bridgeCall reader.readOptionalF64()
    } finally {
        // Runs whether the native call returns or throws, so the pooled writer is closed on both
        // paths.
        keyWire.close()
    }
}

/**
 * The outer optional tells a missing option (null) apart from a present one, whose list is decoded
 * by readOptionGetStringListResult.
 */
public fun optionGetStringList(key: String): List<String>? = bridgeCall {
    val keyWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(key))
    keyWire.writer.writeString(key)
    try {
        val result = Native.boltffi_function_solvotix_patcher_bridge_options_option_get_string_list(keyWire.directBuffer(), keyWire.size()) ?: error("null buffer returned")
        val reader = WireReader(result)
        return@bridgeCall reader.readOptionalValue { readOptionGetStringListResult(it) }
    } finally {
        keyWire.close()
    }
}

public fun optionGetPath(key: String): String? = bridgeCall {
    val keyWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(key))
    keyWire.writer.writeString(key)
    try {
        val result = Native.boltffi_function_solvotix_patcher_bridge_options_option_get_path(keyWire.directBuffer(), keyWire.size()) ?: error("null buffer returned")
        val reader = WireReader(result)
        return@bridgeCall reader.readOptionalValue { readOptionGetPathResult(it) }
    } finally {
        keyWire.close()
    }
}

/**
 * Same shape as optionGetPath, but the present value is decoded as a list of strings by
 * readOptionListPathContentsResult.
 */
public fun optionListPathContents(key: String): List<String>? = bridgeCall {
    val keyWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(key))
    keyWire.writer.writeString(key)
    try {
        val result = Native.boltffi_function_solvotix_patcher_bridge_options_option_list_path_contents(keyWire.directBuffer(), keyWire.size()) ?: error("null buffer returned")
        val reader = WireReader(result)
        return@bridgeCall reader.readOptionalValue { readOptionListPathContentsResult(it) }
    } finally {
        keyWire.close()
    }
}

/**
 * A null result means the native reply encoded no value; otherwise the bytes are decoded by
 * readOptionReadPathFileResult.
 */
public fun optionReadPathFile(key: String, relativePath: String): ByteArray? = bridgeCall {
    val keyWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(key))
    keyWire.writer.writeString(key)
    val relativePathWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(relativePath))
    relativePathWire.writer.writeString(relativePath)
    try {
        // Arguments go in declaration order: the key's buffer and size, then relativePath's buffer
        // and size.
        val result = Native.boltffi_function_solvotix_patcher_bridge_options_option_read_path_file(keyWire.directBuffer(), keyWire.size(), relativePathWire.directBuffer(), relativePathWire.size()) ?: error("null buffer returned")
        val reader = WireReader(result)
        return@bridgeCall reader.readOptionalValue { readOptionReadPathFileResult(it) }
    } finally {
        // Both writers are closed here, so neither stays open after the call returns or throws.
        keyWire.close()
        relativePathWire.close()
    }
}

/**
 * Takes no arguments, so no writer is acquired; each item of the returned sequence is decoded by
 * readOutputComponentsItem.
 */
public fun outputComponents(): List<String> = bridgeCall {
    val result = Native.boltffi_function_solvotix_patcher_bridge_output_output_components() ?: error("null buffer returned")
    val reader = WireReader(result)
    return@bridgeCall reader.readSequence { readOutputComponentsItem(it) }
}

/**
 * A null component still makes the native call, with a writer holding only the presence byte; the
 * reply is read as a non-optional string.
 */
public fun outputPath(component: String?): String = bridgeCall {
    // One presence byte, plus length prefix and UTF-8 bytes when a component is given.
    val componentWire = WireWriterPool.acquire(1 + if (component != null) (4 + Utf8Codec.maxBytes(component)) else 0)
    // writeOutputPathComponent supplies the string encoding for a non-null component.
    componentWire.writer.writeOptionalValue(component) { writer, value -> writeOutputPathComponent(writer, value) }
    try {
        val result = Native.boltffi_function_solvotix_patcher_bridge_output_output_path(componentWire.directBuffer(), componentWire.size()) ?: error("null buffer returned")
        val reader = WireReader(result)
        return@bridgeCall reader.readString()
    } finally {
        componentWire.close()
    }
}

/**
 * Expects no reply buffer, so nothing is read and no null check is made.
 */
public fun outputReplace(component: String?, replacement: String): Unit = bridgeCall {
    // For component = null the capacity is 1; for a non-null component it is 5 +
    // Utf8Codec.maxBytes(component).
    val componentWire = WireWriterPool.acquire(1 + if (component != null) (4 + Utf8Codec.maxBytes(component)) else 0)
    componentWire.writer.writeOptionalValue(component) { writer, value -> writeOutputReplaceComponent(writer, value) }
    val replacementWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(replacement))
    replacementWire.writer.writeString(replacement)
    try {
        // Any value this call returns is ignored; a native failure surfaces through the error
        // buffer that bridgeCall converts.
        Native.boltffi_function_solvotix_patcher_bridge_output_output_replace(componentWire.directBuffer(), componentWire.size(), replacementWire.directBuffer(), replacementWire.size())
    } finally {
        componentWire.close()
        replacementWire.close()
    }
    // The explicit Unit return ends the lambda only after the finally block has closed both
    // writers.
    return@bridgeCall
}

/**
 * Sends the name as a prefixed string and reads back a non-optional string path.
 */
public fun outputTempFile(name: String): String = bridgeCall {
    val nameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
    nameWire.writer.writeString(name)
    try {
        val result = Native.boltffi_function_solvotix_patcher_bridge_output_output_temp_file(nameWire.directBuffer(), nameWire.size()) ?: error("null buffer returned")
        val reader = WireReader(result)
        return@bridgeCall reader.readString()
    } finally {
        nameWire.close()
    }
}

/**
 * Same shape as outputTempFile: one string in, one non-optional string out.
 */
public fun bundleFilePath(bundleRelative: String): String = bridgeCall {
    val bundleRelativeWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(bundleRelative))
    bundleRelativeWire.writer.writeString(bundleRelative)
    try {
        val result = Native.boltffi_function_solvotix_patcher_bridge_output_bundle_file_path(bundleRelativeWire.directBuffer(), bundleRelativeWire.size()) ?: error("null buffer returned")
        val reader = WireReader(result)
        return@bridgeCall reader.readString()
    } finally {
        bundleRelativeWire.close()
    }
}

/**
 * Nothing is sent or read back, so the visible outcomes are a normal return or an exception, with
 * a native error buffer arriving as FfiException.
 */
public fun checkCall(): Unit = bridgeCall {
    Native.boltffi_function_solvotix_patcher_bridge_run_state_check_call()
}

/**
 * Same shape as checkCall, calling a separate native run-state check.
 */
public fun checkInvocation(): Unit = bridgeCall {
    Native.boltffi_function_solvotix_patcher_bridge_run_state_check_invocation()
}

// Turns an error buffer raised by the native side into an FfiException carrying its message.
internal inline fun <T> bridgeCall(block: () -> T): T = try {
    // Because bridgeCall is inline, block is inlined into each caller, and return@bridgeCall
    // leaves just this block with its value.
    block()
} catch (error: BoltFfiErrorBufferException) {
    // The error bytes are read as a single string that becomes the exception message; exceptions
    // of other types pass through unchanged.
    throw FfiException(WireReader(error.bytes).readString())
}

/**
 * Reads one string; the other Element helpers below follow the same pattern for strings or byte
 * arrays.
 */
private fun componentNamesElement(__boltffi_reader: WireReader): String {
    return __boltffi_reader.readString()
}

/**
 * Writes the value as one string and returns Unit; each Writer helper below does the same against
 * its own writer parameter.
 */
private fun fileListWriter(__boltffi_componentName_writer: WireWriter, __boltffi_value_0: String): Unit {
    __boltffi_componentName_writer.writeString(__boltffi_value_0)
    return Unit
}

private fun fileListElement(__boltffi_reader: WireReader): String {
    return __boltffi_reader.readString()
}

private fun fileReadWriter(__boltffi_componentName_writer: WireWriter, __boltffi_value_0: String): Unit {
    __boltffi_componentName_writer.writeString(__boltffi_value_0)
    return Unit
}

/**
 * Reads a byte array rather than a string, as fileSignersElement also does.
 */
private fun fileReadElement(__boltffi_reader: WireReader): ByteArray {
    return __boltffi_reader.readBytes()
}

private fun fileXmlWithComponentWriter(__boltffi_componentName_writer: WireWriter, __boltffi_value_0: String): Unit {
    __boltffi_componentName_writer.writeString(__boltffi_value_0)
    return Unit
}

/**
 * The parameter name differs from the componentName writers, but the encoding is the same single
 * string.
 */
private fun fileXmlWithAttributesWriter(__boltffi_attributes_writer: WireWriter, __boltffi_value_0: String): Unit {
    __boltffi_attributes_writer.writeString(__boltffi_value_0)
    return Unit
}

private fun fileXmlWithElement(__boltffi_reader: WireReader): String {
    return __boltffi_reader.readString()
}

private fun fileSourceSizeWriter(__boltffi_componentName_writer: WireWriter, __boltffi_value_0: String): Unit {
    __boltffi_componentName_writer.writeString(__boltffi_value_0)
    return Unit
}

private fun fileSourceRangeWriter(__boltffi_componentName_writer: WireWriter, __boltffi_value_0: String): Unit {
    __boltffi_componentName_writer.writeString(__boltffi_value_0)
    return Unit
}

private fun fileSignersWriter(__boltffi_componentName_writer: WireWriter, __boltffi_value_0: String): Unit {
    __boltffi_componentName_writer.writeString(__boltffi_value_0)
    return Unit
}

private fun fileSignersElement(__boltffi_reader: WireReader): ByteArray {
    return __boltffi_reader.readBytes()
}

private fun fileInjectWriter(__boltffi_componentName_writer: WireWriter, __boltffi_value_0: String): Unit {
    __boltffi_componentName_writer.writeString(__boltffi_value_0)
    return Unit
}

private fun fileDeleteWriter(__boltffi_componentName_writer: WireWriter, __boltffi_value_0: String): Unit {
    __boltffi_componentName_writer.writeString(__boltffi_value_0)
    return Unit
}

private fun fileCopyWriter(__boltffi_componentName_writer: WireWriter, __boltffi_value_0: String): Unit {
    __boltffi_componentName_writer.writeString(__boltffi_value_0)
    return Unit
}

/**
 * The manifest helpers use the same string encoding as the file helpers above.
 */
private fun manifestPackageNameWriter(__boltffi_component_writer: WireWriter, __boltffi_value_0: String): Unit {
    __boltffi_component_writer.writeString(__boltffi_value_0)
    return Unit
}

private fun manifestPackageNameElement(__boltffi_reader: WireReader): String {
    return __boltffi_reader.readString()
}

private fun manifestVersionCodeWriter(__boltffi_component_writer: WireWriter, __boltffi_value_0: String): Unit {
    __boltffi_component_writer.writeString(__boltffi_value_0)
    return Unit
}

private fun manifestVersionNameWriter(__boltffi_component_writer: WireWriter, __boltffi_value_0: String): Unit {
    __boltffi_component_writer.writeString(__boltffi_value_0)
    return Unit
}

private fun manifestVersionNameElement(__boltffi_reader: WireReader): String {
    return __boltffi_reader.readString()
}

/**
 * Like every writer here, it writes exactly one string and nothing else.
 */
private fun manifestMinSdkVersionWriter(__boltffi_component_writer: WireWriter, __boltffi_value_0: String): Unit {
    __boltffi_component_writer.writeString(__boltffi_value_0)
    return Unit
}
