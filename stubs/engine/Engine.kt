// Stand-in for the patcher's native engine: the JNI entry points (one per native of Native.kt that
// this engine answers) and the Kotlin API the host and the tests use.
@file:OptIn(ExperimentalUnsignedTypes::class)
@file:Suppress("FunctionName")

package app.solvotix.stubs.engine

import app.solvotix.patch.native_.BoltFfiErrorBufferException
import app.solvotix.patch.dex.parseParameterTypes
import app.solvotix.patch.dex.registerWordCount
import app.solvotix.patch.types.AnnotationItem
import app.solvotix.patch.types.ClassInfo
import app.solvotix.patch.types.CodePlacement
import app.solvotix.patch.types.CodeStep
import app.solvotix.patch.types.DirectVectorCodec
import app.solvotix.patch.types.EncodedVal
import app.solvotix.patch.types.FieldPattern
import app.solvotix.patch.types.HermesCode
import app.solvotix.patch.types.HermesHookKind
import app.solvotix.patch.types.Instruction
import app.solvotix.patch.types.InstructionHit
import app.solvotix.patch.types.InvokeInsn
import app.solvotix.patch.types.MethodEdit
import app.solvotix.patch.types.MethodInfo
import app.solvotix.patch.types.MethodPattern
import app.solvotix.patch.types.MethodRef
import app.solvotix.patch.types.NewField
import app.solvotix.patch.types.NewMethod
import app.solvotix.patch.types.SimpleInsn
import app.solvotix.patch.types.WireReader
import app.solvotix.patch.types.WireWriter
import app.solvotix.patch.types.WireWriterPool
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files

/** Encodes with the SDK's pooled wire writers. */
internal fun encode(write: (WireWriter) -> Unit): ByteArray = WireWriterPool.acquire(64).use { write(it.writer); it.bytes() }

/** A reader over the first [len] bytes of a direct buffer from the SDK. */
internal fun ByteBuffer.reader(len: Int) = WireReader(ByteArray(len).also { get(0, it) })
internal fun ByteBuffer.string(len: Int) = reader(len).readString()
internal fun ByteBuffer.optString(len: Int) = reader(len).readOptionalValue { it.readString() }
internal fun ByteBuffer.strings(len: Int) = reader(len).readSequence { it.readString() }

/** Handles as the packed native-order u32 vector the wrappers read with DirectVectorCodec. */
internal fun vector(values: Collection<UInt>) = DirectVectorCodec.writeRecordList(values.toList(), 4) { v, b, o -> b.putInt(o, v.toInt()) }
private fun indices(values: Collection<Int>) = vector(values.map { it.toUInt() })
private fun hitVector(hits: List<InstructionHit>) = DirectVectorCodec.writeRecordList(hits, 8) { h, b, o -> h.writeTo(b, o) }
private fun optionalIndex(index: Int?) = encode { it.writeOptionalU32(index?.toUInt()) }
internal fun stringList(values: List<String>) = encode { w -> w.writeSequence(values, values.size) { x, s -> x.writeString(s) } }
private fun u16(v: Short) = v.toInt() and 0xffff

private const val HOOK_CLASS = "Lapp/solvotix/AppEntry;"
private const val HOOK_PROTO = "(Landroid/app/Application;)V"

/**
 * The engine: one app model ([Model]) read from an app description, changed by the natives the SDK
 * calls through JNI (`Native.kt`; the generated library forwards each to the method of the same
 * name here), and written back by [dump]. Engine errors reach the SDK as
 * [BoltFfiErrorBufferException] holding one wire string; "not found" is an empty optional.
 */
public object Engine {
    internal var model = Model()
    private var lastHandle = 0u
    private var revision = 0L
    private val changes = mutableListOf<Pair<Long, Set<UInt>?>>()
    internal val logs = mutableListOf<Pair<String, String>>()
    private val options = LinkedHashMap<String, Pair<String, String>>()
    internal var folder = File(".")
    private var output: File? = null
    private val tempDir by lazy { Files.createTempDirectory("solvotix-engine").toFile().also { it.deleteOnExit() } }
    private val savepoints = mutableListOf<Pair<Any, Model>>()
    private var callError: String? = null
    private var invocationError: String? = null

    /** A handle never given out before (handles are never reused, not even across loads). */
    internal fun newHandle(): UInt = ++lastHandle

    /**
     * Resets the whole model and reads [description] (format: [readDescription]). [folder] holds
     * the bundle files and is where relative path options point (default: the working folder).
     * Options, logs, output path and savepoints start over; set host options after this.
     */
    public fun load(description: String, folder: File = File(".")) {
        val read = readDescription(description, ::newHandle)
        model = read.model
        options.clear(); options.putAll(read.options)
        logs.clear(); logs.addAll(read.logs)
        this.folder = folder
        output = null
        savepoints.clear()
        callError = null; invocationError = null
        changed(null)
    }

    /** The output: the model in the description format, with the hooks, logs and edits the run made. */
    public fun dump(): String = dumpDescription(model, options, logs)

    /** A host `--option key=value`; its type is decided when a patch reads it. */
    public fun setOption(key: String, value: String) {
        options[key] = "text" to value
    }

    /** Opens a savepoint named by [token] (compared by identity); savepoints nest. */
    public fun openSavepoint(token: Any) {
        savepoints += token to model
    }

    /** Closes the savepoint [token], keeping the model as it is. */
    public fun releaseSavepoint(token: Any) {
        savepoints.removeAt(savepoint(token))
    }

    /** Restores the model kept at [token]; savepoints opened after it close, [token] stays open. */
    public fun rollbackSavepoint(token: Any) {
        val at = savepoint(token)
        model = savepoints[at].second
        while (savepoints.size > at + 1) savepoints.removeAt(savepoints.size - 1)
        changed(null)
    }

