package app.solvotix.patch

import app.solvotix.patch.native_.logDebug
import app.solvotix.patch.native_.logInfo
import app.solvotix.patch.native_.logWarn

/** Writes to the patcher's log. */
public class PatchLogger internal constructor() {
    /**
     * Each level forwards straight to the native log call of the same level.
     */
    public fun debug(message: String): Unit = logDebug(message)

    public fun info(message: String): Unit = logInfo(message)

    public fun warn(message: String): Unit = logWarn(message)
}
