/*
 * Wraps native functions that look up classes by interface or field type, add, remove, clone and
 * edit methods, and search a method's instructions. Wrappers that take strings, optionals, lists
 * or records first encode them into a pooled wire buffer, then pass its direct buffer and byte
 * size to a `Native` entry point. Returned buffers are decoded with `WireReader` or
 * `DirectVectorCodec`. A `BoltFfiErrorBufferException` from the native side carries a string
 * message and is rethrown as `FfiException`. A null returned buffer becomes
 * `IllegalStateException`, which is not converted.
 */
package app.solvotix.patch.native_

import app.solvotix.patch.types.DirectVectorCodec
import app.solvotix.patch.types.Instruction
import app.solvotix.patch.types.MethodEdit
import app.solvotix.patch.types.NewMethod
import app.solvotix.patch.types.Utf8Codec
import app.solvotix.patch.types.WireReader
import app.solvotix.patch.types.WireWriterPool

/**
 * Encodes the interface name as a single string argument and decodes the native result as a
 * `UIntArray` through `DirectVectorCodec`.
 */
fun findClassesImplementing(`interface`: String): UIntArray {
    try {
        // Reserves 4 bytes plus `Utf8Codec.maxBytes` of the string, the sizing used for every
        // string argument in this file.
        val __boltffi_interface_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(`interface`))
        val __boltffi_interface_writer = __boltffi_interface_wire.writer
        __boltffi_interface_writer.writeString(`interface`)
        // The inner try keeps the pooled wire open until the native call and the result decoding
        // finish. The wire is closed whether the call returns, returns null or throws.
        try {
            // A null buffer surfaces as `IllegalStateException`, not `FfiException`, so callers
            // catching only `FfiException` will not see it.
            val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_classes_implementing(__boltffi_interface_wire.directBuffer(), __boltffi_interface_wire.size()) ?: throw IllegalStateException("null buffer returned")
            return DirectVectorCodec.readUIntArray(__boltffi_result)
        } finally { __boltffi_interface_wire.close() }
    } catch (e: BoltFfiErrorBufferException) { throw FfiException(WireReader(e.bytes).readString()) }
}

/**
 * Uses the same string encoding and `UIntArray` decoding as `findClassesImplementing`, calling the
 * instance-field lookup entry point instead.
 */
fun findClassesWithInstanceField(`fieldType`: String): UIntArray {
    try {
        val __boltffi_fieldType_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(`fieldType`))
        val __boltffi_fieldType_writer = __boltffi_fieldType_wire.writer
        __boltffi_fieldType_writer.writeString(`fieldType`)
        try {
            val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_classes_with_instance_field(__boltffi_fieldType_wire.directBuffer(), __boltffi_fieldType_wire.size()) ?: throw IllegalStateException("null buffer returned")
            return DirectVectorCodec.readUIntArray(__boltffi_result)
        } finally { __boltffi_fieldType_wire.close() }
    } catch (e: BoltFfiErrorBufferException) { throw FfiException(WireReader(e.bytes).readString()) }
}
/**
 * The `NewMethod` record sizes its own buffer through `wireSize()` and serializes itself with
 * `writeTo`. The native `Int` result is reinterpreted with `toUInt`, so -1 comes back as
 * 4294967295.
 */
fun addMethod(c: UInt, `method`: NewMethod): UInt {
    try {
        val __boltffi_method_wire = WireWriterPool.acquire(`method`.wireSize())
        val __boltffi_method_writer = __boltffi_method_wire.writer
        `method`.writeTo(__boltffi_method_writer)
        try {
            // `toInt` keeps the bit pattern, so a value above `Int.MAX_VALUE` such as 3000000000u
            // reaches the native side as -1294967296.
            val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_bytecode_methods_add_method(c.toInt(), __boltffi_method_wire.directBuffer(), __boltffi_method_wire.size())
            return __boltffi_result.toUInt()
        } finally { __boltffi_method_wire.close() }
    } catch (e: BoltFfiErrorBufferException) { throw FfiException(WireReader(e.bytes).readString()) }
}

/**
 * Has no argument to encode, so no wire buffer is acquired. The native call's `Unit` result is
 * returned as is.
 */
fun removeMethod(m: UInt) {
    try {
        val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_bytecode_methods_remove_method(m.toInt())
        return __boltffi_result
    } catch (e: BoltFfiErrorBufferException) { throw FfiException(WireReader(e.bytes).readString()) }
}
/**
 * The flags are passed as a raw `Int`. The result is an optional `MethodEdit` read from the
 * returned buffer.
 */
