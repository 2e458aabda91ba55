/*
 * Wraps native bytecode search, register and operand-edit routines so Kotlin code can call them
 * with Kotlin types, where `m` is a method handle passed to the native side as an Int. Each
 * wrapper follows the same path. Numeric arguments are reinterpreted as signed values, strings are
 * encoded into writers taken from `WireWriterPool`, the native function is called, and its buffer
 * is decoded with `WireReader` or `DirectVectorCodec`. A `BoltFfiErrorBufferException` carries an
 * encoded message that is read as a string and rethrown as `FfiException`. Wires acquired for
 * string arguments are closed in `finally`, so they are released whether the call returns or
 * throws.
 */
package app.solvotix.patch.native_

import app.solvotix.patch.types.DirectVectorCodec
import app.solvotix.patch.types.Instruction
import app.solvotix.patch.types.InstructionHit
import app.solvotix.patch.types.MethodEdit
import app.solvotix.patch.types.MethodRef
import app.solvotix.patch.types.RegisterWriters
import app.solvotix.patch.types.Utf8Codec
import app.solvotix.patch.types.WireReader
import app.solvotix.patch.types.WireWriterPool

/**
 * Sends `m`, `op` and `start` as raw Int bit patterns and sends the two optional filters as
 * separate encoded buffers. The native side searches from `start` and returns an optional 32-bit
 * index.
 */
fun indexOfFirstFieldAccess(
    m: UInt,
    op: UInt,
    fieldType: String?,
    definingClass: String?,
    start: UInt
): UInt? {
    
    // The capacity reserves 4 bytes plus the largest UTF-8 size of the string. A null filter
    // reserves nothing, because only the presence marker is written for it.
    val __boltffi_fieldType_size = if (fieldType != null) 4 + Utf8Codec.maxBytes(fieldType) else 0
    // The extra 1 byte holds the optional presence marker. If `maxBytes` gives 10 for a non-null
    // value, the capacity is 1 + 4 + 10 = 15. For null, the capacity is 1.
    val __boltffi_fieldType_wire = WireWriterPool.acquire(1 + __boltffi_fieldType_size)
    val __boltffi_fieldType_writer = __boltffi_fieldType_wire.writer
    __boltffi_fieldType_writer.writeOptionalValue(fieldType) { writer, value -> writer.writeString(value) }
    val __boltffi_definingClass_size = if (definingClass != null) 4 + Utf8Codec.maxBytes(definingClass) else 0
    val __boltffi_definingClass_wire = WireWriterPool.acquire(1 + __boltffi_definingClass_size)
    val __boltffi_definingClass_writer = __boltffi_definingClass_wire.writer
    __boltffi_definingClass_writer.writeOptionalValue(definingClass) { writer, value -> writer.writeString(value) }
    // Both wires are created before the try, so the `finally` block releases them after success,
    // after a converted FFI error, or after the null-buffer error.
    return try {
        val __boltffi_buf = Native.boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_field_access(
            m.toInt(),
            op.toInt(),
            __boltffi_fieldType_wire.directBuffer(),__boltffi_fieldType_wire.size(),__boltffi_definingClass_wire.directBuffer(),__boltffi_definingClass_wire.size(),
            start.toInt()
        ) ?: error("null buffer returned")
        // `readOptionalU32` decodes an absent value as null, which is how "no matching
        // instruction" reaches the caller.
        val __boltffi_reader = WireReader(__boltffi_buf)
        __boltffi_reader.readOptionalU32()
    } catch (e: BoltFfiErrorBufferException) {
        // The error buffer holds an encoded string message, which becomes the `FfiException` text.
        throw FfiException(WireReader(e.bytes).readString())
    } finally {
        __boltffi_fieldType_wire.close()
        __boltffi_definingClass_wire.close()
    }
}

/**
 * The opcode array goes to the native side as an `IntArray` without a wire, so no pooled writer
 * needs closing here.
 */
fun indexOfOpcodeSequence(m: UInt, opcodes: IntArray, start: UInt): UInt? {
    
    return try {
        val __boltffi_buf = Native.boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_opcode_sequence(
            m.toInt(),
            opcodes,
            start.toInt()
        ) ?: error("null buffer returned")
        val __boltffi_reader = WireReader(__boltffi_buf)
        __boltffi_reader.readOptionalU32()
    } catch (e: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(e.bytes).readString())
    }
}

/**
 * Nothing is returned, so failure is reported only through the converted exception. `minOutsSize`
 * is sent as its Short bit pattern, so 40000 arrives as -25536.
 */
