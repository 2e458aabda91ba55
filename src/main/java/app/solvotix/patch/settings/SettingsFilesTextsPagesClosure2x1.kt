package app.solvotix.patch.settings

import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Property reference to SettingsPage.parent; get casts the receiver, so any non-page receiver
 * throws.
 */
internal object SettingsFilesTextsPagesClosure2x1 : PropertyReference1Impl(SettingsPage::class.java, "parent", "getParent()Lapp/solvotix/patch/settings/SettingsPage;", 0) {
    override fun get(receiver: Any?): SettingsPage? = (receiver as SettingsPage).parent
}
