package com.dallator.edf.changes;

import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanObject;

import java.util.Date;

/**
 * Default implementation of the Recorder interface.
 * This recorder stores a boolean value to decide if changes should be recorded or not,
 * together with author, initials and an optional recording date.
 */
public class DefaultRecorder
  extends BeanObject
  implements Recorder {
  //
  // C L A S S   C O N S T A N T S
  //
  
  /**
   * Fired when "enabled" property has changed.
   */
  public static final String ENABLED_PROPERTY_NAME = "enabled";
  
  /**
   * Fired when "author" property has changed.
   */
  public static final String AUTHOR_PROPERTY_NAME = "author";
  
  /**
   * Fired when "initials" property has changed.
   */
  public static final String INITIALS_PROPERTY_NAME = "initials";
  
  /**
   * Fired when "date" property has changed.
   */
  public static final String DATE_PROPERTY_NAME = "date";
  
  
  //
  // I N S T A N C E   V A R I A B L E S
  //
  
  /**
   * Enable/disable recording.
   */
  private boolean enabled;
  
  /**
   *  Author.
   */
  private String author;
  
  /** 
   * Initials.
   */
  private String initials;
  
  /**
   * Recording date.
   */
  private Date date;
  
  
  //
  // C O N S T R U C T O R S
  //
  
  /**
   * Creates a DefaultRecorder instance with enabled set to false.
   */
  public DefaultRecorder() {
    this(false);
  }

  /**
   * Creates a DefaultRecorder instance with enabled set to given value.
   *
   * @param enabled
   *        Value for enabled property.
   */
  public DefaultRecorder(boolean enabled) {
    super();
    setEnabled(enabled);
    // The author is set first because the initials are derived from it.
    setAuthorToSystemUserName();
    setInitialsByAuthor();
  }

  /**
   * Creates a DefaultRecorder instance with enabled set to given value.
   *
   * @param enabled
   *        Value for enabled property.
   * @param author
   *        Value for author property.
   * @param initials
   *        Value for initials property.
   */
  public DefaultRecorder(boolean enabled, String author, String initials) {
    super();
    setEnabled(enabled);
    setAuthor(author);
    setInitials(initials);
  }

  
  //
  // P R O P E R T Y   H A N D L I N G
  //
  
  public void setEnabled(boolean enabled) {
    // Fires an event only on an actual change of value.
    if (enabled != this.enabled) {
      boolean oldValue = this.enabled;
      this.enabled = enabled;
      firePropertyChange(ENABLED_PROPERTY_NAME, oldValue, enabled);
    }
  }
  public boolean isEnabled() {
    return enabled;
  }

  public void setAuthor(String author) {
    // Null-tolerant comparison, so changing to or from null also fires an event.
    if (!SystemToolkit.objectEquals(author, this.author)) {
      String oldValue = this.author;
      this.author = author;
      firePropertyChange(AUTHOR_PROPERTY_NAME, oldValue, author);
    }
  }
  public void setAuthorToSystemUserName() {
    setAuthor(SystemToolkit.getUserName());
  }
  public String getAuthor() {
    return author;
  }

  public void setInitials(String initials) {
    if (!SystemToolkit.objectEquals(initials, this.initials)) {
      String oldValue = this.initials;
      this.initials = initials;
      firePropertyChange(INITIALS_PROPERTY_NAME, oldValue, initials);
    }
  }
  public void setInitialsByAuthor() {
    setInitials(SystemToolkit.getUserInitials(getAuthor()));
  }
  public String getInitials() {
    return initials;
  }

  public void setDate(Date date) {
    if (!SystemToolkit.objectEquals(date, this.date)) {
      Date oldValue = this.date;
      this.date = date;
      firePropertyChange(DATE_PROPERTY_NAME, oldValue, date);
    }
  }
  public Date getDate() {
    // Without a fixed date, each call returns the current time, so two calls can differ.
    if (date != null)
      return date;
    else
      return new Date();
  }

}
