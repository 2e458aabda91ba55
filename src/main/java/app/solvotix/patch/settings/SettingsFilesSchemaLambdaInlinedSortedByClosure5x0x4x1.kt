package app.solvotix.patch.settings

import kotlin.comparisons.compareValues

/**
 * Orders pages by ascending order.
 */
class SettingsFilesSchemaLambdaInlinedSortedByClosure5x0x4x1<T> : Comparator<SettingsPage> {
    override fun compare(
        a: SettingsPage,
        b: SettingsPage,
    ): Int = compareValues(a.order, b.order)
}
