package com.dallator.edf.comments;

import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.view.css.annotate.AbstractAnnotator;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.annotate.MultiAnnotator;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;

/**
 * An AnnotatorFactory creates Annotators that can be used
 * to style comments.
 * The annotators can manage one group color data for each or no user group.
 * The colors can be set for and read of each user-group via its index.
 * The same Annotator instance is returned for a user group as long as
 * its text and background colors do not change.
 */
final class AnnotatorFactory {
  
  /*=== member ===========================================================*/
  
  /**
   * The number of user groups.
   */
  private int groupCount;
  
  /**
   * The color data for each user group.
   */
  private AuthorGroupData[] groups;
  
  
  /*=== construction =====================================================*/

  /**
   * Create a new AnnotatorFactory instance.
   */
  public AnnotatorFactory() {
  }
  
  
  /*=== user group management =============================================*/  
  
  /**
   * Set the number of supported user groups.
   * All AuthorGroupData elements with index larger than this number
   * will be discarded.
   */
  final void setGroupCount(int groupCount) {
    // A negative count is ignored and an unchanged count keeps the existing group data; zero drops
    // all groups, leaving the array null.
    if( groupCount != this.groupCount && groupCount >= 0 ) {
      this.groupCount = groupCount;
      groups = createGroups( groupCount );
    }
  }
  
  /**
   * Returns null for a count of zero or less; otherwise a fresh array whose leading entries reuse
   * the old AuthorGroupData objects, so shrinking from 5 to 3 keeps groups 0 to 2 and growing from
   * 3 to 5 keeps 0 to 2 and adds two empty entries.
   */
  private AuthorGroupData[] createGroups( int groupCount ) {
    if( groupCount > 0 ) {
      AuthorGroupData[] groups = new AuthorGroupData[groupCount];
      for( int i = 0; i < groups.length; i++ ) {
        groups[i] = new AuthorGroupData();
      }
      // Copying after filling means the fresh defaults at the kept indexes are replaced by the
      // existing instances, so their colors and cached annotators survive a resize.
      if( this.groups != null ) {
        System.arraycopy( this.groups, 0, groups, 0, Math.min( groupCount, this.groups.length ) );
      }
      return groups;
    }
    return null;
  }
  
  /**
   * Set the text color for comments from a specified user group.
   * 
   * @param group A user-group index.
   * @param color The new text color.
   */
  public void setColor( int group, Color color ) {
    // Out-of-range or negative indexes resolve to no group data, so the call silently does
    // nothing.
    AuthorGroupData authorGroupData = getGroupData( group );
    if( authorGroupData != null ) {
      authorGroupData.setColor( color );
    }
  }
  
  /**
   * Return the text color for comments from a specified user group.
   * 
   * @param group A user-group index.
   * @return The current text color.
   */
  public Color getColor( int group ) {
    // Returns null both for an unknown group and for a group whose color was never set.
    AuthorGroupData authorGroupData = getGroupData( group );
    if( authorGroupData != null ) {
      return authorGroupData.getColor();
    }
    return null;
  }
  
  /**
   * Set the background color for comments from a specified user group.
   * 
   * @param group A user-group index.
   * @param backgroundColor The new background color.
   */
  public void setBackgroundColor( int group, Color backgroundColor ) {
    AuthorGroupData authorGroupData = getGroupData( group );
    if( authorGroupData != null ) {
      authorGroupData.setBackgroundColor( backgroundColor );
    }
  }
  
  /**
   * Return the background color for comments from a specified user group.
   * 
   * @param group A user-group index.
   * @return The current background color.
   */
  public Color getBackgroundColor( int group ) {
    AuthorGroupData authorGroupData = getGroupData( group );
    if( authorGroupData != null ) {
      return authorGroupData.getBackgroundColor();
    }
    return null;
  }
  
  /**
   * Set the border color for comments from a specified user group.
   * 
   * @param group A user-group index.
   * @param borderColor The new border color.
   */
  public void setBorderColor( int group, Color borderColor ) {
    AuthorGroupData authorGroupData = getGroupData( group );
    if( authorGroupData != null ) {
      authorGroupData.setBorderColor( borderColor );
    }
  }
  
