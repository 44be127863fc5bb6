/*
 * Told how far the building of the view tree has come.
 */
package com.dallator.xml.core.view.css;

public interface ProgressMonitor {

  void setProgress(int step, int steps);
}
