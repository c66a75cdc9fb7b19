/*
 * One layer of a page, with its elements in file order.
 */
package de.solnolix.xournalviewer.xml

data class XoppLayer(
    val elements: List<XoppLayerChild>,
)
