/*
 * Command-line tool: the first argument names the output file and the rest are class folders. It
 * loads each class from those folders and keeps every SettingsGroup subclass other than the base.
 * It writes them as JSON, reading each group through its INSTANCE field and each setting through
 * its zero-argument getters. Groups and settings are sorted by name, so the same classes give the
 * same output.
 */
package app.solvotix.patch.settings

import java.io.File
import java.net.URLClassLoader

fun main(args: Array<String>) {
    // The scanned folders are not on this tool's class path, so their classes load through a loader
    // over those folders.
    val loader = URLClassLoader(args.drop(1).map { File(it).toURI().toURL() }.toTypedArray(), SettingsGroup::class.java.classLoader)
    val groups = args.drop(1)
        .flatMap { classNames(File(it)) }
        .map { Class.forName(it, false, loader) }
        .filter { SettingsGroup::class.java.isAssignableFrom(it) && it != SettingsGroup::class.java }
        .sortedBy(Class<*>::getName)
    File(args[0]).writeText(
        Json.build {
            obj {
                field("groups") {
                    array(groups) { type -> group(type) }
                }
            }
        },
    )
}

private fun classNames(root: File): List<String> =
    root.walkTopDown()
        .filter { it.isFile && it.extension == "class" && '$' !in it.name }
        .map { it.relativeTo(root).invariantSeparatorsPath.removeSuffix(".class").replace('/', '.') }
        .toList()

private fun Json.group(type: Class<*>) {
    val instance = type.getField("INSTANCE").get(null)
    val settings = type.methods
        .filter { it.parameterCount == 0 && Setting::class.java.isAssignableFrom(it.returnType) }
        .map { it.invoke(instance) as Setting<*> }
        .sortedBy { it.property }
    obj {
        field("class", type.name)
        field("settings") {
            array(settings) { setting(it) }
        }
    }
}

private fun Json.setting(setting: Setting<*>) = obj {
    field("property", setting.property)
    field("key", setting.key)
    field("valueClass", setting.kind.runtimeValue)
    // Only boolean and string defaults are written; other defaults leave out the field.
    when (val value = setting.default) {
        is Boolean -> field("default", value)
        is String -> field("default", value)
        else -> Unit
    }
}
