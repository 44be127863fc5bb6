/*
 * A DOM range over a ValidatingDocument whose inherited boundary fields package code can assign
 * directly. It also stores two flags for whether the start and the end are valid; those flags are
 * set only by callers and never derived here.
 */
package com.dallator.xml.core.model.dom;

import org.apache.xerces.dom.RangeImpl;

import java.lang.reflect.Field;

import org.w3c.dom.Node;

public class ValidatingRange extends RangeImpl
{
  protected boolean validStart;
  protected boolean validEnd;

  public ValidatingRange ( ValidatingDocument ownerDocument )
  {
    super( ownerDocument );
  } // ValidatingRange

  /**
   * Assigns the inherited field directly; nothing else on the range is adjusted by this call.
   */
  final void setStartContainer ( Node newContainer ) { setRangeField( "fStartContainer", newContainer ); } 
  
  final void setStartOffset ( int newOffset ) { setRangeField( "fStartOffset", Integer.valueOf( newOffset ) ); } 
  
  final void setEndContainer ( Node newContainer ) { setRangeField( "fEndContainer", newContainer ); } 
  
  final void setEndOffset ( int newOffset ) { setRangeField( "fEndOffset", Integer.valueOf( newOffset ) ); } 

  /**
   * Xerces keeps the boundary fields private, so they are assigned through reflection.
   */
  private void setRangeField ( String name, Object value ) {
    try {
      Field field = RangeImpl.class.getDeclaredField( name );
      field.setAccessible( true );
      field.set( this, value );
    } catch ( ReflectiveOperationException e ) {
      throw new IllegalStateException( e );
    }
  }
  
  public void setValidStart( boolean validStart ) { this.validStart = validStart; }
  
  public boolean getValidStart ( ) { return this.validStart; }
  
  public void setValidEnd( boolean validEnd ) { this.validEnd = validEnd; }
  
  public boolean getValidEnd ( ) { return this.validEnd; }
    
}
