// Stand-in for the patcher's native engine: the APK natives of Native.kt (components and files,
// manifest, resources, XML documents), answered on the model's APK part (ApkModel.kt, Xml.kt).
@file:Suppress("FunctionName")

package app.solvotix.stubs.engine

import app.solvotix.patch.types.CloneDepth
import app.solvotix.patch.types.DirectVectorCodec
import app.solvotix.patch.types.FileCompression
import app.solvotix.patch.types.ResourceScalar
import app.solvotix.patch.types.StyleItem
import org.w3c.dom.DOMException
import org.w3c.dom.Document
import org.w3c.dom.Element
import java.io.File
import java.nio.ByteBuffer

private val ARRAYS = setOf("array", "string-array", "integer-array")

/**
 * The APK natives (jni.py sends every `*_bridge_apk_*` native here). A null component means the
 * base. Each edit commits a new model through [Engine.commit], so savepoints cover it. An XML file
 * is edited through its open document when there is one (an open path answers the same handle), and
 * each edit of an open document writes its text back to the file, so the file always reads current.
 */
public object ApkEngine {
    private inline fun <T> call(block: () -> T): T = Engine.call(block)

    private fun apk() = Engine.model.apk

    private fun commit(apk: Apk) = Engine.commit(Engine.model.copy(apk = apk))

    private fun comp(name: String?): Component =
        apk().components[name ?: "base"] ?: if (name == null || name == "base") Component("base") else fail("no component $name")

    private fun comp(b: ByteBuffer, l: Int) = comp(b.optString(l))

    /** Commits [c]; documents open on [closing] (a path of [c] that was replaced or deleted) close. */
    private fun save(c: Component, closing: String? = null) =
        commit(apk().copy(components = apk().components + (c.name to c), docs = apk().docs.filterValues { it.component != c.name || it.path != closing }))

    private fun optional(v: String?) = encode { w -> w.writeOptionalValue(v) { x, s -> x.writeString(s) } }
    private fun optional(v: UInt?) = encode { it.writeOptionalU32(v) }

    // ---- components and files ----

    /** The components, in description order. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_components_component_names(): ByteArray = call { stringList(Engine.components().toList()) }

    /** The paths of a component's files (XML documents included), in order. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_files_file_list(c: ByteBuffer, cl: Int): ByteArray = call { stringList(comp(c, cl).files.keys.toList()) }

    /** A file's bytes (an XML document's text); empty optional when there is no such file. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_files_file_read(c: ByteBuffer, cl: Int, p: ByteBuffer, pl: Int): ByteArray = call {
        val file = comp(c, cl).files[p.string(pl)]
        encode { w -> w.writeOptionalValue(file?.data) { x, v -> x.writeBytes(v) } }
    }

    /** The XML files in which some element has one of the attributes. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_files_file_xml_with(c: ByteBuffer, cl: Int, a: ByteBuffer, al: Int): ByteArray = call {
        val names = a.strings(al)
        val k = comp(c, cl)
        stringList(k.files.keys.filter { path ->
            k.text(path)?.let { parseXml(it, path).documentElement?.let(::subtree)?.any { e -> names.any(e::hasAttribute) } } == true
        })
    }

    private fun source(c: ByteBuffer, cl: Int) = comp(c, cl).let { it.source ?: fail("component ${it.name} has no source file") }

    /** The size of the component's source APK file (`source` line). */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_files_file_source_size(c: ByteBuffer, cl: Int): Long = call { source(c, cl).size.toLong() }

    /** Up to [length] bytes of the source file from [offset]; fewer at its end. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_files_file_source_range(c: ByteBuffer, cl: Int, offset: Long, length: Int): ByteArray = call {
        val s = source(c, cl)
        if (offset !in 0..s.size.toLong() || length < 0) fail("range $offset+${length.toUInt()} is outside the ${s.size}-byte source")
        encode { it.writeBytes(s.copyOfRange(offset.toInt(), minOf(s.size.toLong(), offset + length).toInt())) }
    }

    /** The signing certificates of the source (`signer` lines). */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_files_file_signers(c: ByteBuffer, cl: Int): ByteArray = call {
        val signers = comp(c, cl).signers
        encode { w -> w.writeSequence(signers, signers.size) { x, s -> x.writeBytes(s) } }
    }

