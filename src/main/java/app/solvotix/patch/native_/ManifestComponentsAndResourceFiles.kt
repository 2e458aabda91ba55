/*
 * Kotlin wrappers around native functions that edit an APK manifest's activities and look up
 * resource file paths. Each function encodes each string argument into its own buffer taken from
 * WireWriterPool, passes every buffer's direct memory and size to the matching Native entry point,
 * and closes all of them in a finally block. Optional strings get one byte more capacity than
 * required ones, and a null one gets a one-byte buffer. A BoltFfiErrorBufferException from the
 * native side becomes an FfiException holding the message decoded from its bytes. Only the two
 * resource lookups read a returned buffer.
 */
package app.solvotix.patch.native_

import app.solvotix.patch.types.Utf8Codec
import app.solvotix.patch.types.WireReader
import app.solvotix.patch.types.WireWriterPool

/**
 * Sends the optional component, the activity name and the config-changes string to the native
 * manifest editor; it returns nothing, and native failures surface as FfiException.
 */
fun manifestSetActivityConfigChanges(component: String?, activityName: String, configChanges: String): Unit {
    try {
        // A present value reserves 4 bytes plus Utf8Codec's upper bound for its UTF-8 length. A
        // null component reserves nothing, so the acquired buffer below is just 1 byte.
        val componentCapacity = (if (component != null) 4 + Utf8Codec.maxBytes(component) else 0)
        val componentWire = WireWriterPool.acquire(1 + componentCapacity)
        // writeOptionalValue runs the lambda only for a non-null value, and the lambda hands that
        // value to this function's own writer helper.
        componentWire.writer.writeOptionalValue(component) { writer, value -> manifestSetActivityConfigChangesWrite(writer, value) }
        val activityNameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(activityName))
        activityNameWire.writer.writeString(activityName)
        val configChangesWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(configChanges))
        configChangesWire.writer.writeString(configChanges)
        // The inner try ensures that all three buffers are closed whether the native call returns
        // or throws, before the outer catch converts any native error.
        try {
            // Arguments go as (buffer, size) pairs in a fixed order: component, activity name,
            // config changes. The native side reads them by position, so reordering the pairs
            // would mismatch the fields.
            Native.boltffi_function_solvotix_patcher_bridge_apk_manifest_activities_manifest_set_activity_config_changes(
                componentWire.directBuffer(), componentWire.size(),
                activityNameWire.directBuffer(), activityNameWire.size(),
                configChangesWire.directBuffer(), configChangesWire.size()
            )
        } finally {
            componentWire.close()
            activityNameWire.close()
            configChangesWire.close()
        }
    } catch (error: BoltFfiErrorBufferException) {
        // The error buffer is read as one string, which becomes the FfiException message; the
        // original exception is not attached as a cause.
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Sends an intent-filter request for the named activity. Action, category and MIME type are each
 * optional on their own, so any mix of them may be null.
 */
fun manifestAddIntentFilter(
    component: String?,
    activityName: String,
    action: String?,
    category: String?,
    mimeType: String?,
): Unit {
    try {
        val componentCapacity = (if (component != null) 4 + Utf8Codec.maxBytes(component) else 0)
        val componentWire = WireWriterPool.acquire(1 + componentCapacity)
        componentWire.writer.writeOptionalValue(component) { writer, value -> manifestAddIntentFilterWrite(writer, value) }
        val activityNameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(activityName))
        activityNameWire.writer.writeString(activityName)
        // The same sizing rule applies to each optional field. For example, action = null with
        // category present yields a 1-byte action buffer and a category buffer of 1 + 4 +
        // maxBytes(category).
        val actionCapacity = (if (action != null) 4 + Utf8Codec.maxBytes(action) else 0)
        val actionWire = WireWriterPool.acquire(1 + actionCapacity)
        actionWire.writer.writeOptionalValue(action) { writer, value -> manifestAddIntentFilterActionWrite(writer, value) }
        val categoryCapacity = (if (category != null) 4 + Utf8Codec.maxBytes(category) else 0)
        val categoryWire = WireWriterPool.acquire(1 + categoryCapacity)
        categoryWire.writer.writeOptionalValue(category) { writer, value -> manifestAddIntentFilterCategoryWrite(writer, value) }
        val mimeTypeCapacity = (if (mimeType != null) 4 + Utf8Codec.maxBytes(mimeType) else 0)
        val mimeTypeWire = WireWriterPool.acquire(1 + mimeTypeCapacity)
        mimeTypeWire.writer.writeOptionalValue(mimeType) { writer, value -> manifestAddIntentFilterMimeTypeWrite(writer, value) }
        try {
            // Five (buffer, size) pairs are passed in declaration order. All five buffers stay
            // open until the call returns, because the native side reads directly from their
            // memory.
            Native.boltffi_function_solvotix_patcher_bridge_apk_manifest_activities_manifest_add_intent_filter(
                componentWire.directBuffer(), componentWire.size(),
                activityNameWire.directBuffer(), activityNameWire.size(),
                actionWire.directBuffer(), actionWire.size(),
                categoryWire.directBuffer(), categoryWire.size(),
                mimeTypeWire.directBuffer(), mimeTypeWire.size()
            )
        } finally {
            componentWire.close()
            activityNameWire.close()
            actionWire.close()
            categoryWire.close()
            mimeTypeWire.close()
        }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Asks the native side to add an alias for targetActivity named aliasName, with an optional label
 * and an enabled flag.
 */
fun manifestAddActivityAlias(
    component: String?,
    targetActivity: String,
    aliasName: String,
    enabled: Boolean,
    label: String?,
): Unit {
    try {
        val componentCapacity = (if (component != null) 4 + Utf8Codec.maxBytes(component) else 0)
        val componentWire = WireWriterPool.acquire(1 + componentCapacity)
        componentWire.writer.writeOptionalValue(component) { writer, value -> manifestAddActivityAliasWrite(writer, value) }
        val targetActivityWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(targetActivity))
        targetActivityWire.writer.writeString(targetActivity)
        val aliasNameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(aliasName))
        aliasNameWire.writer.writeString(aliasName)
        val labelCapacity = (if (label != null) 4 + Utf8Codec.maxBytes(label) else 0)
        val labelWire = WireWriterPool.acquire(1 + labelCapacity)
        labelWire.writer.writeOptionalValue(label) { writer, value -> manifestAddActivityAliasLabelWrite(writer, value) }
        try {
            // The Boolean enabled is passed as a plain argument between the alias name and the
            // label, without going through a wire buffer.
            Native.boltffi_function_solvotix_patcher_bridge_apk_manifest_activities_manifest_add_activity_alias(
                componentWire.directBuffer(), componentWire.size(),
                targetActivityWire.directBuffer(), targetActivityWire.size(),
                aliasNameWire.directBuffer(), aliasNameWire.size(),
                enabled,
                labelWire.directBuffer(), labelWire.size()
            )
        } finally {
            componentWire.close()
            targetActivityWire.close()
            aliasNameWire.close()
            labelWire.close()
        }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Passes the optional component plus a source and a destination activity name to the native
 * intent-filter copy routine.
 */
fun manifestCopyIntentFilters(
    component: String?,
    fromActivity: String,
    toActivity: String,
): Unit {
    try {
        val componentCapacity = (if (component != null) 4 + Utf8Codec.maxBytes(component) else 0)
        val componentWire = WireWriterPool.acquire(1 + componentCapacity)
        componentWire.writer.writeOptionalValue(component) { writer, value -> manifestCopyIntentFiltersWrite(writer, value) }
        val fromActivityWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(fromActivity))
        fromActivityWire.writer.writeString(fromActivity)
        val toActivityWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(toActivity))
        toActivityWire.writer.writeString(toActivity)
        try {
            // fromActivity is sent before toActivity. Swapping the two pairs would hand the native
            // call the names in the other roles.
            Native.boltffi_function_solvotix_patcher_bridge_apk_manifest_activities_manifest_copy_intent_filters(
                componentWire.directBuffer(), componentWire.size(),
                fromActivityWire.directBuffer(), fromActivityWire.size(),
                toActivityWire.directBuffer(), toActivityWire.size()
            )
        } finally {
            componentWire.close()
            fromActivityWire.close()
            toActivityWire.close()
        }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * Looks up the resource file paths for a resource type and name, optionally scoped by
 * componentName, and decodes the list the native side returns.
 */
fun resFilePaths(
    componentName: String?,
    resType: String,
    resName: String
): kotlin.collections.List<String> {
    try {
        val componentNameCapacity = (if (componentName != null) 4 + Utf8Codec.maxBytes(componentName) else 0)
        val componentNameWire = WireWriterPool.acquire(1 + componentNameCapacity)
        componentNameWire.writer.writeOptionalValue(componentName) { writer, value -> resFilePathsWrite(writer, value) }
        val resTypeWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(resType))
        resTypeWire.writer.writeString(resType)
        val resNameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(resName))
        resNameWire.writer.writeString(resName)
        try {
            // A null return is rejected with IllegalStateException. That exception is not a
            // BoltFfiErrorBufferException, so it passes the outer catch unchanged rather than
            // becoming an FfiException.
            val wire = Native.boltffi_function_solvotix_patcher_bridge_apk_resource_files_res_file_paths(
                componentNameWire.directBuffer(), componentNameWire.size(),
                resTypeWire.directBuffer(), resTypeWire.size(),
                resNameWire.directBuffer(), resNameWire.size()
            ) ?: throw IllegalStateException("null buffer returned")
            val reader = WireReader(wire)
            // The reader decodes a sequence and calls resFilePathsRead once for each element, so
            // the list's size follows whatever count the returned buffer encodes.
            return reader.readSequence { resFilePathsRead(it) }
        } finally {
            componentNameWire.close()
            resTypeWire.close()
            resNameWire.close()
        }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}

/**
 * This is the single-result form of resFilePaths: it takes the same three inputs and returns one
 * decoded string instead of a list.
 */
fun resFilePath(
    component: String?,
    resType: String,
    resName: String
): String {
    try {
        val componentCapacity = (if (component != null) 4 + Utf8Codec.maxBytes(component) else 0)
        val componentWire = WireWriterPool.acquire(1 + componentCapacity)
        componentWire.writer.writeOptionalValue(component) { writer, value -> resFilePathWrite(writer, value) }
        val resTypeWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(resType))
        resTypeWire.writer.writeString(resType)
        val resNameWire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(resName))
        resNameWire.writer.writeString(resName)
        try {
            // As in resFilePaths, a null result throws IllegalStateException, and the request
            // buffers are still closed by the finally block.
            val wire = Native.boltffi_function_solvotix_patcher_bridge_apk_resource_files_res_file_path(
                componentWire.directBuffer(), componentWire.size(),
                resTypeWire.directBuffer(), resTypeWire.size(),
                resNameWire.directBuffer(), resNameWire.size()
            ) ?: throw IllegalStateException("null buffer returned")
            val reader = WireReader(wire)
            // Only one string is read from the returned buffer, and any bytes after it are
            // ignored.
            return reader.readString()
        } finally {
            componentWire.close()
            resTypeWire.close()
            resNameWire.close()
        }
    } catch (error: BoltFfiErrorBufferException) {
        throw FfiException(WireReader(error.bytes).readString())
    }
}
