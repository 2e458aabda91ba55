/*
 * Collects field-match criteria through the FieldRefMatch setters and exposes them as a
 * FieldPattern; owner and type go through descriptor(), the name is kept as given, and unset parts
 * stay null.
 */
package app.solvotix.patch.search

import app.solvotix.patch.FieldRefMatch
import app.solvotix.patch.descriptor
import app.solvotix.patch.types.FieldPattern

class FieldRefMatchSpec : FieldRefMatch {
    private var owner: String? = null
    private var name: String? = null
    private var fieldType: String? = null

    /**
     * Built anew on each read, so it reflects the latest setter calls; a repeated setter keeps
     * only its last value.
     */
    val pattern: FieldPattern
        get() = FieldPattern(owner, name, fieldType)

    override fun owner(type: String) {
        owner = type.descriptor()
    }

    override fun name(value: String) {
        name = value
    }

    override fun type(descriptor: String) {
        fieldType = descriptor.descriptor()
    }
}
