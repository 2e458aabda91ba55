package app.solvotix.patch.settings

import app.solvotix.patch.emit.insertCode
import app.solvotix.patch.PatchRuntime
import app.solvotix.patch.SolvotixPatch
import app.solvotix.patch.before
import app.solvotix.patch.function
import app.solvotix.patch.host
import app.solvotix.patch.hostOk
import app.solvotix.patch.klass
import app.solvotix.patch.method
import app.solvotix.patch.patch
import app.solvotix.patch.types.CodePlacement
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Jobs 15–19: declaring settings, writing them into the app and reading them from its code. */
class SettingsTest {
    private val app = """
        bundle demo 1.0 GPL-3.0 1
        hermes function isPremium params=0 strings=premium
        class Lcom/facebook/react/ReactPackage; flags=0x601 super=Ljava/lang/Object;
          method createViewManagers(Lcom/facebook/react/bridge/ReactApplicationContext;)Ljava/util/List; flags=0x401
        end
        class Lcom/example/MainApplication; flags=0x1 super=Ljava/lang/Object;
          method getPackages()Ljava/util/List; flags=0x1 registers=2
            new-instance v0, Ljava/util/ArrayList;
            invoke-direct {v0}, Ljava/util/ArrayList;-><init>()V
            return-object v0
          end
        end
        class Lcom/example/Ads; flags=0x1 super=Ljava/lang/Object;
          method show()V flags=0x9 registers=1
            const-string v0, "ad_banner"
            return-void
          end
        end
        dex 1 added
        class Lapp/solvotix/runtime/Solvotix; flags=0x11 super=Ljava/lang/Object;
          method isEnabled(Ljava/lang/String;Ljava/lang/String;Z)Z flags=0x9 registers=3
            return p2
          end
          method getString(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String; flags=0x9 registers=3
            return-object p2
          end
          method openSettings(Ljava/lang/String;)V flags=0x9 registers=1
            return-void
          end
        end
        class Lapp/solvotix/runtime/react/SolvotixReactPackage; flags=0x1 super=Ljava/lang/Object;
          method addTo(Ljava/util/List;)V flags=0x9 registers=1
            return-void
          end
        end
    """

    @Test
    fun `a settings group declares its settings under keys and titles from its string table`() {
        assertEquals(listOf("general.dark_mode", "general.user_name", "general.folder", "general.quality"),
            listOf(General.darkMode, General.userName, General.downloads, General.quality).map { it.key })
        assertEquals("demo.dark_mode", General.darkMode.title.toString())
        assertEquals("demo.dark_mode_summary", General.darkMode.summary.toString())
        assertEquals(null, General.userName.summary)
    }

    @Test
    fun `a choice default outside its choices, a setting without a title string and numbers after Z are refused`() {
        val choice = assertFailsWith<IllegalArgumentException> { General.quality.copy(default = "medium") }
        assertEquals("Choice setting 'general.quality' defaults to 'medium', which is not a choice", choice.message)
        class Untitled : SettingsGroup(DemoStrings) {
            val volume by SettingDelegate(null) { ToggleSetting(it.key, it.property, it.title, it.summary, true, null, emptyList()) }
        }
        val untitled = assertFailsWith<IllegalStateException> { Untitled() }
        assertEquals("Untitled.volume has no title: add 'volume' to demo", untitled.message)
        val path = assertFailsWith<IllegalArgumentException> { Vector.svg("""<svg viewBox="0 0 24 24"><path d="M0 0 L1 1 Z 2 2"/></svg>""") }
        assertEquals("numbers after Z need a command", path.message)
    }

    /** A patch that registers [sections] with [screen]. */
    private fun contributing(name: String, screen: SettingsHost, vararg sections: SettingsSection) = object : SolvotixPatch {
        override val name = name

        override fun execute(ctx: PatchRuntime) = screen.register(this, *sections)
    }

    private fun screen(brand: Brand = Brand.DEFAULT, about: About? = null) = object : SettingsHost(brand, about) {
        override val name = "settings screen"
    }

    /** The text of the file at [path] in [dump]. */
    private fun file(dump: String, path: String): String = dump.lines().single { it.startsWith("file $path ") }.substringAfter("file $path ")