  /**
   * Return the border color for comments from a specified user group.
   * 
   * @param group A user-group index.
   * @return The current border color.
   */
  public Color getBorderColor( int group ) {
    AuthorGroupData authorGroupData = getGroupData( group );
    if( authorGroupData != null ) {
      return authorGroupData.getBorderColor();
    }
    return null;
  }
  
  /**
   * Set the text color for all user groups.
   */
  public void setColorForAllUserGroups( Color color ) {
    // Only the currently configured groups are touched; groups added later by setGroupCount start
    // without this color.
    for( int g = 0; g < groupCount; g++ ) {
      setColor( g, color );
    }
  }
  
  /**
   * Set the background color for comments from any user group.
   */
  public void setBackgroundColorForAllUserGroups( Color color ) {
    for( int g = 0; g < groupCount; g++ ) {
      setBackgroundColor( g, color );
    }
  }
  
  /**
   * Set the border color for comments from any user group.
   */
  public void setBorderColorForAllUserGroups( Color color ) {
    for( int g = 0; g < groupCount; g++ ) {
      setBorderColor( g, color );
    }
  }
  
  /**
   * Copy the color data from the passed in AnnotatorFactory instance
   * into this AnnotatorFactory.
   * 
   * @param factory The source AnnotatorFactory.
   */
  public void setAll( AnnotatorFactory factory ) {
    // Only the indexes both factories share are copied; extra groups on either side are left as
    // they are.
    if( factory != null ) {
      AuthorGroupData[] src = factory.groups;
      // The group counts are compared, since a zero count leaves the group array null.
      int count = Math.min( groupCount, factory.groupCount );
      for( int i = 0; i < count; i++ ) {
        groups[i].setAll( src[i] );
      }
    }
  }
  
  /**
   * Return an Annotator instance that will color the comment text and
   * background for comments from a specified user-group.
   * 
   * @param group A user-group index.
   * @return A comment text and background color annotator.
   */
  public Annotator getAnnotator( int group ) {
    // The annotator is cached per group, so callers get the same instance until the text or
    // background color changes.
    AuthorGroupData authorGroupData = getGroupData( group );
    if( authorGroupData != null ) {
      return authorGroupData.getCommentAnnotator();
    }
    return null;
  }
  
  /**
   * Bounds are checked against groupCount, which always equals the array length when groups exist,
   * and is zero when the array is null.
   */
  private AuthorGroupData getGroupData( int group ) {
    if( group >= 0 && group < groupCount ) {
      return groups[group];
    }
    return null;
  }
  
  /**
   * Create an array of Annotator-objects for a specified set of display data.
   * 
   * @param foreground A foreground color for the annotated text.
   * @param background A background color for the annotated text.
   * @param attr An attribute that is used for annotation.
   * @param value The value to be set for the annotation attribute.
   * @return An array of 0..n annotator-objects
   */
  static Annotator[] createAnnotators( Color foreground, 
                                       Color background, 
                                       TextAttribute attr, 
                                       Object value ) {
    // Order is foreground, background, then the extra attribute; any null argument simply leaves
    // its annotator out, so all nulls give an empty array.
    ArrayList annotators = new ArrayList();
    if( foreground != null ) {
      annotators.add( new ColorAnnotator( TextAttribute.FOREGROUND, foreground ) );
    }
    if( background != null ) {
      annotators.add( new ColorAnnotator( TextAttribute.BACKGROUND, background ) );
    }
    if( attr != null ) {
      annotators.add( new DefaultAnnotator( attr, value ) );
    }
    return (Annotator[])annotators.toArray( new Annotator[0] );
  }
  
  
  /*=== inner classes ====================================================*/

  /**
   * An AuthorGroupData instance manages color related display data
   * for one user group.
   */
  static final class AuthorGroupData {
    