    /** Starts a patch invocation (execute or after-write): `check_invocation` reports errors from here on. */
    public fun beginInvocation() {
        callError = null
        invocationError = null
    }

    /** Where the host writes the output; `output_path` answers it. */
    public fun setOutput(path: String) {
        output = File(path)
    }

    private fun savepoint(token: Any) = savepoints.indexOfFirst { it.first === token }.also { check(it >= 0) { "no open savepoint $token" } }

    /** Bumps the revision; [methods] changed, or null when what changed is unknown. */
    private fun changed(methods: Set<UInt>?) {
        revision++
        changes += revision to methods
    }

    internal fun commit(next: Model, vararg methods: UInt) {
        model = next
        changed(methods.toSet())
    }

    /** Commits an edit that adds, clones or removes a method or class: an unknown change, so every memo drops. */
    private fun reshape(next: Model) {
        model = next
        changed(null)
    }

    private fun edit(m: MethodDef) = commit(model.with(m), m.handle)

    private fun editClass(c: ClassDef) = commit(model.with(c), *c.methods.toUIntArray())

    /** Runs one native: engine errors go to the SDK as an error buffer and are recorded for the checks. */
    internal inline fun <T> call(block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        val message = (e as? EngineError)?.message ?: "engine fault: $e"
        callError = message
        if (invocationError == null) invocationError = message
        throw BoltFfiErrorBufferException(encode { it.writeString(message) })
    }

    private fun meth(h: Int) = model.method(h.toUInt())
    private fun cls(h: Int) = model.klass(h.toUInt())
    private fun methodsWhere(test: (MethodDef) -> Boolean) = vector(model.methods.values.filter(test).map { it.handle })
    private fun classesWhere(test: (ClassDef) -> Boolean) = vector(model.classes.values.filter(test).map { it.handle })
    private fun hitsWhere(test: (Instruction) -> Boolean) = hitVector(model.methods.values.flatMap { m ->
        m.code.indices.filter { test(m.code[it]) }.map { InstructionHit(m.handle, it.toUInt()) }
    })
    private fun first(m: Int, from: Int, test: (Instruction) -> Boolean) = meth(m).code.let { code ->
        optionalIndex((maxOf(from, 0) until code.size).firstOrNull { test(code[it]) })
    }
    private fun last(m: Int, from: Int, test: (Instruction) -> Boolean) = meth(m).code.let { code ->
        optionalIndex((minOf(from, code.size - 1) downTo 0).firstOrNull { test(code[it]) })
    }
    private fun sequenceAt(code: List<Instruction>, ops: IntArray, from: Int) =
        (maxOf(from, 0)..code.size - ops.size).firstOrNull { i -> ops.indices.all { opcodeOf(code[i + it]) == ops[it] } }

    private fun matches(p: MethodPattern, r: MethodRef): Boolean {
        val params = parseParameterTypes(r.proto)
        return (p.owner ?: r.definingClass) == r.definingClass && (p.name ?: r.name) == r.name &&
            (p.returnType ?: returnType(r.proto)) == returnType(r.proto) && (p.parameters ?: params) == params &&
            params.containsAll(p.requiredParameters) && (p.parameterCount?.toInt() ?: params.size) == params.size &&
            p.ownerAssignableTo.all { model.isAssignable(r.definingClass, it) }
    }

    private fun matches(p: FieldPattern, i: Instruction): Boolean = (i as? Instruction.RegField)?.field0?.field?.let { f ->
        (p.owner ?: f.definingClass) == f.definingClass && (p.name ?: f.name) == f.name && (p.fieldType ?: f.fieldType) == f.fieldType
    } == true

    private fun methodPattern(b: ByteBuffer, l: Int) = MethodPattern.fromReader(b.reader(l))
    private fun fieldPattern(b: ByteBuffer, l: Int) = FieldPattern.fromReader(b.reader(l))
    private fun insns(b: ByteBuffer, l: Int) = b.reader(l).readSequence { Instruction.fromReader(it) }

    // ---- identity, logs, options, output, run state, changes ----

    /** The bundle named by the description's `bundle` line. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_identity_running_bundle(): ByteArray = call {
        val bundle = model.bundle ?: fail("the app description names no bundle")
        encode { bundle.writeTo(it) }
    }

    /** Records an info line (dumped as `log info ...`). */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_log_host_log_info(msg: ByteBuffer, len: Int): Unit = call { logs += "info" to msg.string(len) }

    /** Records a warning line. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_log_host_log_warn(msg: ByteBuffer, len: Int): Unit = call { logs += "warn" to msg.string(len) }

    /** Records a debug line. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_log_host_log_debug(msg: ByteBuffer, len: Int): Unit = call { logs += "debug" to msg.string(len) }

    /** The value of option [key] when it is set; a typed option must have [type] ("text" options take any). */
    private fun option(key: String, type: String): String? {
        val (declared, value) = options[key] ?: return null
        if (declared != type && declared != "text") fail("option $key is a $declared option, not a $type option")
        return value
    }

    private fun typed(key: ByteBuffer, len: Int, type: String, write: (WireWriter, String, String) -> Unit) = call {
        val k = key.string(len)
        encode { w -> w.writeOptionalValue(option(k, type)) { x, v -> write(x, k, v) } }
    }

    /** A string option. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_options_option_get_string(key: ByteBuffer, len: Int): ByteArray =
        typed(key, len, "string") { w, _, v -> w.writeString(v) }

    /** A bool option (`true` or `false`). */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_options_option_get_bool(key: ByteBuffer, len: Int): ByteArray =
        typed(key, len, "bool") { w, k, v -> w.writeBool(v.toBooleanStrictOrNull() ?: fail("option $k: $v is not true or false")) }

