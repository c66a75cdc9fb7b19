// Stand-in for the device's PDF renderer: Robolectric has no PdfRenderer, so these shadows of
// PdfRenderer and PdfRenderer.Page, with only the members that drawXoppTexImage calls, hand the
// rendering on to PDFBox. robolectric.properties registers them for the tests and the start.
package de.solnolix.xournalviewer.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.image.BufferedImage
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    lateinit var renderer: PdfRenderer
    lateinit var document: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // Like the device's renderer, it owns the descriptor and closes it.
        document = ParcelFileDescriptor.AutoCloseInputStream(input).use { Loader.loadPDF(it.readBytes()) }
    }

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, renderer),
        ClassParameter.from(Int::class.java, index),
    )

    @Implementation
    fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    lateinit var document: PDDocument
    lateinit var box: PDRectangle
    var index = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        box = document.getPage(index).cropBox
        this.index = index
    }

    // The page's size in points.
    @Implementation
    fun getWidth() = box.width.toInt()

    @Implementation
    fun getHeight() = box.height.toInt()

    // With no clip and no transform, as drawXoppTexImage calls it, the page fills the bitmap.
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        // destClip, transform and renderMode are ignored here, while Android's renderer applies
        // the clip and transform and checks the mode.
        val width = destination.width
        val height = destination.height
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        // PDFBox clears to the background colour first: transparent, as the device leaves the bitmap.
        val graphics = image.createGraphics().apply { background = java.awt.Color(0, 0, 0, 0) }
        PDFRenderer(document).renderPageToGraphics(index, graphics, width / box.width, height / box.height)
        destination.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height)
    }

    /**
     * Does nothing, unlike Android's Page.close, which closes the page so the renderer can open
     * another; openPage in this stub never checks for an open page.
     */
    @Implementation
    fun close() {
    }
}
