package de.solnolix.xournalviewer.xml

/**
 * An element of a layer: a stroke, text, image or TeX image.
 */
interface XoppLayerChild