    @Test
    fun `the settings host writes the schema, the font, the string tables and the runtime strings into the app`() {
        val font = File.createTempFile("font", ".ttf").apply { writeText("glyphs"); deleteOnExit() }
        val icon = Vector.svg("""<svg viewBox="0 0 24 24"><path d="M2 2h20v20z" fill="#FF0000"/></svg>""")
        val page = SettingsPage("appearance", DemoStrings.appearance, icon = icon)
        val screen = screen(Brand("Demo", Brand.DEFAULT.light, Brand.DEFAULT.dark, font = Font(font)), About(links = listOf(Link(Verbatim("Site"), "https://example.com", icon))))
        val outcome = host(app, contributing("ads", screen, SettingsSection(DemoStrings.ads, listOf(General.darkMode, General.quality), page)), screen, screen())
        assertEquals("demo has two settings hosts for this app: settings screen and settings screen", outcome.failures.single().second.message)
        val dump = outcome.dump
        val schema = file(dump, "assets/solvotix/demo/settings.json")
        assertTrue(schema.startsWith("""compression=deflated {"bundle":{"name":"demo","version":"1.0"},"engine":"1","license":"GPL-3.0","brand":{"name":"Demo""""))
        assertContains(schema, """"font":"font.ttf"""")
        assertContains(schema, """"surfaceContainerHighest":"#FFE6E0E9"""")
        assertContains(schema, """"about":{"links":[{"label":{"text":"Site"},"url":"https://example.com","icon":{"width":24.0,"height":24.0,"paths":[{"data":"M 2 2 L 22 2 L 22 22 Z","fill":{"paint":"#FFFF0000","evenOdd":false},"stroke":null}]}}],"actions":[]}""")
        assertContains(schema, """"pages":[{"id":"appearance","title":{"table":"demo","name":"appearance"},"summary":null,"icon":{"width":24.0""")
        assertContains(schema, """"sections":[{"page":"appearance","title":{"table":"demo","name":"ads"},"settings":[{"type":"toggle","key":"general.dark_mode"""")
        assertContains(schema, """"choices":[{"value":"high","title":{"table":"demo","name":"high"}},{"value":"low","title":{"text":"Low"}}]""")
        assertEquals("compression=stored glyphs", file(dump, "assets/solvotix/demo/font.ttf"))
        assertContains(file(dump, "assets/solvotix/demo/strings/demo/en.json"), """"dark_mode": "Dark mode"""")
        assertEquals("compression=deflated {}\\n", file(dump, "assets/solvotix/runtime/strings/en.json"))
    }

    @Test
    fun `sections without settings are dropped, same page and title merge with the first setting of a key, pages sort by id`() {
        val screen = screen()
        val later = SettingsPage("b", DemoStrings.appearance)
        val earlier = SettingsPage("a", DemoStrings.general)
        val darkOn = ToggleSetting("general.dark_mode", "darkMode", DemoStrings.ads, null, true, null, emptyList())
        val dump = hostOk(
            app,
            contributing("first", screen, SettingsSection(DemoStrings.ads, listOf(General.darkMode), later), SettingsSection(DemoStrings.general, emptyList(), earlier)),
            contributing("second", screen, SettingsSection(DemoStrings.ads, listOf(darkOn, General.userName), later), SettingsSection(DemoStrings.high, listOf(General.quality), earlier)),
            screen,
        )
        val schema = file(dump, "assets/solvotix/demo/settings.json")
        assertEquals(listOf("a", "b"), Regex(""""id":"(\w+)"""").findAll(schema).map { it.groupValues[1] }.toList())
        assertEquals(listOf("ads", "high"), Regex(""""page":"\w+","title":\{"table":"demo","name":"(\w+)"""").findAll(schema).map { it.groupValues[1] }.toList())
        assertContains(schema, """{"type":"toggle","key":"general.dark_mode","title":{"table":"demo","name":"dark_mode"},"summary":{"table":"demo","name":"dark_mode_summary"},"icon":null,"default":false,"covers":[]},{"type":"text","key":"general.user_name"""")
    }

    @Test
    fun `app code reads settings, opens them, adds the runtime's React package and runs gated code only when on`() {
        val packages = klass("com.example.MainApplication").method("getPackages")
        val show = klass("com.example.Ads").method("show")
        val reader = patch {
            packages.method.insertCode(CodePlacement.BeforeReturns, {
                addReactPackage(result)
                addReactPackage(result)
                whenEnabled(General.darkMode) { openSettings() }
                callStatic("android.util.Log", "d", "(Ljava/lang/String;Ljava/lang/String;)I", valueOf(General.userName), valueOf(General.downloads))
            })
            gate(General.darkMode) {
                show.before { returnVoid() }
                function { name("isPremium") }.before { returnTrue() }
            }
        }
        val dump = hostOk(app, reader)
        val code = dump.substringAfter("method getPackages()Ljava/util/List;").substringBefore("  end")
        val enabled = "invoke-static/range {v4 .. v6}, Lapp/solvotix/runtime/Solvotix;->isEnabled(Ljava/lang/String;Ljava/lang/String;Z)Z"
        assertContains(dump, "class Lapp/solvotix/runtime/react/SolvotixReactPackage; flags=0x1 super=Ljava/lang/Object; interfaces=Lcom/facebook/react/ReactPackage;\n")
        assertEquals(2, code.split("SolvotixReactPackage;->addTo(Ljava/util/List;)V").size - 1)
        assertContains(code, "const-string v4, \"demo\"")
        assertContains(code, "const-string v5, \"general.dark_mode\"")
        assertContains(code, enabled)
        assertContains(code, "Lapp/solvotix/runtime/Solvotix;->openSettings(Ljava/lang/String;)V")
        assertContains(code, "Lapp/solvotix/runtime/Solvotix;->getString(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
        assertContains(code, "const-string v15, \"/sdcard/Download\"")
        val gated = dump.substringAfter("method show()V").substringBefore("  end")
        assertContains(gated, "Lapp/solvotix/runtime/Solvotix;->isEnabled(Ljava/lang/String;Ljava/lang/String;Z)Z")
        assertContains(dump, "hermes hook isPremium before")
        assertContains(dump, "True(value=")
    }

    @Test
    fun `the settings description tool writes the groups it finds in class folders`() {
        val out = File.createTempFile("settings", ".json").apply { deleteOnExit() }
        main(arrayOf(out.path, File(General::class.java.protectionDomain.codeSource.location.toURI()).path))
        val json = out.readText()
        assertContains(json, """{"class":"app.solvotix.patch.settings.General","settings":[""")
        assertContains(json, """{"property":"darkMode","key":"general.dark_mode","valueClass":"ToggleValue","default":false}""")
        assertContains(json, """{"property":"downloads","key":"general.folder","valueClass":"FolderValue","default":"/sdcard/Download"}""")
    }
}
