// Stand-in for the patcher's native engine: the app description reader and the dump writer. Both
// use one line-based text format, so a dump reads back as a description.
package app.solvotix.stubs.engine

import app.solvotix.patch.types.AnnotationElement
import app.solvotix.patch.types.AnnotationItem
import app.solvotix.patch.types.EncodedVal
import app.solvotix.patch.types.Instruction
import app.solvotix.patch.types.RunningBundleInfo
import app.solvotix.patch.types.WireReader

/** What a description holds besides the model: typed options (type, value) and log lines (level, message). */
internal class Description(
    val model: Model,
    val options: Map<String, Pair<String, String>>,
    val logs: List<Pair<String, String>>,
)

/**
 * Reads an app description. Lines (leading blanks ignored, `#` starts a comment line):
 * ```
 * bundle <name> <version> <license> <engine>
 * option <key> <bool|int|float|string|list|path|text> <value>    (text: typed when read)
 * log <info|warn|debug> <message>
 * application <descriptor of the Application class>
 * hermes version <n> | hermes function <name> params=<n> strings=a,b | hermes module <name> imports=a,b
 * hermes hook <function> <before|after|replace> <code>
 * dex <n> [added]                          following classes are in dex n (added: an extension dex)
 * class <descriptor> flags=0x1 [super=<descriptor>] [interfaces=A,B] [source=<file>]
 *   annotation <type> visibility=<n> [<name>=<value>]...      (for the class, field or method above)
 *   field <name>:<type> flags=0x9 [value=<value>]
 *   method <name><proto> flags=0x9 registers=<n> [ins=<n>] [outs=<n>]
 *     <instructions, smali-like; :labels; registers v0.. and p0..>
 *   end
 * end
 * component <name>                         following APK lines belong to it ("base" before any)
 * file <path> [compression=stored|deflated] <bytes> | manifest <xml> | xml <path> <xml>
 * source <bytes>                           the component's source APK file
 * signer <hex>                             a signing certificate of the source
 * resource-package <name>                  the package name of the resource table
 * pool <text>                              the next string of the resource string pool
 * resource <type> <name> <id> [qualifiers=<q>] <value>   one line per configuration
 *   value: raw=<type>:<data> | bag [parent=<name>] | a string of the pool (added when missing)
 *   item <name|-> <raw=<type>:<data> | string>        an item of the bag above (- for an array's)
 * ```
 * Bytes: printable ASCII, `\n`, `\t`, `\\`, `\xNN`. XML stays on one line.
 * Values: `null`, `true`, `5`, `5L`, `1.5f`, `1.5d`, `"text"`, or `#` and the hex of the wire record.
 * Handles come from [handle] in reading order.
 */
