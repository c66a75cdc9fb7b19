package de.solnolix.xournalviewer.xml

/**
 * width and height are in points, as the file gives them.
 */
data class XoppPage(
    val width: Float,
    val height: Float,
    val layers: List<XoppLayer>,
)
