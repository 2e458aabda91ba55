package app.solvotix.patch.settings

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** Jobs 15–19: declaring settings, writing them into the app and reading them from its code. */
class SettingsTest {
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
    fun `the settings description tool writes the groups it finds in class folders`() {
        val out = File.createTempFile("settings", ".json").apply { deleteOnExit() }
        main(arrayOf(out.path, File(General::class.java.protectionDomain.codeSource.location.toURI()).path))
        val json = out.readText()
        assertContains(json, """{"class":"app.solvotix.patch.settings.General","settings":[""")
        assertContains(json, """{"property":"darkMode","key":"general.dark_mode","valueClass":"ToggleValue","default":false}""")
        assertContains(json, """{"property":"downloads","key":"general.folder","valueClass":"FolderValue","default":"/sdcard/Download"}""")
    }
}