internal fun readDescription(text: String, handle: () -> UInt): Description {
    var model = Model()
    val options = LinkedHashMap<String, Pair<String, String>>()
    val logs = mutableListOf<Pair<String, String>>()
    var dex = 0
    var component = "base"
    var klass: ClassDef? = null
    var fieldName: String? = null
    var method: MethodDef? = null
    val body = mutableListOf<String>()
    fun endClass() {
        klass?.let { model = model.with(it) }
        klass = null
    }
    for ((n, raw) in text.lines().withIndex()) {
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#")) continue
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        try {
            val m = method
            if (m != null) {
                when {
                    line == "end" -> {
                        model = model.with(readBody(m, body))
                        body.clear()
                        method = null
                    }
                    word == "annotation" -> method = m.copy(annotations = m.annotations + annotation(rest))
                    else -> body += line
                }
                continue
            }
            val c = klass
            when (word) {
                "bundle" -> rest.split(' ').let { model = model.copy(bundle = RunningBundleInfo(it[0], it[1], it[2], it[3])) }
                "option" -> rest.split(' ', limit = 3).let { options[it[0]] = it[1] to it.getOrElse(2) { "" } }
                "log" -> logs += rest.substringBefore(' ') to rest.substringAfter(' ', "")
                "application" -> model = model.copy(application = rest)
                "hermes" -> model = readHermes(model, rest, handle)
                "dex" -> {
                    dex = rest.substringBefore(' ').toInt()
                    model = model.copy(dexes = model.dexes + (dex to rest.endsWith("added")))
                }
                "class" -> {
                    endClass()
                    val a = attributes(rest)
                    klass = ClassDef(handle(), rest.substringBefore(' '), number(a["flags"] ?: "0").toUInt(), a["super"],
                        a["interfaces"]?.split(',').orEmpty(), a["source"], dex)
                    fieldName = null
                }
                "field" -> {
                    c ?: fail("field outside a class")
                    val value = rest.substringAfter(" value=", "").takeIf { it.isNotEmpty() }?.let(::value)
                    val decl = rest.substringBefore(' ')
                    fieldName = decl.substringBefore(':')
                    klass = c.copy(fields = c.fields + FieldDef(fieldName!!, decl.substringAfter(':'),
                        number(attributes(rest.substringBefore(" value="))["flags"] ?: "0").toUInt(), value))
                }
                "method" -> {
                    c ?: fail("method outside a class")
                    val a = attributes(rest)
                    val decl = rest.substringBefore(' ')
                    val flags = number(a["flags"] ?: "0").toUInt()
                    val proto = "(" + decl.substringAfter('(')
                    val h = handle()
                    method = MethodDef(h, c.handle, decl.substringBefore('('), proto, flags, a["registers"]?.toInt() ?: insOf(proto, flags),
                        a["ins"]?.toInt() ?: insOf(proto, flags), a["outs"]?.toInt() ?: -1, emptyList())
                    klass = c.copy(methods = c.methods + h)
                    fieldName = null
                }
                "annotation" -> {
                    c ?: fail("annotation outside a class")
                    val item = annotation(rest)
                    klass = if (fieldName == null) c.copy(annotations = c.annotations + item)
                    else c.copy(fields = c.fields.map { if (it.name == fieldName) it.copy(annotations = it.annotations + item) else it })
                }
                "end" -> endClass()
                else -> {
                    if (word == "component") component = rest
                    model = model.copy(apk = model.apk.read(component, word, rest) ?: fail("unknown line"))
                }
            }
        } catch (e: EngineError) {
            fail("description line ${n + 1} ($line): ${e.message}")
        }
    }
    if (method != null || klass != null) fail("the description ends inside a class; close it with end")
    return Description(model, options, logs)
}

private fun readHermes(model: Model, rest: String, handle: () -> UInt): Model {
    val t = rest.split(' ')
    val a = attributes(rest)
    fun list(key: String) = a[key]?.split(',')?.filter { it.isNotEmpty() }.orEmpty()
    return when (t[0]) {
        "version" -> model.copy(hermesVersion = t[1].toInt())
        "function" -> model.copy(functions = model.functions + HermesFunction(handle(), t[1], a["params"]?.toInt() ?: 0, list("strings")))
        "module" -> model.copy(modules = model.modules + (t[1] to list("imports")))
        "hook" -> model.copy(hooks = model.hooks + HermesHook(t[1], t[2], rest.split(' ', limit = 4).getOrElse(3) { "" }))
        else -> fail("unknown hermes line")
    }
}

/** The code lines of [m] read into instructions; labels become list offsets. */
private fun readBody(m: MethodDef, lines: List<String>): MethodDef {
    val labels = HashMap<String, Int>()
    val code = mutableListOf<Pair<Instruction, String?>>()
    for (line in lines) {
        if (line.startsWith(":")) labels[line.substring(1)] = code.size
        else code += parseInstruction(line) { r -> r.substring(1).toInt() + if (r[0] == 'p') m.base else 0 }
    }
    val insns = code.mapIndexed { i, (insn, label) ->
        label?.let { withOffset(insn, (labels[it] ?: fail("unknown label :$it in ${m.name}")) - i) } ?: insn
    }
    labels.values.forEach { if (it >= insns.size) fail("a label in ${m.name} marks no instruction") }
    return m.copy(code = insns, outs = if (m.outs < 0) outsOf(insns) else m.outs)
}

/** The `key=value` words of a header line. */
private fun attributes(text: String) = text.split(' ').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }

/** Splits [text] at blanks outside double quotes. */
private fun splitWords(text: String): List<String> {
    val out = mutableListOf<String>()
    var quoted = false
    val word = StringBuilder()
    for ((i, ch) in text.withIndex()) {
        if (ch == '"' && (i == 0 || text[i - 1] != '\\')) quoted = !quoted
        if (ch == ' ' && !quoted) { if (word.isNotEmpty()) out += word.toString(); word.clear() } else word.append(ch)
    }
    if (word.isNotEmpty()) out += word.toString()
    return out
}

private fun annotation(text: String): AnnotationItem {
    val w = splitWords(text)
    val elements = w.drop(1).filter { !it.startsWith("visibility=") }
        .map { AnnotationElement(it.substringBefore('='), value(it.substringAfter('='))) }
    return AnnotationItem(number(attributes(text)["visibility"] ?: "0").toUByte(), w[0], elements)
}

