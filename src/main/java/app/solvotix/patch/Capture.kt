package app.solvotix.patch

/** The value in [register] (of [type]) at a code point, readable as [CodeScope.capture] under [name]. */
public class Capture(public val name: String, public val register: Int, public val type: String)
