package app.solvotix.patch

import app.solvotix.patch.native_.xmlSetAttribute

/** Element [element] of the open XML document [document] (handles from the `xml*` bridge calls). */
public class XmlElement(public val document: UInt, public val element: UInt) {
    /** Sets attribute [name] (e.g. `android:action`) to [value]. */
    public operator fun set(name: String, value: String) {
        // Both handles must belong to a document that is still open in the xml bridge.
        xmlSetAttribute(document, element, name, value)
    }
}
