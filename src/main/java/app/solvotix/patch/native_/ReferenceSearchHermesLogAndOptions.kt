/*
 * Wraps native bridge functions for bytecode search, mutation tracking, Hermes functions, the
 * running bundle, host logging and option lookup. Most wrappers follow the same path: acquire a
 * `WireWriterPool` writer sized for the argument, serialize into it, pass its direct buffer and
 * size to `Native`, decode the returned buffer with `DirectVectorCodec` or `WireReader`, then
 * close the writer in `finally`. Every call runs inside `bridgeCall`. The Hermes and bundle calls
 * convert `BoltFfiErrorBufferException` into `FfiException`, using a string read from the error
 * bytes as the message. A null result buffer becomes `IllegalStateException`.
 */
package app.solvotix.patch.native_

import app.solvotix.patch.types.DirectVectorCodec
import app.solvotix.patch.types.FieldPattern
import app.solvotix.patch.types.HermesCode
import app.solvotix.patch.types.HermesHookKind
import app.solvotix.patch.types.InstructionHit
import app.solvotix.patch.types.MethodPattern
import app.solvotix.patch.types.RunningBundleInfo
import app.solvotix.patch.types.Utf8Codec
import app.solvotix.patch.types.WireReader
import app.solvotix.patch.types.WireWriterPool

/**
 * Searches for calls that match the pattern and returns each hit with its location. The pattern is
 * serialized first, so the writer is sized from `pattern.wireSize()`.
 */
fun findCallsMatching(pattern: MethodPattern): List<InstructionHit> {
    return bridgeCall {
        val pattern_writer = WireWriterPool.acquire(pattern.wireSize())
        pattern.writeTo(pattern_writer.writer)
        try {
            val _result = Native.boltffi_function_solvotix_patcher_bridge_bytecode_search_find_calls_matching(pattern_writer.directBuffer(), pattern_writer.size()) ?: throw IllegalStateException("null buffer returned")
            // Each hit is a fixed-size 8-byte record.
            DirectVectorCodec.readRecordList(_result, 8, { buffer, offset -> InstructionHit.fromBuffer(buffer, offset) })
        } finally {
            // Closing in `finally` releases the pooled writer even when the native call, the null
            // check or decoding throws.
            pattern_writer.close()
        }
    }
}

/**
 * Same search as `findCallsMatching` but limited to `m`. The `m.toInt()` conversion keeps the
 * bits, so values above `Int.MAX_VALUE` reach the native side as negative ints.
 */
fun findCallsIn(m: UInt, pattern: MethodPattern): UIntArray {
    return bridgeCall {
        val pattern_writer = WireWriterPool.acquire(pattern.wireSize())
        pattern.writeTo(pattern_writer.writer)
        try {
            val _result = Native.boltffi_function_solvotix_patcher_bridge_bytecode_search_find_calls_in(m.toInt(), pattern_writer.directBuffer(), pattern_writer.size()) ?: throw IllegalStateException("null buffer returned")
            // The result is a raw vector of unsigned 32-bit values, with no per-record decoding.
            DirectVectorCodec.readUIntArray(_result)
        } finally {
            pattern_writer.close()
        }
    }
}

/**
 * Field-access counterpart of `findCallsMatching`. It uses the same 8-byte hit records and the
 * same writer lifecycle.
 */
fun findFieldAccessesMatching(pattern: FieldPattern): List<InstructionHit> {
    return bridgeCall {
        val pattern_writer = WireWriterPool.acquire(pattern.wireSize())
        pattern.writeTo(pattern_writer.writer)
        try {
            val _result = Native.boltffi_function_solvotix_patcher_bridge_bytecode_search_find_field_accesses_matching(pattern_writer.directBuffer(), pattern_writer.size()) ?: throw IllegalStateException("null buffer returned")
            // Each hit is a fixed-size 8-byte record.
            DirectVectorCodec.readRecordList(_result, 8, { buffer, offset -> InstructionHit.fromBuffer(buffer, offset) })
        } finally {
            pattern_writer.close()
        }
    }
}

/**
 * Field-access counterpart of `findCallsIn`, and `m` is converted the same way.
 */
fun findFieldAccessesIn(m: UInt, pattern: FieldPattern): UIntArray {
    return bridgeCall {
        val pattern_writer = WireWriterPool.acquire(pattern.wireSize())
        pattern.writeTo(pattern_writer.writer)
        try {
            val _result = Native.boltffi_function_solvotix_patcher_bridge_bytecode_search_find_field_accesses_in(m.toInt(), pattern_writer.directBuffer(), pattern_writer.size()) ?: throw IllegalStateException("null buffer returned")
            DirectVectorCodec.readUIntArray(_result)
        } finally {
            pattern_writer.close()
        }
    }
}

