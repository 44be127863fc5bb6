package com.dallator.edf.editop;

import com.dallator.edf.caret.SelectionDescriptor;

import java.util.Collection;
import java.util.Iterator;

/**
 * Default implementation of an element list.
 */
public class DefaultElementList extends AbstractElementList {

  // ===========================================================================
  // 2 Attributes
  // ===========================================================================


  private Object[] elements;
 
  private SelectionDescriptor selectionDescriptor;
  
  
  // ===========================================================================
  // 3 Constructors
  // ===========================================================================


  /**
   * Constructs an element list from an existing element list.
   */
  public DefaultElementList(ElementList elementList) {
    // A null source yields an empty list with no selection descriptor.
    if (elementList != null) {
      int size = elementList.getSize();
      // Elements stay null for an empty source, so getSize reports 0 and getElementAt returns
      // null.
      if (size > 0) {
        elements = new Object[size];
        for (int i=0; i<size; i++) {
          elements[i] = elementList.getElementAt(i);
        }
      }
      selectionDescriptor = elementList.getSelectionDescriptor();
    }
  }


  /**
   * Constructs an element list from a collection.
   */
  public DefaultElementList(Collection collection, SelectionDescriptor selectionDescriptor) {
    // An empty collection leaves elements null rather than allocating a zero-length array.
    if (collection != null && !collection.isEmpty( )) {
      Iterator iterator = collection.iterator( );
      elements = new Object[collection.size( )];
      int i = 0;
      while (iterator.hasNext( )) {
        elements[i++] = iterator.next( );
      }
    }
    this.selectionDescriptor = selectionDescriptor;
  }


  /**
   * Constructs an element list from an array.
   */
  public DefaultElementList(Object[] elements, SelectionDescriptor selectionDescriptor) {
    // The array is copied element by element so later changes to the caller's array do not affect
    // this list.
    if (elements != null) {
      int size = elements.length;
      if (size > 0) {
        this.elements = new Object[size];
        for (int i=0; i<size; i++) {
          this.elements[i] = elements[i];
        }
      }
    }
    this.selectionDescriptor = selectionDescriptor;
  }


  // ===========================================================================
  // 4 Methods
  // ===========================================================================


  /**
   * Returns the number of elements.
   * 
   * @return the number of elements
   */
  @Override
  public int getSize( ) {
    if (elements != null) {
      return elements.length;
    }
    return 0;
  }


  /**
   * Returns the element at the specified index.
   * 
   * @param index
   * the index
   * 
   * @return the element at the index
   */
  @Override
  public Object getElementAt(int index) {
    if (elements != null) {
      // Out-of-range indexes throw ArrayIndexOutOfBoundsException; only an empty list returns
      // null.
      return elements[index];
    }
    return null;
  }


  /**
   * Returns the selection descriptor related to this element list.
   */
  @Override
  public SelectionDescriptor getSelectionDescriptor( ) {
    return selectionDescriptor;
  }
  
}
