/*
 * Describes, by JVM type descriptors, the static methods of the runtime class
 * app.solvotix.runtime.Solvotix; each property passes its parameter types to static, plus the
 * result type as returns when one is given.
 */
package app.solvotix.patch.settings

import app.solvotix.patch.ExtClass

/**
 * Binds the static methods of the runtime's `Solvotix` class.
 */
public object Solvotix : ExtClass("app.solvotix.runtime.Solvotix") {

    public val startActivity by static(
        "Landroid/content/Context;", "Landroid/content/Intent;",
    )

    internal val init by static("Landroid/content/Context;")

    /**
     * The JVM descriptor Z is boolean, so this method takes two strings and a boolean and returns
     * a boolean.
     */
    internal val isEnabled by static(
        "Ljava/lang/String;", "Ljava/lang/String;", "Z", returns = "Z",
    )

    internal val getString by static(
        "Ljava/lang/String;", "Ljava/lang/String;", "Ljava/lang/String;",
        returns = "Ljava/lang/String;",
    )

    internal val getChoice by static(
        "Ljava/lang/String;", "Ljava/lang/String;", "Ljava/lang/String;",
        returns = "Ljava/lang/String;",
    )

    internal val openSettings by static("Ljava/lang/String;")
}
