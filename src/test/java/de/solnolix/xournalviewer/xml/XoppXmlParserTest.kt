/*
 * Each test gzips XML in memory and parses it, then compares the pages, layers and elements with
 * what is expected.
 */
package de.solnolix.xournalviewer.xml

import androidx.compose.ui.graphics.Color
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XoppXmlParserTest {
    private fun parse(xml: String): List<XoppPage> {
        // The XML is gzipped first because parse reads a gzipped stream, as from a file.
        val gzipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(xml.toByteArray()) } }
        return XoppXmlParser().parse(GZIPInputStream(gzipped.toByteArray().inputStream()))
    }

    @Test
    fun readsPagesAndEachElementKindAndSkipsUnknownElements() {
        val pages = parse(
            """<?xml version="1.0"?><xournal><title>T</title>
            <page width="100" height="50"><background type="solid"/><layer>
            <stroke tool="pen" color="#ff000080" width="2" capStyle="round">1 2 3 4</stroke>
            <stroke tool="pen" color="blue" width="1.4 0.8 1.2" capStyle="butt" fill="128">1 2 3 4 5 6</stroke>
            <unknown a="1"><nested>x</nested></unknown>
            <text font="Sans" size="12" x="5" y="6" color="#000000ff">Hi</text>
            <image left="1" top="2" right="3" bottom="4">iVBO</image>
            <teximage left="5" top="6" right="7" bottom="8" text="x^2">JVBE</teximage>
            </layer></page>
            <page width="200" height="300"><layer/></page></xournal>"""
        )
        assertEquals(listOf(100f to 50f, 200f to 300f), pages.map { it.width to it.height })
        // Color "#ff000080" is read as red, green, blue, alpha, giving alpha 128. When width holds
        // several numbers, a variable stroke results whose widths are the values after the first:
        // 0.8 and 1.2 for three points. Its fill of 128 is kept. The title, the background and the
        // unknown element, with its nested child, produce nothing.
        assertEquals(
            listOf(
                XoppStroke("pen", Color(255, 0, 0, 128), 2f, "round", listOf(Coordinate(1f, 2f), Coordinate(3f, 4f))),
                // "blue" is not hex: black.
                XoppVariableStroke(
                    "pen", Color.Black, listOf(0.8f, 1.2f), "butt",
                    listOf(Coordinate(1f, 2f), Coordinate(3f, 4f), Coordinate(5f, 6f)), 128,
                ),
                XoppText("Sans", 12f, 5f, 6f, Color.Black, "Hi"),
                XoppImage(1f, 2f, 3f, 4f, "iVBO"),
                XoppTexImage(5f, 6f, 7f, 8f, "JVBE", "x^2"),
            ),
            pages[0].layers.single().elements,
        )
        // An empty layer still gives a layer, with no elements.
        assertEquals(listOf(XoppLayer(listOf())), pages[1].layers)
    }

    @Test
    fun ignoresTheUnpairedLastValueOfAStroke() {
        val pages = parse(
            """<xournal><page width="10" height="10"><layer>
            <stroke tool="pen" color="#000000ff" width="1" capStyle="round">1 2 3 4 5</stroke>
            </layer></page></xournal>"""
        )
        // Five numbers make two pairs, and the 5 is dropped.
        assertEquals(listOf(Coordinate(1f, 2f), Coordinate(3f, 4f)), (pages[0].layers[0].elements[0] as XoppStroke).path)
    }
}
