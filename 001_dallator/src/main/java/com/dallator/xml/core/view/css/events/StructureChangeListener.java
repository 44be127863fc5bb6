/*
 * Told about changes of the box tree below the box it listens on.
 */
package com.dallator.xml.core.view.css.events;

import java.util.EventListener;

public interface StructureChangeListener extends EventListener {

  void structureChanged(StructureChangeEvent event);
}