fun ensureOutsSize(m: UInt, minOutsSize: UShort) {
    
    try {
        Native.boltffi_function_solvotix_patcher_bridge_bytecode_registers_ensure_outs_size(
            m.toInt(),
            minOutsSize.toShort()
        )
    } catch (e: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(e.bytes).readString())
    }
}

/**
 * The `protected` registers are passed through unchanged as a `ShortArray`. The returned buffer is
 * decoded into a single `MethodEdit` record.
 */
fun growLocalRegisters(m: UInt, additionalLocals: UShort, protected: ShortArray): MethodEdit {
    
    return try {
        val __boltffi_buf = Native.boltffi_function_solvotix_patcher_bridge_bytecode_registers_grow_local_registers(
            m.toInt(),
            additionalLocals.toShort(),
            protected
        ) ?: error("null buffer returned")
        val __boltffi_reader = WireReader(__boltffi_buf)
        MethodEdit.fromReader(__boltffi_reader)
    } catch (e: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(e.bytes).readString())
    }
}

/**
 * `readOptionalU16` turns an absent value into null, meaning no register met the conditions at
 * `atIndex`. A present value comes back as `UShort`, so register numbers above 32767 keep their
 * unsigned meaning.
 */
fun findFreeRegister(m: UInt, atIndex: UInt, exclude: ShortArray): UShort? {
    
    return try {
        val __boltffi_buf = Native.boltffi_function_solvotix_patcher_bridge_bytecode_registers_find_free_register(
            m.toInt(),
            atIndex.toInt(),
            exclude
        ) ?: error("null buffer returned")
        val __boltffi_reader = WireReader(__boltffi_buf)
        __boltffi_reader.readOptionalU16()
    } catch (e: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(e.bytes).readString())
    }
}

/**
 * The optional wrapper is decoded first. Only when it is present is a `RegisterWriters` record
 * read from the same reader.
 */
fun registerWriters(m: UInt, index: UInt, register: UShort): RegisterWriters? {
    
    return try {
        val __boltffi_buf = Native.boltffi_function_solvotix_patcher_bridge_bytecode_registers_register_writers(
            m.toInt(),
            index.toInt(),
            register.toShort()
        ) ?: error("null buffer returned")
        val __boltffi_reader = WireReader(__boltffi_buf)
        __boltffi_reader.readOptionalValue { reader -> RegisterWriters.fromReader(reader) }
    } catch (e: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(e.bytes).readString())
    }
}

/**
 * The old and new strings are each encoded into their own pooled wire. The native count arrives as
 * an Int and is reinterpreted with `toUInt`.
 */
fun replaceStrings(m: UInt, old: String, new: String): UInt {
    
    val oldWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(old))
    val oldWriter = oldWire.writer
    oldWriter.writeString(old)
    val newWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(new))
    val newWriter = newWire.writer
    newWriter.writeString(new)
    return try {
        // `toUInt` keeps the bit pattern, so a native result of -1 would read as 4294967295 rather
        // than being rejected.
        Native.boltffi_function_solvotix_patcher_bridge_bytecode_replace_operands_replace_strings(
            m.toInt(),
            oldWire.directBuffer(),
            oldWire.size(),
            newWire.directBuffer(),
            newWire.size()
        ).toUInt()
    } catch (e: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(e.bytes).readString())
    } finally {
        oldWire.close()
        newWire.close()
    }
}

/**
 * Both literals cross as 64-bit Longs with no encoding step, so no wire or `finally` cleanup is
 * needed.
 */
fun replaceLiterals(m: UInt, old: Long, new: Long): UInt {
    
    return try {
        Native.boltffi_function_solvotix_patcher_bridge_bytecode_replace_operands_replace_literals(
            m.toInt(),
            old,
            new
        ).toUInt()
    } catch (e: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(e.bytes).readString())
    }
}

/**
 * Class, name and prototype are encoded into three separate wires, all closed in `finally`. The
 * Boolean result is the native return value with no decoding.
 */
