/*
 * Exposes native resource-table operations as plain Kotlin functions, each running inside
 * bridgeCall. Each function encodes every string or list argument into its own buffer from
 * WireWriterPool. It then passes each buffer's direct buffer and size to a Native function and
 * decodes any returned buffer with WireReader. A BoltFfiErrorBufferException carries an encoded
 * message string, which is read and rethrown as FfiException. Where a try/finally surrounds the
 * native call, its finally closes the acquired buffers on both success and failure. Most calls
 * take an optional component name, and a null name is still encoded rather than left out.
 */
package app.solvotix.patch.native_

import app.solvotix.patch.types.ResourceRef
import app.solvotix.patch.types.Utf8Codec
import app.solvotix.patch.types.WireReader
import app.solvotix.patch.types.WireWriterPool

// Resource bridge functions. They pack their arguments into pooled wire buffers,
// call the native layer and unpack the result.

fun resArraySet(
  componentName: String?,
  name: String,
  values: List<String>,
): UInt = bridgeCall {
  // The optional component name always gets one extra byte from the acquire below, plus 4 bytes
  // and the UTF-8 upper bound when present, so a null name yields a 1-byte buffer.
  val componentNameSize = if (componentName == null) 0 else 4 + Utf8Codec.maxBytes(componentName)
  val componentNameWire = WireWriterPool.acquire(1 + componentNameSize)
  val componentNameWriter = componentNameWire.writer
  componentNameWriter.writeOptionalValue(componentName) { writer, value -> writer.writeString(value) }

  // Capacity is 4 bytes plus Utf8Codec.maxBytes, an upper bound for the string rather than its
  // exact encoded length.
  val nameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
  val nameWriter = nameWire.writer
  nameWriter.writeString(name)

  // Sums the per-item capacity. For values [a, b] the buffer asks for 4 + (4 + maxBytes(a)) + (4 +
  // maxBytes(b)), and an empty list still gets the 4 leading bytes that writeSequence uses
  // alongside values.size.
  var valuesSize = 0
  for (item in values) {
    valuesSize += 4 + Utf8Codec.maxBytes(item)
  }
  val valuesWire = WireWriterPool.acquire(4 + valuesSize)
  val valuesWriter = valuesWire.writer
  valuesWriter.writeSequence(values, values.size) { writer, item -> writer.writeString(item) }

  try {
    // The inner try turns a native error buffer into FfiException, while the outer finally still
    // closes all three buffers before the exception leaves.
    val result = try {
      Native.boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_array_set(componentNameWire.directBuffer(), componentNameWire.size(), nameWire.directBuffer(), nameWire.size(), valuesWire.directBuffer(), valuesWire.size())
    } catch (error: BoltFfiErrorBufferException) {
      val reader = WireReader(error.bytes)
      throw FfiException(reader.readString())
    }
    result.toUInt()
  } finally {
    componentNameWire.close()
    nameWire.close()
    valuesWire.close()
  }
}

/**
 * Uses the same argument encoding, error translation and cleanup as resArraySet, and only the
 * Native function called differs, so a change to the argument layout must be made in both.
 */
fun resStringArraySet(
  componentName: String?,
  name: String,
  values: List<String>,
): UInt = bridgeCall {
  val componentNameSize = if (componentName == null) 0 else 4 + Utf8Codec.maxBytes(componentName)
  val componentNameWire = WireWriterPool.acquire(1 + componentNameSize)
  val componentNameWriter = componentNameWire.writer
  componentNameWriter.writeOptionalValue(componentName) { writer, value -> writer.writeString(value) }

  val nameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(name))
  val nameWriter = nameWire.writer
  nameWriter.writeString(name)

  var valuesSize = 0
  for (item in values) {
    valuesSize += 4 + Utf8Codec.maxBytes(item)
  }
  val valuesWire = WireWriterPool.acquire(4 + valuesSize)
  val valuesWriter = valuesWire.writer
  valuesWriter.writeSequence(values, values.size) { writer, item -> writer.writeString(item) }

  try {
    val result = try {
      Native.boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_string_array_set(componentNameWire.directBuffer(), componentNameWire.size(), nameWire.directBuffer(), nameWire.size(), valuesWire.directBuffer(), valuesWire.size())
    } catch (error: BoltFfiErrorBufferException) {
      val reader = WireReader(error.bytes)
      throw FfiException(reader.readString())
    }
    result.toUInt()
  } finally {
    componentNameWire.close()
    nameWire.close()
    valuesWire.close()
  }
}

