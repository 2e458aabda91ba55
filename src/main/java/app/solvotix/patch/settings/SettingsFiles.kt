/*
 * Builds the runtime assets for a bundle's settings: a JSON schema, an optional font and
 * per-locale string tables, all under a directory named after the bundle. write drives the work:
 * it writes the schema built by schema(), then copies every table referenced by texts() plus the
 * extra tables, and finally the runtime table at a fixed path. schema() collects pages with their
 * ancestors and merges sections that share a page and title. The Json helpers render settings,
 * links and display texts.
 */
package app.solvotix.patch.settings

import app.solvotix.patch.FileScope
import app.solvotix.patch.types.RunningBundleInfo

/** Writes the resources that make declared settings usable at runtime. */
internal class SettingsFiles(
    private val bundle: RunningBundleInfo,
    private val brand: Brand,
    private val about: About?,
    contributions: List<SettingsSection>,
    private val extraTables: List<StringTable>,
) {
    /**
     * Sections with no settings are dropped, so they add neither texts nor schema entries.
     */
    private val sections = contributions.filter { it.settings.isNotEmpty() }
    private val directory = "assets/solvotix/${bundle.name}"

    /** Writes the schema, the brand font and every referenced string table. */
    fun write(files: FileScope) {
        files.write("$directory/$SCHEMA", schema().toByteArray())
        brand.font?.let { files.writeStored("$directory/$FONT", it.file) }
        (texts().map { it.table } + extraTables).distinct().forEach {
            // distinct() uses equals, so a table referenced by many strings is written once.
            writeTable(files, it, "$directory/strings/${it.id}")
        }
        // This path does not include the bundle name.
        writeTable(files, RuntimeStrings, "assets/solvotix/runtime/strings")
    }

    /**
     * Gathers the StringRefs the schema can point to, so that each one's table gets written.
     * Walking parent chains counts ancestor pages too. Labels and choice titles that are not
     * StringRef are skipped because they need no table.
     */
    private fun texts(): List<StringRef> {
        val pages = sections.mapNotNull { it.page }
            .flatMap { generateSequence(it) { page -> page.parent } }
        val settings = sections.flatMap { it.settings }
        val aboutTexts =
            about?.let { it.links + it.actions }.orEmpty().map { it.label }
                .mapNotNull { it as? StringRef }
        return sections.map { it.title } + aboutTexts +
            pages.flatMap { listOfNotNull(it.title, it.summary) } +
            settings.flatMap { listOfNotNull(it.title, it.summary) } +
            settings.filterIsInstance<ChoiceSetting>()
                .flatMap { setting -> setting.choices.map { it.title }.filterIsInstance<StringRef>() }
    }

    /**
     * For each locale the table reports, copies the resource "<locale>.json" to
     * "<target>/<locale>.json". For example, "en" with target ".../strings/x" gives
     * ".../strings/x/en.json". use closes each stream after reading.
     */
    private fun writeTable(
        files: FileScope,
        table: StringTable,
        target: String,
    ) = table.locales().forEach { locale ->
        files.write("$target/$locale.json", table.resource("$locale.json").use { it.readBytes() })
    }

    private fun schema(): String {
        val pages = linkedMapOf<String, SettingsPage>()
        // addPage inserts parents before children, so ancestors appear even when no section names
        // them.
        sections.mapNotNull { it.page }.forEach { pages.addPage(it) }
        // Sections with the same page id and title become one entry, and their settings are
        // deduplicated by key, with the first one kept. For example, keys [x,y] and [y,z] merge to
        // [x,y,z]. The order follows first appearance.
        val merged = sections.groupBy { it.page?.id to it.title }.map { (location, contributions) ->
            Triple(
                location.first,
                location.second,
                contributions.flatMap { it.settings }.distinctBy { it.key },
            )
        }
        return Json.build {
            obj {
                field("bundle") {
                    obj {
                        field("name", bundle.name)
                        // An empty version is written as null, and the same applies to license
                        // below.
                        field("version", bundle.version.ifEmpty { null })
                    }
                }
                field("engine", bundle.engine)
                field("license", bundle.license.ifEmpty { null })
                // The font name is given only when write also stored the font file.
                field("brand") { brand(brand, if (brand.font != null) FONT else null) }
                field("about") {
                    val about = about
                    if (about == null) {
                        nothing()
                    } else {
                        obj {
                            field("links") { array(about.links) { link(it) } }
                            field("actions") { array(about.actions) { link(it) } }
                        }
                    }
                }
                field("pages") {
                    // Sorting by id keeps the output independent of the order in which sections
                    // were contributed.
                    array(pages.values.sortedBy { it.id }) { page ->
                        obj {
                            field("id", page.id)
                            field("title") { text(page.title) }
                            field("summary") { text(page.summary) }
                            field("icon") { vector(page.icon) }
                            field("parent", page.parent?.id)
                        }
                    }
                }
                field("sections") {
                    array(merged) { (page, title, settings) ->
                        obj {
                            field("page", page)
                            field("title") { text(title) }
                            field("settings") { array(settings) { setting(it) } }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the fields shared by all settings, then the type-specific ones. Toggles list the keys
     * of the settings they cover.
     */
    private fun Json.setting(setting: Setting<*>) = obj {
        field("type", setting.kind.tag)
        field("key", setting.key)
        field("title") { text(setting.title) }
        field("summary") { text(setting.summary) }
        field("icon") { vector(setting.icon) }
        when (setting) {
            is ToggleSetting -> {
                field("default", setting.default)
                field("covers") { array(setting.covers) { value(it.key) } }
            }
            is TextSetting -> {
                field("default", setting.default)
                field("multiline", setting.multiline)
            }
            is FolderSetting -> field("default", setting.default)
            is ChoiceSetting -> {
                field("default", setting.default)
                field("choices") {
                    array(setting.choices) { choice ->
                        obj {
                            field("value", choice.value)
                            field("title") { text(choice.title) }
                        }
                    }
                }
            }
        }
    }

    private fun Json.link(link: Link) = obj {
        field("label") { text(link.label) }
        field("url", link.url)
        field("icon") { vector(link.icon) }
    }

    /**
     * A StringRef becomes a table id and name to look up at runtime, while Verbatim text is
     * embedded directly.
     */
    private fun Json.text(text: DisplayText?) {
        when (text) {
            null -> nothing()
            is StringRef -> obj {
                field("table", text.table.id)
                field("name", text.name)
            }
            is Verbatim -> obj { field("text", text.text) }
        }
    }

    /**
     * A parent is recursed into before its child. A repeated id is accepted only when the page is
     * equal to the stored one; otherwise require throws IllegalArgumentException.
     */
    private fun LinkedHashMap<String, SettingsPage>.addPage(page: SettingsPage) {
        page.parent?.let { addPage(it) }
        val previous = putIfAbsent(page.id, page)
        require(previous == null || previous == page) { "Conflicting settings page '${page.id}'" }
    }

    private object RuntimeStrings : StringTable("runtime", emptySet())

    private companion object {
        /**
         * These file names are relative to directory.
         */
        const val SCHEMA = "settings.json"
        const val FONT = "font.ttf"
    }
}
