package com.dallator.xml.core.view.css.image;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.FunctionImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.gradients.GradientDescriptor;
import com.dallator.xml.core.view.css.gradients.LinearGradientDescriptor;
import com.dallator.xml.core.view.css.gradients.LinearGradientParser;
import com.dallator.xml.core.view.css.gradients.RadialGradientDescriptor;
import com.dallator.xml.core.view.css.gradients.RadialGradientParser;

import java.net.MalformedURLException;

/**
 * A factory which is able to create ImageWrappers
 * and gradient descriptors.
 */
public class ImageFactory {


  private final ViewRoot viewRoot;

  /**
   * Creates a factory for the specified ViewRoot.
   * @param viewRoot The ViewRoot for which to create ImageWrappers.
   */
  public ImageFactory(ViewRoot viewRoot) {
    this.viewRoot = viewRoot;
  }

  /**
   * Loads the image descriptor if the image is loadable.
   * @param boxData The BoxData where the image value is
   * found and to which the change might be applied
   * @param oldImg The ImageWrapper which was previously
   * in use.
   * @param value The image value to load (plain or a CSS-function
   * referencing an image)
   * @param loadInBackground The same value as for
   * {@link ImageWrapper#load(CSSValueImpl, boolean)}
   * @param styleIdentifier The style identifier for logging purpose
   */
  public ImageWrapper updateImage(BoxView boxData, ImageWrapper oldImg, CSSValueImpl value,
      boolean loadInBackground, int styleIdentifier) {
    // Plain values that are neither a loadable destination nor a function clear the image: any
    // previous wrapper is unregistered and null is returned.
    if (value.isLoadableDestination() || value.getFunctionValue() != null) {
      try {
        if (oldImg == null) {
          oldImg = new ImageWrapper(boxData, styleIdentifier);
        } else {
          // An existing wrapper is unregistered before it is reused, so it does not stay attached
          // to its former resource while it loads the new one.
          oldImg.unregister();
        }
        oldImg.load(value, loadInBackground);
        // An image that yields nothing after loading is reported as null. A reused wrapper is not
        // unregistered on this path.
        if (oldImg.getImage() == null) {
          return null;
        }
        return oldImg;
      } catch (MalformedURLException ex) {
        viewRoot.getLog().resourceWarning("Image URL %%url%% is invalid", value.toString(), ex );
      }
    }
    if (oldImg != null) {
      oldImg.unregister();
    }
    return null;
  }
  
  public GradientDescriptor createGradient(BoxView boxData, CSSValueImpl style) {
	  if(style!=null) {
		  FunctionImpl funcVal = style.getFunctionValue();
		  // A gradient function with no arguments is not recognised and yields null.
		  if(funcVal!=null && funcVal.getLength()>0) {
              String funcName = funcVal.getFunctionName();
              if(funcName!=null) {
                 if(funcName.equalsIgnoreCase("-ro-linear-gradient")) {
                	 return createLinearGradient(boxData, funcVal, false);
                 } else if(funcName.equalsIgnoreCase("-ro-radial-gradient")) { 
            	     return createRadialGradient(boxData, funcVal, false);
                 } else if(funcName.equalsIgnoreCase("-ro-repeating-linear-gradient")) {
                	 return createLinearGradient(boxData, funcVal, true);
                 } else if(funcName.equalsIgnoreCase("-ro-repeating-radial-gradient")) { 
            	     return createRadialGradient(boxData, funcVal, true);
                 }
              }
		  }
	  }
	  return null;
  }
  
  private LinearGradientDescriptor createLinearGradient(BoxView boxData, FunctionImpl funcVal, boolean repeat) {
	  CSSValueImpl[] values = toValueArray(funcVal);
	  if(values!=null) {
		  LinearGradientDescriptor gradient = new LinearGradientDescriptor();
		  gradient.setRepeat(repeat);
		  LinearGradientParser parser = new LinearGradientParser(values, boxData, gradient);
		  // The gradient is accepted only if the parser consumed at least one value starting at
		  // index 0. Otherwise null is returned and the descriptor is discarded.
		  if(parser.parseLinearGradient(0)>0) {
			 return gradient;
		  }
	  }
	  return null;
  }
  
  private RadialGradientDescriptor createRadialGradient(BoxView boxData, FunctionImpl funcVal, boolean repeat) {
	  CSSValueImpl[] values = toValueArray(funcVal);
	  if(values!=null) {
		  RadialGradientDescriptor gradient = new RadialGradientDescriptor();
		  gradient.setRepeat(repeat);
		  RadialGradientParser parser = new RadialGradientParser(values, boxData, gradient);
		  if(parser.parseRadialGradient(0)>0) {
			  return gradient;
		  }
	  }
	  return null;
  }
  
  private CSSValueImpl[] toValueArray(FunctionImpl funcVal) {
	  if(funcVal!=null) {
		  int numVal = funcVal.getLength();
		  if(numVal>0) {
			  CSSValueImpl[] res = new CSSValueImpl[numVal];
			  for(int i=0; i<numVal; i++) {
				  res[i]=(CSSValueImpl)funcVal.item(i);
			  }
			  return res;
		  }
	  }
	  return null;
  }

}