/**
 * Two kinds of null are kept apart. The decoded optional string may be null and is returned as
 * such, but a null buffer from Native is treated as an error.
 */
fun resPoolGet(componentName: String?, index: UInt): String? = bridgeCall {
  val componentNameSize = if (componentName == null) 0 else 4 + Utf8Codec.maxBytes(componentName)
  val componentNameWire = WireWriterPool.acquire(1 + componentNameSize)
  val componentNameWriter = componentNameWire.writer
  componentNameWriter.writeOptionalValue(componentName) { writer, value -> writer.writeString(value) }

  try {
    val buffer = try {
      // UInt.toInt() keeps the bit pattern, so an index above Int.MAX_VALUE crosses as a negative
      // Int; for example, 4294967295u becomes -1.
      Native.boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_pool_get(componentNameWire.directBuffer(), componentNameWire.size(), (index).toInt())
    } catch (error: BoltFfiErrorBufferException) {
      val reader = WireReader(error.bytes)
      throw FfiException(reader.readString())
    } ?: throw IllegalStateException("null buffer returned")
    val reader = WireReader(buffer)
    reader.readOptionalValue { it.readString() }
  } finally {
    componentNameWire.close()
  }
}

/**
 * Nothing is returned, so the bridgeCall block ends in Unit and failures show up only as
 * exceptions.
 */
fun resPoolSet(
  componentName: String?,
  index: UInt,
  `value`: String,
) {
  bridgeCall {
    val componentNameSize = if (componentName == null) 0 else 4 + Utf8Codec.maxBytes(componentName)
    val componentNameWire = WireWriterPool.acquire(1 + componentNameSize)
    val componentNameWriter = componentNameWire.writer
    componentNameWriter.writeOptionalValue(componentName) { writer, value -> writer.writeString(value) }

    val valueWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(`value`))
    val valueWriter = valueWire.writer
    valueWriter.writeString(`value`)

    // This single try holds both the error translation and the finally, so both buffers are closed
    // even when FfiException is thrown.
    try {
      Native.boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_pool_set(componentNameWire.directBuffer(), componentNameWire.size(), (index).toInt(), valueWire.directBuffer(), valueWire.size())
    } catch (error: BoltFfiErrorBufferException) {
      val reader = WireReader(error.bytes)
      throw FfiException(reader.readString())
    } finally {
      componentNameWire.close()
      valueWire.close()
    }
    Unit
  }
}

/**
 * Encodes the optional component name and the required value in separate buffers, then returns the
 * native integer result converted to UInt.
 */
fun resPoolAdd(componentName: String?, `value`: String): UInt = bridgeCall {
  val componentNameSize = if (componentName == null) 0 else 4 + Utf8Codec.maxBytes(componentName)
  val componentNameWire = WireWriterPool.acquire(1 + componentNameSize)
  val componentNameWriter = componentNameWire.writer
  componentNameWriter.writeOptionalValue(componentName) { writer, value -> writer.writeString(value) }

  val valueWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(`value`))
  val valueWriter = valueWire.writer
  valueWriter.writeString(`value`)

  try {
    val result = try {
      Native.boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_pool_add(componentNameWire.directBuffer(), componentNameWire.size(), valueWire.directBuffer(), valueWire.size())
    } catch (error: BoltFfiErrorBufferException) {
      val reader = WireReader(error.bytes)
      throw FfiException(reader.readString())
    }
    result.toUInt()
  } finally {
    componentNameWire.close()
    valueWire.close()
  }
}

/**
 * stringIndex crosses with the same bit-preserving toInt conversion. The reply is read as a
 * sequence in which each ResourceRef is decoded in order from the same reader.
 */
