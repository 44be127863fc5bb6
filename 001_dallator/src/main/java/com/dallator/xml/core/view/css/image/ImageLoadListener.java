package com.dallator.xml.core.view.css.image;

/**
 * A listener interface for notifying changes on loadable images.
 * This interface does not work with Event objects, and is
 * used by internal implementations
 */
public interface ImageLoadListener {

  /**
   * Notifies that this image has now been updated.
   * This is caused when its resource
   * has been loaded.
   */
  public void changed();

  /**
   * Notifies that this image has been aborted completely.
   * This method is called when no image data could be decoded.
   */
  public void aborted();

}
