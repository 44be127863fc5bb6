/*
 * The attribute listener a style engine hands to its resolver: the resolver reports to it, while
 * computing a style, which data of the document the style was taken from (attributes, element
 * names, text content, application values), so that the engine can tell later which styles a
 * change of that data invalidates.
 */
package com.dallator.xml.core.model.style;

/**
 * Listener for the document data that computed styles depend on.
 */
abstract class MediaAcceptorHolder extends StyleResolver.AttrListener {

    MediaAcceptorHolder() {
        super();
    }
}
