/*
 * Kotlin-side wrappers that pass arguments to native functions and decode what comes back, for XML
 * element queries, namespace declaration, annotations, class flags and hierarchy, code emission
 * and field insertion. Each function follows the same pattern inside bridgeCall. It encodes every
 * String or structured argument into a buffer from WireWriterPool, sized to an upper bound. It
 * then calls the matching Native function with each buffer's direct view and byte count, and
 * decodes the returned buffer with WireReader or DirectVectorCodec. UInt handles such as doc, c
 * and m are passed to native code as Int, and every acquired buffer is closed in a finally block,
 * whether the native call returns or throws.
 */
package app.solvotix.patch.native_

import app.solvotix.patch.types.AnnotationItem
import app.solvotix.patch.types.CodeEdit
import app.solvotix.patch.types.CodePlacement
import app.solvotix.patch.types.CodeStep
import app.solvotix.patch.types.DirectVectorCodec
import app.solvotix.patch.types.NewField
import app.solvotix.patch.types.Utf8Codec
import app.solvotix.patch.types.WireReader
import app.solvotix.patch.types.WireWriterPool

/**
 * Returns the element ids the native side reports for tag; a null buffer from Native becomes an
 * IllegalStateException via error(...) rather than an empty array.
 */
fun xmlFindByTag(doc: UInt, tag: String): UIntArray {
    return bridgeCall {
        // Capacity is 4 bytes for the string's prefix plus Utf8Codec.maxBytes(tag), an upper bound
        // on the encoded text, so writeString fits without measuring the exact UTF-8 length first.
        val tagWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(tag))
        val tagWriter = tagWire.writer
        tagWriter.writeString(tag)
        try {
            // doc.toInt() keeps the same 32 bits, so a handle above Int.MAX_VALUE still arrives
            // intact, e.g. 4294967295u is passed as -1.
            val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_apk_xml_xml_find_by_tag(doc.toInt(), tagWire.directBuffer(), tagWire.size()) ?: error("null buffer returned")
            DirectVectorCodec.readUIntArray(__boltffi_result)
        } finally {
            tagWire.close()
        }
    }
}

fun xmlFindByAttribute(doc: UInt, name: String, value: String): UIntArray {
    return bridgeCall {
        val nameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
        val nameWriter = nameWire.writer
        nameWriter.writeString(name)
        // Both strings are encoded before the try, and the finally below closes both, name first
        // and then value.
        val valueWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(value))
        val valueWriter = valueWire.writer
        valueWriter.writeString(value)
        try {
            val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_apk_xml_xml_find_by_attribute(doc.toInt(), nameWire.directBuffer(), nameWire.size(), valueWire.directBuffer(), valueWire.size()) ?: error("null buffer returned")
            DirectVectorCodec.readUIntArray(__boltffi_result)
        } finally {
            nameWire.close()
            valueWire.close()
        }
    }
}

fun xmlChildren(doc: UInt, element: UInt): UIntArray {
    return bridgeCall {
            val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_apk_xml_xml_children(doc.toInt(), element.toInt()) ?: error("null buffer returned")
            DirectVectorCodec.readUIntArray(__boltffi_result)
    }
}

/**
 * Unlike the array queries, the result is an optional u32, so an absent value comes back as Kotlin
 * null, while a null buffer from Native still throws.
 */
fun xmlParent(doc: UInt, element: UInt): UInt? {
    return bridgeCall {
            val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_apk_xml_xml_parent(doc.toInt(), element.toInt()) ?: error("null buffer returned")
            val __boltffi_reader = WireReader(__boltffi_result)
            __boltffi_reader.readOptionalU32()
    }
}

fun xmlTagName(doc: UInt, element: UInt): String {
    return bridgeCall {
            val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_apk_xml_xml_tag_name(doc.toInt(), element.toInt()) ?: error("null buffer returned")
            val __boltffi_reader = WireReader(__boltffi_result)
            __boltffi_reader.readString()
    }
}

/**
 * The native Int result is turned back into a UInt, the reverse of the toInt() applied to handles
 * elsewhere, so -1 from native becomes 4294967295u.
 */
