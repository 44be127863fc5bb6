/*
 * Contract for a list of unique string tokens, implemented by the element's class list. Callers
 * read it through snapshot, contains, size and toArray and change it through add, remove and
 * clear.
 */
package com.dallator.xml.core.model.dom;

import java.util.Collection;

/**
 * A list of unique string tokens with collection-like methods.
 */
public interface TokenList {

  /**
   * Returns a shallow copy of the Lists elements. 
   */
  public Collection snapshot();

  /**
   * Adds a token at the end of the list, if it is not already in the list.
   */
  public boolean add( String token );

  /**
   * Returns true if the token is found in the list, or false otherwise. 
   */
  public boolean contains( String token );

  /**
   * Returns the number of tokens in the list. 
   */
  public int size();

  /**
   * Removes the specified item from the list, if it is there. 
   */
  public boolean remove( String token );

  /**
   * Removes all tokens from the list. 
   */
  public void clear();
  
  /**
   * Returns the tokens in list order; the element's implementation returns null rather than an
   * empty array when there are none.
   */
  public String[] toArray();

} // interface TokenList
