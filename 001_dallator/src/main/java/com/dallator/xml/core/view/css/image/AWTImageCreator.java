package com.dallator.xml.core.view.css.image;

import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Component;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * An image creator which uses AWT in the back to load and create Images.
 * This uses either the AWT toolkit or the <code>javax.imageio</code> package.
 */
public class AWTImageCreator implements ImageCreator {
	
  private final boolean useImageIO;

  /**
   * Creates an AWT image creator.
   * @param useImageIO Whether the <code>javax.imageio</code>
   * package or the AWT toolkit should be utilized.
   */
  public AWTImageCreator(boolean useImageIO) {
    this.useImageIO = useImageIO;
  }

  public Image createImage(URL absoluteURL, byte[] data, ViewRoot viewRoot) {
    
    try {
      if (useImageIO) {
        return createImageIOImage(data);
      } else {
        return createToolkitImage(data);
      }
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Tries to load the image data using the Toolkit
   * of AWT.
   * @param data Data to decode as an image.
   * @return The loaded AWT image wrapped in a {@link JavaImg}.
   * @throws Exception Whenever the image could not be loaded.
   */
  @SuppressWarnings("serial")
private JavaImg createToolkitImage(byte[] data) throws Exception {
    java.awt.Image awtImage = Toolkit.getDefaultToolkit().createImage(data);
    if (awtImage != null) {
      // Starts decoding at the natural size. The MediaTracker below then blocks until the pixels
      // are available, so the returned image is complete.
      Toolkit.getDefaultToolkit().prepareImage(awtImage, -1, -1, null);
      // The empty Component exists only because MediaTracker requires one; it is never displayed.
      MediaTracker tracker = new MediaTracker(new Component() { });
      tracker.addImage(awtImage, 1);
      tracker.waitForAll();
      if (tracker.isErrorAny()) {
        return null;
      }
      return new JavaImg(awtImage);
    }
    return null;
  }

  /**
   * Tries to load the image data using the ImageIO Toolkit
   * of Java.
   * @param data Data to decode as an image.
   * @return The loaded AWT image wrapped in a {@link JavaImg}.
   * @throws Exception Whenever the image could not be loaded.
   */
  private JavaImg createImageIOImage(byte[] data) throws Exception {
    BufferedImage awtImage = ImageIO.read(new ByteArrayInputStream(data));
    if (awtImage != null) {
      return new JavaImg(awtImage);
    }
    return null;
  }

}
