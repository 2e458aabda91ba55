package app.solvotix.patch.dex

import app.solvotix.patch.types.FieldInfo
import app.solvotix.patch.types.FieldRef

/**
 * The reference uses the field's own class descriptor, not the descriptor of the class it was
 * looked up on.
 */
internal val FieldInfo.ref: FieldRef
    get() = FieldRef(classDescriptor, name, fieldType)
