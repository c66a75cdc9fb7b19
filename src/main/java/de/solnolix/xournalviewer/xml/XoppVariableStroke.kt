package de.solnolix.xournalviewer.xml

import androidx.compose.ui.graphics.Color

/**
 * widths holds one width per segment between two path points; the parser drops the first listed
 * width, the nominal one.
 */
data class XoppVariableStroke(
    val tool: String?,
    val color: Color,
    val widths: List<Float>,
    val capStyle: String?,
    val path: List<Coordinate>,
    val fill: Int? = null,
) : XoppStrokeBase()
