/*
 * A change of the markers of a text node: the node, the markers involved, the handler that keeps
 * them and the kind of change (1 added, 2 removed, other values changed).
 */
package com.dallator.xml.core.view.css.marker;

import java.util.Collection;
import java.util.EventObject;

import org.w3c.dom.CharacterData;

public class MarkerChangeEvent extends EventObject {

  private final CharacterData textNode;
  private final MarkerData[] markers;
  private final short type;

  public MarkerChangeEvent(final CharacterData textNode, final MarkerData marker, final MarkerHandler handler,
                           final short type) {
    this(textNode, new MarkerData[] {marker}, handler, type);
  }

  public MarkerChangeEvent(final CharacterData textNode, final Collection markers, final MarkerHandler handler,
                           final short type) {
    this(textNode, (MarkerData[]) markers.toArray(new MarkerData[markers.size()]), handler, type);
  }

  public MarkerChangeEvent(final CharacterData textNode, final MarkerData[] markers, final MarkerHandler handler,
                           final short type) {
    super(handler);
    this.textNode = textNode;
    this.markers = markers;
    this.type = type;
  }

  public CharacterData getTextNode() {
    return textNode;
  }

  public MarkerData[] getMarkers() {
    return markers;
  }

  public MarkerHandler getHandler() {
    return (MarkerHandler) getSource();
  }

  public short getType() {
    return type;
  }
}
