package app.solvotix.patch

import app.solvotix.patch.dex.Method
import app.solvotix.patch.run.ActiveRuntime

/** A register of [method]'s original body holding a value of [type], readable as [CodeScope.local]. */
public class MethodLocal(public val method: Method, register: Int, public val type: String) {
    init {
        // Registers with the edits of the running patch, if there is one, so its register can be
        // moved when locals grow.
        ActiveRuntime.currentOrNull?.edits?.reserve(this)
    }

    /** The register now; it moves up when the method's locals grow. */
    public var register: Int = register
        /**
         * Updated only by the register bookkeeping inside this module.
         */
        internal set

    /** Whether the body this register belonged to was replaced. */
    public var lost: Boolean = false
        /**
         * Once set, the register no longer refers to a value of the current body.
         */
        internal set

    override fun toString(): String = "local v$register ($type) of method ${method.handle}"
}
