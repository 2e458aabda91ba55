package app.solvotix.patch

import kotlin.reflect.KProperty

/**
 * A member declared by a delegated property: named [name], or after the property, and made once
 * by [create] on first read.
 */
public class MemberDelegate<T : Any>(private val name: String?, private val create: (memberName: String) -> T) {
    private var member: T? = null

    /**
     * create runs once per delegate; every later read returns that same member.
     */
    public operator fun getValue(thisRef: Any?, property: KProperty<*>): T =
        member ?: create(name ?: property.name).also { member = it }
}
