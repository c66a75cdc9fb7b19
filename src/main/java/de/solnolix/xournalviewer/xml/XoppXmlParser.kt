/*
 * Turns a gzip-compressed Xournal++ XML document into a list of pages using Android's pull parser.
 * parse opens the stream, moves to the root element and hands off to a chain of readers: document,
 * page, layer, then each layer child. Each reader requires its own start tag, loops over child
 * start tags until its end tag, and dispatches on the element name. Unknown elements are consumed
 * whole by skip. Every reader returns with the parser on its own end tag, so the caller's loop
 * steps past it on its next call to next().
 */
package de.solnolix.xournalviewer.xml

import android.util.Xml
import androidx.compose.ui.graphics.Color
import java.util.zip.GZIPInputStream
import org.xmlpull.v1.XmlPullParser

/**
 * A null namespace passed to require means the namespace is not checked, only the event type and
 * name.
 */
private val ns: String? = null

class XoppXmlParser {

    fun parse(gzInputStream: GZIPInputStream): List<XoppPage> {
        // use closes the gzip stream when parsing returns or throws.
        gzInputStream.use { inputStream ->
            val parser: XmlPullParser = Xml.newPullParser()
            // With namespace processing off, element names are matched as written, prefixes
            // included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            // A null encoding lets the parser detect the encoding from the document itself.
            parser.setInput(inputStream, null)
            // Skips the prolog and whitespace so the parser sits on the root start tag, which
            // readXoppFile then requires.
            parser.nextTag()
            return readXoppFile(parser)
        }
    }

