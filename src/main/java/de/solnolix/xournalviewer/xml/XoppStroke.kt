/*
 * A stroke drawn at one width along its path; the tool, cap style and fill may be absent.
 */
package de.solnolix.xournalviewer.xml

import androidx.compose.ui.graphics.Color

data class XoppStroke(
    val tool: String?,
    val color: Color,
    val width: Float,
    val capStyle: String?,
    val path: List<Coordinate>,
    val fill: Int? = null,
) : XoppStrokeBase()
