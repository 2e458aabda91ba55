package app.solvotix.patch.settings

import app.solvotix.patch.emit.insertCode
import app.solvotix.patch.before
import app.solvotix.patch.function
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
    fun `a choice default outside its choices and a setting without a title string are refused`() {
        val choice = assertFailsWith<IllegalArgumentException> { General.quality.copy(default = "medium") }
        assertEquals("Choice setting 'general.quality' defaults to 'medium', which is not a choice", choice.message)
        class Untitled : SettingsGroup(DemoStrings) {
            val volume by SettingDelegate(null) { ToggleSetting(it.key, it.property, it.title, it.summary, true, null, emptyList()) }
        }
        val untitled = assertFailsWith<IllegalStateException> { Untitled() }
        assertEquals("Untitled.volume has no title: add 'volume' to demo", untitled.message)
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
