/*
 * Gathers the comments of a CommentList that relate to one range or a set of ranges, and returns
 * the comment sections, their start or end nodes, or their author, date or text values. Each
 * collect or find call stores its result collection, collector config, resolved return type and
 * comment config in fields, then passes one shared handler to commentList.iterate. The handler
 * filters each section and adds the value it picks to that collection. clearState resets these
 * fields when the call ends. Because all calls share this state, one call must finish before
 * another begins on the same instance.
 */
package com.dallator.edf.comments;

import com.dallator.util.dom.Collector;
import com.dallator.util.dom.RangeDescriptor;
import com.dallator.util.dom.RangeRelation;
import com.dallator.util.dom.Section;
import com.dallator.util.dom.SectionHandler;
import com.dallator.xml.sourceloader.XHTMLToolkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.ranges.Range;

public class CommentCollector extends Collector {
  
  /*==== constants ========================================================*/

  private static final CommentCollectorConfig defaultConfig = CommentCollectorConfig.createDefaultConfig();
  
  
  /*==== members ==========================================================*/

  final CommentList commentList;

  /**
   * Config of the running call; when null, the range relation and return type come from
   * defaultConfig and no filter is applied.
   */
  CommentCollectorConfig collectorConfig;

  SectionHandler commentHandler;

  /**
   * Resolved at the start of each call and read by the handler's switch to choose what is added
   * per section.
   */
  int returnType;

  /**
   * Read from the comment list for each call; used only for the author, date and text return
   * types.
   */
  CommentConfig commentConfig;

  /**
   * Holds the caller's collection, or a new ArrayList created on the first result when the caller
   * passed none; it stays null if nothing matched.
   */
  Collection tempCollection;

  /**
   * Removes duplicates within one call only; entries already in the caller's collection before the
   * call are not seen by it.
   */
  HashSet tempSet;

  boolean stopAfterFirstElement;
  

  /*==== construction =====================================================*/
  
  /**
   * Create a CommentCollector for a specified CommentList.
   * 
   * @param commentList The source CommentList for this CommentCollector.
   */
  public CommentCollector( CommentList commentList ) {
    if( commentList == null ) {
      throw new IllegalArgumentException( "commentList may not be null" );
    }
    this.commentList = commentList;
  }
  
  
  /*=== properties ========================================================*/

  /**
   * Return the CommentList that is used as source for this CommentCollector.
   * 
   * @return The source comment list.
   */
  public final CommentList getCommentList() {
    return commentList;
  }
  
  
  /*=== methods ===========================================================*/
  
  /**
   * Collect comments from the collectors comment list that intersect a
   * specified range.
   */
  public Collection collect( Range range, boolean rangesAreDisjoint, Collection result, boolean clear, Object config ) {
    // Clearing happens only when a collection was passed; a null result makes the handler create a
    // new list.
    if( clear && result != null ) {
      result.clear();
    }
    try {
      tempCollection = result;
      if( commentList != null ) {
        collectorConfig = (CommentCollectorConfig) config;
        prepareCollection();
        commentList.iterate( range, commentHandler, rangesAreDisjoint, RangeDescriptor.OUTSIDE_MAX, resolveRangeRelation() );
      }
      return tempCollection;
    } finally {
      // Runs in a finally block so the fields are reset even when iterate throws; the result has
      // already been read into the return value.
      clearState();
    }
  }

  /**
   * Collect comments from the collectors comment list that intersect a
   * specified range collection
   */
  public Collection collect( Range[] ranges, boolean rangesAreDisjoint, Collection result, boolean clear, Object config ) {
    if( clear && result != null ) {
      result.clear();
    }
    try {
      tempCollection = result;
      if( commentList != null ) {
        collectorConfig = (CommentCollectorConfig) config;
        prepareCollection();
        commentList.iterate( ranges, commentHandler, rangesAreDisjoint, RangeDescriptor.OUTSIDE_MAX, resolveRangeRelation() );
      }
      return tempCollection;
    } finally {
      clearState();
    }
  }

  /**
   * Find the first comment from the collectors comment list that intersects a
   * specified range.
   */
  public Object find( Range range, boolean rangesAreDisjoint, Object config ) {
    try {
      if( commentList == null ) {
        return null;
      }
      stopAfterFirstElement = true;
      collectorConfig = (CommentCollectorConfig) config;
      prepareCollection();
      commentList.iterate( range, commentHandler, rangesAreDisjoint, RangeDescriptor.OUTSIDE_MAX, resolveRangeRelation() );
      // tempCollection was reset by the previous clearState and is not taken from the caller here,
      // so null means no comment was accepted.
      if(tempCollection == null) {
        return null;
      }
      // With RETURN_TYPE_SECTION_NODES one section adds two entries; get(0) returns the first
      // entry added, which is the start node.
      return ((ArrayList)tempCollection).get( 0 );
    } finally {
      stopAfterFirstElement = false;
      clearState();
    }
  }