    /** An int option (64 bits). */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_options_option_get_int(key: ByteBuffer, len: Int): ByteArray =
        typed(key, len, "int") { w, k, v -> w.writeI64(v.toLongOrNull() ?: fail("option $k: $v is not an integer")) }

    /** A float option. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_options_option_get_float(key: ByteBuffer, len: Int): ByteArray =
        typed(key, len, "float") { w, k, v -> w.writeF64(v.toDoubleOrNull() ?: fail("option $k: $v is not a number")) }

    /** A list option, comma separated. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_options_option_get_string_list(key: ByteBuffer, len: Int): ByteArray =
        typed(key, len, "list") { w, _, v -> v.split(',').map { it.trim() }.filter { it.isNotEmpty() }.let { w.writeSequence(it, it.size) { x, s -> x.writeString(s) } } }

    /** The folder a path option names (relative paths count from the description's folder). */
    private fun folderOf(key: String): File? = option(key, "path")?.let { path ->
        val dir = File(path).let { if (it.isAbsolute) it else File(folder, path) }.canonicalFile
        if (!dir.isDirectory) fail("option $key: $dir is not a folder")
        dir
    }

    /** The absolute folder of a path option. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_options_option_get_path(key: ByteBuffer, len: Int): ByteArray = call {
        encode { w -> w.writeOptionalValue(folderOf(key.string(len))?.path) { x, v -> x.writeString(v) } }
    }

    /** The files in a path option's folder, as sorted relative paths. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_options_option_list_path_contents(key: ByteBuffer, len: Int): ByteArray = call {
        val files = folderOf(key.string(len))?.let { dir -> dir.walk().filter { it.isFile }.map { it.relativeTo(dir).invariantSeparatorsPath }.sorted().toList() }
        encode { w -> w.writeOptionalValue(files) { x, v -> x.writeSequence(v, v.size) { y, s -> y.writeString(s) } } }
    }

    /** A file of a path option's folder; empty when the option is unset or the file is missing. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_options_option_read_path_file(key: ByteBuffer, kl: Int, path: ByteBuffer, pl: Int): ByteArray = call {
        val k = key.string(kl)
        val bytes = folderOf(k)?.let { dir ->
            val file = File(dir, path.string(pl)).canonicalFile
            if (!file.path.startsWith(dir.path + File.separator)) fail("${path.string(pl)} is outside the folder of option $k")
            if (file.isFile) file.readBytes() else null
        }
        encode { w -> w.writeOptionalValue(bytes) { x, v -> x.writeBytes(v) } }
    }

    internal fun components() = model.apk.components.keys.ifEmpty { setOf("base") }

    private fun outputOf(component: String?): File {
        if (component != null && component !in components()) fail("no component $component")
        return output ?: fail("the host writes the output to standard output; there is no output file")
    }

    /** The components of the output. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_output_output_components(): ByteArray = call { stringList(components().toList()) }

    /** The output file (one dump holds every component). */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_output_output_path(component: ByteBuffer, len: Int): ByteArray = call {
        encode { it.writeString(outputOf(component.optString(len)).absolutePath) }
    }

    /** Replaces the written output file with the file [replacement] names. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_output_output_replace(component: ByteBuffer, cl: Int, replacement: ByteBuffer, rl: Int): Unit = call {
        val target = outputOf(component.optString(cl))
        val source = File(replacement.string(rl))
        if (!source.isFile) fail("no file $source to replace the output with")
        source.copyTo(target, overwrite = true)
    }

    /** A new empty file [name] in the engine's temp folder. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_output_output_temp_file(name: ByteBuffer, len: Int): ByteArray = call {
        val file = File(tempDir, name.string(len)).canonicalFile
        if (!file.path.startsWith(tempDir.canonicalPath + File.separator)) fail("temp file ${name.string(len)} leaves the temp folder")
        file.parentFile.mkdirs()
        file.writeBytes(ByteArray(0))
        encode { it.writeString(file.path) }
    }

    /** A file of the bundle, in the description's folder. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_output_bundle_file_path(relative: ByteBuffer, len: Int): ByteArray = call {
        val file = File(folder, relative.string(len)).canonicalFile
        if (!file.exists()) fail("no bundle file ${relative.string(len)} in $folder")
        encode { it.writeString(file.path) }
    }

    /** Raises the error recorded since the last check_call, if any. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_run_state_check_call() {
        callError?.let { message -> callError = null; throw BoltFfiErrorBufferException(encode { it.writeString(message) }) }
    }

    /** Raises the first error recorded during this invocation (even one the patch caught), if any. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_run_state_check_invocation() {
        invocationError?.let { message -> invocationError = null; throw BoltFfiErrorBufferException(encode { it.writeString(message) }) }
    }

    /** The revision; every edit bumps it. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_changes_mutation_revision(): Long = revision

    /** The methods changed since revision [since]; empty optional when that is unknown (a load or rollback since). */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_changes_mutation_changes(since: Long): ByteArray = call {
        val after = changes.filter { it.first > since }
        val handles = if (since > revision || after.any { it.second == null }) null else after.flatMap { it.second!! }.distinct().toUIntArray()
        encode { w -> w.writeOptionalValue(handles) { x, v -> x.writeUIntArray(v) } }
    }

    // ---- Hermes ----

    /** The Hermes bytecode version of the bundle (`hermes version`). */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_hermes_hermes_version(): Int = call { model.hermesVersion ?: fail("the app has no Hermes bundle") }

