/*
 * A view of the patch output or of one named component, with a null name meaning the whole output.
 * `file` and `replace` pass that name to native calls.
 */
package app.solvotix.patch

import app.solvotix.patch.native_.outputComponents
import app.solvotix.patch.native_.outputPath
import app.solvotix.patch.native_.outputReplace
import java.io.File

class OutputFiles internal constructor(private val componentName: String?) {
    fun components(): List<String> = outputComponents()

    fun component(name: String): OutputFiles = OutputFiles(name)

    val file: File
        get() = File(outputPath(componentName))

    fun replace(replacement: File) {
        outputReplace(componentName, replacement.path)
    }
}
