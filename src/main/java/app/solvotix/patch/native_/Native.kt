/*
 * Declares the boundary between Kotlin and native code for the patcher. One object has an
 * initializer that loads a shared library on Android-like runtimes, plus a flat set of static
 * external functions that have no Kotlin bodies. Callers touch the object first so the load
 * happens before any external function is linked; ensureInitialized does exactly that and nothing
 * more. Text and binary inputs cross as a ByteBuffer followed by an Int byte count, and bulk
 * numeric inputs cross as primitive arrays. Many results come back as nullable ByteArray that
 * callers decode, while plain Int, Long, Short and Byte values carry indices, offsets, flags and
 * numbers returned by other calls here.
 */
package app.solvotix.patch.native_

import java.nio.ByteBuffer

/**
 * Silences the Kotlin naming inspection for the snake_case names below. Those names can't be
 * renamed freely, because the JNI symbol the runtime looks up is built from the package, the
 * object and the function name, with each underscore written as _1. For example, the first
 * function binds to
 * Java_app_solvotix_patch_native_1_Native_boltffi_1function_1solvotix_1patcher_1bridge_1apk_1components_1component_1names.
 */
@Suppress("FunctionName")
internal object Native {
    /**
     * Decides whether to load the Android library by inspecting java.vm.name. If loadLibrary
     * throws here, class initialization fails: the first access sees that UnsatisfiedLinkError
     * itself, and every later access to Native sees NoClassDefFoundError.
     */
    init {
        // A base name only. System.loadLibrary maps it to the platform file name, for example
        // libsolvotix-sdk-native.so on Android, and searches the runtime's library path for it.
        val androidLibrary = "solvotix-sdk-native"
        val desktopPreferredLibrary = "boltffi_jni"
        val desktopFallbackLibrary = "boltffi"
        // orEmpty turns a missing property into an empty string. That string matches neither check
        // below, so the runtime is then treated as non-Android and nothing is loaded.
        val vmName = System.getProperty("java.vm.name").orEmpty()
        // These are case-insensitive substring tests. A VM name such as "Dalvik" passes the first
        // test. "OpenJDK 64-Bit Server VM" contains neither "dalvik" nor "art", so it yields
        // false.
        val isAndroidRuntime =
            vmName.contains("dalvik", ignoreCase = true) || vmName.contains("art", ignoreCase = true)
        // Only this branch loads anything here. On other runtimes the external functions below
        // link only if a library carrying their symbols has already been loaded through the same
        // class loader; otherwise each call throws UnsatisfiedLinkError.
        if (isAndroidRuntime) {
            // The load runs synchronously during class initialization. The first thread to touch
            // Native pays the load cost, and other threads touching Native block until it
            // finishes.
            System.loadLibrary(androidLibrary)
        }
    }

    /**
     * The empty body means the access itself is the only effect. Calling it triggers the init
     * block above if it hasn't run yet, so callers can force the library load at a chosen point
     * before the first external call.
     */
    fun ensureInitialized() = Unit

