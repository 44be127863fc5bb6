/*
 * How embedded objects (<embed>, <object> with media content) are shown in the editor, where
 * they cannot play: a box in the background colour with a border, and in its middle the icon
 * configured for the object's MIME type, or a default icon. The editor stores it in the view
 * root's property "embed-replaced-element-config".
 */
package com.dallator.xml.replacedElements;

import java.awt.Color;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class EmbedReplacedElementConfig {

  /**
   * The view root property the configuration is stored under.
   */
  public static final String PROPERTY_NAME = "embed-replaced-element-config";

  private Color bgColor;
  private Color borderColor;
  private int borderWidth = 1;
  private final Map embedTypeImages = new HashMap();
  private boolean displayDefaultEmbedImage;
  private URL defaultImageURL;

  public Color getBgColor() {
    return bgColor;
  }

  public void setBgColor(final Color bgColor) {
    this.bgColor = bgColor;
  }

  public Color getBorderColor() {
    return borderColor;
  }

  public void setBorderColor(final Color borderColor) {
    this.borderColor = borderColor;
  }

  public int getBorderWidth() {
    return borderWidth;
  }

  public void setBorderWidth(final int borderWidth) {
    this.borderWidth = borderWidth;
  }

  /**
   * The icon shown for objects of the MIME type (compared case-insensitively).
   */
  public void addEmbedTypeImage(final String mimeType, final URL image) {
    if (mimeType != null && image != null) {
      embedTypeImages.put(mimeType.toLowerCase(), image);
    }
  }

  public boolean isDisplayDefaultEmbedImage() {
    return displayDefaultEmbedImage;
  }

  public void setDisplayDefaultEmbedImage(final boolean displayDefaultEmbedImage) {
    this.displayDefaultEmbedImage = displayDefaultEmbedImage;
  }

  public URL getDefaultImageURL() {
    return defaultImageURL;
  }

  public void setDefaultImageURL(final URL defaultImageURL) {
    this.defaultImageURL = defaultImageURL;
  }

  /**
   * The icon for an object of the MIME type: the one configured for the type, else the default
   * icon when it is to be shown, else null.
   */
  public URL getEmbedTypeImage(final String mimeType) {
    final URL image = mimeType != null ? (URL) embedTypeImages.get(mimeType.toLowerCase()) : null;
    return image != null ? image : displayDefaultEmbedImage ? defaultImageURL : null;
  }
}