    /** The one function matching the name, strings and parameter count given; "not found" otherwise. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_hermes_hermes_find_function(name: ByteBuffer, nl: Int, strings: ByteBuffer, sl: Int, params: ByteBuffer, pl: Int): Int = call {
        val n = name.optString(nl)
        val s = strings.strings(sl)
        val p = params.reader(pl).readOptionalU32()?.toInt()
        val found = model.functions.filter { (n ?: it.name) == it.name && it.strings.containsAll(s) && (p ?: it.params) == it.params }
        val query = "name=$n strings=$s params=$p"
        found.singleOrNull()?.handle?.toInt()
            ?: fail(if (found.isEmpty()) "not found: no Hermes function with $query" else "not found: ${found.size} Hermes functions match $query: ${found.map { it.name }}")
    }

    /** The imports of a module of the bundle. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_hermes_hermes_module_imports(name: ByteBuffer, len: Int): ByteArray = call {
        val n = name.string(len)
        stringList(model.modules[n] ?: fail("no Hermes module $n"))
    }

    /** Records the decoded hook code for the function and kind; a second replace hook is refused. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_hermes_hermes_hook(handle: Int, kind: Int, code: ByteBuffer, len: Int): Unit = call {
        val f = model.functions.firstOrNull { it.handle == handle.toUInt() } ?: fail("no Hermes function with handle ${handle.toUInt()}")
        val k = HermesHookKind.entries.firstOrNull { it.value == kind }?.name?.lowercase() ?: fail("no hook kind $kind")
        if (k == "replace" && model.hooks.any { it.function == f.name && it.kind == k }) fail("${f.name} already has a replace hook")
        val text = HermesCode.fromReader(code.reader(len)).toString().replace(Regex("""[\w.]+\$(\w+)@\p{XDigit}+"""), "$1")
        commit(model.copy(hooks = model.hooks + HermesHook(f.name, k, text)))
    }

    // ---- bytecode: lookup ----

    /**
     * The app entry hook: the static method `onCreate(Landroid/app/Application;)V` of the class
     * `Lapp/solvotix/AppEntry;`, which the Application class named by the description's
     * `application` line calls first thing in its `onCreate()V`, passing itself (parameter 0 of the
     * hook is the application). The first request creates the class in an added dex, the method
     * (body `return-void`) and the call (giving the Application class an `onCreate()V` that calls
     * its superclass's when it has none); later requests find the method and answer it.
     */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_app_entry_hook(): Int = call {
        model.find(HOOK_CLASS)?.methods?.map(model::method)?.firstOrNull { it.name == "onCreate" && it.proto == HOOK_PROTO }?.handle?.toInt()
            ?: createEntryHook().toInt()
    }

    private fun createEntryHook(): UInt {
        val appName = model.application ?: fail("the description names no Application class (line: application <descriptor>)")
        val app = model.find(appName) ?: fail("no class $appName")
        val dex = model.dexes.filterValues { it }.keys.minOrNull() ?: (model.dexes.keys.max() + 1)
        val (hookClass, hook) = newHandle() to newHandle()
        val returnVoid = Instruction.Simple(SimpleInsn(0x0eu))
        val hookMethod = MethodDef(hook, hookClass, "onCreate", HOOK_PROTO, 0x9u, 1, 1, 0, listOf(returnVoid))
        var next = model.copy(dexes = model.dexes + (dex to true)).with(hookMethod)
            .with(ClassDef(hookClass, HOOK_CLASS, 0x11u, "Ljava/lang/Object;", dex = dex, methods = listOf(hook)))
        fun callHook(register: Int) = Instruction.Invoke(InvokeInsn(0x71u, ushortArrayOf(register.toUShort()), MethodRef(HOOK_CLASS, "onCreate", HOOK_PROTO)))
        val onCreate = app.methods.map(model::method).firstOrNull { it.name == "onCreate" && it.proto == "()V" }
        val changed = if (onCreate != null) replace(onCreate, 0, 0, listOf(callHook(onCreate.base))).first else {
            val superCall = Instruction.Invoke(InvokeInsn(0x6fu, ushortArrayOf(0u), MethodRef(app.superclass ?: "Landroid/app/Application;", "onCreate", "()V")))
            MethodDef(newHandle(), app.handle, "onCreate", "()V", 0x1u, 1, 1, 1, listOf(superCall, callHook(0), returnVoid))
                .also { next = next.with(app.copy(methods = app.methods + it.handle)) }
        }
        reshape(next.with(changed))
        return hook
    }

    /** Methods named [name]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_methods_by_name(name: ByteBuffer, len: Int): ByteArray = call {
        val n = name.string(len)
        methodsWhere { it.name == n }
    }

    /** Methods loading every one of the strings. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_methods_by_strings(strings: ByteBuffer, len: Int): ByteArray = call {
        val wanted = strings.strings(len)
        methodsWhere { m -> m.code.mapNotNull(::stringOf).containsAll(wanted) }
    }

    /** Methods by return type, exact parameter list and a parameter type they take (each optional). */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_methods_by_proto(ret: ByteBuffer, rl: Int, params: ByteBuffer, pl: Int, param: ByteBuffer, ol: Int): ByteArray = call {
        val r = ret.optString(rl)
        val ps = params.reader(pl).readOptionalValue { it.readSequence { x -> x.readString() } }
        val p = param.optString(ol)
        methodsWhere { m ->
            val types = parseParameterTypes(m.proto)
            (r ?: returnType(m.proto)) == returnType(m.proto) && (ps ?: types) == types && (p == null || p in types)
        }
    }

