package app.solvotix.patch.settings

/** path in vector */
internal class VectorPath(val data: String, val fill: Fill?, val stroke: Stroke?)
