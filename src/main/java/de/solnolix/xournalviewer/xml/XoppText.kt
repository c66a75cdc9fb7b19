/*
 * Text drawn at x, y with the font, size and colour its element gives.
 */
package de.solnolix.xournalviewer.xml

import androidx.compose.ui.graphics.Color

data class XoppText(
    val font: String,
    val size: Float,
    val x: Float,
    val y: Float,
    val color: Color,
    val text: String,
) : XoppLayerChild
