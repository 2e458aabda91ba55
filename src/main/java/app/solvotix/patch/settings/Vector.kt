package app.solvotix.patch.settings

/** a vector image made of paths */
class Vector internal constructor(
    internal val width: Float,
    internal val height: Float,
    internal val paths: List<VectorPath>,
) {
    companion object {
        /**
         * Reads a vector from svg markup.
         *
         * @return vector image
         */
        fun svg(source: String): Vector {
            // Parsing is left entirely to SvgReader, including any error it throws on bad markup.
            return SvgReader.read(source)
        }
    }
}