    private fun inject(k: Component, path: String, data: ByteArray, compression: FileCompression) =
        k.copy(files = k.files + (path to ApkFile(data, compression)))

    /** Writes a file (replacing one at that path); the dump keeps its compression. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_files_file_inject(c: ByteBuffer, cl: Int, p: ByteBuffer, pl: Int, d: ByteBuffer, dl: Int, compression: Int): Unit = call {
        val path = p.string(pl)
        save(inject(comp(c, cl), path, d.reader(dl).readBytes(), FileCompression.fromValue(compression)), path)
    }

    /** Deletes a file; refused when there is none. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_files_file_delete(c: ByteBuffer, cl: Int, p: ByteBuffer, pl: Int): Unit = call {
        val k = comp(c, cl)
        val path = p.string(pl)
        if (path !in k.files) fail("component ${k.name} has no file $path")
        save(k.copy(files = k.files - path), path)
    }

    /** Copies a file of the bundle (relative to the description's folder) in, compressed. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_files_file_copy(c: ByteBuffer, cl: Int, r: ByteBuffer, rl: Int, p: ByteBuffer, pl: Int): Unit = call {
        val file = File(Engine.folder, r.string(rl))
        if (!file.isFile) fail("no bundle file ${r.string(rl)} in ${Engine.folder}")
        val path = p.string(pl)
        save(inject(comp(c, cl), path, file.readBytes(), FileCompression.DEFLATED), path)
    }

    // ---- XML documents ----

    private fun doc(h: Int) = apk().docs[h.toUInt()] ?: fail("no open XML document ${h.toUInt()}")

    /**
     * Commits document [d] as [h]: elements without a handle (new or cloned) get one, and the text
     * of a file's document goes back to its file unless [write] is false.
     */
    private fun store(h: UInt, d: XmlDoc, write: Boolean = true) {
        d.elements().filter { it.handle == null }.forEach { it.handle = Engine.newHandle() }
        var next = apk().copy(docs = apk().docs + (h to d))
        if (write && d.path != null) next = next.copy(components = next.components + (d.component!! to comp(d.component).withXml(d.path, d.dom.text())))
        commit(next)
    }

    /** Runs [change] on a copy of document [h] and commits it; what the DOM refuses is refused with its message. */
    private fun <T> edit(h: Int, change: (XmlDoc) -> T): T {
        val d = doc(h).copy()
        return try { change(d) } catch (e: DOMException) { fail("${e.message}") }.also { store(h.toUInt(), d) }
    }

    private fun openOn(k: Component, path: String) = apk().docs.entries.firstOrNull { it.value.component == k.name && it.value.path == path }?.key

    /** The handle of the document of file [path]: the open one, else the file opened; null when there is no such file. */
    private fun open(k: Component, path: String): UInt? {
        openOn(k, path)?.let { return it }
        val file = k.files[path] ?: return null
        return Engine.newHandle().also { store(it, XmlDoc(k.name, path, parseXml(file.data.decodeToString(), path)), write = false) }
    }

    /** Changes the XML file [path] of [k] (through its open document when there is one). */
    private fun editFile(k: Component, path: String, change: (Document) -> Unit) {
        openOn(k, path)?.let { return edit(it.toInt()) { d -> change(d.dom) } }
        val dom = parseXml(k.text(path) ?: fail("component ${k.name} has no XML file $path"), path)
        change(dom)
        save(k.withXml(path, dom.text()))
    }

    /** Opens an XML file of a component; empty optional when there is no such file. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_xml_documents_xml_open(c: ByteBuffer, cl: Int, p: ByteBuffer, pl: Int): ByteArray = call { optional(open(comp(c, cl), p.string(pl))) }

    /** Closes a document; its handles are refused from then on. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_xml_documents_xml_close(h: Int): Unit = call {
        doc(h)
        commit(apk().copy(docs = apk().docs - h.toUInt()))
    }

    /** Parses text into a new open document that belongs to no file. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_xml_xml_compile(t: ByteBuffer, tl: Int): Int = call {
        Engine.newHandle().also { store(it, XmlDoc(null, null, parseXml(t.string(tl), "the text"))) }.toInt()
    }

    /** Puts [x] outside the tree of [d] with a new handle (its children get theirs when stored); answers the handle. */
    private fun loose(d: XmlDoc, x: Element): Int {
        subtree(x).forEach { it.handle = null }
        d.loose += x
        return Engine.newHandle().also { x.handle = it }.toInt()
    }