    /**
     * Takes no input and returns bytes or null. As with every nullable ByteArray result in this
     * object, the byte layout and the meaning of null are set on the native side, and Kotlin
     * callers must check for null before decoding.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_components_component_names(): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_files_file_list(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_files_file_read(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `apk_path`: ByteBuffer, `__boltffi_apk_path_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_files_file_xml_with(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `attributes`: ByteBuffer, `__boltffi_attributes_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_files_file_source_size(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int): Long

    /**
     * The size function returns a Long, and this range read takes a Long offset with an Int
     * length. Offsets past 2 GiB can therefore be expressed, but one call reads at most
     * Int.MAX_VALUE (2147483647) bytes. For a 5,000,000,000-byte source, a chunked read could ask
     * for offset 4294967296 with length 1048576.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_files_file_source_range(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `offset`: Long, `length`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_files_file_signers(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_files_file_inject(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `apk_path`: ByteBuffer, `__boltffi_apk_path_len`: Int, `data`: ByteBuffer, `__boltffi_data_len`: Int, `compression`: Int)

    /**
     * Returns Unit, like inject above and copy below, so the Kotlin side receives no status. Any
     * failure the native side reports can reach Kotlin only as a thrown exception.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_files_file_delete(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `apk_path`: ByteBuffer, `__boltffi_apk_path_len`: Int)

    /**
     * Takes three ByteBuffer inputs, each followed by its own Int length. The order of every
     * buffer and length pair has to match the declaration, because JNI binds arguments by position
     * and type. Swapping two pairs of the same type still compiles and links.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_files_file_copy(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `bundle_relative`: ByteBuffer, `__boltffi_bundle_relative_len`: Int, `apk_path`: ByteBuffer, `__boltffi_apk_path_len`: Int)

    /**
     * The manifest getters name their parameter `component`, where the file and resource calls use
     * `component_name`. Both are a ByteBuffer plus an Int length. The parameter name has no effect
     * on the JNI binding; it matters only for Kotlin named arguments.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_package_name(`component`: ByteBuffer, `__boltffi_component_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_version_code(`component`: ByteBuffer, `__boltffi_component_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_version_name(`component`: ByteBuffer, `__boltffi_component_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_min_sdk_version(`component`: ByteBuffer, `__boltffi_component_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_split_name(`component`: ByteBuffer, `__boltffi_component_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_set_version_code(`component`: ByteBuffer, `__boltffi_component_len`: Int, `code`: Int)

    /**
     * These setters return nothing. set_version_code and set_min_sdk pass plain Int numbers, while
     * set_version_name takes its text as a buffer with a length.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_set_version_name(`component`: ByteBuffer, `__boltffi_component_len`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int)

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_set_min_sdk(`component`: ByteBuffer, `__boltffi_component_len`: Int, `sdk`: Int)

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_add_permission(`component`: ByteBuffer, `__boltffi_component_len`: Int, `permission`: ByteBuffer, `__boltffi_permission_len`: Int)

    /**
     * Uses the same element name and attribute name pair as the string variant below; only the
     * final value differs. Here it is an Int, and there it is a buffer plus a length. Callers pick
     * a variant by function name, not by Kotlin overload resolution.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_set_attribute_int(`component`: ByteBuffer, `__boltffi_component_len`: Int, `element_name`: ByteBuffer, `__boltffi_element_name_len`: Int, `attr_name`: ByteBuffer, `__boltffi_attr_name_len`: Int, `value`: Int)

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_set_attribute_string(`component`: ByteBuffer, `__boltffi_component_len`: Int, `element_name`: ByteBuffer, `__boltffi_element_name_len`: Int, `attr_name`: ByteBuffer, `__boltffi_attr_name_len`: Int, `value`: ByteBuffer, `__boltffi_value_len`: Int)

    /**
     * Returns a nullable ByteArray, whereas the xml functions further down take their `doc` as an
     * Int. Any conversion between the two forms is left to callers.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_get_document(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_manifest_activities_manifest_set_activity_config_changes(`component`: ByteBuffer, `__boltffi_component_len`: Int, `activity_name`: ByteBuffer, `__boltffi_activity_name_len`: Int, `config_changes`: ByteBuffer, `__boltffi_config_changes_len`: Int)

    /**
     * Takes five buffer and length pairs in a fixed order: component, activity name, action,
     * category, MIME type. None of these parameters is nullable, so even an argument that isn't
     * wanted must still be supplied as a buffer and a length.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_manifest_activities_manifest_add_intent_filter(`component`: ByteBuffer, `__boltffi_component_len`: Int, `activity_name`: ByteBuffer, `__boltffi_activity_name_len`: Int, `action`: ByteBuffer, `__boltffi_action_len`: Int, `category`: ByteBuffer, `__boltffi_category_len`: Int, `mime_type`: ByteBuffer, `__boltffi_mime_type_len`: Int)

    /**
     * The lone Boolean `enabled` sits between the alias name and the label. JNI passes it as a
     * jboolean, so native code sees only true or false.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_manifest_activities_manifest_add_activity_alias(`component`: ByteBuffer, `__boltffi_component_len`: Int, `target_activity`: ByteBuffer, `__boltffi_target_activity_len`: Int, `alias_name`: ByteBuffer, `__boltffi_alias_name_len`: Int, `enabled`: Boolean, `label`: ByteBuffer, `__boltffi_label_len`: Int)

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_manifest_activities_manifest_copy_intent_filters(`component`: ByteBuffer, `__boltffi_component_len`: Int, `from_activity`: ByteBuffer, `__boltffi_from_activity_len`: Int, `to_activity`: ByteBuffer, `__boltffi_to_activity_len`: Int)

    /**
     * res_file_paths (plural, `component_name`) and res_file_path (singular, `component`) take
     * identical argument shapes. Only the function and parameter names tell them apart.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resource_files_res_file_paths(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `res_type`: ByteBuffer, `__boltffi_res_type_len`: Int, `res_name`: ByteBuffer, `__boltffi_res_name_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resource_files_res_file_path(`component`: ByteBuffer, `__boltffi_component_len`: Int, `res_type`: ByteBuffer, `__boltffi_res_type_len`: Int, `res_name`: ByteBuffer, `__boltffi_res_name_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resource_files_res_add_file(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `res_type`: ByteBuffer, `__boltffi_res_type_len`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int, `apk_path`: ByteBuffer, `__boltffi_apk_path_len`: Int, `qualifiers`: ByteBuffer, `__boltffi_qualifiers_len`: Int): Int

    /**
     * Like res_add_file above, returns an Int rather than nullable bytes. This variant adds a data
     * buffer and its length between the APK path and the qualifiers.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resource_files_res_add_file_data(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `res_type`: ByteBuffer, `__boltffi_res_type_len`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int, `apk_path`: ByteBuffer, `__boltffi_apk_path_len`: Int, `data`: ByteBuffer, `__boltffi_data_len`: Int, `qualifiers`: ByteBuffer, `__boltffi_qualifiers_len`: Int): Int

    /**
     * The style items arrive as one buffer and one length. How several items are packed into that
     * buffer is a format agreed between callers and the native side, not something this signature
     * shows.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_style_set(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int, `parent`: ByteBuffer, `__boltffi_parent_len`: Int, `items`: ByteBuffer, `__boltffi_items_len`: Int): Int

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_array_get(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_array_values_get(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_array_values_set(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int, `values`: ByteArray): Int

    /**
     * res_array_values_set just above takes its values as a bare ByteArray, whose length JNI reads
     * from the array itself. res_array_set here takes a ByteBuffer plus an explicit Int length
     * instead.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_array_set(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int, `values`: ByteBuffer, `__boltffi_values_len`: Int): Int

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_string_array_set(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int, `values`: ByteBuffer, `__boltffi_values_len`: Int): Int

    /**
     * The pool calls address entries by an Int index. pool_add returns an Int, and pool_get and
     * pool_set each take one, so the types allow a number from add to be passed straight to get or
     * set.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_pool_get(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `index`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_pool_set(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `index`: Int, `value`: ByteBuffer, `__boltffi_value_len`: Int)

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_pool_add(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `value`: ByteBuffer, `__boltffi_value_len`: Int): Int

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_pool_find_refs(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `string_index`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_replace_entry(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `res_id`: Int, `new_string_index`: Int)

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_component_names(): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_component_for(`res_type`: ByteBuffer, `__boltffi_res_type_len`: Int, `res_name`: ByteBuffer, `__boltffi_res_name_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_component_for_id(`res_id`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_id(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `res_type`: ByteBuffer, `__boltffi_res_type_len`: Int, `res_name`: ByteBuffer, `__boltffi_res_name_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_exists(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `res_type`: ByteBuffer, `__boltffi_res_type_len`: Int, `res_name`: ByteBuffer, `__boltffi_res_name_len`: Int): Boolean

    /**
     * get_string returns nullable bytes, while set_string returns a Boolean. The setter's outcome
     * can therefore be checked without decoding anything.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_get_string(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_set_string(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int, `value`: ByteBuffer, `__boltffi_value_len`: Int): Boolean

    /**
     * The by-id variants take a raw Int `res_id` in place of the name buffer and its length. Any
     * negative or out-of-range number passes through Kotlin unchecked.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_get_string_by_id(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `res_id`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_set_string_by_id(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `res_id`: Int, `value`: ByteBuffer, `__boltffi_value_len`: Int): Boolean

    /**
     * Takes four buffer and length pairs and returns nullable bytes. res_add_id below needs only
     * the component and a name. res_add_raw replaces the value buffer with a Byte `data_type` and
     * an Int `data`.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_add_in(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `res_type`: ByteBuffer, `__boltffi_res_type_len`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int, `value`: ByteBuffer, `__boltffi_value_len`: Int, `qualifiers`: ByteBuffer, `__boltffi_qualifiers_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_add_id(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_add_raw(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `res_type`: ByteBuffer, `__boltffi_res_type_len`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int, `data_type`: Byte, `data`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_get_raw(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `res_type`: ByteBuffer, `__boltffi_res_type_len`: Int, `res_name`: ByteBuffer, `__boltffi_res_name_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_set_package_name(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int)

    /**
     * The xml calls take `doc` and `element` as plain Ints, never buffers. Numbers such as the Int
     * from xml_create_element or xml_root cross the boundary as is, and Kotlin keeps no table of
     * them, so a stale or wrong number is not caught on this side.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_xml_attributes_xml_get_attribute(`doc`: Int, `element`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_xml_attributes_xml_set_attribute(`doc`: Int, `element`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int, `value`: ByteBuffer, `__boltffi_value_len`: Int)

    /**
     * set_attribute_ref takes an Int `resource` where set_attribute above takes a value buffer and
     * its length.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_xml_attributes_xml_set_attribute_ref(`doc`: Int, `element`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int, `resource`: Int)

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_xml_attributes_xml_remove_attribute(`doc`: Int, `element`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int)

    /**
     * Nothing in this object ties xml_open to xml_close or tracks open documents. Open returns
     * nullable bytes and close takes a bare Int, so pairing each open with a close is the callers'
     * job.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_xml_documents_xml_open(`component_name`: ByteBuffer, `__boltffi_component_name_len`: Int, `path`: ByteBuffer, `__boltffi_path_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_xml_documents_xml_close(`handle`: Int)

    /**
     * Returns an Int of the same type as the `parent`, `child`, `before` and `element` arguments
     * of the tree calls below, so the types allow it to be passed to them.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_xml_tree_xml_create_element(`doc`: Int, `tag`: ByteBuffer, `__boltffi_tag_len`: Int): Int

    /**
     * append_child returns nothing, while insert_before returns an Int. Argument order matters for
     * both, since parent, child and before are all Ints, and a swapped pair still compiles and
     * links.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_xml_tree_xml_append_child(`doc`: Int, `parent`: Int, `child`: Int)

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_xml_tree_xml_insert_before(`doc`: Int, `child`: Int, `before`: Int): Int

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_xml_tree_xml_remove_element(`doc`: Int, `element`: Int)

    /**
     * Besides doc, adopt takes two Ints, `source` and `element`, and returns an Int. clone_element
     * also takes an Int `depth`. The compiler does not catch mixed-up Ints of the same type.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_xml_tree_xml_adopt(`doc`: Int, `source`: Int, `element`: Int): Int

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_xml_tree_xml_clone_element(`doc`: Int, `element`: Int, `depth`: Int): Int

    /**
     * Needs only doc and returns an Int, the same type that xml_children, xml_parent and
     * xml_tag_name take as their element argument.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_xml_xml_root(`doc`: Int): Int

    /**
     * Search results come back as nullable bytes rather than Int arrays, so any list of elements
     * has to be decoded by the caller.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_xml_xml_find_by_tag(`doc`: Int, `tag`: ByteBuffer, `__boltffi_tag_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_xml_xml_find_by_attribute(`doc`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int, `value`: ByteBuffer, `__boltffi_value_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_xml_xml_children(`doc`: Int, `element`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_xml_xml_parent(`doc`: Int, `element`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_xml_xml_tag_name(`doc`: Int, `element`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_xml_xml_compile(`text`: ByteBuffer, `__boltffi_text_len`: Int): Int

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_apk_xml_xml_declare_namespace(`doc`: Int, `prefix`: ByteBuffer, `__boltffi_prefix_len`: Int, `uri`: ByteBuffer, `__boltffi_uri_len`: Int)

    /**
     * The bytecode calls take one-letter Int parameters. JNI passes them as jint values, with no
     * Kotlin-side range or validity check.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_annotations_add_class_annotation(`c`: Int, `annotation`: ByteBuffer, `__boltffi_annotation_len`: Int)

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_annotations_add_method_annotation(`m`: Int, `annotation`: ByteBuffer, `__boltffi_annotation_len`: Int)

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_annotations_add_field_annotation(`c`: Int, `field_name`: ByteBuffer, `__boltffi_field_name_len`: Int, `annotation`: ByteBuffer, `__boltffi_annotation_len`: Int)

    /**
     * Access flags travel as a plain Int. Nothing in this object checks the value before it
     * reaches native code.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_set_class_access_flags(`c`: Int, `flags`: Int)

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_set_superclass(`c`: Int, `superclass`: ByteBuffer, `__boltffi_superclass_len`: Int)

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_add_interface(`c`: Int, `interface_descriptor`: ByteBuffer, `__boltffi_interface_descriptor_len`: Int)

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_remove_class(`c`: Int)

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_definal_class(`c`: Int)

    /**
     * superclass_chain returns nullable bytes. is_assignable, right after it, takes two descriptor
     * buffers instead of Ints and answers with a Boolean.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_superclass_chain(`c`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_is_assignable(`actual`: ByteBuffer, `__boltffi_actual_len`: Int, `expected`: ByteBuffer, `__boltffi_expected_len`: Int): Boolean

    /**
     * Mixes two buffer and length pairs with a ShortArray `protected`. The array carries its own
     * length through JNI, so no Int follows it. An empty array (size 0) is accepted, but null is
     * not, because the type is non-nullable.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_code_emit_code(`m`: Int, `placement`: ByteBuffer, `__boltffi_placement_len`: Int, `steps`: ByteBuffer, `__boltffi_steps_len`: Int, `protected`: ShortArray): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_fields_add_field(`c`: Int, `field`: ByteBuffer, `__boltffi_field_len`: Int)

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_fields_remove_field(`c`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int)

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_fields_set_field_access_flags(`c`: Int, `field_name`: ByteBuffer, `__boltffi_field_name_len`: Int, `flags`: Int)

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_fields_set_static_field_value(`c`: Int, `field_name`: ByteBuffer, `__boltffi_field_name_len`: Int, `value`: ByteBuffer, `__boltffi_value_len`: Int)

    /**
     * Takes nothing and returns an Int. It is one of the few lookup calls that doesn't return
     * nullable bytes.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_app_entry_hook(): Int

    /**
     * The find_methods_by_* calls all return nullable bytes. find_methods_by_opcodes takes an
     * IntArray pattern, so each pattern entry is 32 bits wide, even though index_of_first further
     * down takes a single opcode as a Short.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_methods_by_name(`name`: ByteBuffer, `__boltffi_name_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_methods_by_strings(`strings`: ByteBuffer, `__boltffi_strings_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_methods_by_proto(`return_type`: ByteBuffer, `__boltffi_return_type_len`: Int, `parameter_types`: ByteBuffer, `__boltffi_parameter_types_len`: Int, `parameter`: ByteBuffer, `__boltffi_parameter_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_methods_by_opcodes(`pattern`: IntArray): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_class(`descriptor`: ByteBuffer, `__boltffi_descriptor_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_get_all_classes(): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_get_method_info(`m`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_get_class_info(`c`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_get_method_infos(`methods`: IntArray): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_get_class_infos(`classes`: IntArray): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_class_direct_methods(`c`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_class_virtual_methods(`c`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_class_methods_by_name(`c`: Int, `name`: ByteBuffer, `__boltffi_name_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_class_fields(`c`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_classes_extending(`superclass`: ByteBuffer, `__boltffi_superclass_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_classes_implementing(`interface_name`: ByteBuffer, `__boltffi_interface_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_classes_with_instance_field(`field_type`: ByteBuffer, `__boltffi_field_type_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_methods_add_method(`c`: Int, `method`: ByteBuffer, `__boltffi_method_len`: Int): Int

    /**
     * Returns nothing, while add_method just above and clone_method below both return an Int.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_methods_remove_method(`m`: Int)

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_methods_set_method_access_flags(`m`: Int, `flags`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_methods_clone_method(`m`: Int, `new_name`: ByteBuffer, `__boltffi_new_name_len`: Int): Int

    /**
     * Takes registers_size and outs_size as Short, so each must fit in -32768..32767. A Kotlin
     * caller converting 40000 with toShort() would pass -25536, because the conversion wraps
     * rather than failing.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_mutation_replace_body(`m`: Int, `registers_size`: Short, `outs_size`: Short, `insns`: ByteBuffer, `__boltffi_insns_len`: Int)

    /**
     * The insert, replace and remove mutations take an Int instruction index and return nullable
     * bytes, unlike replace_body above, which returns nothing.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_mutation_insert_instructions(`m`: Int, `index`: Int, `insns`: ByteBuffer, `__boltffi_insns_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_mutation_replace_instruction(`m`: Int, `index`: Int, `insns`: ByteBuffer, `__boltffi_insns_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_mutation_remove_instructions(`m`: Int, `index`: Int, `count`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_pools_is_added_dex(`d`: Int): Boolean

    /**
     * index_of_first and its reversed form take the opcode as a Short plus an Int start.
     * index_of_first_field_access takes its `op` as an Int, and index_of_opcode_sequence takes an
     * IntArray. Callers must convert to the width each signature declares.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first(`m`: Int, `start`: Int, `op`: Short): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_reversed(`m`: Int, `start`: Int, `op`: Short): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_literal(`m`: Int, `literal`: Long): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_literal_reversed(`m`: Int, `literal`: Long): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_string(`m`: Int, `s`: ByteBuffer, `__boltffi_s_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_string_with_prefix(`m`: Int, `prefix`: ByteBuffer, `__boltffi_prefix_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_positions_find_all_indices(`m`: Int, `op`: Short): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_method_call(`m`: Int, `defining_class`: ByteBuffer, `__boltffi_defining_class_len`: Int, `method_name`: ByteBuffer, `__boltffi_method_name_len`: Int, `start`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_field_access(`m`: Int, `op`: Int, `field_type`: ByteBuffer, `__boltffi_field_type_len`: Int, `defining_class`: ByteBuffer, `__boltffi_defining_class_len`: Int, `start`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_opcode_sequence(`m`: Int, `opcodes`: IntArray, `start`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_registers_ensure_outs_size(`m`: Int, `min_outs_size`: Short)

    /**
     * Takes a Short count and a ShortArray of protected registers, in the same array form
     * emit_code uses. find_free_register below takes its `exclude` list the same way, with the
     * array length going along implicitly.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_registers_grow_local_registers(`m`: Int, `additional_locals`: Short, `protected`: ShortArray): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_registers_find_free_register(`m`: Int, `at_index`: Int, `exclude`: ShortArray): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_registers_register_writers(`m`: Int, `index`: Int, `register`: Short): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_replace_operands_replace_strings(`m`: Int, `old`: ByteBuffer, `__boltffi_old_len`: Int, `new`: ByteBuffer, `__boltffi_new_len`: Int): Int

    /**
     * replace_strings and replace_literals both return an Int. Literals are Long, so 64-bit
     * constants pass whole: 4294967296 (2^32) would not fit in an Int but fits here.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_replace_operands_replace_literals(`m`: Int, `old`: Long, `new`: Long): Int

    /**
     * Three buffer and length pairs name the new class, name and proto. The Boolean result lets a
     * caller check the outcome without decoding bytes.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_replace_operands_replace_method_call(`m`: Int, `index`: Int, `new_class`: ByteBuffer, `__boltffi_new_class_len`: Int, `new_name`: ByteBuffer, `__boltffi_new_name_len`: Int, `new_proto`: ByteBuffer, `__boltffi_new_proto_len`: Int): Boolean

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_search_get_instructions(`m`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_search_method_references(`m`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_search_find_methods_by_string_prefix(`prefix`: ByteBuffer, `__boltffi_prefix_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_search_count_following_check_cast(`sites`: ByteArray, `type_descriptor`: ByteBuffer, `__boltffi_type_descriptor_len`: Int, `look_ahead`: Int): Int

    /**
     * count_following_check_cast just above takes `sites` as a bare ByteArray with no length
     * argument, plus a descriptor buffer and an Int look_ahead, and returns an Int. The literal
     * search here takes a Long, matching index_of_first_literal.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_search_find_instructions_by_literal(`literal`: Long): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_search_find_instructions_by_string(`s`: ByteBuffer, `__boltffi_s_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_search_find_instructions_by_string_contains(`substring`: ByteBuffer, `__boltffi_substring_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_search_find_instructions_by_string_prefix(`prefix`: ByteBuffer, `__boltffi_prefix_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_search_all_method_handles(): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_search_instruction_string_ref(`m`: Int, `index`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_search_find_calls_matching(`pattern`: ByteBuffer, `__boltffi_pattern_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_search_find_calls_in(`m`: Int, `pattern`: ByteBuffer, `__boltffi_pattern_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_search_find_field_accesses_matching(`pattern`: ByteBuffer, `__boltffi_pattern_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_bytecode_search_find_field_accesses_in(`m`: Int, `pattern`: ByteBuffer, `__boltffi_pattern_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_changes_mutation_changes(`since`: Long): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_changes_mutation_revision(): Long

    /**
     * Returns an Int directly. hermes_find_function below also returns an Int, after taking three
     * buffer and length pairs.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_hermes_hermes_version(): Int

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_hermes_hermes_find_function(`name`: ByteBuffer, `__boltffi_name_len`: Int, `strings`: ByteBuffer, `__boltffi_strings_len`: Int, `parameters`: ByteBuffer, `__boltffi_parameters_len`: Int): Int

    /**
     * module_imports returns nullable bytes. hermes_hook, next, takes two Ints, `handle` and
     * `kind`, plus a code buffer, and returns nothing.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_hermes_hermes_module_imports(`name`: ByteBuffer, `__boltffi_name_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_hermes_hermes_hook(`handle`: Int, `kind`: Int, `code`: ByteBuffer, `__boltffi_code_len`: Int)

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_identity_running_bundle(): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_log_host_log_info(`msg`: ByteBuffer, `__boltffi_msg_len`: Int)

    /**
     * Has the same shape as log_info above and log_debug below: a message buffer plus its byte
     * count, and no result.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_log_host_log_warn(`msg`: ByteBuffer, `__boltffi_msg_len`: Int)

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_log_host_log_debug(`msg`: ByteBuffer, `__boltffi_msg_len`: Int)

    /**
     * Even the bool, int and float getters return ByteArray?. Turning those bytes into a typed
     * value happens in the caller, which also has to handle null.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_options_option_get_string(`key`: ByteBuffer, `__boltffi_key_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_options_option_get_bool(`key`: ByteBuffer, `__boltffi_key_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_options_option_get_int(`key`: ByteBuffer, `__boltffi_key_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_options_option_get_float(`key`: ByteBuffer, `__boltffi_key_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_options_option_get_string_list(`key`: ByteBuffer, `__boltffi_key_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_options_option_get_path(`key`: ByteBuffer, `__boltffi_key_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_options_option_list_path_contents(`key`: ByteBuffer, `__boltffi_key_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_options_option_read_path_file(`key`: ByteBuffer, `__boltffi_key_len`: Int, `relative_path`: ByteBuffer, `__boltffi_relative_path_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_output_output_components(): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_output_output_path(`component`: ByteBuffer, `__boltffi_component_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_output_output_replace(`component`: ByteBuffer, `__boltffi_component_len`: Int, `replacement`: ByteBuffer, `__boltffi_replacement_len`: Int)

    /**
     * output_replace above returns nothing. temp_file and bundle_file_path each take one name
     * buffer with its length and return nullable bytes.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_output_output_temp_file(`name`: ByteBuffer, `__boltffi_name_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_output_bundle_file_path(`bundle_relative`: ByteBuffer, `__boltffi_bundle_relative_len`: Int): ByteArray?

    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_run_state_check_call()

    /**
     * Like check_call just above, takes no arguments and returns nothing. A native-side check can
     * therefore affect the caller only by throwing or through state outside this call.
     */
    @JvmStatic external fun boltffi_function_solvotix_patcher_bridge_run_state_check_invocation()
}