fun xmlCompile(text: String): UInt {
    return bridgeCall {
        val textWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(text))
        val textWriter = textWire.writer
        textWriter.writeString(text)
        try {
            val __boltffi_handle = try {
                Native.boltffi_function_solvotix_patcher_bridge_apk_xml_xml_compile(textWire.directBuffer(), textWire.size())
            } catch (__boltffi_error: BoltFfiErrorBufferException) {
                throw FfiException(WireReader(__boltffi_error.bytes).readString())
            }
            __boltffi_handle.toUInt()
        } finally {
            textWire.close()
        }
    }
}

/**
 * Returns nothing; success means only that the native call returned without throwing.
 */
fun xmlDeclareNamespace(doc: UInt, prefix: String, uri: String) {
    bridgeCall {
        val prefixWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(prefix))
        val prefixWriter = prefixWire.writer
        prefixWriter.writeString(prefix)
        val uriWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(uri))
        val uriWriter = uriWire.writer
        uriWriter.writeString(uri)
        try {
            Native.boltffi_function_solvotix_patcher_bridge_apk_xml_xml_declare_namespace(doc.toInt(), prefixWire.directBuffer(), prefixWire.size(), uriWire.directBuffer(), uriWire.size())
        } catch (__boltffi_error: BoltFfiErrorBufferException) {
            // Same translation as in xmlCompile; the finally still closes both buffers after the
            // rethrow.
            throw FfiException(WireReader(__boltffi_error.bytes).readString())
        } finally {
            prefixWire.close()
            uriWire.close()
        }
    }
}

/**
 * The buffer is acquired before writeTo runs, so annotation.wireSize() must cover every byte
 * writeTo writes.
 */
fun addClassAnnotation(c: UInt, annotation: AnnotationItem) {
    bridgeCall {
        val annotationWire = WireWriterPool.acquire(annotation.wireSize())
        val annotationWriter = annotationWire.writer
        annotation.writeTo(annotationWriter)
        try {
            Native.boltffi_function_solvotix_patcher_bridge_bytecode_annotations_add_class_annotation(c.toInt(), annotationWire.directBuffer(), annotationWire.size())
            }
             finally {
            annotationWire.close()
        }
    }
}

fun addMethodAnnotation(m: UInt, annotation: AnnotationItem) {
    bridgeCall {
        val annotationWire = WireWriterPool.acquire(annotation.wireSize())
        val annotationWriter = annotationWire.writer
        annotation.writeTo(annotationWriter)
        try {
            Native.boltffi_function_solvotix_patcher_bridge_bytecode_annotations_add_method_annotation(m.toInt(), annotationWire.directBuffer(), annotationWire.size())
            }
             finally {
            annotationWire.close()
        }
    }
}

/**
 * The field is named by string within class c; the name and the annotation go into separate
 * buffers and reach Native as two pointer-and-length pairs.
 */
fun addFieldAnnotation(c: UInt, fieldName: String, annotation: AnnotationItem) {
    bridgeCall {
        val fieldNameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(fieldName))
        val fieldNameWriter = fieldNameWire.writer
        fieldNameWriter.writeString(fieldName)
        val annotationWire = WireWriterPool.acquire(annotation.wireSize())
        val annotationWriter = annotationWire.writer
        annotation.writeTo(annotationWriter)
        try {
            Native.boltffi_function_solvotix_patcher_bridge_bytecode_annotations_add_field_annotation(c.toInt(), fieldNameWire.directBuffer(), fieldNameWire.size(), annotationWire.directBuffer(), annotationWire.size())
            }
             finally {
            fieldNameWire.close()
            annotationWire.close()
        }
    }
}

/**
 * Flags are passed as their raw 32 bits through toInt() with no buffer, so nothing needs closing,
 * e.g. 0x80000000u arrives as Int.MIN_VALUE.
 */
fun setClassAccessFlags(c: UInt, flags: UInt) {
    bridgeCall {
            Native.boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_set_class_access_flags(c.toInt(), flags.toInt())
            }

}

/**
 * The superclass string is encoded as given; this side checks no descriptor format.
 */
fun setSuperclass(c: UInt, superclass: String) {
    bridgeCall {
        val superclassWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(superclass))
        val superclassWriter = superclassWire.writer
        superclassWriter.writeString(superclass)
        try {
            Native.boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_set_superclass(c.toInt(), superclassWire.directBuffer(), superclassWire.size())
            }
             finally {
            superclassWire.close()
        }
    }
}

