package app.solvotix.patch.settings

/** The colours of the settings screen in one mode, light or dark. */
public class ColorScheme(
    public val primary: Color,
    public val onPrimary: Color,
    public val primaryContainer: Color,
    public val onPrimaryContainer: Color,
    public val secondaryContainer: Color,
    public val onSecondaryContainer: Color,
    public val surface: Color,
    public val surfaceContainerLow: Color,
    public val surfaceContainer: Color,
    public val surfaceContainerHigh: Color,
    public val surfaceContainerHighest: Color,
    public val onSurface: Color,
    public val onSurfaceVariant: Color,
    public val outline: Color,
    public val outlineVariant: Color,
    public val error: Color,
    public val onError: Color,
    public val errorContainer: Color,
    public val onErrorContainer: Color,
    public val scrim: Color,
)
