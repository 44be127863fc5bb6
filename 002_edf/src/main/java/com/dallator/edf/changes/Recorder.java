package com.dallator.edf.changes;

import java.util.Date;

/**
 * Provides the recording state, author, initials and date for tracking changes.
 */
public interface Recorder {
  
  /**
   * Find out if recoding is enabled or not.
   *
   * @return Recording is enabled or not.
   */
  public boolean isEnabled();
  
  /**
   * Get author.
   *
   * @return Author..
   */
  public String getAuthor();
  
  /**
   * Get initials.
   *
   * @return Initials.
   */
  public String getInitials();
  
  /**
   * Get date.
   *
   * @return Recording date.
   */
  public Date getDate();
  
}
