package de.solnolix.xournalviewer.xml

/**
 * imageData is the Base64 PDF rendered from text, the TeX source.
 */
data class XoppTexImage(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val imageData: String,
    val text: String,
) : XoppLayerChild
