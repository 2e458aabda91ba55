package app.solvotix.patch

import app.solvotix.patch.native_.fileInject
import app.solvotix.patch.types.FileCompression
import java.io.File

/** Writes files into the APK component [component] (the base when null). */
public class FileScope(private val component: String? = null) {
    /** Writes [data] at [path], compressed. */
    public fun write(path: String, data: ByteArray) {
        fileInject(component, path, data, FileCompression.DEFLATED)
    }

    /** Writes the contents of [file] at [path], stored uncompressed. */
    public fun writeStored(path: String, file: File) {
        fileInject(component, path, file.readBytes(), FileCompression.STORED)
    }
}
