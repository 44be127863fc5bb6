/*
 * Backs a canvas element with a Bitmap. It keeps its own width, height, pixel size and color
 * model, pushing each change into the bitmap before calling clear() on the current context. One
 * context field serves both the "2d" and "webgl" identifiers; getContext creates it lazily when
 * the matching kind is enabled. Disabling a kind drops a context of that kind, clears the bitmap
 * and notifies listeners. Image export goes through a lazily created DataUrlEncoder, and listeners
 * receive bitmap-change and scroll requests in the order they were added.
 */
package com.dallator.canvas.impl;

import com.dallator.canvas.CanvasElement;
import com.dallator.canvas.impl2.CanvasContext;
import com.dallator.html.canvas.impl.webgl.WebGLContext;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.util.ArrayList;

public class CanvasImpl {
  
  public static final int WIDTH_DEFAULT_VALUE = 300;
  public static final int HEIGHT_DEFAULT_VALUE = 150;
  public static final int PIXEL_SIZE_DEFAULT_VALUE = 1;
  public static final ColorModel COLOR_MODEL_DEFAULT_VALUE = new DirectColorModel(32, 255, 65280, 16711680, -16777216);
  public static final String CONTEXT_2D = "2d";
  public static final String CONTEXT_WEBGL = "webgl";
  
  private int width = WIDTH_DEFAULT_VALUE;
  private int height = HEIGHT_DEFAULT_VALUE;
  private int pixelSize = PIXEL_SIZE_DEFAULT_VALUE;
  private ColorModel colorModel = COLOR_MODEL_DEFAULT_VALUE;
  
  private final Bitmap bitmap = new Bitmap();
  private final CanvasElement canvasElement;
  
  /**
   * 2d contexts are allowed by default, WebGL contexts are not.
   */
  private boolean g2dEnabled = true;
  private boolean webGLEnabled;
  /**
   * The one current context, of either kind; null until getContext creates it, or after its kind
   * is disabled.
   */
  private PropertyStore context;
  private ArrayList<CanvasListener> listeners;
  
  private DataUrlEncoder encoder;
  
  
  /**
   * Pushes the defaults into the bitmap, whose own fields start at zero, so a 300 by 150 image is
   * available right away.
   */
  public CanvasImpl(CanvasElement canvasElement) {
    this.canvasElement = canvasElement;
    bitmap.setWidth(width);
    bitmap.setHeight(height);
    bitmap.setPixelSize(pixelSize);
    bitmap.setColorModel(colorModel);
  }

  public final CanvasElement getCanvasElement() {
    return canvasElement;
  }
  
  public void setWidth(int width) {
    // The field falls back to the default for negative input, and the bitmap receives the same
    // value as the field.
    this.width = width >= 0 ? width : WIDTH_DEFAULT_VALUE;
    bitmap.setWidth(this.width);
    if (context != null) {
      context.clear();
    }
  }
  
  public final int getWidth() {
    return width;
  }
  
  public void setHeight(int height) {
    // A negative height leaves the field at the default but passes the raw
    // value to the bitmap.
    this.height = height >= 0 ? height : HEIGHT_DEFAULT_VALUE;
    bitmap.setHeight(height);
    if (context != null) {
      context.clear();
    }
  }
  
  public final int getHeight() {
    return height;
  }
  
  public void setPixelSize(int pixelSize) {
    // The accepted range is 1 to 4; anything else leaves the field at 1, while the bitmap receives
    // the value as passed.
    this.pixelSize = pixelSize >= 1 && pixelSize <= 4 ? pixelSize : PIXEL_SIZE_DEFAULT_VALUE;
    bitmap.setPixelSize(pixelSize);
    if (context != null) {
      context.clear();
    }
  }

  public final int getPixelSize() {
    return pixelSize;
  }

  public void setColorModel(ColorModel colorModel) {
    // Null falls back to the default for the field, while the bitmap is given the argument as
    // passed.
    this.colorModel = colorModel != null ? colorModel : COLOR_MODEL_DEFAULT_VALUE;
    bitmap.setColorModel(colorModel);
    if (context != null) {
      context.clear();
    }
  }