fun replaceMethodCall(m: UInt, index: UInt, newClass: String, newName: String, newProto: String): Boolean {
    
    val newClassWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(newClass))
    val newClassWriter = newClassWire.writer
    newClassWriter.writeString(newClass)
    val newNameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(newName))
    val newNameWriter = newNameWire.writer
    newNameWriter.writeString(newName)
    val newProtoWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(newProto))
    val newProtoWriter = newProtoWire.writer
    newProtoWriter.writeString(newProto)
    return try {
        Native.boltffi_function_solvotix_patcher_bridge_bytecode_replace_operands_replace_method_call(
            m.toInt(),
            index.toInt(),
            newClassWire.directBuffer(),newClassWire.size(),
            newNameWire.directBuffer(),newNameWire.size(),
            newProtoWire.directBuffer(),newProtoWire.size()
        )
    } catch (e: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(e.bytes).readString())
    } finally {
        newClassWire.close()
        newNameWire.close()
        newProtoWire.close()
    }
}

/**
 * `readSequence` decodes each element with `Instruction.fromReader`, keeping the order the native
 * buffer lists them in. An empty sequence gives an empty list.
 */
fun getInstructions(m: UInt): List<Instruction> {
    
    return try {
        val __boltffi_buf = Native.boltffi_function_solvotix_patcher_bridge_bytecode_search_get_instructions(
            m.toInt()
        ) ?: error("null buffer returned")
        val __boltffi_reader = WireReader(__boltffi_buf)
        __boltffi_reader.readSequence { reader -> Instruction.fromReader(reader) }
    } catch (e: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(e.bytes).readString())
    }
}

/**
 * Decoded the same way as the instruction list, with each element read by `MethodRef.fromReader`.
 */
fun methodReferences(m: UInt): List<MethodRef> {
    
    return try {
        val __boltffi_buf = Native.boltffi_function_solvotix_patcher_bridge_bytecode_search_method_references(
            m.toInt()
        ) ?: error("null buffer returned")
        val __boltffi_reader = WireReader(__boltffi_buf)
        __boltffi_reader.readSequence { reader -> MethodRef.fromReader(reader) }
    } catch (e: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(e.bytes).readString())
    }
}

/**
 * Takes no method handle, so the search spans whatever methods the native side knows. The result
 * is read as a flat unsigned-int vector by `DirectVectorCodec` instead of `WireReader`.
 */
fun findMethodsByStringPrefix(prefix: String): UIntArray {
    
    val prefixWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(prefix))
    val prefixWriter = prefixWire.writer
    prefixWriter.writeString(prefix)
    return try {
        val __boltffi_buf = Native.boltffi_function_solvotix_patcher_bridge_bytecode_search_find_methods_by_string_prefix(
            prefixWire.directBuffer(),
            prefixWire.size()
        ) ?: error("null buffer returned")
        DirectVectorCodec.readUIntArray(__boltffi_buf)
    } catch (e: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(e.bytes).readString())
    } finally {
        prefixWire.close()
    }
}

/**
 * The sites are packed into a record list with each hit written by `writeTo` into 8 bytes, so
 * three hits take 24 bytes of record data. The descriptor goes in a pooled wire, and `lookAhead`
 * is sent as an Int.
 */
fun countFollowingCheckCast(sites: List<InstructionHit>, typeDescriptor: String, lookAhead: UInt): UInt {
    
    val typeDescriptorWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(typeDescriptor))
    val typeDescriptorWriter = typeDescriptorWire.writer
    typeDescriptorWriter.writeString(typeDescriptor)
    return try {
        Native.boltffi_function_solvotix_patcher_bridge_bytecode_search_count_following_check_cast(
            DirectVectorCodec.writeRecordList(
    sites,
    8
) { item, buffer, offset -> item.writeTo(buffer, offset) },
            typeDescriptorWire.directBuffer(),
            typeDescriptorWire.size(),
            lookAhead.toInt()
        ).toUInt()
    } catch (e: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(e.bytes).readString())
    } finally {
        typeDescriptorWire.close()
    }
}

/**
 * The result is a packed record list read in 8-byte strides, with `InstructionHit.fromBuffer`
 * decoding each record at its offset.
 */
fun findInstructionsByLiteral(literal: Long): List<InstructionHit> {
    
    return try {
        val __boltffi_buf = Native.boltffi_function_solvotix_patcher_bridge_bytecode_search_find_instructions_by_literal(
            literal
        ) ?: error("null buffer returned")
        DirectVectorCodec.readRecordList(
    __boltffi_buf,
    8
) { buffer, offset -> InstructionHit.fromBuffer(buffer, offset) }
    } catch (e: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(e.bytes).readString())
    }
}

/**
 * Encodes `s` into a pooled wire and decodes the reply as the same 8-byte `InstructionHit` records
 * used by the literal search.
 */