fun setMethodAccessFlags(m: UInt, flags: UInt): MethodEdit? {
    try {
        // Errors raised by the native call are converted to `FfiException` right here, before any
        // decoding is attempted.
        val __boltffi_result = try {
            Native.boltffi_function_solvotix_patcher_bridge_bytecode_methods_set_method_access_flags(m.toInt(), flags.toInt())  ?: throw IllegalStateException("null buffer returned")
        } catch (__boltffi_error: BoltFfiErrorBufferException) {
            val __boltffi_error_reader = WireReader(__boltffi_error.bytes)
            throw FfiException(__boltffi_error_reader.readString())
        }
        val __boltffi_reader = WireReader(__boltffi_result)
        // Yields null when the encoded optional is absent. Otherwise it decodes the `MethodEdit`
        // with `MethodEdit.fromReader`.
        return __boltffi_reader.readOptionalValue { reader -> MethodEdit.fromReader(reader) }
    } catch (e: BoltFfiErrorBufferException) { throw FfiException(WireReader(e.bytes).readString()) }
}
/**
 * The optional new name is always sent as an encoded buffer, even when it is null.
 */
fun cloneMethod(m: UInt, newName: String?): UInt {
    try {
        // One tag byte, plus the length-prefixed string when present
        val __boltffi_newName_wire = WireWriterPool.acquire(1 + (newName?.let { __boltffi_value_0 -> 4 + Utf8Codec.maxBytes(__boltffi_value_0) } ?: 0))
        val __boltffi_newName_writer = __boltffi_newName_wire.writer
        // A null name writes only the tag, so 1 byte is reserved. The name "run" reserves 1 + 4 +
        // `Utf8Codec.maxBytes("run")`.
        __boltffi_newName_writer.writeOptionalValue(newName) { writer, value -> writer.writeString(value) }
        try {
            val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_bytecode_methods_clone_method(m.toInt(), __boltffi_newName_wire.directBuffer(), __boltffi_newName_wire.size())
            return __boltffi_result.toUInt()
        } finally { __boltffi_newName_wire.close() }
    } catch (e: BoltFfiErrorBufferException) { throw FfiException(WireReader(e.bytes).readString()) }
}

/**
 * Sends the register and outs sizes as raw shorts and the instructions as an encoded sequence. The
 * native call returns nothing.
 */
fun replaceBody(m: UInt, registersSize: UShort, outsSize: UShort, insns: List<Instruction>) {
    try {
        // The reservation is 4 bytes plus the sum of each instruction's `wireSize()`. For example,
        // instructions of size 6, 8 and 10 give 4 + 24 = 28 bytes, and an empty list gives 4.
        val __boltffi_insns_wire = WireWriterPool.acquire(4 + insns.fold(0) { acc, __boltffi_value_0 -> acc + __boltffi_value_0.wireSize() })
        val __boltffi_insns_writer = __boltffi_insns_wire.writer
        // The element count is passed explicitly as `insns.size`, and each instruction serializes
        // itself with `writeTo`.
        __boltffi_insns_writer.writeSequence(insns, insns.size) { writer, value -> value.writeTo(writer) }
        try {
            val __boltffi_result = try {
                // `toShort` keeps the bits of the `UShort` values, so 65535 arrives as -1.
                Native.boltffi_function_solvotix_patcher_bridge_bytecode_mutation_replace_body(m.toInt(), registersSize.toShort(), outsSize.toShort(), __boltffi_insns_wire.directBuffer(), __boltffi_insns_wire.size())
            } catch (__boltffi_error: BoltFfiErrorBufferException) {
                val __boltffi_error_reader = WireReader(__boltffi_error.bytes)
                throw FfiException(__boltffi_error_reader.readString())
            }
            return __boltffi_result
        } finally { __boltffi_insns_wire.close() }
    } catch (e: BoltFfiErrorBufferException) { throw FfiException(WireReader(e.bytes).readString()) }
}

/**
 * Encodes the instruction list the same way as `replaceBody` and adds `index` as an `Int`. The
 * native side must return a non-optional `MethodEdit`, and a null buffer throws
 * `IllegalStateException`.
 */
fun insertInstructions(m: UInt, index: UInt, insns: List<Instruction>): MethodEdit {
    try {
        val __boltffi_insns_wire = WireWriterPool.acquire(4 + insns.fold(0) { acc, __boltffi_value_0 -> acc + __boltffi_value_0.wireSize() })
        val __boltffi_insns_writer = __boltffi_insns_wire.writer
        __boltffi_insns_writer.writeSequence(insns, insns.size) { writer, value -> value.writeTo(writer) }
        try {
            val __boltffi_result = try {
                Native.boltffi_function_solvotix_patcher_bridge_bytecode_mutation_insert_instructions(m.toInt(), index.toInt(), __boltffi_insns_wire.directBuffer(), __boltffi_insns_wire.size())  ?: throw IllegalStateException("null buffer returned")
            } catch (__boltffi_error: BoltFfiErrorBufferException) {
                val __boltffi_error_reader = WireReader(__boltffi_error.bytes)
                throw FfiException(__boltffi_error_reader.readString())
            }
            val __boltffi_reader = WireReader(__boltffi_result)
            return MethodEdit.fromReader(__boltffi_reader)
        } finally { __boltffi_insns_wire.close() }
    } catch (e: BoltFfiErrorBufferException) { throw FfiException(WireReader(e.bytes).readString()) }
}

