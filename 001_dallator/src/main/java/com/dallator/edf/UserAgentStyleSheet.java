/*
 * Keeps a CSS style sheet loaded from a URL registered as a user agent style sheet on the
 * component's styled document while the component's view is open. A listener attached to the
 * component loads the sheet from url before each view initialization and drops it after the view
 * closes. setStyleSheet swaps the registration and fires a property change. Changing the URL only
 * fires a property change, so a new address takes effect at the next view initialization.
 */
package com.dallator.edf;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.util.ResourceToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanObject;

import java.net.URL;

public class UserAgentStyleSheet
	extends BeanObject
{
  
	public static final String URL_PROPERTY_NAME = "url";
  public static final String STYLE_SHEET_PROPERTY_NAME = "styleSheet";

  private JXMLComponent component;
  private ComponentDocumentListener documentListener;
  URL url;
  private CSSStyleSheetImpl styleSheet;
  
  public UserAgentStyleSheet(JXMLComponent component)
  {
  	setComponent(component);
  }
  
  public UserAgentStyleSheet(JXMLComponent component, URL url)
  {
  	setComponent(component);
  	setURL(url);
  }
  
  private void setComponent(JXMLComponent component)
  {
  	// Moving to another component first detaches the listener from the old one, so only the
  	// current component drives loading.
  	if (!SystemToolkit.objectEquals(component, this.component))
    {
    	JXMLComponent oldComponent = this.component;
      this.component = component;
      if (oldComponent != null)
      {
      	oldComponent.removeDocumentListener(documentListener);
        documentListener = null;
      }
      if (component != null)
      {
      	documentListener = new ComponentDocumentListener();
      	component.addDocumentListener(documentListener);
      }
    } 
  }
  
  public JXMLComponent getComponent()
  {
  	return component;
  }
  
  public void setURL(URL url)
  {
  	if (!SystemToolkit.objectEquals(url, this.url))
    {
	  	URL oldURL = this.url;
  		this.url = url;
      firePropertyChange(URL_PROPERTY_NAME, oldURL, this.url);
    }
  }
  
  public URL getURL()
  {
  	return url;
  }
  
  final void setStyleSheet(CSSStyleSheetImpl styleSheetImpl)
  {
  	if (!SystemToolkit.objectEquals(styleSheetImpl, styleSheet))
    {
    	CSSStyleSheetImpl oldStyleSheet = styleSheet;
    	styleSheet = styleSheetImpl;
      // The old sheet is removed before the new one is added, so the document never holds both.
      // This requires component to be non-null whenever the sheet changes.
      if (oldStyleSheet != null)
				component.getStyledDocument().removeUserAgentStyleSheet(oldStyleSheet);
      if (styleSheetImpl != null)
      	component.getStyledDocument().addUserAgentStyleSheet(styleSheetImpl);
  	  firePropertyChange(STYLE_SHEET_PROPERTY_NAME, oldStyleSheet, styleSheet);
    }
  }

  public CSSStyleSheetImpl getStyleSheet()
  {
  	return styleSheet;
  }
  
  final class ComponentDocumentListener
  	implements DocumentListener
  {
  	public void preViewInitialization()
    {
    	try
      {
        // If loading throws, setStyleSheet is not reached and the previous sheet stays registered;
        // the error is only printed.
        setStyleSheet((CSSStyleSheetImpl)ResourceToolkit.getCSSStyleSheet(url));
      }
      catch (Throwable t)
      {
      	t.printStackTrace();
      }
    }
    
    public void afterViewInitialization() {}
    
    public void preViewClosing() {}
    
    public void afterViewClosing()
    {
    	try
      {
        setStyleSheet(null);
      }
      catch (Throwable t)
      {
      	t.printStackTrace();
      }
    }
    
  }

}
