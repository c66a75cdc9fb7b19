package de.solnolix.xournalviewer.xml

import androidx.compose.ui.graphics.Color

/**
 * widths holds the stroke's per-point widths; the parser drops the first listed width.
 */
data class XoppVariableStroke(
    val tool: String?,
    val color: Color,
    val widths: List<Float>,
    val capStyle: String?,
    val path: List<Coordinate>,
    val fill: Int? = null,
) : XoppStrokeBase()
