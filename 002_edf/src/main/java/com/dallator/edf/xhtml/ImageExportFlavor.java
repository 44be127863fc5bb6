/*
 * Exports the current selection as a java.awt.Image. Each selected range is scanned for its first
 * HTML image element, and that element's laid-out box is looked up in the component's view. If the
 * box renders an image replaced element backed by a Java image, that image is returned. Before
 * returning, unwrapEmbeddedImage uses reflection to reach raw bytes held inside the Java image.
 * When those bytes start with the expected leading values, it decodes them again with ImageIO;
 * otherwise the Java image is returned as it is.
 */
package com.dallator.edf.xhtml;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.transfer.ExportFlavor;
import com.dallator.edf.transfer.ExportParam;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.RangeIterator;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.formatter.ReplacedElementObjectFormatter;
import com.dallator.xml.core.view.css.image.ImageImpl;
import com.dallator.xml.core.view.css.image.JavaImg;
import com.dallator.xml.replacedElements.ImageReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLImageElement;

public class ImageExportFlavor extends ExportFlavor {

  private static final String               mimeType          = "image/x-java-image";
  private static final String               classParamSuffix  = "; class=java.awt.Image";
  /**
   * The full type with the representation-class parameter goes to the superclass first and the
   * bare mimeType second, e.g. image/x-java-image; class=java.awt.Image.
   */
  private static final String               mimeTypeWithClass =
                                                                  mimeType
                                                                      + classParamSuffix;

  public ImageExportFlavor(String displayName) {
    super(
        displayName,
        mimeTypeWithClass,
        mimeType,
        "exports the current selection as an image" //$NON-NLS-1$
        );
  }

  /**
   * Returns the first image found across the ranges, in range order. Within a range only the first
   * HTMLImageElement is tried, and if it yields no image the next range is searched. Null or empty
   * ranges, no match, or any Throwable (which is printed) all give null.
   */
  @Override
  public Object transformDocumentRanges(ExportParam exportParam) {
    try {
      JXMLComponent component = exportParam.getComponent();
      BoundaryContainer[] ranges = exportParam.getRanges();

      if (ranges != null && ranges.length > 0) {
        // traverse all ranges
        for (int i = 0; i < ranges.length; i++) {
          // find image tag
          RangeIterator rangeIterator = new RangeIterator(ranges[i]);
          Node node = rangeIterator.getNode();
          // Advances until an image element is reached, or until the iterator returns null at the
          // end of the range.
          while (node != null && !(node instanceof HTMLImageElement)) {
            node = rangeIterator.next();
          }

          if (node != null) {
            Image javaImage = findImageForNode(node, component);
            if (javaImage != null) {
              return javaImage;
            }
          }
        }
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
    return null;
  }

  private Image findImageForNode(Node node, JXMLComponent component) {

    // Maps the DOM node to its box in the component's view tree. The formatter cast below is
    // reached only for boxes that report replaced-element content.
    BoxView box =
        component.getViewRoot().getNodeMap().getBoxView(node, 1);
    if (box != null && box.isReplacedElement()
        && box.isContentReplacedElementContent()) {

      ReplacedElement replacedElement =
          ((ReplacedElementObjectFormatter) box.getFormatter())
              .getReplacedElement();
      if (replacedElement instanceof ImageReplacedElement) {
        com.dallator.xml.core.view.css.image.Image image =
            ((ImageReplacedElement) replacedElement).getImage();
        // An ImageImpl is unwrapped one level so the JavaImg check sees the image it wraps; any
        // other image type falls through and yields null.
        if (image instanceof ImageImpl) {
          image =
              ((ImageImpl) image)
                  .getInternalImage();
        }

        if (image instanceof JavaImg) {

          return unwrapEmbeddedImage(((JavaImg) image).getJavaImage());

        }
      }
    }

    return null;
  }

  /**
   * Returns img unless the reflective path succeeds: first the declared field source of img's own
   * class, then the declared field imagedata on that object. getDeclaredField does not search
   * superclasses. Each lookup or access failure is swallowed and leaves img as it was.
   */
  private Image unwrapEmbeddedImage(Image img) {
    // get the embedded gif img data from the Java image
    Field sourceField = null;
    try {
      sourceField = img.getClass().getDeclaredField("source"); //$NON-NLS-1$
    } catch (SecurityException e1) {
      // ignore
    } catch (NoSuchFieldException e) {
      // ignore
    }
    if (sourceField != null) {
      sourceField.setAccessible(true);
      Object sourceObj = null;
      try {
        sourceObj = sourceField.get(img);
      } catch (IllegalArgumentException e) {
        // ignore
      } catch (IllegalAccessException e) {
        // ignore
      }
      if (sourceObj != null) {
        Field dataField = null;
        try {
          dataField =
              sourceObj.getClass().getDeclaredField("imagedata"); //$NON-NLS-1$
        } catch (SecurityException e) {
          // ignore
        } catch (NoSuchFieldException e) {
          // ignore
        }
        if (dataField != null) {
          dataField.setAccessible(true);
          Object dataObj = null;
          try {
            dataObj = dataField.get(sourceObj);
          } catch (IllegalArgumentException e) {
            // ignore
          } catch (IllegalAccessException e) {
            // ignore
          }

          // check if the retrieved data is an actual gif:
          if (dataObj instanceof byte[]) {
            byte[] data = (byte[]) dataObj;
            // Needs at least four bytes that match four fixed leading values; shorter arrays or
            // other prefixes keep the original image.
            if (data.length > 3 && data[0] == 71 && data[1] == 73
                && data[2] == 70 && data[3] == 56) {
              // use ImageIO to load the gif data directly
              try {
                // Decodes the raw bytes into a fresh image instead of returning the Java image
                // object.
                img = ImageIO.read(new ByteArrayInputStream(data));
              } catch (IOException e) {
                // use original image
              }

            }
          }
        }
      }
    }

    return img;
  }

}
