package app.solvotix.patch

import app.solvotix.patch.native_.checkInvocation
import app.solvotix.patch.native_.mutationChanges
import app.solvotix.patch.native_.mutationRevision
import app.solvotix.patch.native_.runningBundle
import app.solvotix.patch.run.ActiveRuntime
import app.solvotix.patch.run.MethodEdits
import app.solvotix.patch.run.Memos
import app.solvotix.patch.run.Resolution
import app.solvotix.patch.search.SearchIndex
import app.solvotix.patch.types.RunningBundleInfo
import java.util.IdentityHashMap

/**
 * What a patch works with while it runs: the [run], the app's [index], and the targets resolved
 * in this run. The host creates one for each [PatchRun] and executes patches through
 * [invokeExecute].
 */
public class PatchRuntime(public val run: PatchRun) {
    /**
     * Keyed by identity, so two targets that compare equal are still resolved and kept separately.
     */
    private val resolutions = IdentityHashMap<Target<*>, Resolution<*>>()

    /** The engine's mutation revision the memos below were last brought up to. */
    private var revision = mutationRevision()

    /**
     * The memos are given synchronize so they can bring themselves up to the engine's current
     * revision.
     */
    private val memos = Memos(::synchronize)

    /** Searches over the app's code. */
    public val index: SearchIndex = SearchIndex(memos)

    /** The bundle of the running patches. */
    public val bundle: RunningBundleInfo by lazy { runningBundle() }

    /** Register bookkeeping of the methods that patches write code into. */
    public val edits: MethodEdits = MethodEdits()

    /** The patch options the host set. */
    public val options: RuntimeOptions = RuntimeOptions()

    /**
     * [target] as found in this run; each target is resolved once per runtime, and a resolution
     * made inside a savepoint that is rolled back is forgotten with it.
     */
    @Suppress("UNCHECKED_CAST")
    public fun <T> resolve(target: Target<T>): Resolution<T> {
        // A resolution made earlier in this runtime is returned as it is, without searching again.
        resolutions[target]?.let { return it as Resolution<T> }
        // Resolves with this runtime active, so nested targets that read resolved find it.
        val resolution = ActiveRuntime.run(this) { target.resolve(this) }
        resolutions[target] = resolution
        // Rolling back the savepoint removes this entry, so a later resolve searches again.
        run.record { resolutions.remove(target) }
        return resolution
    }

    /** Runs [patch] with this runtime active, then raises any error the engine recorded meanwhile. */
    @JvmName("invokeExecute")
    public fun invokeExecute(patch: SolvotixPatch) {
        ActiveRuntime.run(this) { patch.execute(this) }
        // Checked only after execute returns normally. An exception from execute skips this check.
        checkInvocation()
    }

    /** Drops memoized answers about methods the engine changed since they were computed. */
    private fun synchronize() {
        val now = mutationRevision()
        // No engine change since the last check, so every memo stays valid.
        if (now == revision) return
        val changed = mutationChanges(revision)
        revision = now
        // Null clears every memo. Otherwise only the answers about the changed methods are
        // dropped.
        if (changed == null) memos.clear() else memos.edited(changed)
    }
}
