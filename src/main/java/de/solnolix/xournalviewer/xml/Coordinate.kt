/*
 * One point of a stroke's path, taken from a pair of numbers in the stroke text.
 */
package de.solnolix.xournalviewer.xml

data class Coordinate(
    val x: Float,
    val y: Float,
)
