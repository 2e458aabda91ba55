/*
 * Path option whose listing and file reads go through native calls keyed by option key, not path.
 */
package app.solvotix.patch

import app.solvotix.patch.native_.optionListPathContents
import app.solvotix.patch.native_.optionReadPathFile

class OptionPath internal constructor(
    val path: String,
    private val key: String,
) {
    /**
     * A null native result becomes an empty list.
     */
    fun listContents(): List<String> = optionListPathContents(key).orEmpty()

    fun readFile(relativePath: String): ByteArray? = optionReadPathFile(key, relativePath)

    override fun toString(): String = path
}
