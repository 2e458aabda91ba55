/*
 * Binds one static method of the runtime React package class, taking a java.util.List.
 */
package app.solvotix.patch.settings

import app.solvotix.patch.ExtClass

public object SolvotixReactPackage : ExtClass("app.solvotix.runtime.react.SolvotixReactPackage") {

    public val addTo by static("Ljava/util/List;")
}
