/*
 * The file is parsed once here only to size the screen. It is then opened through the button and
 * picker as the user would, and what the screen shows is saved.
 */
package de.solnolix.xournalviewer

import android.graphics.Bitmap
import de.solnolix.xournalviewer.xml.XoppXmlParser
import java.io.File
import java.io.FileOutputStream
import java.util.zip.GZIPInputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric plays Android's part. Opens the file given as -Dxopp through the "Open"
 * button and the picker and writes the screen, made tall enough for every page, to
 * target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val file = File(System.getProperty("xopp"))
        // .xopp files are gzipped XML, so the stream is unzipped before parsing.
        val pages = XoppXmlParser().parse(GZIPInputStream(file.inputStream()))
        // At 480 dp wide, each page takes 480 × height / width dp, plus 100 dp spare: pages of 160
        // × 120 and 160 × 80 give 360 + 240 + 100, so h700dp.
        RuntimeEnvironment.setQualifiers("w480dp-h${pages.sumOf { 480.0 * it.height / it.width }.toInt() + 100}dp")
        val activity = openXopp(file)
        FileOutputStream("target/screen.png").use { screen(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
