/*
 * An image of the view that is a Java AWT image (decoded by AWTImageCreator or painted by the
 * view); it is drawn scaled into the box it is given.
 */
package com.dallator.xml.core.view.css.image;

import java.awt.Graphics2D;

public class JavaImg implements Image {

  private final java.awt.Image javaImage;

  public JavaImg(final java.awt.Image javaImage) {
    this.javaImage = javaImage;
  }

  public java.awt.Image getJavaImage() {
    return javaImage;
  }

  public boolean hasIntrinsicWidth() {
    return javaImage.getWidth(null) >= 0;
  }

  public boolean hasIntrinsicHeight() {
    return javaImage.getHeight(null) >= 0;
  }

  public int getIntrinsicWidth() {
    return javaImage.getWidth(null);
  }

  public int getIntrinsicHeight() {
    return javaImage.getHeight(null);
  }

  public void draw(final Graphics2D g, final float left, final float top, final float w, final float h) {
    g.drawImage(javaImage, Math.round(left), Math.round(top), Math.round(w), Math.round(h), null);
  }
}
