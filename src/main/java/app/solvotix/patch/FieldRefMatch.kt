/*
 * Declares the owner, name and type criteria that a field-reference match can set.
 */
package app.solvotix.patch

interface FieldRefMatch {
    fun owner(type: String)
    fun name(value: String)
    fun type(descriptor: String)
}
