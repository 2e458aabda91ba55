package app.solvotix.patch

import app.solvotix.patch.run.RunCache
import app.solvotix.patch.run.RunJournal
import app.solvotix.patch.settings.SettingsHost
import app.solvotix.patch.settings.SettingsSection
import java.util.IdentityHashMap

/**
 * The state of one patch run. Changes to its lists and settings are recorded in a
 * journal so they can be rolled back to a savepoint.
 */
class PatchRun {
    /** Undo log for the changes below. */
    private val journal = RunJournal()

    /** Cache scoped to this run. */
    val cache: RunCache = RunCache()

    /** Records [undo], run if the open savepoint is rolled back. */
    internal fun record(undo: () -> Unit) = journal.record(undo)

    /** Modules of this run, backed by the same journal. */
    val appModules: AppModules = AppModules(journal)

    /** Append [value] to [list]'s values; the append is undone on rollback. */
    fun add(list: RunList<*>, value: Any?) {
        val values = lists.getOrPut(list) { mutableListOf() }
        values.add(value)
        // The undo removes the last element, so rollbacks must run newest-first for this to remove
        // the matching value.
        journal.record { values.removeAt(values.lastIndex) }
    }

    /** A copy of everything appended to [list] so far. */
    @Suppress("UNCHECKED_CAST")
    fun <T> values(list: RunList<T>): List<T> = (lists[list] ?: emptyList<Any?>()).toList() as List<T>

    /** Register [patch]'s [sections] under [host], replacing any earlier entry of the same patch. */
    fun register(host: SettingsHost, patch: SolvotixPatch, sections: List<SettingsSection>) {
        // The snapshot is recorded before the map changes so rollback restores the earlier rows,
        // or removes the host if it had none.
        keepSettings(host)
        val rows = settings.getOrPut(host) { mutableListOf() }
        // Patches are matched by identity, so a second registration of the same patch keeps its
        // original position.
        val row = rows.indexOfFirst { it.first === patch }
        if (row < 0) rows.add(patch to sections) else rows[row] = patch to sections
    }

    /** Everything registered under [host], flattened in registration order. */
    fun sections(host: SettingsHost): List<SettingsSection> =
        settings[host].orEmpty().flatMap { it.second }

    /** Drop every registration under [host]. */
    fun clear(host: SettingsHost) {
        // Without the snapshot, a rollback could not bring back the cleared registrations.
        keepSettings(host)
        settings.remove(host)
    }

    /** Bind [bundle] to [host]; a different host for the same bundle is rejected. */
    fun claimSettings(bundle: String, host: SettingsHost) {
        // A repeated claim by the same host succeeds and records nothing.
        val owner = settingsOwners.putIfAbsent(bundle, host)
        require(owner == null || owner === host) {
            "$bundle has two settings hosts for this app: $owner and $host"
        }
        // Only a new claim is undone on rollback.
        if (owner == null) journal.record { settingsOwners.remove(bundle) }
    }

    private val settingsOwners = mutableMapOf<String, SettingsHost>()

    // Records the current registrations of [host] so a rollback restores them.
    private fun keepSettings(host: SettingsHost) {
        // A copy is taken because the live list is later mutated in place by register.
        val before = settings[host]?.toList()
        journal.record {
            if (before == null) settings.remove(host) else settings[host] = before.toMutableList()
        }
    }

    /**
     * Hosts are keyed by identity, so two equal but distinct hosts keep separate registrations.
     */
    private val settings = IdentityHashMap<SettingsHost, MutableList<Pair<SolvotixPatch, List<SettingsSection>>>>()

    @JvmName("openSavepoint")
    fun openSavepoint(savepoint: Savepoint) {
        journal.open(savepoint)
    }

    @JvmName("releaseSavepoint")
    fun releaseSavepoint(savepoint: Savepoint) {
        journal.release(savepoint)
    }

    @JvmName("rollbackTo")
    fun rollbackTo(savepoint: Savepoint) {
        journal.rollback(savepoint)
    }

    /**
     * Lists are keyed by identity, not equality.
     */
    private val lists = IdentityHashMap<RunList<*>, MutableList<Any?>>()
}
