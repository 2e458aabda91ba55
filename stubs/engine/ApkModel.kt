// Stand-in for the patcher's native engine: the APK part of the app model (components, files,
// manifest, XML documents, resources) and its lines in the app description.
package app.solvotix.stubs.engine

import app.solvotix.patch.types.FileCompression

internal const val MANIFEST = "AndroidManifest.xml"

/** The data type of a string value: its data is an index into the string pool. */
internal const val TYPE_STRING = 3

/**
 * A file of a component. [compression] is null for a file as the description gave it, and set for
 * a file the patches injected. An [xml] file (the manifest, `xml` lines, a document the patches
 * edited) holds its text on one line; the XML natives parse it with the JDK's DOM.
 */
internal class ApkFile(val data: ByteArray, val compression: FileCompression? = null, val xml: Boolean = false)

/** A value as a resource table holds it: a data type and 32 bits of data. */
internal data class Scalar(val type: Int, val data: UInt)

/** One value of an entry: a [scalar], or (scalar null) a bag - a style or an array - of items, named (style) or not (array). */
internal data class ResValue(val scalar: Scalar?, val parent: String? = null, val items: List<Pair<String?, Scalar>> = emptyList())

/** A resource entry and its values by qualifiers ("" is the default configuration). */
internal data class Resource(val type: String, val name: String, val id: UInt, val values: Map<String, ResValue>) {
    val default: ResValue? get() = values[""] ?: values.values.firstOrNull()
}

/**
 * One component (the base APK or a split): its files in order (XML documents included), the
 * [source] APK file and its [signers] as the description gives them, and the resource table: its
 * package name, the string [pool] and the entries.
 */
internal data class Component(
    val name: String,
    val files: Map<String, ApkFile> = emptyMap(),
    val source: ByteArray? = null,
    val signers: List<ByteArray> = emptyList(),
    val resPackage: String? = null,
    val pool: List<String> = emptyList(),
    val resources: List<Resource> = emptyList(),
) {
    /** The text of the XML file [path]; null when there is none. */
    fun text(path: String): String? = files[path]?.takeIf { it.xml }?.data?.decodeToString()

    fun withXml(path: String, text: String) = copy(files = files + (path to ApkFile(text.encodeToByteArray(), files[path]?.compression, true)))

    fun entry(type: String, name: String) = resources.firstOrNull { it.type == type && it.name == name }

    fun entry(id: UInt) = resources.firstOrNull { it.id == id }

    /** This component with [r] in place of its entry of the same id, or added at the end. */
    fun with(r: Resource) = copy(resources = if (entry(r.id) != null) resources.map { if (it.id == r.id) r else it } else resources + r)

    /** An id for a new entry of [type]: after the last of that type, else the first of a new type. */
    fun newId(type: String): UInt = resources.filter { it.type == type }.maxOfOrNull { it.id + 1u }
        ?: (((resources.maxOfOrNull { it.id shr 16 } ?: 0x7f00u) + 1u) shl 16)

    /** This component with [text] in its string pool. */
    fun interned(text: String) = if (text in pool) this else copy(pool = pool + text)

    /** The string value [text], which must be in the pool. */
    fun ref(text: String) = Scalar(TYPE_STRING, pool.indexOf(text).toUInt())

    /** The text of a string value; null for other values. */
    fun string(s: Scalar?): String? = s?.takeIf { it.type == TYPE_STRING }?.let { pool.getOrNull(it.data.toInt()) }

    /** A value of a description line (`raw=<type>:<data>` or a string of the pool) and this component with its string. */
    fun scalar(text: String): Pair<Component, Scalar> =
        if (text.startsWith("raw=")) this to Scalar(number(text.substring(4).substringBefore(':')).toInt(), number(text.substringAfter(':')).toUInt())
        else interned(text).let { it to it.ref(text) }

    fun show(s: Scalar) = string(s) ?: "raw=0x${s.type.toString(16)}:0x${s.data.toString(16)}"
}

