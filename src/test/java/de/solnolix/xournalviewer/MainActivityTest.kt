/*
 * Both tests open samples/sample.xopp through the Host helpers, with Robolectric's native
 * graphics, and check the drawn pixels at page positions given in points.
 */
package de.solnolix.xournalviewer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @Test
    fun openLaunchesThePickerAndACancelledPickerKeepsThePages() {
        val activity = openXopp(File("samples/sample.xopp"))
        val before = screen(activity)
        val picker = tapOpen(activity)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals("application/*", picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.single())
        answerPicker(activity, picker, null)
        // sameAs compares every pixel, so a cancelled picker must leave the drawing untouched.
        assertTrue(before.sameAs(screen(activity)))
    }

    @Test
    fun drawsEveryPageAndElementOfTheOpenedFile() {
        // samples/sample.xopp: page 1 is 160 x 120 points, page 2 160 x 80 under it.
        val temporaryFiles = { File(System.getProperty("java.io.tmpdir")).list()!!.filter { it.startsWith("temp") } }
        // Names starting with "temp" in the temp directory are listed before opening, so any file
        // left behind by TeX rendering shows up as a difference.
        val filesBefore = temporaryFiles()
        val screen = screen(openXopp(File("samples/sample.xopp")))
        assertEquals("the TeX image's temporary files are deleted", filesBefore, temporaryFiles())
        // The page fills the screen width: a 480-pixel-wide screen would give 3 pixels a point,
        // putting (40, 10) at pixel (120, 30).
        val scale = screen.width / 160f
        fun pixel(x: Float, y: Float) = screen.getPixel((x * scale).toInt(), (y * scale).toInt())
        fun drawn(left: Int, top: Int, right: Int, bottom: Int) =
            (left..right).any { x -> (top..bottom).any { y -> pixel(x.toFloat(), y.toFloat()) != Color.WHITE } }

        assertEquals(Color.RED, pixel(40f, 10f))
        assertEquals(Color.BLUE, pixel(25f, 30f))
        // The last segment of the variable stroke, 3 points wide: its edge shows only when scaled.
        assertEquals(Color.BLUE, pixel(71.2f, 40f))
        assertTrue("filled stroke", drawn(115, 20, 125, 30))
        assertTrue("text", drawn(10, 60, 60, 72))
        assertEquals(Color.rgb(255, 140, 0), pixel(120f, 80f))
        assertTrue("TeX image", drawn(10, 80, 40, 110))
        // The pages are stacked in one column, so y 140 is 20 points into page 2, which starts at
        // 120.
        assertEquals(Color.BLACK, pixel(80f, 140f))
        assertTrue("page 2 text", drawn(10, 160, 100, 170))
    }
}