fun addInterface(c: UInt, interfaceDescriptor: String) {
    bridgeCall {
        val interfaceDescriptorWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(interfaceDescriptor))
        val interfaceDescriptorWriter = interfaceDescriptorWire.writer
        interfaceDescriptorWriter.writeString(interfaceDescriptor)
        try {
            Native.boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_add_interface(c.toInt(), interfaceDescriptorWire.directBuffer(), interfaceDescriptorWire.size())
            }
             finally {
            interfaceDescriptorWire.close()
        }
    }
}

/**
 * Only the handle is passed, so there is no buffer and no finally block.
 */
fun removeClass(c: UInt) {
    bridgeCall {
            Native.boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_remove_class(c.toInt())
            }

}

fun definalClass(c: UInt) {
    bridgeCall {
            Native.boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_definal_class(c.toInt())
            }

}

/**
 * Returns the chain as a UIntArray decoded from a direct vector; a null buffer throws
 * IllegalStateException.
 */
fun superclassChain(c: UInt): UIntArray {
    return bridgeCall {
            val __boltffi_result = Native.boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_superclass_chain(c.toInt()) ?: error("null buffer returned")
            DirectVectorCodec.readUIntArray(__boltffi_result)
    }
}

/**
 * The try is an expression, so the Boolean from the native call becomes the result; the finally
 * closes both buffers after that value is computed and before it is returned.
 */
fun isAssignable(actual: String, expected: String): Boolean {
    return bridgeCall {
        val actualWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(actual))
        val actualWriter = actualWire.writer
        actualWriter.writeString(actual)
        val expectedWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(expected))
        val expectedWriter = expectedWire.writer
        expectedWriter.writeString(expected)
        try {
            Native.boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_is_assignable(actualWire.directBuffer(), actualWire.size(), expectedWire.directBuffer(), expectedWire.size())
        } finally {
            actualWire.close()
            expectedWire.close()
        }
    }
}

/**
 * The placement and the steps are encoded into two buffers, while the protected ShortArray is
 * handed to Native directly without encoding; the reply is decoded into a list of CodeEdit.
 */
fun emitCode(
    m: UInt,
    placement: CodePlacement,
    steps: List<CodeStep>,
    `protected`: ShortArray,
): List<CodeEdit> {
    return bridgeCall {
        val placementWire = WireWriterPool.acquire(placement.wireSize())
        val placementWriter = placementWire.writer
        placement.writeTo(placementWriter)
        // 4-byte count prefix followed by each encoded step
        val stepsWire = WireWriterPool.acquire(4 + steps.sumOf { item -> item.wireSize() })
        val stepsWriter = stepsWire.writer
        // The count written is steps.size, matching the capacity above, e.g. three steps of
        // wireSize 8 need 4 + 24 = 28 bytes.
        stepsWriter.writeSequence(steps, steps.size) { writer, step ->
            step.writeTo(writer)
        }
        try {
            val __boltffi_bytes = try {
                Native.boltffi_function_solvotix_patcher_bridge_bytecode_code_emit_code(m.toInt(), placementWire.directBuffer(), placementWire.size(), stepsWire.directBuffer(), stepsWire.size(), `protected`)
            } catch (__boltffi_error: BoltFfiErrorBufferException) {
                throw FfiException(WireReader(__boltffi_error.bytes).readString())
            }
            // The null check comes after the error catch, so a native error surfaces as
            // FfiException but a null success buffer as IllegalStateException.
            val __boltffi_result = __boltffi_bytes ?: error("null buffer returned")
            val __boltffi_reader = WireReader(__boltffi_result)
            // Each element of the counted sequence is built by CodeEdit.fromReader in the order it
            // was encoded.
            __boltffi_reader.readSequence { reader -> CodeEdit.fromReader(reader) }
        } finally {
            placementWire.close()
            stepsWire.close()
        }
    }
}

/**
 * The field is encoded into a buffer sized by its own wireSize() and passed with class handle c,
 * following the same pattern as the annotation adders.
 */
fun addField(c: UInt, field: NewField) {
    bridgeCall {
        val fieldWire = WireWriterPool.acquire(field.wireSize())
        val fieldWriter = fieldWire.writer
        field.writeTo(fieldWriter)
        try {
            Native.boltffi_function_solvotix_patcher_bridge_bytecode_fields_add_field(c.toInt(), fieldWire.directBuffer(), fieldWire.size())
            }
             finally {
            fieldWire.close()
        }
    }
}
