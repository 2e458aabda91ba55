package app.solvotix.patch.settings

/**
 * One named string in a [StringTable].
 *
 * [toString] is the dotted `"<table id>.<name>"` form.
 */
data class StringRef internal constructor(val table: StringTable, val name: String) : DisplayText {
    /**
     * Gives the table id and name, e.g. "general.title".
     */
    override fun toString(): String = "${table.id}.$name"
}
