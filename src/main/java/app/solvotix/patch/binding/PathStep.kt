package app.solvotix.patch.binding

import app.solvotix.patch.MethodTarget
import app.solvotix.patch.types.FieldRef

/** One step of a binding path, from the value the previous step gave. */
sealed interface PathStep {
    /** Reads instance field [field]. */
    data class Read(val field: FieldRef) : PathStep

    /** Calls instance method [method]. */
    data class Call(val method: MethodTarget) : PathStep

    /** Casts to [type]. */
    data class Cast(val type: String) : PathStep
}
