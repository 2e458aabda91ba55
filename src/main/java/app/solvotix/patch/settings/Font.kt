package app.solvotix.patch.settings

import java.io.File

/** A font for the settings screen, read from [file] and shipped uncompressed. */
public class Font(public val file: File)