    private fun readXoppFile(parser: XmlPullParser): List<XoppPage> {
        val pages = mutableListOf<XoppPage>()
        parser.require(XmlPullParser.START_TAG, ns, "xournal")
        // The loop only meets the root's END_TAG, because nested end tags are consumed by the
        // reader or skip that handled their start tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "page" -> pages.add(readPage(parser))
                else -> skip(parser)
            }
        }
        return pages
    }

    private fun readPage(parser: XmlPullParser): XoppPage {
        parser.require(XmlPullParser.START_TAG, ns, "page")

        // A4 size in points as default
        var width = 595.28f
        var height = 841.89f

        if (parser.name == "page") {
            // Attribute values replace the A4 defaults above.
            width = parser.getAttributeValue(null, "width").toFloat()
            height = parser.getAttributeValue(null, "height").toFloat()
        }


        val layers = mutableListOf<XoppLayer>()
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "layer" -> layers.add(readLayer(parser))
                else -> skip(parser)
            }
        }
        return XoppPage(width, height, layers)
    }

    private fun readLayer(parser: XmlPullParser): XoppLayer {
        parser.require(XmlPullParser.START_TAG, ns, "layer")
        val children = mutableListOf<XoppLayerChild>()
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "teximage" -> children.add(readTexImage(parser))
                "stroke" -> children.add(readStroke(parser))
                "text" -> children.add(readText(parser))
                "image" -> children.add(readImage(parser))
                else -> skip(parser)
            }
        }
        return XoppLayer(children)
    }

    /**
     * Expects eight hex digits, RRGGBBAA, with an optional '#'. For example "#ff0000ff" becomes
     * "FF0000FF", giving r=255, g=0, b=0, a=255. Non-hex digits yield black.
     */
    private fun strToColor(string_in: String): Color {
        val string = string_in.uppercase().replace("#", "")

        return try {
            val r: Int = string.slice(0..1).toInt(16)
            val g: Int = string.slice(2..3).toInt(16)
            val b: Int = string.slice(4..5).toInt(16)
            val a: Int = string.slice(6..7).toInt(16)
            Color(r, g, b, a)
        } catch (e: NumberFormatException) {
            Color.Black
        }
    }

    private fun readStroke(parser: XmlPullParser): XoppStrokeBase {
        parser.require(XmlPullParser.START_TAG, ns, "stroke")
        val tool = parser.getAttributeValue(null, "tool")
        val color = strToColor(parser.getAttributeValue(null, "color"))
        val capStyle: String = parser.getAttributeValue(null, "capStyle")
        val fill = parser.getAttributeValue(null, "fill")?.toInt()
        // A single value means constant width. Several space-separated values mean per-segment
        // widths.
        val widths = parser.getAttributeValue(null, "width").split(" ")
        // The text body holds alternating x and y values, for example "1 2 3 4".
        var pathPoints = readContent(parser).split(" ")

        // An odd number of values leaves the last one unpaired: it is ignored.
        if (pathPoints.size % 2 != 0) {
            pathPoints = pathPoints.dropLast(1)
        }

        val path = mutableListOf<Coordinate>()
        // chunked(2) pairs the values: "1 2 3 4" gives (1,2) and (3,4).
        for (coord in pathPoints.chunked(2)) {
            val x = coord[0].toFloat()
            val y = coord[1].toFloat()
            path.add(Coordinate(x, y))
        }
        // readContent has already advanced to the closing tag, so this only checks the position.
        parser.require(XmlPullParser.END_TAG, ns, "stroke")

        // For example, width "2.0 1.5 1.8" becomes a variable stroke with widths [1.5, 1.8],
        // dropping the nominal first value.
        return if (widths.size == 1) {
            XoppStroke(
                tool,
                color,
                widths[0].toFloat(),
                capStyle,
                path,
                fill,
            )
        } else {
            XoppVariableStroke(
                tool,
                color,
                widths.slice(1..<widths.size).map { it.toFloat() },
                capStyle,
                path,
                fill
            )
        }
    }

        private fun readText(parser: XmlPullParser): XoppText {
            parser.require(XmlPullParser.START_TAG, ns, "text")
            val font: String = parser.getAttributeValue(null, "font")
            val size = parser.getAttributeValue(null, "size").toFloat()
            val x = parser.getAttributeValue(null, "x").toFloat()
            val y = parser.getAttributeValue(null, "y").toFloat()
            val color = strToColor(parser.getAttributeValue(null, "color"))
            // The text body becomes the content, or an empty string if the element has no text.
            val content = readContent(parser)
            parser.require(XmlPullParser.END_TAG, ns, "text")
            return XoppText(
                font,
                size,
                x,
                y,
                color,
                content
            )
        }

    private fun readImage(parser: XmlPullParser): XoppImage {
        parser.require(XmlPullParser.START_TAG, ns, "image")
        val top = parser.getAttributeValue(null, "top").toFloat()
        val bottom = parser.getAttributeValue(null, "bottom").toFloat()
        val left = parser.getAttributeValue(null, "left").toFloat()
        val right = parser.getAttributeValue(null, "right").toFloat()
        // The element's text body, passed on unchanged as the image content.
        val content = readContent(parser)
        parser.require(XmlPullParser.END_TAG, ns, "image")
        return XoppImage(
            left,
            top,
            right,
            bottom,
            content
        )
    }


    private fun readTexImage(parser: XmlPullParser): XoppTexImage {
        parser.require(XmlPullParser.START_TAG, ns, "teximage")
        val top = parser.getAttributeValue(null, "top").toFloat()
        val bottom = parser.getAttributeValue(null, "bottom").toFloat()
        val left = parser.getAttributeValue(null, "left").toFloat()
        val right = parser.getAttributeValue(null, "right").toFloat()
        val text = parser.getAttributeValue(null, "text")
        val content = readContent(parser)
        parser.require(XmlPullParser.END_TAG, ns, "teximage")
        return XoppTexImage(
            left,
            top,
            right,
            bottom,
            content,
            text!!
        )
    }

    /**
     * If the next event is text, it is kept, and nextTag moves on to the element's end tag. For an
     * empty element, next() already lands on the end tag, so "" is returned without moving
     * further.
     */
    private fun readContent(parser: XmlPullParser) = if (parser.next() == XmlPullParser.TEXT) {
        val result: String = parser.text
        parser.nextTag()
        result
    } else {
        ""
    }

    /**
     * Consumes the current element and everything nested in it, leaving the parser on its matching
     * end tag.
     */
    private fun skip(parser: XmlPullParser) {
        if (parser.eventType != XmlPullParser.START_TAG) {
            throw IllegalStateException()
        }
        // Depth starts at 1 for the current start tag. Each nested start adds one and each end
        // subtracts one, so reaching zero marks the matching close.
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.START_TAG -> depth++
            }
        }
    }
}
