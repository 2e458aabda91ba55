// Stand-in for the patcher's native engine: the APK part of the app model (components, files,
// manifest, XML documents, resources) and its lines in the app description.
package app.solvotix.stubs.engine

import app.solvotix.patch.types.FileCompression

/**
 * A file of a component. [compression] is null for a file as the description gave it, and set for
 * a file the patches injected.
 */
internal class ApkFile(val data: ByteArray, val compression: FileCompression? = null)

/** A resource entry: `resource <type> <name> <id> <value>`. */
internal data class Resource(val type: String, val name: String, val id: UInt, val value: String)

/**
 * One component (the base APK or a split). The manifest and the XML documents are kept as text,
 * one line each as the description gives them (the dump writes them back on one line); the APK
 * natives parse them with the JDK's DOM when they open them.
 */
internal data class Component(
    val name: String,
    val files: Map<String, ApkFile> = emptyMap(),
    val manifest: String? = null,
    val xml: Map<String, String> = emptyMap(),
    val resources: List<Resource> = emptyList(),
)

/** The components of the app, in description order. All values are immutable, like [Model]. */
internal data class Apk(val components: Map<String, Component> = emptyMap()) {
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
            "manifest" -> c.copy(manifest = rest)
            "xml" -> c.copy(xml = c.xml + (rest.substringBefore(' ') to rest.substringAfter(' ', "")))
            "resource" -> {
                val t = rest.split(' ', limit = 4)
                if (t.size < 3) fail("resource needs a type, a name and an id")
                c.copy(resources = c.resources + Resource(t[0], t[1], number(t[2]).toUInt(), t.getOrElse(3) { "" }))
            }
            else -> return null
        }
        return copy(components = components + (component to changed))
    }

    /** Writes the APK part in the description format. */
    fun dump(out: StringBuilder) {
        for (c in components.values) {
            out.append("component ").append(c.name).append('\n')
            for ((path, file) in c.files) {
                out.append("file ").append(path)
                file.compression?.let { out.append(" compression=").append(it.name.lowercase()) }
                out.append(' ').append(escapeBytes(file.data)).append('\n')
            }
            c.manifest?.let { out.append("manifest ").append(it).append('\n') }
            for ((path, text) in c.xml) out.append("xml ").append(path).append(' ').append(text).append('\n')
            for (r in c.resources) out.append("resource ${r.type} ${r.name} 0x${r.id.toString(16)} ${r.value}\n")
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
