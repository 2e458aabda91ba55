package app.solvotix.patch

import app.solvotix.patch.native_.FfiException
import app.solvotix.patch.native_.hermesFindFunction
import app.solvotix.patch.settings.SettingsHost
import app.solvotix.patch.settings.SettingsSection
import app.solvotix.patch.settings.StringTable
import app.solvotix.stubs.engine.Engine
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Jobs 1–4: running patches, options, external patches, after the write. */
class RunningPatchesTest {
    private object Texts : StringTable("texts", setOf("ads"))

    private object Screen : SettingsHost() {
        override val name = "screen"
    }

    private val screenPatch = patch {}

    /**
     * The description sets dark to true, which the options test reads over the option's own
     * default of false.
     */
    private val app = """
        bundle demo 1.0 GPL-3.0 1
        option dark bool true
        class Lcom/example/Ads; flags=0x1 super=Ljava/lang/Object;
        end
    """

    @Test
    fun `each patch runs in a savepoint - a failed one is rolled back in the run and in the app`() {
        // Every change broken makes (list entry, module, settings section, class flags) must be
        // gone after its rollback.
        val names = RunList<String>()
        val store = function { name("store") }.module
        val seen = mutableListOf<Any>()
        val ok = patch("ok") {
            run.add(names, "ok")
            run.appModules.module("./store", store)
        }
        val broken = patch("broken") {
            run.add(names, "broken")
            run.appModules.module("./other", store)
            run.register(Screen, this@RunningPatchesTest.screenPatch, listOf(SettingsSection(Texts.find("ads")!!, emptyList())))
            // The dump still shows flags=0x1, so this change to the app is undone too.
            klass("com.example.Ads").classDef.setAccessFlags(0x11)
            error("broken on purpose")
        }
        val swallowing = patch("swallowing") {
            // The engine records the error even though the patch catches it; checkInvocation raises it.
            assertFailsWith<FfiException> { hermesFindFunction("missing", emptyList(), null) }
        }
        // afterWrite sees the written file, which must match the dump.
        val check = patch("check", afterWrite = { seen.add(it.output.file.readText()) }) {
            seen.add(run.values(names) + run.sections(Screen))
            seen.add(runCatching { run.appModules.resolve("./other") }.exceptionOrNull()!!.message!!)
        }
        val outcome = host(app, ok, broken, swallowing, check)
        // swallowing fails even though its patch caught the error.
        assertEquals(listOf("broken", "swallowing"), outcome.failures.map { it.first.name })
        assertEquals("broken on purpose", outcome.failures[0].second.message)
        assertContains(outcome.failures[1].second.message!!, "missing")
        // Only ok's entry is left, and no section, since broken's registration was rolled back.
        assertEquals(listOf("ok"), seen[0])
        assertContains(seen[1] as String, "No app module is declared for the import ./other")
        assertContains(outcome.dump, "class Lcom/example/Ads; flags=0x1 ")
        assertEquals(outcome.dump, seen[2])
    }

    @Test
    fun `a rollback undoes newest first back to its savepoint - a released inner savepoint stays undoable`() {
        val run = PatchRun()
        val list = RunList<String>()
        val section = listOf(SettingsSection(Texts.find("ads")!!, emptyList()))
        val (outer, inner) = Savepoint() to Savepoint()
        run.openSavepoint(outer)
        run.add(list, "a")
        run.openSavepoint(inner)
        run.register(Screen, screenPatch, section)
        run.register(Screen, patch {}, section)
        run.add(list, "b")
        // Undoes b and both registrations, newest first. a came before inner and stays.
        run.rollbackTo(inner)
        assertEquals(listOf("a"), run.values(list))
        assertEquals(emptyList(), run.sections(Screen))
        run.add(list, "c")
        // Releasing inner keeps c undoable, so rolling back outer removes both c and a.
        run.releaseSavepoint(inner)
        run.rollbackTo(outer)
        assertEquals(emptyList(), run.values(list))
    }

    @Test
    fun `options come from the host or the description, else their defaults - a required one must have a value`() {
        val folder = Files.createTempDirectory("icons").toFile().apply { resolve("a.svg").writeText("<svg/>") }
        val dark = BoolOption("dark", "Dark", "Dark mode", false, false)
        val scale = FloatOption("scale", "Scale", "Icon scale", false, 1.0)
        val ratio = FloatOption("ratio", "Ratio", "Ratio", false, 0.5)
        val icons = PathOption("icons", "Icons", "Icon folder", false)
        val needed = FloatOption("needed", "Needed", "A required option", true, null)
        val read = mutableListOf<Any?>()
        // scale comes from the host, dark from the description and ratio from its default. needed
        // has no value anywhere, so only its patch fails.
        val outcome = host(
            app,
            patch("reads") {
                val path = options[icons]!!
                read.add(listOf(options[dark], options[scale], options[ratio], path.listContents(), path.readFile("a.svg")?.decodeToString()))
            },
            patch("needs") { read.add(options[needed]) },
            options = mapOf("scale" to "1.5", "icons" to folder.path),
        )
        assertEquals(listOf(true, 1.5, 0.5, listOf("a.svg"), "<svg/>"), read.single())
        assertEquals("The required option needed has no value", outcome.failures.single().second.message)
    }

    @Test
    fun `an external patch names a patch of another bundle and cannot be executed`() {
        // An external patch never runs here. It is reported as a failure naming its bundle and
        // patch.
        val outcome = host(app, ExternalPatch("other", "hide-ads"))
        assertEquals("other/hide-ads belongs to another bundle", outcome.failures.single().second.message)
    }

    @Test
    fun `after the write a patch reads and replaces the output, and reaches bundle and temp files`() {
        val folder = Files.createTempDirectory("bundle").toFile().apply { resolve("notes.txt").writeText("bundled") }
        val seen = mutableListOf<Any?>()
        // Replacing the output with a temp file changes what component base reads afterwards. base
        // is the only component here.
        val writer = patch("writer", afterWrite = { output ->
            seen.add(output.output.components())
            seen.add(output.bundleFile("notes.txt").readText())
            seen.add(output.options[BoolOption("dark", "Dark", "Dark mode", false, false)])
            val temp = output.tempFile("out/replacement.txt").apply { writeText("replaced") }
            output.output.replace(temp)
            seen.add(output.output.component("base").file.readText())
            output.log.info("written")
        }) {}
        host(app, writer, folder = folder)
        assertEquals<List<Any?>>(listOf(listOf("base"), "bundled", true, "replaced"), seen)
        // Log lines written after the write step still reach the engine dump.
        assertTrue(Engine.dump().lines().contains("log info written"))
    }
}