private fun showAnnotation(a: AnnotationItem) =
    "annotation ${a.annotationType} visibility=${a.visibility}" + a.elements.joinToString("") { " ${it.name}=${showValue(it.value)}" }

internal fun value(text: String): EncodedVal = when {
    text == "null" -> EncodedVal.Null
    text == "true" || text == "false" -> EncodedVal.BoolVal(text == "true")
    text.startsWith("\"") -> EncodedVal.StringVal(unquote(text))
    text.startsWith("#") -> EncodedVal.fromReader(WireReader(hex(text.substring(1))))
    text.startsWith("0x") || text.startsWith("-0x") -> EncodedVal.IntVal(number(text).toInt())
    text.endsWith("L") -> EncodedVal.LongVal(number(text.dropLast(1)))
    text.endsWith("f") -> EncodedVal.FloatVal(text.dropLast(1).toFloat())
    text.endsWith("d") -> EncodedVal.DoubleVal(text.dropLast(1).toDouble())
    else -> EncodedVal.IntVal(number(text).toInt())
}

internal fun showValue(v: EncodedVal): String = when (v) {
    EncodedVal.Null -> "null"
    is EncodedVal.BoolVal -> v.field0.toString()
    is EncodedVal.IntVal -> v.field0.toString()
    is EncodedVal.LongVal -> "${v.field0}L"
    is EncodedVal.FloatVal -> "${v.field0}f"
    is EncodedVal.DoubleVal -> "${v.field0}d"
    is EncodedVal.StringVal -> quote(v.field0)
    else -> "#" + encode { v.writeTo(it) }.joinToString("") { "%02x".format(it) }
}

internal fun hex(text: String) = ByteArray(text.length / 2) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

/** Writes the model, options and log lines in the description format. */
internal fun dumpDescription(model: Model, options: Map<String, Pair<String, String>>, logs: List<Pair<String, String>>): String {
    val out = StringBuilder()
    fun line(text: String) = out.append(text).append('\n')
    model.bundle?.run { line("bundle $name $version $license $engine") }
    options.forEach { (key, v) -> line("option $key ${v.first} ${v.second}") }
    model.application?.let { line("application $it") }
    model.hermesVersion?.let { line("hermes version $it") }
    model.functions.forEach { f -> line("hermes function ${f.name} params=${f.params}" + if (f.strings.isEmpty()) "" else " strings=${f.strings.joinToString(",")}") }
    model.modules.forEach { (name, imports) -> line("hermes module $name imports=${imports.joinToString(",")}") }
    model.hooks.forEach { line("hermes hook ${it.function} ${it.kind} ${it.code}") }
    logs.forEach { (level, message) -> line("log $level $message") }
    for ((dex, added) in model.dexes.toSortedMap()) {
        if (dex != 0 || added) line("dex $dex" + if (added) " added" else "")
        for (c in model.classes.values.filter { it.dex == dex }) {
            line("class ${c.descriptor} flags=0x${c.flags.toString(16)}" + (c.superclass?.let { " super=$it" } ?: "") +
                (if (c.interfaces.isEmpty()) "" else " interfaces=${c.interfaces.joinToString(",")}") + (c.source?.let { " source=$it" } ?: ""))
            c.annotations.forEach { line("  " + showAnnotation(it)) }
            for (f in c.fields) {
                line("  field ${f.name}:${f.type} flags=0x${f.flags.toString(16)}" + (f.value?.let { " value=${showValue(it)}" } ?: ""))
                f.annotations.forEach { line("    " + showAnnotation(it)) }
            }
            for (m in c.methods.mapNotNull { model.methods[it] }) {
                line("  method ${m.name}${m.proto} flags=0x${m.flags.toString(16)} registers=${m.registers}" +
                    (if (m.ins != insOf(m.proto, m.flags)) " ins=${m.ins}" else "") + (if (m.outs != outsOf(m.code)) " outs=${m.outs}" else ""))
                m.annotations.forEach { line("    " + showAnnotation(it)) }
                val targets = m.code.indices.mapNotNull { i -> offsetOf(m.code[i])?.let { i + it } }.toSet()
                m.code.forEachIndexed { i, insn ->
                    if (i in targets) line("    :L$i")
                    line("    " + show(insn, { r -> if (r >= m.base) "p${r - m.base}" else "v$r" }, { ":L${i + it}" }))
                }
                line("  end")
            }
            line("end")
        }
    }
    model.apk.dump(out)
    return out.toString()
}
