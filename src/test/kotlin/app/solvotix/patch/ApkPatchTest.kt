package app.solvotix.patch

import app.solvotix.patch.native_.fileRead
import app.solvotix.patch.native_.manifestSetVersionCode
import app.solvotix.patch.native_.xmlFindByTag
import app.solvotix.patch.native_.xmlGetAttribute
import app.solvotix.patch.native_.xmlOpen
import app.solvotix.patch.settings.opensSettings
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class ApkPatchTest {
    private val app = """
        bundle notes 1.0 GPL-3.0 1
        manifest <manifest package="com.example" android:versionCode="3"/>
        xml res/xml/prefs.xml <PreferenceScreen><Preference android:key="solvotix"><intent/></Preference></PreferenceScreen>
    """

    @Test
    fun `patches write files stored or compressed and set attributes of an open document, and a failed patch's APK edits roll back`() {
        // The font's content is three bytes of text; the test checks only how the entry is stored,
        // not the font.
        val font = File.createTempFile("font", ".ttf").apply { writeText("ttf"); deleteOnExit() }
        val files = patch("files") {
            FileScope().write("assets/settings.json", "{}".toByteArray())
            FileScope().writeStored("assets/font.ttf", font)
            val doc = xmlOpen(null, "res/xml/prefs.xml")!!
            val intent = XmlElement(doc, xmlFindByTag(doc, "intent").single())
            // With the bundle named notes, opensSettings sets the intent's data to
            // solvotix-settings:notes.
            intent.opensSettings()
            check(xmlGetAttribute(doc, intent.element, "android:data") == "solvotix-settings:notes")
            // The edit made through the open document is already visible when the file is read
            // back in the same patch.
            check(fileRead(null, "res/xml/prefs.xml")!!.decodeToString().contains("android:data"))
        }
        val failing = patch("failing") {
            FileScope().write("assets/partial.bin", byteArrayOf(1))
            // The version code, the XML edit and the new file all belong to the failing patch and
            // are rolled back: the dump keeps versionCode 3 and has no partial.bin.
            manifestSetVersionCode(null, 9)
            XmlElement(xmlOpen(null, "res/xml/prefs.xml")!!, 0u)["android:data"] = "x"
        }
        val outcome = host(app, files, failing)
        assertEquals(listOf("failing"), outcome.failures.map { it.first.name })
        // write gives a deflated entry and writeStored a stored one.
        assertContains(outcome.dump, "xml res/xml/prefs.xml <PreferenceScreen><Preference android:key=\"solvotix\">" +
            "<intent android:action=\"app.solvotix.settings.OPEN\" android:data=\"solvotix-settings:notes\"/></Preference></PreferenceScreen>\n" +
            "file assets/settings.json compression=deflated {}\nfile assets/font.ttf compression=stored ttf\n")
        assertContains(outcome.dump, "android:versionCode=\"3\"")
        assertFalse("partial" in outcome.dump)
    }
}