    /** Methods holding the opcodes as consecutive instructions. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_methods_by_opcodes(pattern: IntArray): ByteArray = call {
        methodsWhere { sequenceAt(it.code, pattern, 0) != null }
    }

    /** The class with [descriptor], if the app has it. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_class(descriptor: ByteBuffer, len: Int): ByteArray = call {
        encode { it.writeOptionalU32(model.find(descriptor.string(len))?.handle) }
    }

    /** Every class. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_get_all_classes(): ByteArray = call { vector(model.classes.keys) }

    /** A method's info; empty for a removed or unknown handle. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_get_method_info(m: Int): ByteArray = call {
        encode { w -> w.writeOptionalValue(model.methods[m.toUInt()]?.let(model::info)) { x, v -> v.writeTo(x) } }
    }

    /** A class's info; empty for a removed or unknown handle. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_get_class_info(c: Int): ByteArray = call {
        encode { w -> w.writeOptionalValue(model.classes[c.toUInt()]?.let(model::info)) { x, v -> v.writeTo(x) } }
    }

    /** The infos of several methods, in order. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_get_method_infos(methods: IntArray): ByteArray = call {
        val infos = methods.map { model.info(meth(it)) }
        encode { w -> w.writeSequence(infos, infos.size) { x, v: MethodInfo -> v.writeTo(x) } }
    }

    /** The infos of several classes, in order. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_get_class_infos(classes: IntArray): ByteArray = call {
        val infos = classes.map { model.info(cls(it)) }
        encode { w -> w.writeSequence(infos, infos.size) { x, v: ClassInfo -> v.writeTo(x) } }
    }

    /** A class's static, private and constructor methods. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_class_direct_methods(c: Int): ByteArray = call {
        vector(cls(c).methods.filter { isDirect(model.method(it)) })
    }

    /** A class's other methods. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_class_virtual_methods(c: Int): ByteArray = call {
        vector(cls(c).methods.filterNot { isDirect(model.method(it)) })
    }

    /** A class's methods named [name]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_class_methods_by_name(c: Int, name: ByteBuffer, len: Int): ByteArray = call {
        val n = name.string(len)
        vector(cls(c).methods.filter { model.method(it).name == n })
    }

    /** A class's fields. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_class_fields(c: Int): ByteArray = call {
        val k = cls(c)
        encode { w -> w.writeSequence(k.fields, k.fields.size) { x, f -> model.fieldInfo(k, f).writeTo(x) } }
    }

    /** Classes whose superclass chain holds [superclass]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_classes_extending(superclass: ByteBuffer, len: Int): ByteArray = call {
        val s = superclass.string(len)
        classesWhere { k -> k.superclass == s || model.superclasses(k).any { it.superclass == s } }
    }

    /** Classes (not interfaces) implementing [iface], directly, through a superclass or through a subinterface. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_classes_implementing(iface: ByteBuffer, len: Int): ByteArray = call {
        val i = iface.string(len)
        classesWhere { k -> k.flags and 0x200u == 0u && (listOf(k) + model.superclasses(k)).any { s -> s.interfaces.any { model.isAssignable(it, i) } } }
    }

    /** Classes with an instance field of [type]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_lookup_find_classes_with_instance_field(type: ByteBuffer, len: Int): ByteArray = call {
        val t = type.string(len)
        classesWhere { k -> k.fields.any { it.type == t && it.flags and ACC_STATIC == 0u } }
    }

    /** The superclasses of a class that the app defines, nearest first. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_superclass_chain(c: Int): ByteArray = call {
        vector(model.superclasses(cls(c)).map { it.handle })
    }

    /** Whether [actual] may be used where [expected] is wanted (through the app's class hierarchy). */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_is_assignable(actual: ByteBuffer, al: Int, expected: ByteBuffer, el: Int): Boolean = call {
        model.isAssignable(actual.string(al), expected.string(el))
    }

    /** Whether dex [d] is one the patcher added (the description's `dex <n> added`). */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_pools_is_added_dex(d: Int): Boolean = call { model.dexes[d] == true }

    // ---- bytecode: class, field, method and annotation edits ----

    /** Sets a class's access flags. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_set_class_access_flags(c: Int, flags: Int): Unit = call {
        editClass(cls(c).copy(flags = flags.toUInt()))
    }

    /** Sets a class's superclass. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_set_superclass(c: Int, superclass: ByteBuffer, len: Int): Unit = call {
        editClass(cls(c).copy(superclass = superclass.string(len)))
    }

    /** Adds an interface to a class (once). */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_add_interface(c: Int, iface: ByteBuffer, len: Int): Unit = call {
        val k = cls(c)
        val i = iface.string(len)
        if (i !in k.interfaces) editClass(k.copy(interfaces = k.interfaces + i))
    }

