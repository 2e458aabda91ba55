/*
 * Turns a Brand into nested JSON through the Json builder. brand writes the name, both colour
 * schemes, the optional logo, the font and the typography, handing work to colors, style and
 * vector; vector in turn passes each path's fill and stroke paint to paint. Absent values are
 * written with nothing() rather than skipped, so their keys stay present: no logo, a null vector,
 * no fill or stroke, and Current paint. Colours are written through the private field overload at
 * the end, as their #AARRGGBB text.
 */
package app.solvotix.patch.settings

/** Serialises [brand] as JSON. */
fun Json.brand(brand: Brand, font: String?) = obj {
    // Both schemes go through colors, which writes the same twenty keys for light and dark.
    field("name", brand.name)
    field("light") { colors(this, brand.light) }
    field("dark") { colors(this, brand.dark) }
    // The logo key is written even when there is no logo. A null logo becomes nothing(); otherwise
    // it is an object holding a light and a dark vector, and vector also accepts either of these
    // as null.
    field("logo") {
        val logo = brand.logo
        if (logo == null) {
            nothing()
        } else {
            obj {
                field("light") { vector(logo.light) }
                field("dark") { vector(logo.dark) }
            }
        }
    }
    // The font comes from the caller, not from brand.
    field("font", font)
    // Seven text styles are written, each an object from style with size, lineHeight, weight and
    // tracking.
    field("typography") {
        val type = brand.typography
        obj {
            field("headlineSmall") { style(this, type.headlineSmall) }
            field("titleLarge") { style(this, type.titleLarge) }
            field("titleMedium") { style(this, type.titleMedium) }
            field("bodyLarge") { style(this, type.bodyLarge) }
            field("bodyMedium") { style(this, type.bodyMedium) }
            field("labelLarge") { style(this, type.labelLarge) }
            field("labelMedium") { style(this, type.labelMedium) }
        }
    }
}

private fun colors(json: Json, scheme: ColorScheme) = json.obj {
    field("primary", scheme.primary)
    field("onPrimary", scheme.onPrimary)
    field("primaryContainer", scheme.primaryContainer)
    field("onPrimaryContainer", scheme.onPrimaryContainer)
    field("secondaryContainer", scheme.secondaryContainer)
    field("onSecondaryContainer", scheme.onSecondaryContainer)
    field("surface", scheme.surface)
    field("surfaceContainerLow", scheme.surfaceContainerLow)
    field("surfaceContainer", scheme.surfaceContainer)
    field("surfaceContainerHigh", scheme.surfaceContainerHigh)
    field("surfaceContainerHighest", scheme.surfaceContainerHighest)
    field("onSurface", scheme.onSurface)
    field("onSurfaceVariant", scheme.onSurfaceVariant)
    field("outline", scheme.outline)
    field("outlineVariant", scheme.outlineVariant)
    field("error", scheme.error)
    field("onError", scheme.onError)
    field("errorContainer", scheme.errorContainer)
    field("onErrorContainer", scheme.onErrorContainer)
    field("scrim", scheme.scrim)
}

private fun style(json: Json, style: TextStyle) = json.obj {
    field("size", style.size)
    field("lineHeight", style.lineHeight)
    field("weight", style.weight)
    field("tracking", style.tracking)
}

/**
 * A null vector writes nothing() and returns before any object is opened.
 */
fun Json.vector(vector: Vector?) {
    if (vector == null) {
        nothing()
        return
    }
    obj {
        field("width", vector.width)
        field("height", vector.height)
        field("paths") {
            // Each path becomes one object with data, fill and stroke. The fill and stroke keys
            // are always present, and null ones are written with nothing().
            array(vector.paths) { path ->
                obj {
                    field("data", path.data)
                    field("fill") {
                        val fill = path.fill
                        if (fill == null) {
                            nothing()
                        } else {
                            obj {
                                field("paint") { paint(this, fill.paint) }
                                field("evenOdd", fill.evenOdd)
                            }
                        }
                    }
                    field("stroke") {
                        val stroke = path.stroke
                        if (stroke == null) {
                            nothing()
                        } else {
                            obj {
                                field("paint") { paint(this, stroke.paint) }
                                field("width", stroke.width)
                                // Enum names are lowercased, so Cap.ROUND is written as "round".
                                field("cap", stroke.cap.name.lowercase())
                                field("join", stroke.join.name.lowercase())
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Current paint writes nothing(), while a solid paint writes its colour text, for example
 * "#FF0000FF" for opaque blue.
 */
private fun paint(json: Json, paint: Paint) = when (paint) {
    Paint.Current -> json.nothing()
    is Paint.Solid -> json.value(paint.color.toString())
}

/**
 * This overload is used by colors. A Color is written as its toString text, so argb 0xFF112233
 * becomes "#FF112233".
 */
private fun Json.field(name: String, color: Color) = field(name, color.toString())
