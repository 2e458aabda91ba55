package app.solvotix.patch.settings

import kotlin.math.floor

/**
 * Shifts every coordinate of an SVG path by a constant offset, leaving the shape untouched.
 * The result is written with absolute M, L, C and Z commands only.
 *
 * Coordinates are parsed one at a time, so path data stored without separators, as
 * `"M.071-.073c...l.718.74v.215"`, is shifted as well.
 */
public class PathNormalizer(private val dx: Float, private val dy: Float) {

    public fun normalize(data: String): String {
        val tokens = PathTokens(data)
        val out = StringBuilder()

        fun emit(command: Char, vararg values: Double) {
            if (out.isNotEmpty()) out.append(' ')
            out.append(command)
            // Even positions are x and odd are y, so a C with six values gets dx, dy, dx, dy, dx,
            // dy.
            values.forEachIndexed { index, value ->
                out.append(' ').append(format(value + if (index % 2 == 0) dx else dy))
            }
        }

        var x = 0.0
        var y = 0.0
        // Where the current subpath started, for Z, which returns the current point there.
        var subpathX = 0.0
        var subpathY = 0.0
        // The last control point of a C or Q, for resolving the smooth S and T commands.
        var controlX = 0.0
        var controlY = 0.0
        var previous = ' '
        var command = ' '

        fun cubic(c1x: Double, c1y: Double, c2x: Double, c2y: Double, ex: Double, ey: Double) {
            emit('C', c1x, c1y, c2x, c2y, ex, ey)
            controlX = c2x
            controlY = c2y
            x = ex
            y = ey
        }

        while (tokens.hasMore()) {
            // A missing letter repeats the last command, as in "L1 2 3 4" drawing two lines; Z takes
            // no numbers, so numbers after it cannot repeat it.
            command = tokens.command() ?: command.also { require(it.uppercaseChar() != 'Z') { "numbers after Z need a command" } }
            require(command != ' ') { "path data must start with a command" }
            val relative = command.isLowerCase()
            // A relative command's numbers are added to the current point, so every emitted
            // coordinate is absolute and the offset applies once.
            val offsetX = if (relative) x else 0.0
            val offsetY = if (relative) y else 0.0

            when (command.uppercaseChar()) {
                'M' -> {
                    x = offsetX + tokens.number()
                    y = offsetY + tokens.number()
                    subpathX = x
                    subpathY = y
                    emit('M', x, y)
                    // Further coordinate pairs after a moveto are implicit line commands.
                    command = if (relative) 'l' else 'L'
                }

                'Z' -> {
                    emit('Z')
                    x = subpathX
                    y = subpathY
                }

                'L' -> {
                    x = offsetX + tokens.number()
                    y = offsetY + tokens.number()
                    emit('L', x, y)
                }

                'H' -> {
                    x = offsetX + tokens.number()
                    emit('L', x, y)
                }

                'V' -> {
                    y = offsetY + tokens.number()
                    emit('L', x, y)
                }

                'C' -> cubic(
                    offsetX + tokens.number(), offsetY + tokens.number(),
                    offsetX + tokens.number(), offsetY + tokens.number(),
                    offsetX + tokens.number(), offsetY + tokens.number(),
                )

                'Q' -> {
                    val qx1 = offsetX + tokens.number()
                    val qy1 = offsetY + tokens.number()
                    val qx = offsetX + tokens.number()
                    val qy = offsetY + tokens.number()
                    quadratic(qx1, qy1, qx, qy, x, y) { c1x, c1y, c2x, c2y, ex, ey ->
                        cubic(c1x, c1y, c2x, c2y, ex, ey)
                    }
                    // Set after the conversion, because cubic() overwrote the control point with
                    // the cubic one a following T cannot use.
                    controlX = qx1
                    controlY = qy1
                }

                'S' -> {
                    // The first control point mirrors the previous one — when there was one.
                    val mirrored = previous.uppercaseChar() in "CS"
                    cubic(
                        if (mirrored) 2 * x - controlX else x,
                        if (mirrored) 2 * y - controlY else y,
                        offsetX + tokens.number(), offsetY + tokens.number(),
                        offsetX + tokens.number(), offsetY + tokens.number(),
                    )
                }

                'T' -> {
                    // Mirroring uses the quadratic control point of the previous Q or T, not the
                    // cubic one written by the conversion.
                    val mirrored = previous.uppercaseChar() in "QT"
                    val qx1 = if (mirrored) 2 * x - controlX else x
                    val qy1 = if (mirrored) 2 * y - controlY else y
                    val qx = offsetX + tokens.number()
                    val qy = offsetY + tokens.number()
                    quadratic(qx1, qy1, qx, qy, x, y) { c1x, c1y, c2x, c2y, ex, ey ->
                        cubic(c1x, c1y, c2x, c2y, ex, ey)
                    }
                    controlX = qx1
                    controlY = qy1
                }

                'A' -> {
                    val rx = tokens.number()
                    val ry = tokens.number()
                    val rotation = tokens.number()
                    val largeArc = tokens.flag()
                    val sweep = tokens.flag()
                    arc(
                        x, y, rx, ry, rotation, largeArc, sweep,
                        offsetX + tokens.number(), offsetY + tokens.number(),
                    ) { c1x, c1y, c2x, c2y, ex, ey -> cubic(c1x, c1y, c2x, c2y, ex, ey) }
                }

                else -> throw IllegalArgumentException("unknown path command $command")
            }
            // Recorded after the switch so S and T see the command before them, including the
            // implicit line after a moveto.
            previous = command
        }

        return out.toString()
    }

    /** Round away the drift a sum of floating point values leaves behind, print whole numbers bare. */
    private fun format(value: Double): String {
        // Three decimals: 1.0004999 becomes 1.0, printed as "1"; 2.3456 becomes 2.346.
        val rounded = Math.round(value * 1000) / 1000.0
        // Whole values print without ".0", keeping the output short.
        return if (rounded == floor(rounded)) rounded.toLong().toString() else rounded.toString()
    }
}