    /** A new element, outside the tree until appended or inserted. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_xml_tree_xml_create_element(doc: Int, t: ByteBuffer, tl: Int): Int = call {
        edit(doc) { d -> loose(d, d.dom.createElement(t.string(tl))) }
    }

    /** Appends [child] (moved when it is in the tree) to [parent]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_xml_tree_xml_append_child(doc: Int, parent: Int, child: Int): Unit = call {
        edit(doc) { d -> d.element(child).also { d.element(parent).appendChild(it); d.loose -= it } }
    }

    /** Inserts [child] before [before], under the same parent; answers the child's handle. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_xml_tree_xml_insert_before(doc: Int, child: Int, before: Int): Int = call {
        edit(doc) { d ->
            val b = d.element(before)
            val x = d.element(child)
            (b.parentNode as? Element ?: fail("element ${before.toUInt()} has no parent")).insertBefore(x, b)
            d.loose -= x
            child
        }
    }

    /** Removes an element; its handle (and its children's) stay dead. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_xml_tree_xml_remove_element(doc: Int, e: Int): Unit = call {
        edit(doc) { d -> d.element(e).let { x -> if (!d.loose.remove(x)) x.parentNode.removeChild(x) } }
    }

    /** Copies an element (deep) of [source] into [doc], outside the tree; answers its new handle there. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_xml_tree_xml_adopt(doc: Int, source: Int, e: Int): Int = call {
        val from = doc(source).element(e)
        edit(doc) { d -> loose(d, d.dom.importNode(from, true) as Element) }
    }

    /** A copy of an element (with its children when deep), outside the tree. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_xml_tree_xml_clone_element(doc: Int, e: Int, depth: Int): Int = call {
        edit(doc) { d -> loose(d, d.element(e).cloneNode(CloneDepth.fromValue(depth) == CloneDepth.DEEP) as Element) }
    }

    /** The root element. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_xml_xml_root(doc: Int): Int = call {
        (doc(doc).dom.documentElement ?: fail("document ${doc.toUInt()} has no root")).handle!!.toInt()
    }

    private fun handles(elements: List<Element>) = vector(elements.map { it.handle!! })

    /** The elements of the tree with a tag, in document order. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_xml_xml_find_by_tag(doc: Int, t: ByteBuffer, tl: Int): ByteArray = call {
        val tag = t.string(tl)
        handles(doc(doc).tree().filter { it.tagName == tag })
    }

    /** The elements of the tree whose attribute [n] is [v]. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_xml_xml_find_by_attribute(doc: Int, n: ByteBuffer, nl: Int, v: ByteBuffer, vl: Int): ByteArray = call {
        val (name, value) = n.string(nl) to v.string(vl)
        handles(doc(doc).tree().filter { it.hasAttribute(name) && it.getAttribute(name) == value })
    }

    /** The child elements. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_xml_xml_children(doc: Int, e: Int): ByteArray = call { handles(children(doc(doc).element(e))) }

    /** The parent element; empty optional for the root and for elements outside the tree. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_xml_xml_parent(doc: Int, e: Int): ByteArray = call { optional((doc(doc).element(e).parentNode as? Element)?.handle) }

    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_xml_xml_tag_name(doc: Int, e: Int): ByteArray = call { encode { it.writeString(doc(doc).element(e).tagName) } }

    /** Declares `xmlns:<prefix>` (or `xmlns` for an empty prefix) on the root. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_xml_xml_declare_namespace(doc: Int, p: ByteBuffer, pl: Int, u: ByteBuffer, ul: Int): Unit = call {
        edit(doc) { d -> d.dom.documentElement.setAttribute(p.string(pl).let { if (it.isEmpty()) "xmlns" else "xmlns:$it" }, u.string(ul)) }
    }

    /** An attribute by qualified name; empty optional when the element has none. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_xml_attributes_xml_get_attribute(doc: Int, e: Int, n: ByteBuffer, nl: Int): ByteArray = call {
        val name = n.string(nl)
        optional(doc(doc).element(e).takeIf { it.hasAttribute(name) }?.getAttribute(name))
    }

    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_xml_attributes_xml_set_attribute(doc: Int, e: Int, n: ByteBuffer, nl: Int, v: ByteBuffer, vl: Int): Unit = call {
        edit(doc) { d -> d.element(e).setAttribute(n.string(nl), v.string(vl)) }
    }

    /** Sets an attribute to a resource: `@type/name` when a component defines the id, else `@0x<id>`. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_xml_attributes_xml_set_attribute_ref(doc: Int, e: Int, n: ByteBuffer, nl: Int, resource: Int): Unit = call {
        val id = resource.toUInt()
        val r = apk().components.values.firstNotNullOfOrNull { it.entry(id) }
        edit(doc) { d -> d.element(e).setAttribute(n.string(nl), r?.let { "@${it.type}/${it.name}" } ?: "@0x%08x".format(resource)) }
    }

    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_xml_attributes_xml_remove_attribute(doc: Int, e: Int, n: ByteBuffer, nl: Int): Unit = call {
        edit(doc) { d -> d.element(e).removeAttribute(n.string(nl)) }
    }

    // ---- manifest ----

    private fun root(c: ByteBuffer, cl: Int): Element? = comp(c, cl).text(MANIFEST)?.let { parseXml(it, MANIFEST).documentElement }

    private fun attribute(e: Element?, name: String) = e?.takeIf { it.hasAttribute(name) }?.getAttribute(name)

    private fun usesSdk(root: Element?) = root?.let(::subtree)?.firstOrNull { it.tagName == "uses-sdk" }

    private fun editManifest(c: ByteBuffer, cl: Int, change: (Element) -> Unit) = editFile(comp(c, cl), MANIFEST) { change(it.documentElement) }

    /** The activity (or alias) named [name]; names starting with '.' or without one count from the package. */
    private fun activity(root: Element, name: String): Element {
        fun full(n: String) = if (n.startsWith(".")) root.getAttribute("package") + n else if ('.' !in n) root.getAttribute("package") + "." + n else n
        return subtree(root).firstOrNull { (it.tagName == "activity" || it.tagName == "activity-alias") && full(it.getAttribute("android:name")) == full(name) }
            ?: fail("the manifest has no activity $name")
    }