fun resPoolFindRefs(componentName: String?, stringIndex: UInt): List<ResourceRef> = bridgeCall {
  val componentNameSize = if (componentName == null) 0 else 4 + Utf8Codec.maxBytes(componentName)
  val componentNameWire = WireWriterPool.acquire(1 + componentNameSize)
  val componentNameWriter = componentNameWire.writer
  componentNameWriter.writeOptionalValue(componentName) { writer, value -> writer.writeString(value) }

  try {
    val buffer = try {
      Native.boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_pool_find_refs(componentNameWire.directBuffer(), componentNameWire.size(), (stringIndex).toInt())
    } catch (error: BoltFfiErrorBufferException) {
      val reader = WireReader(error.bytes)
      throw FfiException(reader.readString())
    } ?: throw IllegalStateException("null buffer returned")
    val reader = WireReader(buffer)
    reader.readSequence { ResourceRef.fromReader(it) }
  } finally {
    componentNameWire.close()
  }
}

/**
 * resId and newStringIndex both cross as Int via toInt(), and only the component name needs a
 * buffer.
 */
fun resReplaceEntry(
  componentName: String?,
  resId: UInt,
  newStringIndex: UInt,
) {
  bridgeCall {
    val componentNameSize = if (componentName == null) 0 else 4 + Utf8Codec.maxBytes(componentName)
    val componentNameWire = WireWriterPool.acquire(1 + componentNameSize)
    val componentNameWriter = componentNameWire.writer
    componentNameWriter.writeOptionalValue(componentName) { writer, value -> writer.writeString(value) }

    try {
      // Any value the native call returns is discarded, so success is signalled only by the
      // absence of an exception.
      Native.boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_replace_entry(componentNameWire.directBuffer(), componentNameWire.size(), (resId).toInt(), (newStringIndex).toInt())
    } catch (error: BoltFfiErrorBufferException) {
      val reader = WireReader(error.bytes)
      throw FfiException(reader.readString())
    } finally {
      componentNameWire.close()
    }
    Unit
  }
}

/**
 * With no arguments, no buffers are acquired and nothing needs closing. Only the null-buffer case
 * is handled here, and this block does not translate a BoltFfiErrorBufferException into
 * FfiException.
 */
fun resComponentNames(): List<String> = bridgeCall {
  val buffer = Native.boltffi_function_solvotix_patcher_bridge_apk_resources_res_component_names()
    ?: throw IllegalStateException("null buffer returned")
  val reader = WireReader(buffer)
  reader.readSequence { reader.readString() }
}

/**
 * Unlike the other lookups, this takes no component name. Both strings are required, and the reply
 * is an optional string, so null is a valid decoded result.
 */
fun resComponentFor(resType: String, resName: String): String? = bridgeCall {
  val resTypeWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(resType))
  val resTypeWriter = resTypeWire.writer
  resTypeWriter.writeString(resType)

  val resNameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(resName))
  val resNameWriter = resNameWire.writer
  resNameWriter.writeString(resName)

  try {
    val buffer = try {
      Native.boltffi_function_solvotix_patcher_bridge_apk_resources_res_component_for(resTypeWire.directBuffer(), resTypeWire.size(), resNameWire.directBuffer(), resNameWire.size())
    } catch (error: BoltFfiErrorBufferException) {
      val reader = WireReader(error.bytes)
      throw FfiException(reader.readString())
    } ?: throw IllegalStateException("null buffer returned")
    val reader = WireReader(buffer)
    reader.readOptionalValue { reader.readString() }
  } finally {
    resTypeWire.close()
    resNameWire.close()
  }
}

/**
 * No buffers are acquired because resId crosses as a bit-preserved Int. The error translation and
 * null-buffer check match resPoolGet.
 */
fun resComponentForId(resId: UInt): String? = bridgeCall {
  val buffer = try {
    Native.boltffi_function_solvotix_patcher_bridge_apk_resources_res_component_for_id((resId).toInt())
  } catch (error: BoltFfiErrorBufferException) {
    val reader = WireReader(error.bytes)
    throw FfiException(reader.readString())
  } ?: throw IllegalStateException("null buffer returned")
  val reader = WireReader(buffer)
  reader.readOptionalValue { reader.readString() }
}