/**
 * Returns null when the encoded presence flag marks the value as absent. `since` is passed with
 * `toLong()`, so its bit pattern is preserved.
 */
fun mutationChanges(since: ULong): UIntArray? {
    return bridgeCall {
        val _result = Native.boltffi_function_solvotix_patcher_bridge_changes_mutation_changes(since.toLong()) ?: throw IllegalStateException("null buffer returned")
        val _reader = WireReader(_result)
        _reader.readOptionalValue { it.readUIntArray() }
    }
}

/**
 * Converts the native signed 64-bit result back to `ULong` without changing bits. Its type matches
 * the `since` argument of `mutationChanges`.
 */
fun mutationRevision(): ULong {
    return bridgeCall {
        Native.boltffi_function_solvotix_patcher_bridge_changes_mutation_revision().toULong()
    }
}

fun hermesVersion(): UInt {
    return bridgeCall {
        // The error bytes begin with a string, which becomes the `FfiException` message.
        val _result = try { Native.boltffi_function_solvotix_patcher_bridge_hermes_hermes_version() } catch (_error: BoltFfiErrorBufferException) { val errorReader = WireReader(_error.bytes); throw FfiException(errorReader.readString()) }
        _result.toUInt()
    }
}

/**
 * Each of the three arguments gets its own pooled writer and is passed to the native side as a
 * separate buffer-and-size pair.
 */
fun hermesFindFunction(name: String?, strings: List<String>, parameters: UInt?): UInt {
    return bridgeCall {
        // One presence byte, then a length-prefixed string when present.
        val name_writer = WireWriterPool.acquire((if (name != null) 4 + Utf8Codec.maxBytes(name) else 0) + 1)
        val _writer = name_writer.writer
        _writer.writeOptionalValue(name, { writer, value -> writer.writeString(value) })
        // The sequence needs a 4-byte count plus a 4-byte length prefix and the worst-case UTF-8
        // size for each string. For example, two strings need 4 + (4 + max1) + (4 + max2) bytes.
        val strings_writer = WireWriterPool.acquire(4 + strings.sumOf({ item -> 4 + Utf8Codec.maxBytes(item) }))
        val _writer0 = strings_writer.writer
        _writer0.writeSequence(strings, strings.size, { writer, value -> writer.writeString(value) })
        // An optional u32 takes one presence byte, plus four value bytes when present. So null
        // needs 1 byte and, for example, 3 needs 5.
        val parameters_writer = WireWriterPool.acquire(if (parameters == null) 1 else 5)
        val _writer1 = parameters_writer.writer
        _writer1.writeOptionalU32(parameters)
        try {
            val _result = try { Native.boltffi_function_solvotix_patcher_bridge_hermes_hermes_find_function(name_writer.directBuffer(), name_writer.size(), strings_writer.directBuffer(), strings_writer.size(), parameters_writer.directBuffer(), parameters_writer.size()) } catch (_error: BoltFfiErrorBufferException) { val errorReader = WireReader(_error.bytes); throw FfiException(errorReader.readString()) }
            _result.toUInt()
        } finally {
            // All three writers are released together after the call, whether it succeeds or
            // fails.
            name_writer.close()
            strings_writer.close()
            parameters_writer.close()
        }
    }
}

/**
 * The name is written as a length-prefixed string, and the result is decoded as a counted sequence
 * of strings.
 */
fun hermesModuleImports(name: String): List<String> {
    return bridgeCall {
        val name_writer = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
        val _writer = name_writer.writer
        _writer.writeString(name)
        try {
            // Native errors are mapped before the null check. So a reported error surfaces as
            // `FfiException`, and a null buffer without an error surfaces as
            // `IllegalStateException`.
            val _result = (try { Native.boltffi_function_solvotix_patcher_bridge_hermes_hermes_module_imports(name_writer.directBuffer(), name_writer.size()) } catch (_error: BoltFfiErrorBufferException) { val errorReader = WireReader(_error.bytes); throw FfiException(errorReader.readString()) }) ?: throw IllegalStateException("null buffer returned")
            val _reader = WireReader(_result)
            _reader.readSequence({ reader -> reader.readString() })
        } finally {
            name_writer.close()
        }
    }
}

/**
 * `kind` crosses the boundary as its `value` field, and `code` is serialized via its own
 * `wireSize` and `writeTo`.
 */