    private fun Element.add(tag: String, vararg attributes: Pair<String, String?>): Element = ownerDocument.createElement(tag).also { x ->
        attributes.forEach { (n, v) -> if (v != null) x.setAttribute(n, v) }
        appendChild(x)
    }

    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_package_name(c: ByteBuffer, cl: Int): ByteArray = call { optional(attribute(root(c, cl), "package")) }

    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_version_code(c: ByteBuffer, cl: Int): ByteArray = call {
        val code = attribute(root(c, cl), "android:versionCode")?.let { it.toIntOrNull() ?: fail("versionCode $it is not a number") }
        encode { w -> w.writeOptionalValue(code) { x, v -> x.writeI32(v) } }
    }

    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_version_name(c: ByteBuffer, cl: Int): ByteArray = call { optional(attribute(root(c, cl), "android:versionName")) }

    /** `android:minSdkVersion` of `uses-sdk`. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_min_sdk_version(c: ByteBuffer, cl: Int): ByteArray = call {
        optional(attribute(usesSdk(root(c, cl)), "android:minSdkVersion")?.let { it.toUIntOrNull() ?: fail("minSdkVersion $it is not a number") })
    }

    /** The `split` attribute of the manifest. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_split_name(c: ByteBuffer, cl: Int): ByteArray = call { optional(attribute(root(c, cl), "split")) }

    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_set_version_code(c: ByteBuffer, cl: Int, code: Int): Unit = call {
        editManifest(c, cl) { it.setAttribute("android:versionCode", code.toString()) }
    }

    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_set_version_name(c: ByteBuffer, cl: Int, n: ByteBuffer, nl: Int): Unit = call {
        editManifest(c, cl) { it.setAttribute("android:versionName", n.string(nl)) }
    }

    /** Sets `android:minSdkVersion`, adding `uses-sdk` first in the manifest when it is missing. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_set_min_sdk(c: ByteBuffer, cl: Int, sdk: Int): Unit = call {
        editManifest(c, cl) { root ->
            val e = usesSdk(root) ?: root.add("uses-sdk").also { root.insertBefore(it, root.firstChild) }
            e.setAttribute("android:minSdkVersion", sdk.toUInt().toString())
        }
    }

    /** Adds `uses-permission` unless the manifest has it. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_add_permission(c: ByteBuffer, cl: Int, p: ByteBuffer, pl: Int): Unit = call {
        val permission = p.string(pl)
        editManifest(c, cl) { root ->
            if (children(root).none { it.tagName == "uses-permission" && it.getAttribute("android:name") == permission }) root.add("uses-permission", "android:name" to permission)
        }
    }

    private fun setOnFirst(c: ByteBuffer, cl: Int, t: ByteBuffer, tl: Int, name: String, value: String) = editManifest(c, cl) { root ->
        (subtree(root).firstOrNull { it.tagName == t.string(tl) } ?: fail("the manifest has no element ${t.string(tl)}")).setAttribute(name, value)
    }

    /** Sets an attribute (as decimal text) of the first element with the tag. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_set_attribute_int(c: ByteBuffer, cl: Int, t: ByteBuffer, tl: Int, a: ByteBuffer, al: Int, value: Int): Unit = call {
        setOnFirst(c, cl, t, tl, a.string(al), value.toString())
    }

    /** Sets an attribute of the first element with the tag. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_set_attribute_string(c: ByteBuffer, cl: Int, t: ByteBuffer, tl: Int, a: ByteBuffer, al: Int, v: ByteBuffer, vl: Int): Unit = call {
        setOnFirst(c, cl, t, tl, a.string(al), v.string(vl))
    }

    /** The handle of the manifest's open document (opened when it is not); empty optional without a manifest. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_manifest_manifest_get_document(c: ByteBuffer, cl: Int): ByteArray = call { optional(open(comp(c, cl), MANIFEST)) }

    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_manifest_activities_manifest_set_activity_config_changes(c: ByteBuffer, cl: Int, a: ByteBuffer, al: Int, v: ByteBuffer, vl: Int): Unit = call {
        editManifest(c, cl) { activity(it, a.string(al)).setAttribute("android:configChanges", v.string(vl)) }
    }

    /** Adds an intent filter with the given action, category and data mime type. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_manifest_activities_manifest_add_intent_filter(
        c: ByteBuffer, cl: Int, a: ByteBuffer, al: Int, action: ByteBuffer, acl: Int, cat: ByteBuffer, cal: Int, mime: ByteBuffer, ml: Int,
    ): Unit = call {
        editManifest(c, cl) { root ->
            val filter = activity(root, a.string(al)).add("intent-filter")
            action.optString(acl)?.let { filter.add("action", "android:name" to it) }
            cat.optString(cal)?.let { filter.add("category", "android:name" to it) }
            mime.optString(ml)?.let { filter.add("data", "android:mimeType" to it) }
        }
    }

    /** Adds an `activity-alias` of an activity, under the activity's parent. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_manifest_activities_manifest_add_activity_alias(
        c: ByteBuffer, cl: Int, t: ByteBuffer, tl: Int, n: ByteBuffer, nl: Int, enabled: Boolean, l: ByteBuffer, ll: Int,
    ): Unit = call {
        editManifest(c, cl) { root ->
            (activity(root, t.string(tl)).parentNode as Element).add("activity-alias", "android:name" to n.string(nl),
                "android:targetActivity" to t.string(tl), "android:enabled" to enabled.toString(), "android:label" to l.optString(ll))
        }
    }

    /** Copies the intent filters of one activity onto another. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_manifest_activities_manifest_copy_intent_filters(c: ByteBuffer, cl: Int, f: ByteBuffer, fl: Int, t: ByteBuffer, tl: Int): Unit = call {
        editManifest(c, cl) { root ->
            val to = activity(root, t.string(tl))
            children(activity(root, f.string(fl))).filter { it.tagName == "intent-filter" }.forEach { to.appendChild(it.cloneNode(true)) }
        }
    }

    // ---- resources ----

    /** Commits [k] with [value] for [qualifiers] of the entry type/name (added with a new id when missing); answers its id. */
    private fun put(k: Component, type: String, name: String, qualifiers: String, value: ResValue): UInt {
        val r = k.entry(type, name) ?: Resource(type, name, k.newId(type), emptyMap())
        save(k.with(r.copy(values = r.values + (qualifiers to value))))
        return r.id
    }

