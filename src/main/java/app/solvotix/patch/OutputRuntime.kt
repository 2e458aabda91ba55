/*
 * Context handed to a patch's afterWrite step: output files, options, logger, and bundle and temp
 * file paths resolved natively.
 */
package app.solvotix.patch

import app.solvotix.patch.native_.bundleFilePath
import app.solvotix.patch.native_.checkInvocation
import app.solvotix.patch.native_.outputTempFile
import java.io.File

class OutputRuntime internal constructor() {
    val output: OutputFiles = OutputFiles(componentName = null)
    val options: RuntimeOptions = RuntimeOptions()
    val log: PatchLogger = PatchLogger()

    fun bundleFile(path: String): File = File(bundleFilePath(path))

    fun tempFile(name: String): File = File(outputTempFile(name))

    /**
     * Runs the patch hook first, then `checkInvocation`. The JVM name is fixed for callers outside
     * Kotlin.
     */
    @JvmName("invokeAfterWrite")
    fun invokeAfterWrite(patch: SolvotixPatch) {
        patch.afterWrite(this)
        checkInvocation()
    }
}