fun hermesHook(handle: UInt, kind: HermesHookKind, code: HermesCode) {
    bridgeCall {
        val code_writer = WireWriterPool.acquire(code.wireSize())
        code.writeTo(code_writer.writer)
        try {
            try { Native.boltffi_function_solvotix_patcher_bridge_hermes_hermes_hook(handle.toInt(), kind.value, code_writer.directBuffer(), code_writer.size()) } catch (_error: BoltFfiErrorBufferException) { val errorReader = WireReader(_error.bytes); throw FfiException(errorReader.readString()) }
        } finally {
            code_writer.close()
        }
        // The explicit `Unit` makes the lambda's result type match a function that returns
        // nothing.
        Unit
    }
}

/**
 * Takes no arguments, so no writer is acquired. The result buffer is decoded field by field by
 * `RunningBundleInfo.fromReader`.
 */
fun runningBundle(): RunningBundleInfo {
    return bridgeCall {
        val _result = (try { Native.boltffi_function_solvotix_patcher_bridge_identity_running_bundle() } catch (_error: BoltFfiErrorBufferException) { val errorReader = WireReader(_error.bytes); throw FfiException(errorReader.readString()) }) ?: throw IllegalStateException("null buffer returned")
        val _reader = WireReader(_result)
        RunningBundleInfo.fromReader(_reader)
    }
}

/**
 * Unlike the Hermes calls, this call has no `BoltFfiErrorBufferException` mapping, so anything the
 * native call throws propagates unchanged.
 */
fun logInfo(msg: String) {
    bridgeCall {
        val msg_writer = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(msg))
        val _writer = msg_writer.writer
        _writer.writeString(msg)
        try {
            Native.boltffi_function_solvotix_patcher_bridge_log_host_log_info(msg_writer.directBuffer(), msg_writer.size())
        } finally {
            msg_writer.close()
        }
        Unit
    }
}

/**
 * Same encoding and writer lifecycle as `logInfo`, sent through the warning-level native function.
 */
fun logWarn(msg: String) {
    bridgeCall {
        val msg_writer = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(msg))
        val _writer = msg_writer.writer
        _writer.writeString(msg)
        try {
            Native.boltffi_function_solvotix_patcher_bridge_log_host_log_warn(msg_writer.directBuffer(), msg_writer.size())
        } finally {
            msg_writer.close()
        }
        Unit
    }
}

/**
 * Same encoding and writer lifecycle as `logInfo`, sent through the debug-level native function.
 */
fun logDebug(msg: String) {
    bridgeCall {
        val msg_writer = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(msg))
        val _writer = msg_writer.writer
        _writer.writeString(msg)
        try {
            Native.boltffi_function_solvotix_patcher_bridge_log_host_log_debug(msg_writer.directBuffer(), msg_writer.size())
        } finally {
            msg_writer.close()
        }
        Unit
    }
}

/**
 * The key is sent as a length-prefixed string. The reply is an optional string, and null means the
 * presence flag marked it absent.
 */
fun optionGetString(key: String): String? {
    return bridgeCall {
        val key_writer = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(key))
        val _writer = key_writer.writer
        _writer.writeString(key)
        try {
            val _result = Native.boltffi_function_solvotix_patcher_bridge_options_option_get_string(key_writer.directBuffer(), key_writer.size()) ?: throw IllegalStateException("null buffer returned")
            val _reader = WireReader(_result)
            _reader.readOptionalValue { reader -> reader.readString() }
        } finally {
            key_writer.close()
        }
    }
}

/**
 * Same key encoding as `optionGetString`. The reply is decoded as an optional boolean.
 */
fun optionGetBool(key: String): Boolean? {
    return bridgeCall {
        val key_writer = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(key))
        val _writer = key_writer.writer
        _writer.writeString(key)
        try {
            val _result = Native.boltffi_function_solvotix_patcher_bridge_options_option_get_bool(key_writer.directBuffer(), key_writer.size()) ?: throw IllegalStateException("null buffer returned")
            val _reader = WireReader(_result)
            _reader.readOptionalBool()
        } finally {
            key_writer.close()
        }
    }
}

/**
 * Same key encoding as `optionGetString`. The reply is decoded as an optional signed 64-bit value,
 * which is why the return type is `Long?`.
 */
fun optionGetInt(key: String): kotlin.Long? {
    return bridgeCall {
        val key_writer = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(key))
        val _writer = key_writer.writer
        _writer.writeString(key)
        try {
            val _result = Native.boltffi_function_solvotix_patcher_bridge_options_option_get_int(key_writer.directBuffer(), key_writer.size()) ?: throw IllegalStateException("null buffer returned")
            val _reader = WireReader(_result)
            _reader.readOptionalI64()
        } finally {
            key_writer.close()
        }
    }
}