/**
 * Takes a single index but a whole list of instructions, using the same sequence encoding as
 * `insertInstructions`. The buffer is decoded as one `MethodEdit`.
 */
fun replaceInstruction(m: UInt, index: UInt, insns: List<Instruction>): MethodEdit {
    try {
        val __boltffi_insns_wire = WireWriterPool.acquire(4 + insns.fold(0) { acc, __boltffi_value_0 -> acc + __boltffi_value_0.wireSize() })
        val __boltffi_insns_writer = __boltffi_insns_wire.writer
        __boltffi_insns_writer.writeSequence(insns, insns.size) { writer, value -> value.writeTo(writer) }
        try {
            val __boltffi_result = try {
                Native.boltffi_function_solvotix_patcher_bridge_bytecode_mutation_replace_instruction(m.toInt(), index.toInt(), __boltffi_insns_wire.directBuffer(), __boltffi_insns_wire.size())  ?: throw IllegalStateException("null buffer returned")
            } catch (__boltffi_error: BoltFfiErrorBufferException) {
                val __boltffi_error_reader = WireReader(__boltffi_error.bytes)
                throw FfiException(__boltffi_error_reader.readString())
            }
            val __boltffi_reader = WireReader(__boltffi_result)
            return MethodEdit.fromReader(__boltffi_reader)
        } finally { __boltffi_insns_wire.close() }
    } catch (e: BoltFfiErrorBufferException) { throw FfiException(WireReader(e.bytes).readString()) }
}

/**
 * Passes only integers, so no wire is acquired and there is nothing to close. The result is
 * decoded as a single `MethodEdit`.
 */
fun removeInstructions(m: UInt, index: UInt, count: UInt): MethodEdit {
    try {
        val __boltffi_result = try {
            Native.boltffi_function_solvotix_patcher_bridge_bytecode_mutation_remove_instructions(m.toInt(), index.toInt(), count.toInt())  ?: throw IllegalStateException("null buffer returned")
        } catch (__boltffi_error: BoltFfiErrorBufferException) {
            val __boltffi_error_reader = WireReader(__boltffi_error.bytes)
            throw FfiException(__boltffi_error_reader.readString())
        }
        val __boltffi_reader = WireReader(__boltffi_result)
        return MethodEdit.fromReader(__boltffi_reader)
    } catch (e: BoltFfiErrorBufferException) { throw FfiException(WireReader(e.bytes).readString()) }
}
/**
 * The native entry point returns a `Boolean` directly, with no buffer decoding.
 */
fun isAddedDex(d: UInt): Boolean {
    try {
        val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_bytecode_pools_is_added_dex(d.toInt())
        return __boltffi_result
    } catch (e: BoltFfiErrorBufferException) { throw FfiException(WireReader(e.bytes).readString()) }
}

/**
 * The opcode `UShort` is reinterpreted with `toShort`. The result is an optional unsigned 32-bit
 * value, null when the returned buffer encodes absence.
 */
fun indexOfFirst(m: UInt, start: UInt, op: UShort): UInt? {
    try {
        val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first(m.toInt(), start.toInt(), op.toShort())  ?: throw IllegalStateException("null buffer returned")
        val __boltffi_reader = WireReader(__boltffi_result)
        return __boltffi_reader.readOptionalU32()
    } catch (e: BoltFfiErrorBufferException) { throw FfiException(WireReader(e.bytes).readString()) }
}

/**
 * Shares the argument and result layout of `indexOfFirst` but calls the reversed native entry
 * point.
 */
fun indexOfFirstReversed(m: UInt, start: UInt, op: UShort): UInt? {
    try {
        val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_reversed(m.toInt(), start.toInt(), op.toShort())  ?: throw IllegalStateException("null buffer returned")
        val __boltffi_reader = WireReader(__boltffi_result)
        return __boltffi_reader.readOptionalU32()
    } catch (e: BoltFfiErrorBufferException) { throw FfiException(WireReader(e.bytes).readString()) }
}

/**
 * The `Long` literal is passed unchanged. Only the method handle goes through `toInt`.
 */
