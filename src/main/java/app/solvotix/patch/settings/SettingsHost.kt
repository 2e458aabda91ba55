package app.solvotix.patch.settings

import app.solvotix.patch.FileScope
import app.solvotix.patch.PatchRuntime
import app.solvotix.patch.SolvotixPatch
import app.solvotix.patch.run.ActiveRuntime

/**
 * The settings screen of one bundle in the app. Patches [register] their sections with it while
 * they run; the host, run as a patch after them, claims the bundle (one host per bundle) and writes
 * the settings files into the app.
 */
public abstract class SettingsHost(
    private val brand: Brand = Brand.DEFAULT,
    private val about: About? = null,
    private val extraTables: List<StringTable> = emptyList(),
) : SolvotixPatch {
    /** Shows [sections] of [patch] in this screen, replacing what [patch] registered before. */
    public fun register(patch: SolvotixPatch, vararg sections: SettingsSection) {
        // Recorded on the active run, keyed by this host and the patch, rather than on the host
        // object itself.
        ActiveRuntime.current.run.register(this, patch, sections.toList())
    }

    /** Claims the bundle and writes the schema, the font, the string tables and the runtime strings. */
    override fun execute(ctx: PatchRuntime) {
        ctx.run.claimSettings(ctx.bundle.name, this)
        // Sections are read when this host runs, so only patches that registered before it appear
        // in the files.
        SettingsFiles(ctx.bundle, brand, about, ctx.run.sections(this), extraTables).write(FileScope())
    }

    /**
     * Falls back to the class name when the patch has no name.
     */
    override fun toString(): String = name ?: javaClass.name
}