    /** Removes a class and its methods; their handles stay dead. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_remove_class(c: Int): Unit = call {
        val k = cls(c)
        reshape(model.copy(classes = model.classes - k.handle, methods = model.methods - k.methods.toSet()))
    }

    /** Clears ACC_FINAL on a class. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_class_ops_definal_class(c: Int): Unit = call {
        cls(c).let { editClass(it.copy(flags = it.flags and ACC_FINAL.inv())) }
    }

    /** Adds a field; the name must be new to the class. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_fields_add_field(c: Int, field: ByteBuffer, len: Int): Unit = call {
        val k = cls(c)
        val f = NewField.fromReader(field.reader(len))
        if (k.fields.any { it.name == f.name }) fail("${k.descriptor} already has a field ${f.name}")
        editClass(k.copy(fields = k.fields + FieldDef(f.name, f.fieldType, f.accessFlags, f.initialValue)))
    }

    /** Removes a field by name. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_fields_remove_field(c: Int, name: ByteBuffer, len: Int): Unit = call {
        val k = cls(c)
        val f = model.field(k, name.string(len))
        editClass(k.copy(fields = k.fields - f))
    }

    private fun editField(c: Int, name: ByteBuffer, len: Int, change: (FieldDef) -> FieldDef) {
        val k = cls(c)
        val f = model.field(k, name.string(len))
        editClass(k.copy(fields = k.fields.map { if (it === f) change(f) else it }))
    }

    /** Sets a field's access flags. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_fields_set_field_access_flags(c: Int, name: ByteBuffer, len: Int, flags: Int): Unit = call {
        editField(c, name, len) { it.copy(flags = flags.toUInt()) }
    }

    /** Sets a static field's initial value. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_fields_set_static_field_value(c: Int, name: ByteBuffer, nl: Int, value: ByteBuffer, vl: Int): Unit = call {
        val v = EncodedVal.fromReader(value.reader(vl))
        editField(c, name, nl) { if (it.flags and ACC_STATIC == 0u) fail("field ${it.name} is not static") else it.copy(value = v) }
    }

    /** Adds an annotation to a class. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_annotations_add_class_annotation(c: Int, annotation: ByteBuffer, len: Int): Unit = call {
        cls(c).let { editClass(it.copy(annotations = it.annotations + AnnotationItem.fromReader(annotation.reader(len)))) }
    }

    /** Adds an annotation to a method. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_annotations_add_method_annotation(m: Int, annotation: ByteBuffer, len: Int): Unit = call {
        meth(m).let { edit(it.copy(annotations = it.annotations + AnnotationItem.fromReader(annotation.reader(len)))) }
    }

    /** Adds an annotation to a field. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_annotations_add_field_annotation(c: Int, name: ByteBuffer, nl: Int, annotation: ByteBuffer, al: Int): Unit = call {
        val item = AnnotationItem.fromReader(annotation.reader(al))
        editField(c, name, nl) { it.copy(annotations = it.annotations + item) }
    }

    /** Adds a method (its branch offsets count list entries); answers its handle. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_methods_add_method(c: Int, method: ByteBuffer, len: Int): Int = call {
        val k = cls(c)
        val n = NewMethod.fromReader(method.reader(len))
        if (k.methods.any { model.method(it).let { m -> m.name == n.name && m.proto == n.proto } }) fail("${k.descriptor} already has ${n.name}${n.proto}")
        val added = MethodDef(newHandle(), k.handle, n.name, n.proto, n.accessFlags, n.registersSize.toInt(), n.insSize.toInt(),
            maxOf(n.outsSize.toInt(), outsOf(n.instructions)), code(nodes(n.instructions)))
        reshape(model.with(added).with(k.copy(methods = k.methods + added.handle)))
        added.handle.toInt()
    }

    /** Removes a method; its handle stays dead. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_methods_remove_method(m: Int): Unit = call {
        val x = meth(m)
        val k = model.ownerOf(x)
        reshape(model.copy(methods = model.methods - x.handle).with(k.copy(methods = k.methods - x.handle)))
    }

    /**
     * Sets a method's access flags. Dropping ACC_STATIC adds the receiver as a new first parameter
     * register: the reply is then a MethodEdit growing the registers by 1 from the old first
     * parameter register (like [CodeEdit.Grow][app.solvotix.patch.types.CodeEdit.Grow]); adding it
     * turns the receiver register into a local and moves nothing (empty reply).
     */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_methods_set_method_access_flags(m: Int, flags: Int): ByteArray = call {
        val x = meth(m)
        val static = flags.toUInt() and ACC_STATIC != 0u
        val grew = x.isStatic && !static
        val y = when {
            grew -> grow(x, 1).copy(ins = x.ins + 1)
            !x.isStatic && static -> x.copy(ins = x.ins - 1)
            else -> x
        }
        edit(y.copy(flags = flags.toUInt()))
        val e = if (grew) MethodEdit(x.base.toUShort(), 1u, uintArrayOf(), uintArrayOf(), uintArrayOf()) else null
        encode { w -> w.writeOptionalValue(e) { o, v -> v.writeTo(o) } }
    }

    /** Copies a method into its class under [newName] (or `name$clone<handle>`); answers the copy's handle. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_methods_clone_method(m: Int, newName: ByteBuffer, len: Int): Int = call {
        val x = meth(m)
        val k = model.ownerOf(x)
        val h = newHandle()
        val name = newName.optString(len) ?: "${x.name}\$clone$h"
        if (k.methods.any { model.method(it).let { o -> o.name == name && o.proto == x.proto } }) fail("${k.descriptor} already has $name${x.proto}")
        reshape(model.with(x.copy(handle = h, name = name)).with(k.copy(methods = k.methods + h)))
        h.toInt()
    }

    // ---- bytecode: body mutation, registers, operands ----

    /** Replaces a method's code, registers and outs (ins kept). */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_mutation_replace_body(m: Int, registers: Short, outs: Short, insns: ByteBuffer, len: Int): Unit = call {
        val list = insns(insns, len)
        edit(meth(m).copy(registers = u16(registers), outs = maxOf(u16(outs), outsOf(list)), code = code(nodes(list))))
    }

    private fun splice(m: Int, index: Int, count: Int, insns: List<Instruction>): ByteArray {
        val (y, e) = replace(meth(m), index, count, insns)
        edit(y)
        return encode { e.writeTo(it) }
    }

