package app.solvotix.patch.run

import app.solvotix.patch.native_.getClassInfo
import app.solvotix.patch.native_.mutationRevision
import app.solvotix.patch.types.ClassInfo

/** Class infos read in one run, kept until the engine's code changes. */
public class RunCache internal constructor() {
    private val classes = HashMap<UInt, ClassInfo>()
    private var revision: ULong? = null

    /** The info of class [handle]; fails when the handle names no class. */
    public fun classInfo(handle: UInt): ClassInfo {
        // Any change to the engine's code may make cached infos stale. Every entry is dropped, not
        // just the changed class.
        val now = mutationRevision()
        if (now != revision) {
            classes.clear()
            revision = now
        }
        // A missing class fails each time it is asked for, because nothing is cached for it.
        return classes.getOrPut(handle) { getClassInfo(handle) ?: error("No class has handle $handle") }
    }
}
