package app.solvotix.patch.settings

import app.solvotix.patch.CodeScope
import app.solvotix.patch.JsCodeScope
import app.solvotix.patch.JsValue
import app.solvotix.patch.MethodTarget
import app.solvotix.patch.ValueRef
import app.solvotix.patch.XmlElement
import app.solvotix.patch.method
import app.solvotix.patch.run.ActiveRuntime
import app.solvotix.patch.types.RunningBundleInfo

/**
 * This only locates the abstract createViewManagers method so that its owner class, the
 * ReactPackage interface, can be looked up.
 */
private val createViewManagers: MethodTarget = method("ReactPackage.createViewManagers") {
    name("createViewManagers")
    params("com.facebook.react.bridge.ReactApplicationContext")
    returns("Ljava/util/List;")
    flags(1024) // ACC_ABSTRACT
}

private const val OPEN_ACTION = "app.solvotix.settings.OPEN"

private const val SCHEME = "solvotix-settings"

/**
 * Make the runtime's package a `ReactPackage` and add it to [packages].
 */
public fun CodeScope.addReactPackage(packages: ValueRef): ValueRef {
    // Patching the class def makes the runtime package a ReactPackage. Without that, handing it to
    // the packages list would not type-check at runtime.
    val runtimePackage = SolvotixReactPackage.target.classDef
    val reactPackage = createViewManagers.owner
    // The interface is added only when it is missing, so calling this twice never lists it twice.
    if (reactPackage !in runtimePackage.interfaces) runtimePackage.addInterface(reactPackage)

    return call(SolvotixReactPackage.addTo, packages)
}

/**
 * Every lookup passes the bundle name and the key. The setting's default is passed as well, so an
 * unset key still yields a value.
 */
public fun CodeScope.valueOf(setting: ToggleSetting): ValueRef =
    call(Solvotix.isEnabled, string(bundle.name), string(setting.key), bool(setting.default))

public fun CodeScope.valueOf(setting: TextSetting): ValueRef =
    call(Solvotix.getString, string(bundle.name), string(setting.key), string(setting.default))

public fun CodeScope.valueOf(setting: FolderSetting): ValueRef =
    call(Solvotix.getString, string(bundle.name), string(setting.key), string(setting.default))

public fun CodeScope.valueOf(setting: ChoiceSetting): ValueRef =
    call(Solvotix.getChoice, string(bundle.name), string(setting.key), string(setting.default))

/** Open this bundle's settings. */
public fun CodeScope.openSettings(): ValueRef =
    call(Solvotix.openSettings, string(bundle.name))

/** Route the [OPEN_ACTION] intent for this bundle's scheme to settings. */
public fun XmlElement.opensSettings() {
    this["android:action"] = OPEN_ACTION
    // The data URI is the scheme, then a colon, then the bundle name. For a bundle named "notes"
    // that gives "solvotix-settings:notes".
    this["android:data"] = "$SCHEME:${bundle.name}"
}

/**
 * This is read fresh on every access, so it always names the bundle of the runtime active at that
 * moment.
 */
public val bundle: RunningBundleInfo get() = ActiveRuntime.current.bundle

public fun JsCodeScope.valueOf(setting: ToggleSetting): JsValue =
    call(AppRuntimeJs.isEnabled, string(bundle.name), string(setting.key), bool(setting.default))
