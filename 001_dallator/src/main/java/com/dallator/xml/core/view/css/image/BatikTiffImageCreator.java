package com.dallator.xml.core.view.css.image;

import com.dallator.xml.core.view.css.ViewRoot;

import java.io.ByteArrayInputStream;
import java.net.URL;

import org.apache.batik.ext.awt.image.codec.tiff.TIFFImage;
import org.apache.batik.ext.awt.image.codec.util.MemoryCacheSeekableStream;

/**
 * An image creator which loads Tiff images.
 * Requires Batik in an appropriate version to be available.
 * This class loads TIFFs utilizing the Batik TIFFImage class.
 */
public class BatikTiffImageCreator implements ImageCreator {

  public Image createImage(URL absoluteURL, byte[] data, ViewRoot viewRoot) {
    try {
      // Decodes image index 0, the first page of a multi-page TIFF, with default decode
      // parameters.
      TIFFImage batikImage = new TIFFImage(new MemoryCacheSeekableStream(new ByteArrayInputStream(data)), null, 0);
      return new TiffBatikImg(batikImage);
    } catch (Exception ex) {
      return null;
    }
  }

}
