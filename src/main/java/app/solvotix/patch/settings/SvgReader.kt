package app.solvotix.patch.settings

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Reads the SVG subset a settings icon is drawn in (`svg`, `g` and shapes, painted with presentation
 * attributes) into a [Vector]. Each shape is outlined as path data (`circle` and `ellipse` become
 * arcs) and shifted by the viewBox offset.
 *
 * Everything an icon can carry is checked rather than skipped: an unsupported element or attribute
 * fails the read instead of silently producing an incomplete drawable.
 */
internal object SvgReader {

  fun read(source: String): Vector {
    val root = DocumentBuilderFactory.newInstance()
      .apply {
        // An icon never needs external entities or DTDs, so none are loaded.
        setFeature("http://xml.org/sax/features/external-general-entities", false)
        setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        isExpandEntityReferences = false
      }
      .newDocumentBuilder()
      .parse(InputSource(StringReader(source)))
      .documentElement

    require(root.tagName == "svg") { "an SVG document starts with <svg>, not <${root.tagName}>" }

    // A viewBox offset moves the child content; it does not widen the drawable.
    val box = root.getAttribute("viewBox").takeIf { it.isNotBlank() }?.let(::numbers)
      ?: listOf(0f, 0f, number(root, "width"), number(root, "height"))
    // The indexing below relies on exactly four numbers.
    require(box.size == 4 && box[2] > 0 && box[3] > 0) { "viewBox needs a positive width and height" }

    val paths = ArrayList<VectorPath>()
    // Content is shifted by the negated viewBox origin. A viewBox of "2 3 24 24" moves every point
    // by (-2,-3), so the drawable starts at zero.
    collect(root, SvgStyle.INITIAL, PathNormalizer(-box[0], -box[1]), paths)
    require(paths.isNotEmpty()) { "the SVG draws nothing" }
    return Vector(box[2], box[3], paths)
  }

  private fun collect(element: Element, inherited: SvgStyle, normalizer: PathNormalizer, paths: MutableList<VectorPath>) {
    val tag = element.tagName
    val geometry = GEOMETRY[tag] ?: throw IllegalArgumentException("unsupported SVG <${tag}>")
    val attributes = element.attributes
    for (index in 0 until attributes.length) {
      val name = attributes.item(index).nodeName
      // Namespace declarations pass, but any other prefixed attribute fails.
      val allowed = name in geometry || name in PAINT || name.startsWith("xmlns:")
      require(allowed) { "unsupported attribute $name on SVG <${tag}>" }
    }

    // This element's paint is resolved before its children are visited, so they inherit it.
    val style = inherited.with(element)

    if (tag in SHAPES) {
      val data = normalizer.normalize(outline(element))
      val fill = style.fill?.let { Fill(it, style.evenOdd) }
      val stroke = style.stroke?.let { Stroke(it, style.strokeWidth, style.cap, style.join) }
      // A shape with neither fill nor stroke is dropped, but its outline has already been read, so
      // bad geometry still fails the read.
      if (fill != null || stroke != null) paths.add(VectorPath(data, fill, stroke))
    }

    val children = element.childNodes
    for (index in 0 until children.length) {
      val child = children.item(index)
      if (child is Element) collect(child, style, normalizer, paths)
    }
  }

  private fun outline(element: Element): String = when (element.tagName) {
    "path" -> element.getAttribute("d")

    "rect" -> rect(element)

    "circle" -> ellipse(number(element, "cx"), number(element, "cy"), number(element, "r"))

    "ellipse" -> ellipse(number(element, "cx"), number(element, "cy"), number(element, "rx"), number(element, "ry"))

    "line" -> "M ${number(element, "x1")} ${number(element, "y1")} L ${number(element, "x2")} ${number(element, "y2")}"

    "polyline" -> points(element)

    "polygon" -> "${points(element)} Z"

    else -> ""
  }

  /**
   * A single arc whose start and end points coincide draws nothing, so the outline is two half
   * arcs meeting on the horizontal axis. For cx=10, cy=10, r=5 it runs from (5,10) to (15,10) and
   * back.
   */
  private fun ellipse(cx: Float, cy: Float, rx: Float, ry: Float = rx): String =
    "M ${cx - rx} $cy A $rx $ry 0 1 0 ${cx + rx} $cy A $rx $ry 0 1 0 ${cx - rx} $cy Z"

  private fun rect(element: Element): String {
    val x = number(element, "x")
    val y = number(element, "y")
    val width = number(element, "width")
    val height = number(element, "height")
    val rx0 = element.getAttribute("rx").takeIf { it.isNotBlank() }?.toFloat()
    val ry0 = element.getAttribute("ry").takeIf { it.isNotBlank() }?.toFloat()
    // one given radius applies to both axes
    val rx = (rx0 ?: ry0 ?: 0f).coerceAtMost(width / 2)
    val ry = (ry0 ?: rx0 ?: 0f).coerceAtMost(height / 2)
    // With either radius at zero the corners are square, so no arcs are emitted.
    if (rx == 0f || ry == 0f) return "M $x $y H ${x + width} V ${y + height} H $x Z"
    return "M ${x + rx} $y H ${x + width - rx} A $rx $ry 0 0 1 ${x + width} ${y + ry} " +
      "V ${y + height - ry} A $rx $ry 0 0 1 ${x + width - rx} ${y + height} " +
      "H ${x + rx} A $rx $ry 0 0 1 $x ${y + height - ry} V ${y + ry} A $rx $ry 0 0 1 ${x + rx} $y Z"
  }

  private fun points(element: Element): String {
    val values = numbers(element.getAttribute("points"))
    // "0,0 10,10" becomes "M 0.0 0.0 L 10.0 10.0".
    require(values.size >= 4 && values.size % 2 == 0) { "<${element.tagName}> needs at least two x,y points" }
    return values.chunked(2).withIndex().joinToString(" ") { (index, point) ->
      "${if (index == 0) "M" else "L"} ${point[0]} ${point[1]}"
    }
  }

  private fun number(element: Element, name: String): Float {
    val value = element.getAttribute(name)
    // A missing attribute reads as 0. Only a "px" suffix is accepted, so any other unit fails as
    // not a number.
    if (value.isBlank()) return 0f
    return value.removeSuffix("px").toFloatOrNull()
      ?: throw IllegalArgumentException("$name=\"$value\" on SVG <${element.tagName}> is not a number")
  }

  private fun numbers(value: String): List<Float> =
    value.trim().split(Regex("[\\s,]+"))
      .filter(String::isNotEmpty)
      .map { it.toFloatOrNull() ?: throw IllegalArgumentException("\"$it\" is not a number") }

  private val SHAPES = setOf("path", "circle", "ellipse", "rect", "line", "polyline", "polygon")

  /** The non-paint attributes each element may carry. Anything not here is unsupported input, not something to skip. */
  private val GEOMETRY = mapOf(
    "svg" to setOf("xmlns", "width", "height", "viewBox", "class"),
    "g" to setOf("class"),
    "path" to setOf("d"),
    "circle" to setOf("cx", "cy", "r"),
    "ellipse" to setOf("cx", "cy", "rx", "ry"),
    "rect" to setOf("x", "y", "width", "height", "rx", "ry"),
    "line" to setOf("x1", "y1", "x2", "y2"),
    "polyline" to setOf("points"),
    "polygon" to setOf("points"),
  )

  private val PAINT = setOf("fill", "stroke", "stroke-width", "stroke-linecap", "stroke-linejoin", "fill-rule")
}
