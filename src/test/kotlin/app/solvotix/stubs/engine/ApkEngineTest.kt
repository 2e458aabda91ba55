@file:OptIn(ExperimentalUnsignedTypes::class)

package app.solvotix.stubs.engine

import app.solvotix.patch.native_.*
import app.solvotix.patch.types.CloneDepth
import app.solvotix.patch.types.FileCompression
import app.solvotix.patch.types.ResourceScalar
import app.solvotix.patch.types.StyleItem
import java.io.File
import java.nio.file.Files
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ApkEngineTest {
    private val app = """
        component base
        source PK\x03\x04apk
        signer 3082aa01
        manifest <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example" android:versionCode="3" android:versionName="1.0"><uses-sdk android:minSdkVersion="21"/><application><activity android:name=".Main"><intent-filter><action android:name="android.intent.action.MAIN"/></intent-filter></activity><activity android:name="com.example.Settings"/></application></manifest>
        file assets/a.txt hello
        xml res/xml/prefs.xml <PreferenceScreen><Preference android:key="ads" android:title="Ads"/></PreferenceScreen>
        resource string app_name 0x7f010001 Demo
        resource string app_name 0x7f010001 qualifiers=de Demo DE
        resource drawable icon 0x7f020000 res/drawable/icon.png
        resource array planets 0x7f040000 bag
          item - Mercury
          item - raw=0x10:0x3
        component config.de
        manifest <manifest package="com.example" split="config.de"/>
        resource string other 0x7f050000 Other
    """.trimIndent()

    private val bundle: File = Files.createTempDirectory("apk-test").toFile().apply { deleteOnExit() }

    @BeforeTest
    fun loadApp() {
        System.loadLibrary("boltffi_jni")
        File(bundle, "font.ttf").writeText("ttf")
        Engine.load(app, bundle)
    }

    @Test
    fun `job 20 - files - list, read, inject, delete, copy, source, signers, xml-with through the wrappers`() {
        assertEquals(listOf("base", "config.de"), componentNames())
        assertEquals(listOf("AndroidManifest.xml", "assets/a.txt", "res/xml/prefs.xml"), fileList(null))
        assertEquals("hello", fileRead(null, "assets/a.txt")!!.decodeToString())
        assertEquals(listOf("res/xml/prefs.xml"), fileXmlWith(null, listOf("android:key", "android:icon")))
        assertEquals(7uL, fileSourceSize(null))
        assertEquals("apk", fileSourceRange(null, 4uL, 100u).decodeToString())
        assertEquals(listOf("3082aa01"), fileSigners(null).map { s -> s.joinToString("") { "%02x".format(it) } })
        fileInject(null, "assets/b.bin", byteArrayOf(1, 2), FileCompression.STORED)
        fileInject("config.de", "assets/c.txt", "c".toByteArray(), FileCompression.DEFLATED)
        fileDelete(null, "assets/a.txt")
        fileCopy(null, "font.ttf", "assets/font.ttf")
        assertEquals(listOf("AndroidManifest.xml", "res/xml/prefs.xml", "assets/b.bin", "assets/font.ttf"), fileList(null))
        val dump = Engine.dump()
        assertContains(dump, "file assets/b.bin compression=stored \\x01\\x02\nfile assets/font.ttf compression=deflated ttf\n")
        assertContains(dump, "file assets/c.txt compression=deflated c\n")
    }

    @Test
    fun `job 21 - manifest - read and set versions, permissions, attributes, activities, the document through the wrappers`() {
        assertEquals("com.example", manifestPackageName(null))
        assertEquals(3, manifestVersionCode(null))
        assertEquals("1.0", manifestVersionName(null))
        assertEquals(21u, manifestMinSdkVersion(null))
        assertEquals("config.de", manifestSplitName("config.de"))
        val doc = manifestGetDocument(null)!!
        assertEquals(doc, manifestGetDocument(null))
        manifestSetVersionCode(null, 4)
        manifestSetVersionName(null, "1.1")
        manifestSetMinSdk(null, 24u)
        manifestAddPermission(null, "android.permission.INTERNET")
        manifestAddPermission(null, "android.permission.INTERNET")
        manifestSetAttributeInt(null, "application", "android:theme", 7)
        manifestSetAttributeString(null, "application", "android:label", "Demo")
        manifestSetActivityConfigChanges(null, "com.example.Main", "orientation")
        manifestAddIntentFilter(null, "Settings", "app.solvotix.OPEN", "android.intent.category.DEFAULT", null)
        manifestAddActivityAlias(null, ".Main", ".Alias", false, "Alt")
        manifestCopyIntentFilters(null, ".Main", ".Alias")
        assertEquals(Triple(4, "1.1", 24u), Triple(manifestVersionCode(null), manifestVersionName(null), manifestMinSdkVersion(null)))
        // The open document follows the edits, and its elements keep their handles.
        val permission = xmlFindByTag(doc, "uses-permission").single()
        assertEquals("android.permission.INTERNET", xmlGetAttribute(doc, permission, "android:name"))
        assertEquals(3, xmlFindByTag(doc, "intent-filter").size)
        assertContains(Engine.dump(), "manifest <manifest android:versionCode=\"4\" android:versionName=\"1.1\" package=\"com.example\" " +
            "xmlns:android=\"http://schemas.android.com/apk/res/android\"><uses-sdk android:minSdkVersion=\"24\"/><application android:label=\"Demo\" " +
            "android:theme=\"7\"><activity android:configChanges=\"orientation\" android:name=\".Main\"><intent-filter><action " +
            "android:name=\"android.intent.action.MAIN\"/></intent-filter></activity><activity android:name=\"com.example.Settings\"><intent-filter>" +
            "<action android:name=\"app.solvotix.OPEN\"/><category android:name=\"android.intent.category.DEFAULT\"/></intent-filter></activity>" +
            "<activity-alias android:enabled=\"false\" android:label=\"Alt\" android:name=\".Alias\" android:targetActivity=\".Main\"><intent-filter>" +
            "<action android:name=\"android.intent.action.MAIN\"/></intent-filter></activity-alias></application>" +
            "<uses-permission android:name=\"android.permission.INTERNET\"/></manifest>\n")
    }

    @Test
    fun `job 22 - resources - ids, strings, added values, files, styles, arrays, the pool, entries through the wrappers`() {
        assertEquals(0x7f010001u, resId(null, "string", "app_name"))
        assertTrue(resExists("config.de", "string", "other"))
        assertEquals(listOf("base", "config.de"), resComponentNames())
        assertEquals("config.de", resComponentFor("string", "other"))
        assertEquals("base", resComponentForId(0x7f010001u))
        assertEquals("Demo", resGetString(null, "app_name"))
        assertTrue(resSetString(null, "app_name", "Demo+"))
        assertEquals("Demo+", resGetStringById(null, 0x7f010001u))
        assertEquals(0x7f010002u, resAddIn(null, "string", "title", "Settings", ""))
        assertNull(resAddIn(null, "string", "title", "Other", ""))
        assertEquals(0x7f010002u, resAddIn(null, "string", "title", "Einstellungen", "de"))
        assertEquals(0x7f050000u, resAddId(null, "button"))
        assertEquals(0x7f060000u, resAddRaw(null, "color", "accent", 0x1cu, 0xff00ff00u))
        assertEquals(0x1cff00ff00L, resGetRaw(null, "color", "accent"))
        assertEquals(0x7f020000u, resAddFileData(null, "drawable", "icon", "res/drawable-hdpi/icon.png", byteArrayOf(7), "hdpi"))
        assertEquals(listOf("res/drawable/icon.png", "res/drawable-hdpi/icon.png"), resFilePaths(null, "drawable", "icon"))
        assertEquals("res/drawable/icon.png", resFilePath(null, "drawable", "icon"))
        assertEquals(0x7f070000u, resAddFile(null, "raw", "notes", "assets/a.txt", ""))
        assertEquals(0x7f080000u, resStyleSet(null, "Theme.Demo", "Theme.Base", listOf(StyleItem("android:colorAccent", "@color/accent"))))
        assertEquals(listOf("Mercury", "3"), resArrayGet(null, "planets"))
        val mercury = resArrayValuesGet(null, "planets")[0]
        assertEquals("Mercury", resPoolGet(null, mercury.data))
        assertEquals(0x7f040000u, resArrayValuesSet(null, "planets", listOf(ResourceScalar(0x10u, 9u))))
        assertEquals(listOf(ResourceScalar(0x10u, 9u)), resArrayValuesGet(null, "planets"))
        assertEquals(0x7f090000u, resStringArraySet(null, "names", listOf("a", "b")))
        assertEquals(0x7f040001u, resArraySet(null, "sizes", listOf("1")))
        val index = resPoolAdd(null, "Hello")
        resReplaceEntry(null, 0x7f010002u, index)
        resPoolSet(null, index, "Hallo")
        assertEquals("Hallo", resGetString(null, "title"))
        assertEquals(listOf(0x7f010002u to "title"), resPoolFindRefs(null, index).map { it.resId to it.keyName })
        resSetPackageName(null, "com.example.patched")
        val dump = Engine.dump()
        assertContains(dump, "file res/drawable-hdpi/icon.png compression=deflated \\x07\nresource-package com.example.patched\n")
        assertContains(dump, "resource string title 0x7f010002 Hallo\nresource string title 0x7f010002 qualifiers=de Einstellungen\n")
        assertContains(dump, "resource color accent 0x7f060000 raw=0x1c:0xff00ff00\n")
        assertContains(dump, "resource style Theme.Demo 0x7f080000 bag parent=Theme.Base\n  item android:colorAccent @color/accent\n")
    }

    @Test
    fun `job 23 - XML documents - open, build, find, move, copy, attributes, compile, namespaces through the wrappers`() {
        val doc = xmlOpen(null, "res/xml/prefs.xml")!!
        val root = xmlRoot(doc)
        assertEquals("PreferenceScreen", xmlTagName(doc, root))
        val ads = xmlFindByAttribute(doc, "android:key", "ads").single()
        assertContentEquals(uintArrayOf(ads), xmlChildren(doc, root))
        assertEquals(root, xmlParent(doc, ads))
        val dark = xmlCreateElement(doc, "SwitchPreference")
        assertNull(xmlParent(doc, dark))
        xmlSetAttribute(doc, dark, "android:key", "dark")
        xmlSetAttributeRef(doc, dark, "android:title", 0x7f010001u)
        xmlAppendChild(doc, root, dark)
        val copy = xmlCloneElement(doc, dark, CloneDepth.SHALLOW)
        xmlRemoveAttribute(doc, copy, "android:title")
        assertEquals(copy, xmlInsertBefore(doc, copy, ads))
        xmlRemoveElement(doc, ads)
        val compiled = xmlCompile("<PreferenceCategory android:title=\"More\"><Preference android:key=\"about\"/></PreferenceCategory>")
        val more = xmlAdopt(doc, compiled, xmlRoot(compiled))
        xmlAppendChild(doc, root, more)
        assertEquals(listOf("about"), xmlFindByTag(doc, "Preference").map { xmlGetAttribute(doc, it, "android:key") })
        xmlDeclareNamespace(doc, "android", "http://schemas.android.com/apk/res/android")
        xmlClose(doc)
        xmlClose(compiled)
        assertContains(Engine.dump(), "xml res/xml/prefs.xml <PreferenceScreen xmlns:android=\"http://schemas.android.com/apk/res/android\">" +
            "<SwitchPreference android:key=\"dark\"/><SwitchPreference android:key=\"dark\" android:title=\"@string/app_name\"/>" +
            "<PreferenceCategory android:title=\"More\"><Preference android:key=\"about\"/></PreferenceCategory></PreferenceScreen>\n")
    }
}
