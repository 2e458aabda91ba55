// Stand-in for the patcher's native engine: XML documents as the JDK's DOM, their element handles,
// parsing and one-line text.
package app.solvotix.stubs.engine

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.UserDataHandler
import org.w3c.dom.ls.DOMImplementationLS
import org.xml.sax.ErrorHandler
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

private const val HANDLE = "app.solvotix.handle"

/** Carries an element's handle over to its copy when a whole document is copied; a cloned element gets none. */
private object KeepHandle : UserDataHandler {
    override fun handle(operation: Short, key: String, data: Any?, src: Node?, dst: Node?) {
        if (operation == UserDataHandler.NODE_IMPORTED) dst?.setUserData(key, data, this)
    }
}

/** The element's handle in its document. */
internal var Element.handle: UInt?
    get() = getUserData(HANDLE) as UInt?
    set(value) {
        setUserData(HANDLE, value, KeepHandle)
    }

/**
 * An open XML document: the file [path] of [component] (both null for a compiled one), its DOM,
 * and the [loose] elements - created, cloned or adopted, not yet in the tree. A document in a model
 * is never changed: an edit changes a [copy] and commits that.
 */
internal class XmlDoc(val component: String?, val path: String?, val dom: Document, val loose: MutableList<Element> = mutableListOf()) {
    fun copy(): XmlDoc {
        val d = dom.cloneNode(true) as Document
        return XmlDoc(component, path, d, loose.mapTo(mutableListOf()) { d.importNode(it, true) as Element })
    }

    /** The elements of the tree in document order. */
    fun tree(): List<Element> = dom.documentElement?.let(::subtree).orEmpty()

    /** Every live element: the tree, then the loose ones. */
    fun elements(): List<Element> = tree() + loose.flatMap(::subtree)

    fun element(h: Int): Element = elements().firstOrNull { it.handle == h.toUInt() } ?: fail("the document has no element ${h.toUInt()}")
}

internal fun subtree(e: Element): List<Element> = listOf(e) + children(e).flatMap(::subtree)

internal fun children(e: Element): List<Element> = (0 until e.childNodes.length).map { e.childNodes.item(it) }.filterIsInstance<Element>()

/** Parses [text]; what is not well-formed XML is refused, naming [what]. */
internal fun parseXml(text: String, what: String): Document = DocumentBuilderFactory.newInstance().newDocumentBuilder().run {
    setErrorHandler(object : ErrorHandler {
        override fun warning(e: SAXParseException) {}
        override fun error(e: SAXParseException) = fail("$what is not XML: ${e.message}")
        override fun fatalError(e: SAXParseException) = fail("$what is not XML: ${e.message}")
    })
    parse(InputSource(StringReader(text)))
}

/** The document as text on one line (no XML declaration). */
internal fun Document.text(): String = (implementation as DOMImplementationLS).createLSSerializer()
    .apply { domConfig.setParameter("xml-declaration", false) }.writeToString(this)
