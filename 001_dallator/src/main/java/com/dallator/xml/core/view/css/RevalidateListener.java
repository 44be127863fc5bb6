/*
 * Told before the view root paints, so that what the painting rests on, such as the ranges of a
 * style range, can be brought up to date.
 */
package com.dallator.xml.core.view.css;

import java.util.EventListener;

public interface RevalidateListener extends EventListener {

  void revalidateComponent(RevalidateEvent event);
}
