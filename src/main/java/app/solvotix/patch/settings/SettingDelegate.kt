/*
 * Builds each setting once, when a SettingsGroup property is delegated to it. The property name in
 * snake case looks up the title and an optional "_summary" entry in the group's strings. The key,
 * unless given, is the group's prefix joined to that name with a dot.
 */
package app.solvotix.patch.settings

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SettingDelegate<S : Setting<*>>(
    private val key: String?,
    private val create: (SettingDeclaration) -> S,
) : PropertyDelegateProvider<SettingsGroup, ReadOnlyProperty<SettingsGroup, S>> {
    override fun provideDelegate(
        thisRef: SettingsGroup,
        property: KProperty<*>,
    ): ReadOnlyProperty<SettingsGroup, S> {
        val name = property.name.snakeCase()
        // A missing title throws here, while the group is being constructed, rather than on first
        // read.
        val title = thisRef.strings.find(name)
            ?: error("${thisRef::class.simpleName}.${property.name} has no title: add '$name' to ${thisRef.strings}")
        val setting = create(
            SettingDeclaration(
                key = key ?: "${thisRef.keyPrefix}.$name",
                property = property.name,
                title = title,
                summary = thisRef.strings.find("${name}_summary"),
            ),
        )
        // Every read returns the one instance built above.
        return ReadOnlyProperty { _, _ -> setting }
    }
}
