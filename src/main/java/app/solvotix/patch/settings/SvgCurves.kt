package app.solvotix.patch.settings

/*
 * SVG path geometry converted into cubic segments.
 */

/** One cubic segment per quadratic, control points lifted (the standard exact conversion). */
fun quadratic(
    qx: Double, qy: Double,
    endX: Double, endY: Double,
    fromX: Double, fromY: Double,
    cubic: (Double, Double, Double, Double, Double, Double) -> Unit,
) = cubic(
    fromX + 2.0 / 3 * (qx - fromX), fromY + 2.0 / 3 * (qy - fromY),
    endX + 2.0 / 3 * (qx - endX), endY + 2.0 / 3 * (qy - endY),
    endX, endY,
)


/**
 * Endpoint-parameterized arc as cubics, through the center parameterization of the
 * SVG spec (F.6). Segments span at most a quarter turn.
 */
fun arc(
    fromX: Double, fromY: Double,
    radiusX: Double, radiusY: Double,
    rotationDegrees: Double, large: Boolean, sweep: Boolean,
    endX: Double, endY: Double,
    cubic: (Double, Double, Double, Double, Double, Double) -> Unit,
) {
    if (fromX == endX && fromY == endY) return // a no-op arc draws nothing (F.6.2)
    var rx = kotlin.math.abs(radiusX)
    var ry = kotlin.math.abs(radiusY)
    // A zero radius draws a straight line, emitted as a cubic with both controls at the ends.
    if (rx == 0.0 || ry == 0.0) { cubic(fromX, fromY, endX, endY, endX, endY); return } // degenerate: a line
    val phi = Math.toRadians(rotationDegrees)
    val c = kotlin.math.cos(phi)
    val s = kotlin.math.sin(phi)
    val dx2 = (fromX - endX) / 2.0
    val dy2 = (fromY - endY) / 2.0
    // The half-chord rotated by minus phi into the ellipse's own axes.
    val x1 = c * dx2 + s * dy2
    val y1 = -s * dx2 + c * dy2
    val lambda = (x1 * x1) / (rx * rx) + (y1 * y1) / (ry * ry)
    // Radii too small to reach the endpoint are scaled up by √lambda, so the arc just spans the
    // chord.
    if (lambda > 1) { rx *= kotlin.math.sqrt(lambda); ry *= kotlin.math.sqrt(lambda) }
    val numerator = (rx * rx * ry * ry) - (rx * rx * y1 * y1) - (ry * ry * x1 * x1)
    val denominator = (rx * rx * y1 * y1) + (ry * ry * x1 * x1)
    // Clamped at zero so rounding after the radius scaling cannot make the square root NaN.
    val root = kotlin.math.sqrt((numerator / denominator).coerceAtLeast(0.0)) *
        (if (large == sweep) -1 else 1)
    val cxp = root * rx * y1 / ry
    val cyp = -root * ry * x1 / rx
    val cx = c * cxp - s * cyp + (fromX + endX) / 2.0
    val cy = s * cxp + c * cyp + (fromY + endY) / 2.0
    val theta1 = angle(1.0, 0.0, (x1 - cxp) / rx, (y1 - cyp) / ry)
    var dTheta = angle((x1 - cxp) / rx, (y1 - cyp) / ry, (-x1 - cxp) / rx, (-y1 - cyp) / ry)
    // dTheta is forced to follow the sweep flag: negative without sweep, positive with it.
    if (!sweep && dTheta > 0) dTheta -= 2 * Math.PI
    if (sweep && dTheta < 0) dTheta += 2 * Math.PI
    // At most a quarter turn per segment keeps the cubic close to the arc; a half-turn sweep gives
    // 2 segments, a full turn 4.
    val segments = kotlin.math.ceil(kotlin.math.abs(dTheta) / (Math.PI / 2)).toInt()
    val step = dTheta / segments
    var theta = theta1
    // Handle length for a cubic spanning step radians: for a quarter turn, 4/3·tan(π/8) ≈ 0.5523.
    val k = 4.0 / 3.0 * kotlin.math.tan(step / 4.0)

    // Offset from the center at angle th, rotated by phi; with tangent, the derivative instead, scaled.
    fun point(th: Double, scale: Double = 1.0, tangent: Boolean = false): Pair<Double, Double> {
        val ex = if (tangent) -rx * kotlin.math.sin(th) else rx * kotlin.math.cos(th)
        val ey = if (tangent) ry * kotlin.math.cos(th) else ry * kotlin.math.sin(th)
        return (c * ex * scale - s * ey * scale) to (s * ex * scale + c * ey * scale)
    }

    // One cubic per step; endpoints come from point(), controls sit k times the scaled tangent off
    // each end.
    repeat(segments) {
        val nextTheta = theta + step
        val (sx, sy) = point(theta)
        val (ex2, ey2) = point(nextTheta)
        val (t1x, t1y) = point(theta, k, true)
        val (t2x, t2y) = point(nextTheta, k, true)
        cubic(
            cx + sx + t1x, cy + sy + t1y,
            cx + ex2 - t2x, cy + ey2 - t2y,
            cx + ex2, cy + ey2,
        )
        // Advanced by step, so the last segment ends at theta1 + dTheta, the arc's end.
        theta = nextTheta
    }
}


/** The signed angle between two vectors, atan2 over the cross and dot products. */
private fun angle(ux: Double, uy: Double, vx: Double, vy: Double): Double =
    kotlin.math.atan2(ux * vy - uy * vx, ux * vx + uy * vy)