  public final ColorModel getColorModel() {
    return colorModel;
  }

  public final Bitmap getBitmap() {
		return bitmap;
	}

  public final Image getImage() {
    return bitmap.getBufferedImage();
  }
  
  public final Graphics2D getGraphics2D() {
    return bitmap.getGraphics();
  }

  /**
   * Returns the encoded image, or the empty data URL "data:," when the bitmap has no image, for
   * instance at width 0, or when encoding yields nothing.
   */
  public String toDataURL(String type, Object... args) {
  	BufferedImage image = bitmap.getBufferedImage();
  	if(image != null) {
  		if(encoder == null) {
  			encoder = new DataUrlEncoder();
  		}
  		String url = encoder.encode(image, type, args);
  		if(url != null && url.length() > 0) {
  			return url;
  		}
  	}
  	return "data:,";
  }  

  /**
   * Always throws.
   */
  public void toBlob() {
    throw new RuntimeException("Method is not implemented");
  }

  /**
   * Enabling only sets the flag and leaves context creation to getContext; disabling drops the
   * context only if it is the 2d kind, then clears the bitmap and fires bitmapChanged.
   */
  public void setG2DEnabled(boolean enabled) {
    if(enabled != this.g2dEnabled) {
      this.g2dEnabled = enabled;
      if(!enabled && context instanceof CanvasContext) {
        context.clear();
        context = null;
        bitmap.clear();
        fireBitmapChanged();
      }
    }
  }
  
  public final boolean isG2DEnabled() {
    return g2dEnabled;
  }
  
  /**
   * Mirrors setG2DEnabled for WebGL contexts.
   */
  public void setWebGLEnabled(boolean enabled) {
    if(enabled != this.webGLEnabled) {
      this.webGLEnabled = enabled;
      if(!enabled && context instanceof WebGLContext) {
        context.clear();
        context = null;
        bitmap.clear();
        fireBitmapChanged();
      }
    }
  }
  
  public final boolean isWebGLEnabled() {
    return webGLEnabled;
  }
  
  /**
   * Returns null for a null or unknown identifier or for a disabled kind; an existing context is
   * returned without checking which kind it is.
   */
  public Object getContext(String contextId, Object... args) {
    if(contextId != null) {
      if(contextId.equals(CONTEXT_2D)) {
        if(g2dEnabled) {
          if(context == null) {
            context = new CanvasContext(this);
            // The hook runs once per created context, before the context is returned.
            configureCanvasContext(contextId, context);
          }
          return context;
        }
      } else if(contextId.equals(CONTEXT_WEBGL)) {
        if(webGLEnabled) {
          if(context == null) {
            context = new WebGLContext(this);
            configureCanvasContext(contextId, context);
          }
          return context;
        }
      }
    }
    return null;
  }
  
  /**
   * Subclasses may override this method to configure a newly created context.
   */
  protected void configureCanvasContext(String newContextId, PropertyStore newContext) {
    // Do nothing
  }
  
  /**
   * Null is ignored and duplicates are kept, so a listener added twice is notified twice.
   */
  public void addCanvasListener(CanvasListener listener) {
  	if(listener != null) {
  		if(listeners == null) {
  			listeners = new ArrayList<>(4);
  		}
  		listeners.add(listener);
  	}
  }
  
  /**
   * Removes one occurrence; the list is released once it is empty.
   */
  public void removeCanvasListener(CanvasListener listener) {
  	if(listener != null && listeners != null) {
  		listeners.remove(listener);
  		if(listeners.isEmpty()) {
  			listeners = null;
  		}
  	}
  }
  
  public final void fireBitmapChanged() {
  	if(listeners != null) {
  		int size = listeners.size();
  		for(int i = 0; i < size; i++) {
  			listeners.get(i).bitmapChanged();
  		}
  	}
  }

  public final void fireScrollRectToVisible(Rectangle rect) {
  	if(listeners != null) {
  		int size = listeners.size();
  		for(int i = 0; i < size; i++) {
  			listeners.get(i).scrollRectToVisible(rect);
  		}
  	}
  }

}