    private Color color;
    private Color backgroundColor;
    private Color borderColor;
    private CommentAnnotator commentAnnotator;
    
    public void setColor( Color color ) {
      // Only a real change of color discards the cached annotator, so setting the same color again
      // keeps the instance identity.
      if( !SystemToolkit.objectEquals( color, this.color ) ) {
        this.color = color;
        commentAnnotator = null;
      }
    }
    
    public Color getColor() {
      return color;
    }
    
    public void setBackgroundColor( Color backgroundColor ) {
      if( !SystemToolkit.objectEquals( backgroundColor, this.backgroundColor ) ) {
        this.backgroundColor = backgroundColor;
        commentAnnotator = null;
      }
    }
    
    public Color getBackgroundColor() {
      return backgroundColor;
    }
    
    /**
     * The border color does not take part in the comment annotator, so changing it leaves the
     * cached annotator in place.
     */
    public void setBorderColor( Color borderColor ) {
      if( !SystemToolkit.objectEquals( borderColor, this.borderColor ) ) {
        this.borderColor = borderColor;
      }
    }
    
    public Color getBorderColor() {
      return borderColor;
    }
    
    /**
     * Goes through the setters so the cached annotator is dropped only if the text or background
     * color really differs.
     */
    public void setAll( AuthorGroupData src ) {
      if( src != null ) {
        setColor( src.getColor() );
        setBackgroundColor( src.getBackgroundColor() );
        setBorderColor( src.getBorderColor() );
      }
    }
    
    /**
     * Built lazily from the current colors and kept until a text or background color change clears
     * it.
     */
    public Annotator getCommentAnnotator() {
      if( commentAnnotator == null ) {
        commentAnnotator = new CommentAnnotator( color, backgroundColor );
      }
      return commentAnnotator;
    }
  }
  
  /**
   * A ColorAnnotator instance adds font or paper color to an
   * AttributedString.
   */
  static final class ColorAnnotator extends AbstractAnnotator {
    
    /*=== members ========================================================*/
    
    private final AttributedCharacterIterator.Attribute attribute;
    private final Color color;
    
    
    /*=== construction ===================================================*/
    
    /**
     * Create a ColorAnnotator instance.
     */
    public ColorAnnotator( AttributedCharacterIterator.Attribute attribute, Color color ) {
      this.attribute = attribute;
      this.color = color;
    }
    
    
    /*=== AbstractAnnotator implementation ===============================*/
    
    protected boolean permitAnnotation() {
      // A fully transparent color is not applied at all; a null color would fail here, which
      // createAnnotators avoids by skipping null colors.
      return color.getAlpha() > 0;
    }
    
    protected final AttributedCharacterIterator.Attribute getAnnotationAttribute() {
      return attribute;
    }
    
    protected Object getAnnotationValue() {
      return color;
    }
  }
  
  /**
   * A DefaultAnnotator populates a specified AttributeString
   * with a specified value range.
   */
  static final class DefaultAnnotator extends AbstractAnnotator {

    private final AttributedCharacterIterator.Attribute attribute;
    private final Object value;
    
    /**
     * Create a DefaultAnnotator for a specified Attribute value pair.
     */
    public DefaultAnnotator( AttributedCharacterIterator.Attribute attribute, Object value ) {
      this.attribute = attribute;
      this.value = value;
    }
    
    protected final AttributedCharacterIterator.Attribute getAnnotationAttribute() {
      return attribute;
    }
    
    protected Object getAnnotationValue() {
      return value;
    }
  }
  
  static final class CommentAnnotator extends MultiAnnotator {

    /**
     * Create a comment Annotator with specified text and background color.
     * 
     * @param textColor A color for the annotated text.
     * @param backgroundColor A color for the background of the annotated text.
     */
    public CommentAnnotator( Color textColor, Color backgroundColor ) {
      // Passes no extra attribute, so the annotator holds zero to two color annotators depending
      // on which colors are non-null.
      super( createAnnotators( textColor, backgroundColor, null, null ) );
    }
  }
}
