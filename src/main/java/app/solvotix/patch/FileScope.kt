package app.solvotix.patch

import app.solvotix.patch.native_.fileInject
import app.solvotix.patch.types.FileCompression
import java.io.File

/** Writes files into the base APK. */
public class FileScope {
    /** Writes [data] at [path], compressed. */
    public fun write(path: String, data: ByteArray) {
        // Deflated entries take less space. writeStored below keeps the bytes as they are.
        fileInject(null, path, data, FileCompression.DEFLATED)
    }

    /** Writes the contents of [file] at [path], stored uncompressed. */
    public fun writeStored(path: String, file: File) {
        // The whole file is read into memory before it is written.
        fileInject(null, path, file.readBytes(), FileCompression.STORED)
    }
}
