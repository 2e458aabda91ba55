/*
 * Bundles a brand's name with light and dark ColorScheme values, an optional logo and font, and a
 * Typography that defaults to a new instance. The constructor rejects a blank name. The companion
 * supplies DEFAULT, a complete Brand built from hex colors for both modes.
 */
package app.solvotix.patch.settings

/**
 * Both light and dark must be full ColorScheme values. Logo and font may be null, and typography
 * falls back to Typography() when omitted.
 */
public class Brand(
    public val name: String,
    public val light: ColorScheme,
    public val dark: ColorScheme,
    public val logo: Logo? = null,
    public val font: Font? = null,
    public val typography: Typography = Typography(),
) {
    init {
        // Blank means empty or only whitespace, so a name of three spaces fails here with
        // IllegalArgumentException carrying this message. Name is a val, so nothing after
        // construction rechecks it.
        require(name.isNotBlank()) { "a brand needs a name" }
    }

    /**
     * DEFAULT is built once when the companion initializes, so every read returns the same Brand.
     * It leaves logo and font null and uses the default Typography. Both schemes pass the same
     * twenty named colors.
     */
    public companion object {
        /** A neutral Material baseline palette. */
        public val DEFAULT: Brand = Brand(
            name = "Settings",
            light = ColorScheme(
                primary = Color.hex("#6750A4"),
                onPrimary = Color.hex("#FFFFFF"),
                primaryContainer = Color.hex("#EADDFF"),
                onPrimaryContainer = Color.hex("#4F378B"),
                secondaryContainer = Color.hex("#E8DEF8"),
                onSecondaryContainer = Color.hex("#4A4458"),
                surface = Color.hex("#FEF7FF"),
                surfaceContainerLow = Color.hex("#F7F2FA"),
                surfaceContainer = Color.hex("#F3EDF7"),
                surfaceContainerHigh = Color.hex("#ECE6F0"),
                surfaceContainerHighest = Color.hex("#E6E0E9"),
                onSurface = Color.hex("#1D1B20"),
                onSurfaceVariant = Color.hex("#49454F"),
                outline = Color.hex("#79747E"),
                outlineVariant = Color.hex("#CAC4D0"),
                error = Color.hex("#B3261E"),
                onError = Color.hex("#FFFFFF"),
                errorContainer = Color.hex("#F9DEDC"),
                onErrorContainer = Color.hex("#8C1D18"),
                scrim = Color.hex("#000000"),
            ),
            dark = ColorScheme(
                primary = Color.hex("#D0BCFF"),
                onPrimary = Color.hex("#381E72"),
                primaryContainer = Color.hex("#4F378B"),
                onPrimaryContainer = Color.hex("#EADDFF"),
                secondaryContainer = Color.hex("#4A4458"),
                onSecondaryContainer = Color.hex("#E8DEF8"),
                surface = Color.hex("#141218"),
                surfaceContainerLow = Color.hex("#1D1B20"),
                surfaceContainer = Color.hex("#211F26"),
                surfaceContainerHigh = Color.hex("#2B2930"),
                surfaceContainerHighest = Color.hex("#36343B"),
                onSurface = Color.hex("#E6E0E9"),
                onSurfaceVariant = Color.hex("#CAC4D0"),
                outline = Color.hex("#938F99"),
                outlineVariant = Color.hex("#49454F"),
                error = Color.hex("#F2B8B5"),
                onError = Color.hex("#601410"),
                errorContainer = Color.hex("#8C1D18"),
                onErrorContainer = Color.hex("#F9DEDC"),
                scrim = Color.hex("#000000"),
            ),
        )
    }
}
