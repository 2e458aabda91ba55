package app.solvotix.patch

/**
 * The type descriptor of [name]: `a.b.C` and `a/b/C` become `La/b/C;`; a descriptor (`La/b/C;`,
 * an array `[…`, or a primitive letter) is returned unchanged.
 */
public fun descriptor(name: String): String = when {
    // Arrays and object descriptors pass through unchanged, so applying descriptor twice changes
    // nothing.
    name.startsWith("[") || (name.startsWith("L") && name.endsWith(";")) -> name
    // A single letter from VZBSCIJFD is a primitive and stays as it is. Every other name gets the
    // L…; wrapping.
    name.length == 1 && name in "VZBSCIJFD" -> name
    else -> "L${name.replace('.', '/')};"
}

/** [descriptor] of this name. */
@JvmName("descriptorOf")
public fun String.descriptor(): String = descriptor(this)

/** The simple name of a class descriptor: `Lcom/android/Elf;` gives `Elf`. */
public fun className(descriptor: String): String =
    descriptor.removePrefix("L").removeSuffix(";").substringAfterLast('/')

/** A method prototype from its return type and parameter types: `(IJ)V`. */
public fun proto(returns: String, vararg params: String): String =
    params.joinToString("", "(", ")") + returns
