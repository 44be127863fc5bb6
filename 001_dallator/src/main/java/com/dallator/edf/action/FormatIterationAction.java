/*
 * Runs a FormattingOperation when the action fires, with a fixed Format and FormatIterator. init
 * hands the operation the editor kit and the format and may register an enabled-state requirement
 * built from the element list, format selector, iterator and filter. release clears all of these
 * before the parent is released. Errors in init, release and execution are printed, not rethrown.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatFilter;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatSelector;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

public class FormatIterationAction extends DefaultXMLAction {

  private FormattingOperation formatting;
  
  private Format format;
  private FormatIterator formatIterator;
  private ElementList elementList;
  
  /**
   * Created in init only when a filter is set and no requirement exists yet, and removed and
   * cleared in release.
   */
  private EnabledStateRequirement enabledRequirement;
  private FormatFilter formatFilter;
  

  public FormatIterationAction(String name,
                              boolean canUndo,
                              XMLEditorKit kit,
                              String actionCommandKey,                              
                              FormattingOperation formatting,
                              Format format,
                              FormatIterator formatIterator,
                              int alternateMnemonic) {
                                
    // This constructor leaves elementList null and does not pass the iterator or the list to the
    // operation; init passes the iterator, setFormattingOperation both.
    super(name, canUndo, kit, actionCommandKey, alternateMnemonic);
    
    this.formatting = formatting;
    this.format = format;
    this.formatIterator = formatIterator;

    
  }



  public FormatIterationAction(String name,
                              boolean canUndo,
                              XMLEditorKit kit,
                              String actionCommandKey,                              
                              Format format,
                              FormatIterator formatIterator,
                              FormattingOperation formatting,
                              ElementList elementList) {
                                
    // This form always uses VK_RIGHT as the mnemonic and wires the list and iterator into the
    // operation right away.
    super(name, canUndo, kit, actionCommandKey, KeyEvent.VK_RIGHT);
    
    this.format = format;
    this.formatIterator = formatIterator;
    
    this.formatting = formatting;
    this.elementList = elementList;
    
    formatting.setElementList(elementList);
    formatting.setFormatIterator(formatIterator);
  }
  
  
  
  
  /**
   * Pushes the current editor kit, format, iterator and element list into the new operation so it
   * can run without another init; a null operation is simply stored.
   */
  public void setFormattingOperation(FormattingOperation formatting) {
    this.formatting = formatting;
    if (this.formatting != null) {
      this.formatting.setEditorKit(getEditorKit());
      this.formatting.setFormat(getFormat());
      this.formatting.setFormatIterator(getFormatIterator());
      this.formatting.setElementList(elementList);
    }
  }
  public FormattingOperation getFormatting() {
    return formatting;
  }


  public ElementList getElementList() {
    return elementList;
  }


  public Format getFormat() {
    return format;
  }
  

  public FormatIterator getFormatIterator() {
    return formatIterator;
  }
  
  


  protected void init() {
    super.init();
    try {
      // The kit and format are supplied on each init and cleared on release, so the operation
      // holds them only while the action is active.
      formatting.setEditorKit(getEditorKit());
      formatting.setFormat(getFormat());
      formatting.setFormatIterator(getFormatIterator());
      
      // The null check on the requirement stops a second init from adding a duplicate requirement.
      if (formatFilter != null && enabledRequirement == null) {
        enabledRequirement = new EnabledStateRequirement();
        enabledRequirement.setElementList(getElementList());
        enabledRequirement.setFormatSelector(getFormat().getFormatSelector());
        enabledRequirement.setFormatIterator(getFormatIterator());
        enabledRequirement.setFormatFilter(formatFilter); 
        addEnabledStateRequirement(enabledRequirement);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  protected void release() {
    try {
      // Cleared before super.release so the operation and the requirement hold no editor
      // references once the action is released.
      formatting.setEditorKit((XMLEditorKit) null);
      formatting.setFormat((Format) null);
      if (enabledRequirement != null) {
        removeEnabledStateRequirement(enabledRequirement);
        enabledRequirement.setElementList((ElementList) null);
        enabledRequirement.setFormatSelector((FormatSelector) null);
        enabledRequirement.setFormatIterator((FormatIterator) null);
        enabledRequirement.setFormatFilter((FormatFilter)null);
        enabledRequirement = null;
      }

    } catch (Throwable t) {
      t.printStackTrace();
    }
    super.release();
  }


  


  protected void actionPerformedImpl(ActionEvent e) {
    // Does nothing when no editor kit is attached, such as before init.
    if (getEditorKit() != null) {

      try {
        formatting.execute();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

}