fun findInstructionsByString(
    s: String
): List<InstructionHit> {
    
    val sWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(s))
    val sWriter = sWire.writer
    sWriter.writeString(s)
    return try {
        val __boltffi_buf = Native.boltffi_function_solvotix_patcher_bridge_bytecode_search_find_instructions_by_string(
            sWire.directBuffer(),
            sWire.size()
        ) ?: error("null buffer returned")
        DirectVectorCodec.readRecordList(
    __boltffi_buf,
    8
) { buffer, offset -> InstructionHit.fromBuffer(buffer, offset) }
    } catch (e: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(e.bytes).readString())
    } finally {
        sWire.close()
    }
}

/**
 * Identical in encoding and decoding to the exact-string search. Only the native entry point
 * differs.
 */
fun findInstructionsByStringContains(
    substring: String
): List<InstructionHit> {
    
    val substringWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(substring))
    val substringWriter = substringWire.writer
    substringWriter.writeString(substring)
    return try {
        val __boltffi_buf = Native.boltffi_function_solvotix_patcher_bridge_bytecode_search_find_instructions_by_string_contains(
            substringWire.directBuffer(),
            substringWire.size()
        ) ?: error("null buffer returned")
        DirectVectorCodec.readRecordList(
    __boltffi_buf,
    8
) { buffer, offset -> InstructionHit.fromBuffer(buffer, offset) }
    } catch (e: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(e.bytes).readString())
    } finally {
        substringWire.close()
    }
}

/**
 * Uses the same wire and record layout as the other string searches, released in `finally` after
 * the call.
 */
fun findInstructionsByStringPrefix(
    prefix: String
): List<InstructionHit> {
    
    val prefixWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(prefix))
    val prefixWriter = prefixWire.writer
    prefixWriter.writeString(prefix)
    return try {
        val __boltffi_buf = Native.boltffi_function_solvotix_patcher_bridge_bytecode_search_find_instructions_by_string_prefix(
            prefixWire.directBuffer(),
            prefixWire.size()
        ) ?: error("null buffer returned")
        DirectVectorCodec.readRecordList(
    __boltffi_buf,
    8
) { buffer, offset -> InstructionHit.fromBuffer(buffer, offset) }
    } catch (e: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(e.bytes).readString())
    } finally {
        prefixWire.close()
    }
}

/**
 * No arguments are sent. The reply is decoded as the same unsigned-int vector that
 * `findMethodsByStringPrefix` returns.
 */
fun allMethodHandles(): UIntArray {
    
    return try {
        val __boltffi_buf = Native.boltffi_function_solvotix_patcher_bridge_bytecode_search_all_method_handles(
        ) ?: error("null buffer returned")
        DirectVectorCodec.readUIntArray(__boltffi_buf)
    } catch (e: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(e.bytes).readString())
    }
}

/**
 * The reply is an optional string. When present it is read with `readString`, and when absent the
 * result is null.
 */
fun instructionStringRef(m: UInt, index: UInt): String? {
    
    return try {
        val __boltffi_buf = Native.boltffi_function_solvotix_patcher_bridge_bytecode_search_instruction_string_ref(
            m.toInt(),
            index.toInt()
        ) ?: error("null buffer returned")
        val __boltffi_reader = WireReader(__boltffi_buf)
        __boltffi_reader.readOptionalValue { reader -> reader.readString() }
    } catch (e: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(e.bytes).readString())
    }
}

/** Finds the first field access instruction with the given opcode, optional field type and optional
defining class, searching from `start`. Returns the instruction index or None. */

/** Returns the index of the first contiguous opcode run or None. */

/** Ensures the outs count is at least minOutsSize. */

/** Adds additionalLocals local registers to the method and returns the resulting edit. */

/** Picks an unused register at atIndex that is not in exclude, or None. */

/** Looks up the writers of `register` at `index`, or None. */

/** Replaces all const-strings in the method bytecode pointing to `old` with ones pointing to `new`.
Returns how many. */

/** Replaces all const-wide/literal loads of `old` with `new`; returns how many replaced. */

/** Retargets the invoke instruction at `index` to another method. */

/** All instructions in the method, in order. */

/** All method references invoked from this method. */

/** All methods whose instructions contain a const-string starting with the given prefix. */

/** Counts sites followed within `lookAhead` instructions by `check-cast <typeDescriptor>`. */

/** All instructions that load `literal` via any const* opcode. */

/** All instructions that load the string `s`. */

/** All instructions that load a string containing the given substring. */

/** All instructions that load a string starting with the given prefix. */

/** Handles of all methods. */

/** The string constant loaded by the instruction at `index`, or None if it is not a string load. */
