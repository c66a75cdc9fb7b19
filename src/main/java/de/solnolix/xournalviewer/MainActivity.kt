/*
 * Lets the user pick a gzip-compressed file, parses it with XoppXmlParser into a list of pages,
 * and draws each page on its own Compose Canvas in a scrolling column. The chosen Uri flows from
 * the document picker into the parser, and the result replaces the pages state, which recomposes
 * the list. Each page view works out one scale factor from the canvas width and passes it to
 * stateless draw helpers, which multiply every page coordinate by it. Layers and their elements
 * are drawn in list order, so later elements paint over earlier ones.
 */
package de.solnolix.xournalviewer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import de.solnolix.xournalviewer.xml.Coordinate
import de.solnolix.xournalviewer.xml.XoppImage
import de.solnolix.xournalviewer.xml.XoppPage
import de.solnolix.xournalviewer.xml.XoppStroke
import de.solnolix.xournalviewer.xml.XoppTexImage
import de.solnolix.xournalviewer.xml.XoppText
import de.solnolix.xournalviewer.xml.XoppVariableStroke
import de.solnolix.xournalviewer.xml.XoppXmlParser
import java.io.File
import java.io.FileOutputStream
import java.util.zip.GZIPInputStream

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // remember keeps the page list across recompositions of this content; it starts empty,
            // so nothing is shown until a file has been opened.
            var pages by remember { mutableStateOf(listOf<XoppPage>()) }
            // A null Uri means the picker was cancelled: the pages stay as they are.
            val fileSelectionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                if (uri != null) {
                    // The stream is unzipped on the fly, and the whole parsed page list replaces
                    // the old one in a single assignment.
                    pages = XoppXmlParser().parse(GZIPInputStream(contentResolver.openInputStream(uri)))
                }
            }
            Scaffold(floatingActionButton = { OpenFileButton(fileSelectionLauncher) }) { padding ->
                LazyColumn(Modifier.padding(padding)) {
                    items(pages) { page ->
                        XoppPageView(page, Modifier.fillMaxWidth().aspectRatio(page.width / page.height), LocalDensity.current)
                    }
                }
            }
        }
    }
}

@Composable
fun XoppPageView(page: XoppPage, modifier: Modifier = Modifier, density: Density) {
    val textMeasurer = rememberTextMeasurer()
    Canvas(modifier) {
        // One factor maps page units to pixels on both axes, e.g. a 1080 px canvas over a 595-unit
        // page gives about 1.815.
        val scale = size.width / page.width
        // The page size times the scale covers the whole canvas, giving each page a white
        // background under its layers.
        drawRect(
            color = Color.White,
            size = Size(page.width, page.height) * scale
        )
        for (layer in page.layers) {
            for (drawable in layer.elements) {
                // Element types not listed here are skipped without drawing.
                when (drawable) {
                    is XoppStroke -> drawXoppStroke(this, drawable, scale)
                    is XoppVariableStroke -> drawXoppVariableStroke(this, drawable, scale)
                    is XoppText -> drawXoppText(this, textMeasurer, drawable, scale, density)
                    is XoppImage -> drawXoppImage(this, drawable, scale)
                    is XoppTexImage -> drawXoppTexImage(this, drawable, scale)
                }
            }
        }
    }
}

fun drawXoppImage(
    drawScope: DrawScope,
    image: XoppImage,
    scale: Float
) {
    // The image bytes are stored as Base64 text and decoded back to raw bytes before bitmap
    // decoding.
    val imageData = Base64.decode(image.imageData, Base64.DEFAULT)
    // BitmapFactory returns null for bytes it cannot decode, and the !! turns that into an
    // exception.
    val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)!!
    // The target size is the image box in page units times the scale, truncated to whole pixels,
    // e.g. 100 units at 1.815 gives 181 px.
    val scaledBitmap = Bitmap.createScaledBitmap(
        bitmap,
        ((image.right - image.left) * scale).toInt(),
        ((image.bottom - image.top) * scale).toInt(),
        true
    )
    drawScope.drawImage(scaledBitmap.asImageBitmap(), topLeft = Offset(image.left * scale, image.top * scale))
}