    /** Inserts instructions before list index [index]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_mutation_insert_instructions(m: Int, index: Int, insns: ByteBuffer, len: Int): ByteArray =
        call { splice(m, index, 0, insns(insns, len)) }

    /** Replaces the instruction at [index] with a list of instructions. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_mutation_replace_instruction(m: Int, index: Int, insns: ByteBuffer, len: Int): ByteArray =
        call { splice(m, index, 1, insns(insns, len)) }

    /** Removes [count] instructions at [index]; branches to them go to the next one. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_mutation_remove_instructions(m: Int, index: Int, count: Int): ByteArray =
        call { splice(m, index, count, emptyList()) }

    /** Binds and places generated code; the meaning of arguments and reply is set at [emit]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_code_emit_code(m: Int, placement: ByteBuffer, pl: Int, steps: ByteBuffer, sl: Int, protected: ShortArray): ByteArray = call {
        val where = CodePlacement.fromReader(placement.reader(pl))
        val (y, edits) = emit(meth(m), where, steps.reader(sl).readSequence { CodeStep.fromReader(it) }, protected.map(::u16).toSet())
        edit(y)
        encode { w -> w.writeSequence(edits, edits.size) { x, e -> e.writeTo(x) } }
    }

    /** Raises a method's outs to at least [min]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_registers_ensure_outs_size(m: Int, min: Short): Unit = call {
        meth(m).let { if (it.outs < u16(min)) edit(it.copy(outs = u16(min))) }
    }

    /**
     * Adds locals below the parameters (the parameter registers move up by [additional]); the reply
     * is a MethodEdit as for [CodeEdit.Grow][app.solvotix.patch.types.CodeEdit.Grow]. A protected
     * register must keep its number, so one among the parameters is refused.
     */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_registers_grow_local_registers(m: Int, additional: Short, protected: ShortArray): ByteArray = call {
        val x = meth(m)
        protected.map(::u16).firstOrNull { it >= x.base }?.let { fail("protected register v$it is a parameter register and would move") }
        edit(grow(x, u16(additional)))
        encode { MethodEdit(x.base.toUShort(), additional.toUShort(), uintArrayOf(), uintArrayOf(), uintArrayOf()).writeTo(it) }
    }

