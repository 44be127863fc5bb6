package com.dallator.edf.comments;

import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.RangeRelation;
import com.dallator.util.dom.Section;
import com.dallator.util.dom.SectionHandler;
import com.dallator.util.dom.SectionHandlerList;

public class CommentCollectorConfig {

  /*=== class constants ===================================================*/

  /**
   * No return type defined; the default return type is used.
   */
  public static final int RETURN_TYPE_UNDEFINED = 0;

  /**
   * Return the comment sections.
   */
  public static final int RETURN_TYPE_SECTION = 1;

  /**
   * Return the start nodes of the comment sections.
   */
  public static final int RETURN_TYPE_SECTION_START_NODE = 2;

  /**
   * Return the end nodes of the comment sections.
   */
  public static final int RETURN_TYPE_SECTION_END_NODE = 3;

  /**
   * Return the start and end nodes of the comment sections.
   */
  public static final int RETURN_TYPE_SECTION_NODES = 4;

  /**
   * Return the authors of the comments.
   */
  public static final int RETURN_TYPE_AUTHOR = 5;

  /**
   * Return the dates of the comments.
   */
  public static final int RETURN_TYPE_DATE = 6;

  /**
   * Return the texts of the comments.
   */
  public static final int RETURN_TYPE_TEXT = 7;

  /*=== members ===========================================================*/

  private RangeRelation rangeRelation = RangeRelation.INTERSECTION;

  private int returnType = RETURN_TYPE_UNDEFINED;

  private SectionHandlerList commentFilters;


  /*=== construction ======================================================*/

  /**
   * Create a CommentCollectorConfig instance with default values.
   */
  public CommentCollectorConfig() {
  }

  /**
   * Filters are copied by reference into a new list, so the copy shares filter objects with the
   * source.
   */
  public CommentCollectorConfig( CommentCollectorConfig src ) {
    setRangeRelation( src.getRangeRelation() );
    setReturnType( src.getReturnType() );
    int filterCount = src.getCommentFilterCount();
    for( int i = 0; i < filterCount; i++ ) {
      addCommentFilter( src.getCommentFilter( i ) );
    }
  }


  /*=== properties ========================================================*/

  /**
   * Set the range relation used to match comments against the collection range.
   *
   * @param rangeRelation The new range relation for comment collection.
   */
  public final void setRangeRelation( RangeRelation rangeRelation ) {
    this.rangeRelation = rangeRelation;
  }

  /**
   * Return the range relation used to match comments against the collection range.
   *
   * @return The range relation used for the collection.
   */
  public final RangeRelation getRangeRelation() {
    return rangeRelation;
  }

  /**
   * Set the type of result values.
   * @param returnType
   * @throws IllegalArgumentException if an undefined type was used.
   */
  public final void setReturnType( int returnType ) {
    // Accepts only 0 through 7, the RETURN_TYPE_ constants; an undefined type 0 may be stored.
    if( returnType < RETURN_TYPE_UNDEFINED || returnType > RETURN_TYPE_TEXT ) {
      throw new IllegalArgumentException( "Invalid return type: " + returnType );
    }
    this.returnType = returnType;
  }

  /**
   * Return the type of arguments that will be returned.
   * The return value should match one of this class's RETURN_TYPE_ constants.
   *
   * @return The current return type.
   */
  public final int getReturnType() {
    return returnType;
  }

  /**
   * Add a new SectionFilter to the list of filters.
   * A SectionFilter may accept or reject a given section.
   * If at least one filter accepts a section, this section
   * will not be included in the result list.
   *
   * @param commentFilter The SectionFilter to be added.
   * @return true, if the filter could be added to the list of filters.
   */
  public final boolean addCommentFilter( SectionHandler commentFilter ) {
    // Null filters are rejected and the list is created only on first add.
    if( commentFilter != null ) {
      if( commentFilters == null ) {
        commentFilters = new SectionHandlerList();
      }
      return commentFilters.add( commentFilter );
    }
    return false;
  }

  /**
   * Remove an already added comment-filter from the list of filters.
   *
   * @param commentFilter The SectionFilter to be removed.
   * @return true, if the filter could be removed from the list of filters.
   */
  public final boolean removeCommentFilter( SectionHandler commentFilter ) {
    if( commentFilters != null ) {
      return commentFilters.remove( commentFilter );
    }
    return false;
  }

