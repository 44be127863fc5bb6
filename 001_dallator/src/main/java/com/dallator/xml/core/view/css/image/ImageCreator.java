package com.dallator.xml.core.view.css.image;

import com.dallator.xml.core.view.css.ViewRoot;

import java.net.URL;

/**
 * Interface for an image instantiator/creator.
 * This interface allows to provide several assets
 * for creating images from URLs.
 */
public interface ImageCreator
{

  /**
   * Creates an image from a URL descriptor by utilizing
   * the passed byte-data or retrieving the data from a URL.
   * @param absoluteURL The URL
   * @param data Optional bytes that have already been
   * retrieved from the absoluteURL.
   * @param viewRoot The ViewRoot of the resulting image, e.g.,
   * for logging purposes.
   * @return Usually a {@link JavaImg} or a {@link TiffBatikImg}-instance
   * for a successfully loaded image. Or <code>null</code>,
   * if the image could not be created.
   */
  public Image createImage(URL absoluteURL, byte[] data, ViewRoot viewRoot);

}