  /**
   * Find the first comment from the collectors comment list that intersects a
   * specified range collection
   */
  public Object find( Range[] ranges, boolean rangesAreDisjoint, Object config ) {
    try {
      if( commentList == null ) {
        return null;
      }
      stopAfterFirstElement = true;
      collectorConfig = (CommentCollectorConfig) config;
      prepareCollection();
      commentList.iterate( ranges, commentHandler, rangesAreDisjoint, RangeDescriptor.OUTSIDE_MAX, resolveRangeRelation() );
      if(tempCollection == null) {
        return null;
      }
      return ((ArrayList)tempCollection).get( 0 );
    } finally {
      stopAfterFirstElement = false;
      clearState();
    }
  }
  
  public Node getDocumentRoot() {
    if( commentList != null ) {
      Document document = commentList.getDocument();
      if(document != null) {
        // For HTML documents the body element is the root, so comments are looked up below the
        // body; otherwise the document element is used.
        if(document instanceof HTMLDocument) {
          return XHTMLToolkit.getBody( document );
        }
        return document.getDocumentElement();
      }
    }
    return null;
  }
  
  
  
  
  /*==== private methods ==================================================*/
  
  private void prepareCollection() {
    if( commentHandler == null ) {
      commentHandler = new CommentHandlerImpl();
    }
    returnType = resolveReturnType();
    // The cast requires the list's section config to be a CommentConfig.
    commentConfig = (CommentConfig)commentList.getSectionConfig();
  }
  
  private void clearState() {
    collectorConfig = null;
    tempCollection = null;
    commentConfig = null;
    if( tempSet != null ) {
      tempSet.clear();
    }
  }
  
  private RangeRelation resolveRangeRelation() {
    if( collectorConfig != null ) {
      return collectorConfig.getRangeRelation();
    }
    return defaultConfig.getRangeRelation();
  }
  
  private int resolveReturnType() {
    if( collectorConfig != null ) {
      int returnType = collectorConfig.getReturnType();
      // An explicit UNDEFINED falls back to the default, RETURN_TYPE_SECTION, so a config from the
      // no-argument constructor returns sections.
      if( returnType != CommentCollectorConfig.RETURN_TYPE_UNDEFINED ) {
        return returnType;
      }
    }
    return defaultConfig.getReturnType();
  }
  
  
  /*==== inner classes ====================================================*/

  final class CommentHandlerImpl implements SectionHandler {

    public boolean handleSection( Section section ) {
      // filterComment returns true for sections to exclude, so a section is kept only when every
      // filter rejects it.
      if( collectorConfig == null 
          || ! collectorConfig.filterComment( section ) ) {
        // A return type without a matching case adds nothing, and the section is skipped quietly.
        switch( returnType ) {
          case CommentCollectorConfig.RETURN_TYPE_SECTION:
            addResult( section );
            break;
          case CommentCollectorConfig.RETURN_TYPE_SECTION_START_NODE:
            addResult( section.getStartNode() );
            break;
          case CommentCollectorConfig.RETURN_TYPE_SECTION_END_NODE:
            addResult( section.getEndNode() );
            break;
          case CommentCollectorConfig.RETURN_TYPE_SECTION_NODES:
            addResult( section.getStartNode() );
            addResult( section.getEndNode() );
            break;
          case CommentCollectorConfig.RETURN_TYPE_AUTHOR:
            addResult( commentConfig.getAuthor( section ) );
            break;
          case CommentCollectorConfig.RETURN_TYPE_DATE:
            addResult( commentConfig.getDate( section ) );
            break;
          case CommentCollectorConfig.RETURN_TYPE_TEXT:
            addResult( commentConfig.getText( section ) );
            break;
            
        }
      }
      // True only in find calls after at least one result has been added; collect calls always
      // return false.
      return stopAfterFirstElement && tempCollection != null;
    }
    
    private void addResult( Object resultObject ) {
      if( tempSet == null ) {
        tempSet = new HashSet();
      }
      // HashSet.add returns false for a value it already holds. For example, two comments by the
      // same author under RETURN_TYPE_AUTHOR yield that author once, and a null value is also
      // added only once.
      if( tempSet.add( resultObject ) ) {
        if( tempCollection == null ) {
          tempCollection = new ArrayList();
        }
        tempCollection.add( resultObject );
      }
    }
  }
}