  /**
   * Remove all previously added SectionFilter.
   *
   * @return true, if successful.
   */
  public final boolean removeAllCommentFilters() {
    if( commentFilters != null ) {
      return commentFilters.removeAll();
    }
    return false;
  }

  /**
   * Return the number of registered CommentFilters.
   *
   * @return The number of CommentFilters.
   */
  public final int getCommentFilterCount() {
    if( commentFilters != null ) {
      return commentFilters.getSize();
    }
    return 0;
  }

  /** Return a specified CommentFilter from this CommentCollectorConfig instance.
   */
  public final SectionHandler getCommentFilter( int index ) {
    if( commentFilters != null ) {
      return commentFilters.get( index );
    }
    return null;
  }

  /**
   * Apply all registered CommentFilter objects to the passed in comment section
   * and return the combined result.
   *
   * @param comment The comment to test against all registered filters.
   * @return true, if the section is filtered out of the collection.
   */
  public final boolean filterComment( Section comment ) {
    if( commentFilters != null ) {
      // The filter list decides the combined result; true means the comment is left out of the
      // collection.
      return commentFilters.handleSection( comment );
    }
    return false;
  }


  /*=== methods ===========================================================*/

  /**
   * Override equals.
   */
  @Override
  public boolean equals( Object obj ) {
    if( obj == this ) {
      return true;
    }
    if( obj instanceof CommentCollectorConfig ) {
      CommentCollectorConfig ft = (CommentCollectorConfig) obj;
      return ft.returnType == returnType
             && SystemToolkit.objectEquals( ft.rangeRelation, rangeRelation )
             && SystemToolkit.objectEquals( ft.commentFilters, commentFilters );
    } else {
      return false;
    }
  }

  /**
   * Override hashCode
   */
  @Override
  public int hashCode() {
    // Return type scaled by 9371 keeps types apart, for example type 2 contributes 18742 before
    // the relation and filter hashes are added.
    int result = returnType * 9371;
    if( rangeRelation != null ) {
      result += rangeRelation.hashCode();
    }
    if( commentFilters != null ) {
      result += commentFilters.hashCode();
    }
    return result;
  }

  /**
   * Override clone
   */
  @Override
  public Object clone() {
    // Clones via the copy constructor, so filter objects are shared, not copied.
    return new CommentCollectorConfig( this );
  }

  /**
   * Override toString
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append( SystemToolkit.getSimpleClassName( getClass() ) );
    sb.append( "[rangeRelation=\"" );
    sb.append( rangeRelation );
    sb.append( "\",returnType=\"" );
    sb.append( returnTypeName( returnType ) );
    sb.append( "\",commentFilter=" );
    // An empty filter list prints nothing after the equals sign.
    if( commentFilters != null && commentFilters.getSize() > 0 ) {
      sb.append( commentFilters.toString() );
    }
    sb.append( "]" );
    return sb.toString();
  }


  /*=== static methods ====================================================*/

  /**
   * Create a default CollectorConfig instance.
   * @return A new CommentCollectorConfig instance with default values.
   */
  public static CommentCollectorConfig createDefaultConfig() {
    CommentCollectorConfig result = new CommentCollectorConfig();
    // Sections are the default return type used when a collector config leaves it undefined.
    result.setReturnType( RETURN_TYPE_SECTION );
    return result;
  }

  /**
   * Create a new CollectorConfig with a specified return type.
   *
   * @param returnType
   * @return The new CollectorConfig instance.
   */
  public static CommentCollectorConfig createReturnTypeConfig( int returnType ) {
    CommentCollectorConfig result = new CommentCollectorConfig();
    result.setReturnType( returnType );
    return result;
  }

  /**
   * Return a String representation for a specified return type.
   */
  private static final String returnTypeName( int returnType ) {
    switch( returnType ) {
      case RETURN_TYPE_UNDEFINED:
        return "UNDEFINED";
      case RETURN_TYPE_SECTION:
        return "SECTION";
      case RETURN_TYPE_SECTION_START_NODE:
        return "SECTION_START_NODE";
      case RETURN_TYPE_SECTION_END_NODE:
        return "SECTION_END_NODE";
      case RETURN_TYPE_SECTION_NODES:
        return "SECTION_NODES";
      case RETURN_TYPE_AUTHOR:
        return "AUTHOR";
      case RETURN_TYPE_DATE:
        return "DATE";
      case RETURN_TYPE_TEXT:
        return "TEXT";
    }
    // Values outside the constants give null, which toString prints as "null".
    return null;
  }
}