    private fun putString(k: Component, type: String, name: String, qualifiers: String, text: String) = k.interned(text).let { put(it, type, name, qualifiers, ResValue(it.ref(text))) }

    /** Commits an array of [items] (strings of the pool unless given as scalars), keeping the type of an existing one. */
    private fun putArray(c: ByteBuffer, cl: Int, n: ByteBuffer, nl: Int, type: String, strings: List<String>, scalars: List<Scalar> = emptyList()): Int {
        val k = strings.fold(comp(c, cl)) { acc, s -> acc.interned(s) }
        val name = n.string(nl)
        val items = (strings.map(k::ref) + scalars).map { null to it }
        return put(k, k.resources.firstOrNull { it.name == name && it.type in ARRAYS }?.type ?: type, name, "", ResValue(null, items = items)).toInt()
    }

    private fun array(c: ByteBuffer, cl: Int, n: ByteBuffer, nl: Int): Pair<Component, List<Scalar>> = comp(c, cl).let { k ->
        val bag = k.resources.firstOrNull { it.name == n.string(nl) && it.type in ARRAYS }?.default?.takeIf { it.scalar == null }
        k to (bag ?: fail("no array ${n.string(nl)} in ${k.name}")).items.map { it.second }
    }

    /** The paths of a file resource, one per configuration. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resource_files_res_file_paths(c: ByteBuffer, cl: Int, t: ByteBuffer, tl: Int, n: ByteBuffer, nl: Int): ByteArray = call {
        val k = comp(c, cl)
        stringList(k.entry(t.string(tl), n.string(nl))?.values?.values?.mapNotNull { k.string(it.scalar) }.orEmpty())
    }

    /** The path of a file resource in the default configuration; refused when there is none. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resource_files_res_file_path(c: ByteBuffer, cl: Int, t: ByteBuffer, tl: Int, n: ByteBuffer, nl: Int): ByteArray = call {
        val k = comp(c, cl)
        val path = k.string(k.entry(t.string(tl), n.string(nl))?.default?.scalar) ?: fail("no file resource ${t.string(tl)}/${n.string(nl)} in ${k.name}")
        encode { it.writeString(path) }
    }

    /** Makes a file of the component the resource's file for the qualifiers; answers the id. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resource_files_res_add_file(c: ByteBuffer, cl: Int, t: ByteBuffer, tl: Int, n: ByteBuffer, nl: Int, p: ByteBuffer, pl: Int, q: ByteBuffer, ql: Int): Int = call {
        val k = comp(c, cl)
        if (p.string(pl) !in k.files) fail("component ${k.name} has no file ${p.string(pl)}")
        putString(k, t.string(tl), n.string(nl), q.string(ql), p.string(pl)).toInt()
    }

    /** Writes the file (compressed), then adds it like res_add_file. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resource_files_res_add_file_data(
        c: ByteBuffer, cl: Int, t: ByteBuffer, tl: Int, n: ByteBuffer, nl: Int, p: ByteBuffer, pl: Int, d: ByteBuffer, dl: Int, q: ByteBuffer, ql: Int,
    ): Int = call {
        val path = p.string(pl)
        save(inject(comp(c, cl), path, d.reader(dl).readBytes(), FileCompression.DEFLATED), path)
        putString(comp(c, cl), t.string(tl), n.string(nl), q.string(ql), path).toInt()
    }

    /** Sets (adds or replaces) a style: its parent and items, the item values strings of the pool. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_style_set(c: ByteBuffer, cl: Int, n: ByteBuffer, nl: Int, p: ByteBuffer, pl: Int, i: ByteBuffer, il: Int): Int = call {
        val items = i.reader(il).readSequence { StyleItem.fromReader(it) }
        val k = items.fold(comp(c, cl)) { acc, item -> acc.interned(item.value) }
        put(k, "style", n.string(nl), "", ResValue(null, p.optString(pl), items.map { it.name to k.ref(it.value) })).toInt()
    }

    /** The items of an array as text: strings from the pool, other values as decimal data. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_array_get(c: ByteBuffer, cl: Int, n: ByteBuffer, nl: Int): ByteArray = call {
        val (k, items) = array(c, cl, n, nl)
        stringList(items.map { k.string(it) ?: it.data.toInt().toString() })
    }

    /** The items of an array as scalars (data type and data; a string's data is its pool index). */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_array_values_get(c: ByteBuffer, cl: Int, n: ByteBuffer, nl: Int): ByteArray = call {
        val items = array(c, cl, n, nl).second
        encode { w -> w.writeSequence(items, items.size) { x, s -> x.writeU8(s.type.toUByte()); x.pad(3).writeU32(s.data) } }
    }

