package app.solvotix.patch.settings

/** typographic scale, every style has a default */
class Typography(
    val headlineSmall: TextStyle = TextStyle(24f, 32f, 400),
    val titleLarge: TextStyle = TextStyle(22f, 28f, 400),
    val titleMedium: TextStyle = TextStyle(16f, 24f, 500, 0.15f),
    val bodyLarge: TextStyle = TextStyle(16f, 24f, 400, 0.5f),
    val bodyMedium: TextStyle = TextStyle(14f, 20f, 400, 0.25f),
    val labelLarge: TextStyle = TextStyle(14f, 20f, 500, 0.1f),
    val labelMedium: TextStyle = TextStyle(12f, 16f, 500, 0.5f),
)