// The TeX image is stored as a PDF; its first page is rendered at ten times its size and then scaled down
fun drawXoppTexImage(
    drawScope: DrawScope,
    image: XoppTexImage,
    scale: Float
) {
    val imageData = Base64.decode(image.imageData, Base64.DEFAULT)
    // PdfRenderer needs a file descriptor, so the decoded PDF bytes are first written to a
    // temporary file.
    val temporaryPdfFile = File.createTempFile("temp", null)
    FileOutputStream(temporaryPdfFile).use { it.write(imageData) }
    val pdfRenderer = PdfRenderer(ParcelFileDescriptor.open(temporaryPdfFile, ParcelFileDescriptor.MODE_READ_ONLY))
    // The open descriptor keeps the data, so the file can go now.
    temporaryPdfFile.delete()
    // Both the page and the renderer are closed by use blocks, and only the bitmap leaves them.
    val bitmap = pdfRenderer.use { pdfRenderer.openPage(0).use { pdfPage ->
        val resBitmap = Bitmap.createBitmap(pdfPage.width * 10, pdfPage.height * 10, Bitmap.Config.ARGB_8888)
        val bitmapCanvas = android.graphics.Canvas(resBitmap)
        bitmapCanvas.drawBitmap(resBitmap, 0f, 0f, null)
        // With no clip and no transform, the page is stretched over the whole bitmap.
        pdfPage.render(resBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        return@use resBitmap
    } }
    val scaledBitmap = Bitmap.createScaledBitmap(
        bitmap,
        ((image.right - image.left) * scale).toInt(),
        ((image.bottom - image.top) * scale).toInt(),
        true
    )
    drawScope.drawImage(scaledBitmap.asImageBitmap(), topLeft = Offset(image.left * scale, image.top * scale))
}

fun drawXoppText(
    drawScope: DrawScope,
    textMeasurer: TextMeasurer,
    xoppText: XoppText,
    scale: Float,
    density: Density
) {
    // Text size is scaled like the geometry, then divided by the density, because the sp unit
    // multiplies it back by the density (and by the user font scale) when drawn.
    val fontSize = (xoppText.size * scale / density.density).sp
    val font = xoppText.font.lowercase()
    // The order of checks decides mixed names: "DejaVu Sans Mono" matches mono first and becomes
    // Monospace, and "Sans Serif" becomes SansSerif before the serif check is reached.
    val fontFamily = when {
        Regex("mono|code").containsMatchIn(font) -> FontFamily.Monospace
        font.contains("sans") -> FontFamily.SansSerif
        font.contains("serif") -> FontFamily.Serif
        else -> FontFamily.Default
    }
    // Each tab character in the text is replaced by four tab characters before drawing.
    drawScope.drawText(textMeasurer, xoppText.text.replace("\t", "\t\t\t\t"), Offset(xoppText.x * scale, xoppText.y * scale), TextStyle(fontSize = fontSize, fontFamily = fontFamily))
}

fun getPathOfXoppStrokeCoordinates(coords: List<Coordinate>, scale: Float): Path {
    val path = Path()
    // The first point starts the path and each later point adds a straight segment; an empty list
    // gives an empty path.
    for ((index, coordinate) in coords.withIndex()) {
        if (index == 0) {
            path.moveTo(coordinate.x * scale, coordinate.y * scale)
        } else {
            path.lineTo(coordinate.x * scale, coordinate.y * scale)
        }
    }
    return path
}

fun drawXoppStroke(drawScope: DrawScope, stroke: XoppStroke, scale: Float) {
    val path = getPathOfXoppStrokeCoordinates(stroke.path, scale)
    val fill = stroke.fill
    if (fill != null) {
        // The fill value is read as 0 to 255 and scales the colour's own alpha, e.g. fill 128 on
        // an opaque colour gives alpha of about 0.5.
        drawScope.drawPath(path, color = stroke.color.copy(alpha = (fill / 255f) * stroke.color.alpha), style = Fill)
    }
    drawScope.drawPath(
        path,
        color = stroke.color,
        style = Stroke(width = stroke.width * scale, cap = if (stroke.capStyle == "round") StrokeCap.Round else StrokeCap.Square)
    )
}

fun drawXoppVariableStroke(drawScope: DrawScope, stroke: XoppVariableStroke, scale: Float) {
    val fill = stroke.fill
    // The fill shares the stroke outline, so it is drawn first and the variable-width line is
    // drawn over it.
    if (fill != null) {
        val pathColor = stroke.color.copy(alpha = (fill / 255f) * stroke.color.alpha)
        val path = getPathOfXoppStrokeCoordinates(stroke.path, scale)
        drawScope.drawPath(
            path,
            color = pathColor,
            style = Fill
        )
    }
    var lastCoordinate: Coordinate? = null
    // Each segment is drawn as its own line so that it can have its own width; the segment from
    // point i-1 to point i uses the width at index i-1, the width of its starting point.
    for ((i, coordinate) in stroke.path.withIndex()) {
        lastCoordinate?.also {
            drawScope.drawLine(
                color = stroke.color,
                start = Offset(it.x * scale, it.y * scale),
                end = Offset(coordinate.x * scale, coordinate.y * scale),
                strokeWidth = stroke.widths[i - 1] * scale,
                cap = if (stroke.capStyle == "round") StrokeCap.Round else StrokeCap.Square
            )
        }
        lastCoordinate = coordinate
    }
}

@Composable
fun OpenFileButton(fileSelectionLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    FloatingActionButton(
        onClick = { fileSelectionLauncher.launch(arrayOf("application/*")) },
        content = {
            Text("Open")
        }
    )
}
