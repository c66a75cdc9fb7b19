package de.solnolix.xournalviewer.xml

/**
 * imageData is the Base64 image file.
 */
data class XoppImage(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val imageData: String,
) : XoppLayerChild
