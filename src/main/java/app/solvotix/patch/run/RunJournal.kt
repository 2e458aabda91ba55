package app.solvotix.patch.run

import app.solvotix.patch.Savepoint
import java.util.IdentityHashMap

/**
 * Undo log of a run. While a savepoint is open each change records how to undo it; rolling back
 * undoes, newest first, everything recorded since that savepoint opened. Savepoints nest.
 */
internal class RunJournal {
    private val undos = mutableListOf<() -> Unit>()

    /** Each open savepoint, with the number of undos recorded before it opened, in opening order. */
    private val marks = IdentityHashMap<Savepoint, Int>()
    /**
     * Opening order, kept beside the identity map so that rollback can find the savepoints opened
     * later.
     */
    private val order = mutableListOf<Savepoint>()

    /** Records [undo]; with no savepoint open nothing can be rolled back, so nothing is kept. */
    fun record(undo: () -> Unit) {
        // Changes made outside any savepoint leave no undo, so they can never be rolled back.
        if (order.isNotEmpty()) undos += undo
    }

    fun open(savepoint: Savepoint) {
        require(savepoint !in marks) { "savepoint is already open" }
        // The mark is the undo count at opening, so rollback truncates back to it.
        marks[savepoint] = undos.size
        order += savepoint
    }

    /** Closes [savepoint], keeping its changes; they stay undoable while an outer savepoint is open. */
    fun release(savepoint: Savepoint) {
        forget(savepoint)
        // With the outermost savepoint released, nothing can roll back the kept undos, so they are
        // dropped.
        if (order.isEmpty()) undos.clear()
    }

    /** Undoes everything since [savepoint] opened; it stays open, savepoints opened after it close. */
    fun rollback(savepoint: Savepoint) {
        val mark = requireNotNull(marks[savepoint]) { "savepoint is not open" }
        // Undos run newest first, each removed before the next runs.
        while (undos.size > mark) undos.removeAt(undos.lastIndex)()
        // A copy is taken because forget removes from order while the loop runs. The undos of the
        // later savepoints already ran above.
        order.subList(order.indexOf(savepoint) + 1, order.size).toList().forEach(::forget)
    }

    private fun forget(savepoint: Savepoint) {
        requireNotNull(marks.remove(savepoint)) { "savepoint is not open" }
        order.remove(savepoint)
    }
}
