/*
 * Turns a BufferedImage into a base64 data URL through ImageIO. The requested MIME type is
 * lowercased and replaced by image/png unless ImageIO has a writer for it. The first writer for
 * that type encodes the image. JPEG and BMP are encoded after dropping alpha, and JPEG accepts an
 * optional quality argument.
 */
package com.dallator.canvas.impl;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.codec.binary.Base64;

final class DataUrlEncoder {
	
	public DataUrlEncoder() {
	}

  /**
   * Returns "data:<type>;base64,<data>", or null when no bytes were produced, for instance when no
   * writer is found.
   */
  public String encode(BufferedImage image, String mimeType, Object[] args) {
  	mimeType = normalizeMimeType(mimeType);
  	byte[] bytes = encodeToBytes(image, mimeType, args);
  	if(bytes != null && bytes.length > 0) {
  		String encoded = Base64.encodeBase64String(bytes);
  		if(encoded != null && encoded.length() > 0) {
  			return "data:" + mimeType + ";base64," + encoded;
  		}
  	}
  	return null;
  }
  
  /**
   * Null or unsupported types become image/png; "IMAGE/JPEG" becomes "image/jpeg" if a JPEG writer
   * is registered.
   */
  private String normalizeMimeType(String mimeType) {
  	if(mimeType != null) {
  		mimeType = mimeType.toLowerCase();
  		String[] supported = ImageIO.getWriterMIMETypes();
    	for(int i = 0; i < supported.length; i++) {
    		if(mimeType.equals(supported[i])) {
    			return mimeType;
    		}
    	}
  	}
  	return "image/png";
  }
  
  /**
   * With no writer the stream stays empty and an empty array is returned; I/O failures are
   * rethrown unchecked.
   */
  private byte[] encodeToBytes(BufferedImage image, String mimeType, Object[] args) {
  	try {
	  	ByteArrayOutputStream out = new ByteArrayOutputStream();
	  	ImageOutputStream imageOut = ImageIO.createImageOutputStream(out);
	  	try {
		  	ImageWriter writer = findWriter(mimeType);
		  	if(writer != null) {
		  		try {
		  			writer.setOutput(imageOut);
		  			writer.write(null, toIioImage(image, mimeType), getWriteParam(writer, mimeType, args));
		  		} finally {
		  			// Disposing and flushing before close makes sure every written byte reaches
		  			// the byte array before it is read.
		  			writer.dispose();
		  			imageOut.flush();
		  		}
		  	}
	  	} finally {
	  		imageOut.close();
	  	}
	  	return out.toByteArray();
  	} catch(IOException e) {
  		throw new RuntimeException(e);
  	}
  }
  
  private ImageWriter findWriter(String mimeType) {
  	// Only the first registered writer is used.
  	Iterator itr = ImageIO.getImageWritersByMIMEType(mimeType);
  	if(itr != null && itr.hasNext()) {
  		return (ImageWriter)itr.next();
  	} else {
  		return null;
  	}
  }
  
  private IIOImage toIioImage(BufferedImage image, String mimeType) {
  	if(mimeType.equals("image/bmp") || mimeType.equals("image/jpeg")) {
  		// These formats do not support transparency, so the alpha channel
  		// is dropped by drawing into an RGB image
			BufferedImage converted = new BufferedImage(image.getWidth(), image
					.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = converted.createGraphics();
			// The RGB image starts black, so transparent source pixels end up black after drawing.
			g.drawImage(image, null, null);
			g.dispose();
			return new IIOImage(converted, null, null);
  	} else {
  		return new IIOImage(image, null, null);
  	}
  }
  
  private ImageWriteParam getWriteParam(ImageWriter writer, String mimeType, Object...args) {
    if(mimeType.equals("image/jpeg")) {
      return getJpegWriteParam(writer, args);
    } else {
    	// default settings are used for other mime types
    	return null;
    }
  }
  
  private ImageWriteParam getJpegWriteParam(ImageWriter writer, Object...args) {
    // Quality is read only when exactly one argument is given and it is a Double: 0.8 gives
    // compression quality 0.8f, while an Integer or a String is ignored.
    if(args != null && args.length == 1 && args[0] instanceof Double) {
      double quality = ((Double)args[0]).doubleValue();
      // Only valid quality values are between 0 and 1. Values outside this range
      // are ignored. In this case null is returned which means that
      // default write params are used
      if(quality >= 0 && quality <= 1) {
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality((float)quality);
        return param;
      }
    }
    return null;
  }
  
}