    /** Sets an array of scalars (type `array` when new); answers its id. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_array_values_set(c: ByteBuffer, cl: Int, n: ByteBuffer, nl: Int, values: ByteArray): Int = call {
        val scalars = DirectVectorCodec.readRecordList(values, ResourceScalar.STRUCT_SIZE, ResourceScalar::fromBuffer).map { Scalar(it.kind.toInt(), it.data) }
        putArray(c, cl, n, nl, "array", emptyList(), scalars)
    }

    /** Sets an array of strings (type `array` when new). */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_array_set(c: ByteBuffer, cl: Int, n: ByteBuffer, nl: Int, v: ByteBuffer, vl: Int): Int = call {
        putArray(c, cl, n, nl, "array", v.strings(vl))
    }

    /** Sets a `string-array`. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_string_array_set(c: ByteBuffer, cl: Int, n: ByteBuffer, nl: Int, v: ByteBuffer, vl: Int): Int = call {
        putArray(c, cl, n, nl, "string-array", v.strings(vl))
    }

    /** A string of the pool; empty optional past its end. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_pool_get(c: ByteBuffer, cl: Int, index: Int): ByteArray = call { optional(comp(c, cl).pool.getOrNull(index)) }

    /** Changes a string of the pool, for every value that uses it. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_pool_set(c: ByteBuffer, cl: Int, index: Int, v: ByteBuffer, vl: Int): Unit = call {
        val k = comp(c, cl)
        if (index !in k.pool.indices) fail("index ${index.toUInt()} is outside the ${k.pool.size} strings of the pool")
        save(k.copy(pool = k.pool.toMutableList().also { it[index] = v.string(vl) }))
    }

    /** Appends a string to the pool; answers its index. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_pool_add(c: ByteBuffer, cl: Int, v: ByteBuffer, vl: Int): Int = call {
        val k = comp(c, cl)
        save(k.copy(pool = k.pool + v.string(vl)))
        k.pool.size
    }

    /** The entries with a value (or bag item) that uses a string of the pool. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_pool_find_refs(c: ByteBuffer, cl: Int, index: Int): ByteArray = call {
        val s = Scalar(TYPE_STRING, index.toUInt())
        val refs = comp(c, cl).resources.filter { r -> r.values.values.any { v -> v.scalar == s || v.items.any { it.second == s } } }
        encode { w -> w.writeSequence(refs, refs.size) { x, r -> x.writeU32(r.id); x.writeString(r.name) } }
    }

    /** Points the default value of entry [id] at a string of the pool. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resource_values_res_replace_entry(c: ByteBuffer, cl: Int, id: Int, index: Int): Unit = call {
        val k = comp(c, cl)
        val r = k.entry(id.toUInt()) ?: fail("no resource 0x${id.toUInt().toString(16)} in ${k.name}")
        if (index !in k.pool.indices) fail("index ${index.toUInt()} is outside the ${k.pool.size} strings of the pool")
        save(k.with(r.copy(values = r.values + ("" to ResValue(Scalar(TYPE_STRING, index.toUInt()))))))
    }

    /** The components that have resources. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_component_names(): ByteArray = call {
        stringList(apk().components.values.filter { it.resources.isNotEmpty() }.map { it.name })
    }

    /** The first component that defines type/name. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_component_for(t: ByteBuffer, tl: Int, n: ByteBuffer, nl: Int): ByteArray = call {
        optional(apk().components.values.firstOrNull { it.entry(t.string(tl), n.string(nl)) != null }?.name)
    }

    /** The first component that defines the id. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_component_for_id(id: Int): ByteArray = call {
        optional(apk().components.values.firstOrNull { it.entry(id.toUInt()) != null }?.name)
    }

    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_id(c: ByteBuffer, cl: Int, t: ByteBuffer, tl: Int, n: ByteBuffer, nl: Int): ByteArray = call {
        optional(comp(c, cl).entry(t.string(tl), n.string(nl))?.id)
    }

    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_exists(c: ByteBuffer, cl: Int, t: ByteBuffer, tl: Int, n: ByteBuffer, nl: Int): Boolean = call {
        comp(c, cl).entry(t.string(tl), n.string(nl)) != null
    }

    /** The default value of a `string` entry; empty optional when there is none. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_get_string(c: ByteBuffer, cl: Int, n: ByteBuffer, nl: Int): ByteArray = call {
        val k = comp(c, cl)
        optional(k.string(k.entry("string", n.string(nl))?.default?.scalar))
    }

    /** Sets the default value of a `string` entry; false when there is no such entry. */
    private fun setString(k: Component, r: Resource?, text: String): Boolean {
        if (r == null || r.type != "string") return false
        putString(k, r.type, r.name, "", text)
        return true
    }

    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_set_string(c: ByteBuffer, cl: Int, n: ByteBuffer, nl: Int, v: ByteBuffer, vl: Int): Boolean = call {
        comp(c, cl).let { setString(it, it.entry("string", n.string(nl)), v.string(vl)) }
    }

    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_get_string_by_id(c: ByteBuffer, cl: Int, id: Int): ByteArray = call {
        val k = comp(c, cl)
        optional(k.entry(id.toUInt())?.takeIf { it.type == "string" }?.let { k.string(it.default?.scalar) })
    }

    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_set_string_by_id(c: ByteBuffer, cl: Int, id: Int, v: ByteBuffer, vl: Int): Boolean = call {
        comp(c, cl).let { setString(it, it.entry(id.toUInt()), v.string(vl)) }
    }