    /** The lowest register not in [exclude] whose value at [index] no path reads before writing it. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_registers_find_free_register(m: Int, index: Int, exclude: ShortArray): ByteArray = call {
        val x = meth(m)
        if (index !in x.code.indices) fail("index $index is outside the ${x.code.size} instructions")
        val skip = exclude.map(::u16).toSet()
        val free = (0 until x.registers).firstOrNull { it !in skip && !isLive(x.code, index, it) }
        encode { w -> w.writeOptionalValue(free) { o, v -> o.writeU16(v.toUShort()) } }
    }

    /** The instructions whose write of [register] reaches [index], and whether the entry value does; empty for a register the method lacks. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_registers_register_writers(m: Int, index: Int, register: Short): ByteArray = call {
        val x = meth(m)
        val found = if (u16(register) < x.registers) registerWriters(x.code, index, u16(register)) else null
        encode { w -> w.writeOptionalValue(found) { o, (at, entry) -> o.writeUIntArray(at.map { it.toUInt() }.toUIntArray()); o.writeBool(entry) } }
    }

    /** Points every const-string of [old] at [new]; answers how many. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_replace_operands_replace_strings(m: Int, old: ByteBuffer, ol: Int, new: ByteBuffer, nl: Int): Int = call {
        val (o, n) = old.string(ol) to new.string(nl)
        replaceWhere(m, { stringOf(it) == o }) { Instruction.RegString((it as Instruction.RegString).field0.copy(value = n)) }
    }

    /** Makes every const of [old] load [new] (re-selecting the const width); answers how many. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_replace_operands_replace_literals(m: Int, old: Long, new: Long): Int = call {
        replaceWhere(m, { literalOf(it) == old }) { fit(Instruction.RegLiteral((it as Instruction.RegLiteral).field0.copy(literal = new))) }
    }

    private fun replaceWhere(m: Int, test: (Instruction) -> Boolean, change: (Instruction) -> Instruction): Int {
        val x = meth(m)
        val count = x.code.count(test)
        if (count > 0) edit(x.copy(code = x.code.map { if (test(it)) change(it) else it }))
        return count
    }

    /** Points the invoke at [index] at another method with the same argument words; false when it is no invoke. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_replace_operands_replace_method_call(m: Int, index: Int, cls: ByteBuffer, cl: Int, name: ByteBuffer, nl: Int, proto: ByteBuffer, pl: Int): Boolean = call {
        val x = meth(m)
        val insn = x.code.getOrNull(index) ?: fail("index $index is outside the ${x.code.size} instructions")
        val ref = MethodRef(cls.string(cl), name.string(nl), proto.string(pl))
        val words = parseParameterTypes(ref.proto).sumOf { it.registerWordCount() } + if (opcodeOf(insn) == 0x71 || opcodeOf(insn) == 0x77) 0 else 1
        val replaced = when (insn) {
            is Instruction.Invoke -> Instruction.Invoke(insn.field0.copy(method = ref))
            is Instruction.InvokeRange -> Instruction.InvokeRange(insn.field0.copy(method = ref))
            else -> null
        }
        if (replaced != null && words != slots(insn).size) fail("${showRef(ref)} takes $words argument words; the call at $index passes ${slots(insn).size}")
        replaced?.let { edit(x.copy(code = x.code.toMutableList().also { c -> c[index] = it })) }
        replaced != null
    }

    // ---- bytecode: positions (list indices) ----

    /** The first index from [start] with opcode [op]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first(m: Int, start: Int, op: Short): ByteArray = call { first(m, start) { opcodeOf(it) == u16(op) } }

    /** The last index at or before [start] with opcode [op]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_reversed(m: Int, start: Int, op: Short): ByteArray = call { last(m, start) { opcodeOf(it) == u16(op) } }

    /** The first const loading [literal]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_literal(m: Int, literal: Long): ByteArray = call { first(m, 0) { literalOf(it) == literal } }

    /** The last const loading [literal]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_literal_reversed(m: Int, literal: Long): ByteArray = call { last(m, Int.MAX_VALUE) { literalOf(it) == literal } }

    /** The first const-string of [s]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_string(m: Int, s: ByteBuffer, len: Int): ByteArray = call {
        val v = s.string(len)
        first(m, 0) { stringOf(it) == v }
    }

    /** The first const-string starting with [prefix]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_string_with_prefix(m: Int, prefix: ByteBuffer, len: Int): ByteArray = call {
        val p = prefix.string(len)
        first(m, 0) { stringOf(it)?.startsWith(p) == true }
    }

    /** Every index with opcode [op]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_positions_find_all_indices(m: Int, op: Short): ByteArray = call {
        val code = meth(m).code
        indices(code.indices.filter { opcodeOf(code[it]) == u16(op) })
    }

    /** The first invoke from [start] of a method [name] of [cls]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_method_call(m: Int, cls: ByteBuffer, cl: Int, name: ByteBuffer, nl: Int, start: Int): ByteArray = call {
        val (c, n) = cls.string(cl) to name.string(nl)
        first(m, start) { methodRefOf(it)?.let { r -> r.definingClass == c && r.name == n } == true }
    }

    /** The first field access from [start] with opcode [op] and, when given, the field type and owner. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_first_field_access(m: Int, op: Int, type: ByteBuffer, tl: Int, cls: ByteBuffer, cl: Int, start: Int): ByteArray = call {
        val pattern = FieldPattern(cls.optString(cl), null, type.optString(tl))
        first(m, start) { opcodeOf(it) == op && matches(pattern, it) }
    }

    /** The first index from [start] where the opcodes follow one another. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_positions_index_of_opcode_sequence(m: Int, opcodes: IntArray, start: Int): ByteArray = call {
        optionalIndex(sequenceAt(meth(m).code, opcodes, start))
    }

    // ---- bytecode: searches ----

    /** A method's instructions. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_search_get_instructions(m: Int): ByteArray = call {
        val code = meth(m).code
        encode { w -> w.writeSequence(code, code.size) { x, i -> i.writeTo(x) } }
    }

    /** The methods a method calls, in call order. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_search_method_references(m: Int): ByteArray = call {
        val refs = meth(m).code.mapNotNull(::methodRefOf)
        encode { w -> w.writeSequence(refs, refs.size) { x, r -> r.writeTo(x) } }
    }

    /** Methods loading a string that starts with [prefix]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_search_find_methods_by_string_prefix(prefix: ByteBuffer, len: Int): ByteArray = call {
        val p = prefix.string(len)
        methodsWhere { m -> m.code.any { stringOf(it)?.startsWith(p) == true } }
    }

    /** How many sites have a check-cast to [type] among the [lookAhead] instructions after them. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_search_count_following_check_cast(sites: ByteArray, type: ByteBuffer, len: Int, lookAhead: Int): Int = call {
        val t = type.string(len)
        DirectVectorCodec.readRecordList(sites, 8) { b, o -> InstructionHit.fromBuffer(b, o) }.count { hit ->
            val code = model.method(hit.method).code
            (1..lookAhead).any { (code.getOrNull(hit.index.toInt() + it) as? Instruction.RegType)?.field0?.let { c -> c.opcode.toInt() == 0x1f && c.typeDescriptor == t } == true }
        }
    }

    /** Every const loading [literal]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_search_find_instructions_by_literal(literal: Long): ByteArray = call { hitsWhere { literalOf(it) == literal } }

    /** Every const-string of [s]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_search_find_instructions_by_string(s: ByteBuffer, len: Int): ByteArray = call {
        val v = s.string(len)
        hitsWhere { stringOf(it) == v }
    }

    /** Every const-string containing [part]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_search_find_instructions_by_string_contains(part: ByteBuffer, len: Int): ByteArray = call {
        val v = part.string(len)
        hitsWhere { stringOf(it)?.contains(v) == true }
    }

    /** Every const-string starting with [prefix]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_search_find_instructions_by_string_prefix(prefix: ByteBuffer, len: Int): ByteArray = call {
        val v = prefix.string(len)
        hitsWhere { stringOf(it)?.startsWith(v) == true }
    }

    /** Every live method. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_search_all_method_handles(): ByteArray = call { vector(model.methods.keys) }

    /** The string the instruction at [index] loads, if it loads one. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_search_instruction_string_ref(m: Int, index: Int): ByteArray = call {
        val x = meth(m)
        val insn = x.code.getOrNull(index) ?: fail("index $index is outside the ${x.code.size} instructions")
        encode { w -> w.writeOptionalValue(stringOf(insn)) { o, v -> o.writeString(v) } }
    }

    /** Every call site whose callee matches [pattern]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_search_find_calls_matching(pattern: ByteBuffer, len: Int): ByteArray = call {
        val p = methodPattern(pattern, len)
        hitsWhere { i -> methodRefOf(i)?.let { matches(p, it) } == true }
    }

    /** The indices of the matching call sites in a method. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_search_find_calls_in(m: Int, pattern: ByteBuffer, len: Int): ByteArray = call {
        val p = methodPattern(pattern, len)
        val code = meth(m).code
        indices(code.indices.filter { i -> methodRefOf(code[i])?.let { matches(p, it) } == true })
    }

    /** Every field access matching [pattern]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_search_find_field_accesses_matching(pattern: ByteBuffer, len: Int): ByteArray = call {
        val p = fieldPattern(pattern, len)
        hitsWhere { matches(p, it) }
    }

    /** The indices of the matching field accesses in a method. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_bytecode_search_find_field_accesses_in(m: Int, pattern: ByteBuffer, len: Int): ByteArray = call {
        val p = fieldPattern(pattern, len)
        val code = meth(m).code
        indices(code.indices.filter { matches(p, code[it]) })
    }
}
