package de.solnolix.xournalviewer.xml

/**
 * What readStroke returns: an XoppStroke or an XoppVariableStroke.
 */
abstract class XoppStrokeBase : XoppLayerChild