    /** Adds a value (a string of the pool) for the qualifiers; empty optional, and no change, when the entry has one for them. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_add_in(c: ByteBuffer, cl: Int, t: ByteBuffer, tl: Int, n: ByteBuffer, nl: Int, v: ByteBuffer, vl: Int, q: ByteBuffer, ql: Int): ByteArray = call {
        val k = comp(c, cl)
        val (type, name, qualifiers) = Triple(t.string(tl), n.string(nl), q.string(ql))
        optional(if (k.entry(type, name)?.values?.containsKey(qualifiers) == true) null else putString(k, type, name, qualifiers, v.string(vl)))
    }

    /** Adds an `id` entry; empty optional when it exists. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_add_id(c: ByteBuffer, cl: Int, n: ByteBuffer, nl: Int): ByteArray = call {
        val k = comp(c, cl)
        optional(if (k.entry("id", n.string(nl)) != null) null else put(k, "id", n.string(nl), "", ResValue(Scalar(0x12, 0u))))
    }

    /** Adds a typed value; empty optional when the entry has a default value. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_add_raw(c: ByteBuffer, cl: Int, t: ByteBuffer, tl: Int, n: ByteBuffer, nl: Int, type: Byte, data: Int): ByteArray = call {
        val k = comp(c, cl)
        optional(if (k.entry(t.string(tl), n.string(nl))?.values?.containsKey("") == true) null
            else put(k, t.string(tl), n.string(nl), "", ResValue(Scalar(type.toInt() and 0xff, data.toUInt()))))
    }

    /** The default value as its data type in the high 32 bits and its data in the low 32; empty optional for none or a bag. */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_get_raw(c: ByteBuffer, cl: Int, t: ByteBuffer, tl: Int, n: ByteBuffer, nl: Int): ByteArray = call {
        val s = comp(c, cl).entry(t.string(tl), n.string(nl))?.default?.scalar
        encode { w -> w.writeOptionalValue(s) { x, v -> x.writeI64((v.type.toLong() shl 32) or v.data.toLong()) } }
    }

    /** Sets the package name of the resource table (dumped as `resource-package`). */
    @JvmStatic public fun boltffi_function_solvotix_patcher_bridge_apk_resources_res_set_package_name(c: ByteBuffer, cl: Int, n: ByteBuffer, nl: Int): Unit = call {
        save(comp(c, cl).copy(resPackage = n.string(nl)))
    }
}