fun indexOfFirstLiteral(m: UInt, literal: Long): UInt? {
    try {
        val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_literal(m.toInt(), literal)  ?: throw IllegalStateException("null buffer returned")
        val __boltffi_reader = WireReader(__boltffi_result)
        return __boltffi_reader.readOptionalU32()
    } catch (e: BoltFfiErrorBufferException) { throw FfiException(WireReader(e.bytes).readString()) }
}

/**
 * Matches `indexOfFirstLiteral` except for the native entry point it calls.
 */
fun indexOfFirstLiteralReversed(m: UInt, literal: Long): UInt? {
    try {
        val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_literal_reversed(m.toInt(), literal)  ?: throw IllegalStateException("null buffer returned")
        val __boltffi_reader = WireReader(__boltffi_result)
        return __boltffi_reader.readOptionalU32()
    } catch (e: BoltFfiErrorBufferException) { throw FfiException(WireReader(e.bytes).readString()) }
}

/**
 * Encodes `s` in its own pooled wire, closed in `finally` once the optional index has been read.
 */
fun indexOfFirstString(m: UInt, s: String): UInt? {
    try {
        val __boltffi_s_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(s))
        val __boltffi_s_writer = __boltffi_s_wire.writer
        __boltffi_s_writer.writeString(s)
        try {
            val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_string(m.toInt(), __boltffi_s_wire.directBuffer(), __boltffi_s_wire.size()) ?: throw IllegalStateException("null buffer returned")
            val __boltffi_reader = WireReader(__boltffi_result)
            return __boltffi_reader.readOptionalU32()
        } finally { __boltffi_s_wire.close() }
    } catch (e: BoltFfiErrorBufferException) { throw FfiException(WireReader(e.bytes).readString()) }
}

/**
 * Has the same shape as `indexOfFirstString`, sending the prefix string to the prefix-matching
 * native entry point.
 */
fun indexOfFirstStringWithPrefix(m: UInt, prefix: String): UInt? {
    try {
        val __boltffi_prefix_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(prefix))
        val __boltffi_prefix_writer = __boltffi_prefix_wire.writer
        __boltffi_prefix_writer.writeString(prefix)
        try {
            val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_string_with_prefix(m.toInt(), __boltffi_prefix_wire.directBuffer(), __boltffi_prefix_wire.size()) ?: throw IllegalStateException("null buffer returned")
            val __boltffi_reader = WireReader(__boltffi_result)
            return __boltffi_reader.readOptionalU32()
        } finally { __boltffi_prefix_wire.close() }
    } catch (e: BoltFfiErrorBufferException) { throw FfiException(WireReader(e.bytes).readString()) }
}

/**
 * Unlike the `indexOf` functions, the result is a `UIntArray` decoded by `DirectVectorCodec`
 * rather than an optional. No match therefore yields an array, not null.
 */
fun findAllIndices(m: UInt, op: UShort): UIntArray {
    try {
        val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_bytecode_positions_find_all_indices(m.toInt(), op.toShort())  ?: throw IllegalStateException("null buffer returned")
        return DirectVectorCodec.readUIntArray(__boltffi_result)
    } catch (e: BoltFfiErrorBufferException) { throw FfiException(WireReader(e.bytes).readString()) }
}

/**
 * Encodes the two strings into two separate pooled wires, acquired one after the other and both
 * closed in the same `finally`.
 */
fun indexOfFirstMethodCall(m: UInt, definingClass: String, methodName: String, start: UInt): UInt? {
    try {
        val __boltffi_definingClass_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(definingClass))
        val __boltffi_definingClass_writer = __boltffi_definingClass_wire.writer
        __boltffi_definingClass_writer.writeString(definingClass)
        val __boltffi_methodName_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(methodName))
        val __boltffi_methodName_writer = __boltffi_methodName_wire.writer
        __boltffi_methodName_writer.writeString(methodName)
        try {
            // The argument order is class buffer and size, method-name buffer and size, then
            // `start` last, which differs from the position of `start` in `indexOfFirst`.
            val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_method_call(m.toInt(), __boltffi_definingClass_wire.directBuffer(), __boltffi_definingClass_wire.size(), __boltffi_methodName_wire.directBuffer(), __boltffi_methodName_wire.size(), start.toInt()) ?: throw IllegalStateException("null buffer returned")
            val __boltffi_reader = WireReader(__boltffi_result)
            return __boltffi_reader.readOptionalU32()
        } finally { __boltffi_definingClass_wire.close(); __boltffi_methodName_wire.close() }
    } catch (e: BoltFfiErrorBufferException) { throw FfiException(WireReader(e.bytes).readString()) }
}