/** The components of the app, in description order, and the open XML documents by handle. All values are immutable, like [Model]. */
internal data class Apk(val components: Map<String, Component> = emptyMap(), val docs: Map<UInt, XmlDoc> = emptyMap()) {
    /**
     * This APK with one description line read into [component] (the last `component` line, "base"
     * before any); null when [word] is not an APK keyword.
     */
    fun read(component: String, word: String, rest: String): Apk? {
        val c = components[component] ?: Component(component)
        val changed = when (word) {
            "component" -> c
            "file" -> {
                val path = rest.substringBefore(' ')
                var text = rest.substringAfter(' ', "")
                val compression = FileCompression.entries.firstOrNull { text.startsWith("compression=${it.name.lowercase()}") }
                if (compression != null) text = text.substringAfter(' ', "")
                c.copy(files = c.files + (path to ApkFile(unescapeBytes(text), compression)))
            }
            "manifest" -> c.withXml(MANIFEST, rest)
            "xml" -> c.withXml(rest.substringBefore(' '), rest.substringAfter(' ', ""))
            "source" -> c.copy(source = unescapeBytes(rest))
            "signer" -> c.copy(signers = c.signers + hex(rest))
            "resource-package" -> c.copy(resPackage = rest)
            "pool" -> c.copy(pool = c.pool + rest)
            "resource" -> {
                val t = rest.split(' ', limit = 4)
                if (t.size < 3) fail("resource needs a type, a name and an id")
                var text = t.getOrElse(3) { "" }
                val qualifiers = if (text.startsWith("qualifiers=")) text.substringBefore(' ').substring(11).also { text = text.substringAfter(' ', "") } else ""
                val (next, value) = if (text == "bag" || text.startsWith("bag parent=")) c to ResValue(null, text.substringAfter('=', "").ifEmpty { null })
                    else c.scalar(text).let { (n, s) -> n to ResValue(s) }
                val id = number(t[2]).toUInt()
                val values = next.entry(id)?.values.orEmpty() + (qualifiers to value)
                next.copy(resources = next.resources.filter { it.id != id } + Resource(t[0], t[1], id, values))
            }
            "item" -> {
                val r = c.resources.lastOrNull() ?: fail("item before any resource")
                val (qualifiers, bag) = r.values.entries.last()
                if (bag.scalar != null) fail("item of a resource that is not a bag")
                val (next, s) = c.scalar(rest.substringAfter(' ', ""))
                val item = rest.substringBefore(' ').takeIf { it != "-" } to s
                next.with(r.copy(values = r.values + (qualifiers to bag.copy(items = bag.items + item))))
            }
            else -> return null
        }
        return copy(components = components + (component to changed))
    }

    /** Writes the APK part in the description format. */
    fun dump(out: StringBuilder) {
        fun line(text: String) = out.append(text).append('\n')
        for (c in components.values) {
            line("component ${c.name}")
            c.source?.let { line("source ${escapeBytes(it)}") }
            c.signers.forEach { s -> line("signer " + s.joinToString("") { "%02x".format(it) }) }
            for ((path, file) in c.files) when {
                file.xml && path == MANIFEST -> line("manifest ${file.data.decodeToString()}")
                file.xml -> line("xml $path ${file.data.decodeToString()}")
                else -> line("file $path" + (file.compression?.let { " compression=${it.name.lowercase()}" } ?: "") + " " + escapeBytes(file.data))
            }
            c.resPackage?.let { line("resource-package $it") }
            c.pool.forEach { line("pool $it") }
            for (r in c.resources) for ((qualifiers, v) in r.values) {
                val value = v.scalar?.let(c::show) ?: ("bag" + (v.parent?.let { " parent=$it" } ?: ""))
                line("resource ${r.type} ${r.name} 0x${r.id.toString(16)} " + (if (qualifiers.isEmpty()) "" else "qualifiers=$qualifiers ") + value)
                v.items.forEach { (name, s) -> line("  item ${name ?: "-"} ${c.show(s)}") }
            }
        }
    }
}

/** File bytes as one line: printable ASCII as is, `\n`, `\t`, `\\`, and `\xNN` for other bytes. */
internal fun escapeBytes(data: ByteArray): String = buildString {
    for (b in data) {
        val v = b.toInt() and 0xff
        when {
            v == '\n'.code -> append("\\n")
            v == '\t'.code -> append("\\t")
            v == '\\'.code -> append("\\\\")
            v in 0x20..0x7e -> append(v.toChar())
            else -> append("\\x").append("%02x".format(v))
        }
    }
}

internal fun unescapeBytes(text: String): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    var i = 0
    while (i < text.length) {
        val ch = text[i++]
        if (ch != '\\' || i == text.length) { out.write(ch.toString().toByteArray()); continue }
        when (val e = text[i++]) {
            'n' -> out.write('\n'.code)
            't' -> out.write('\t'.code)
            'x' -> { out.write(text.substring(i, i + 2).toInt(16)); i += 2 }
            else -> out.write(e.code)
        }
    }
    return out.toByteArray()
}
