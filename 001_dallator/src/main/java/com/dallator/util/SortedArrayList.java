package com.dallator.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An implementation of a {@link java.util.Collection} that has sorted elements. This collection does not allow
 * <CODE>NULL</CODE> values! The elements either must be {@link java.util.Comparable}
 * or a custom {@link java.util.Comparator} must be supplied for ordering of the elements.
 * 
 * @see Comparable
 * @see Comparator
 */
public class SortedArrayList<E> implements Collection<E>
{

  /**
   * The comparator used to compare and order the elements. May be <CODE>null</CODE>in which
   * case the elements must implement the {@link Comparable} interface.
   */
  private final Comparator<? super E> comparator;
  /**
   * The elements that are stored in this collection.
   */
  private E[] elements;
  /**
   * The number of elements in this collection.
   */
  private int elementCount;


  /**
   * Creates a new <CODE>SortedArrayList</CODE>. The elements added to this collection
   * must be of a type that implements the {@link Comparable} interface.
   */
  public SortedArrayList()
  {

    // With no comparator, elements must be Comparable. This is checked only for the first element,
    // and later ones fail in binarySearch.
    this.comparator = null;
  }

  /**
   * Creates a new <CODE>SortedArrayList</CODE> using the specified {@link Comparator}
   * for ordering of the list elements. The elements added to this collection do not need to
   * implement the {@link Comparable} interface.
   * 
   * @param comparator the comparator that is used to compare and order the elements
   */
  public SortedArrayList(final Comparator<? super E> comparator)
  {

    // A null comparator is rejected here; use the no-argument constructor for natural ordering.
    if (comparator == null)
    {
      throw new IllegalArgumentException("comparator must be specified");
    }

    this.comparator = comparator;
  }


  /**
   * Gets the {@link Comparator} that is used to compare and order the elements in this
   * collection. This value may be <CODE>null</CODE> if the elements implement the
   * {@link Comparable} interface.
   * 
   * @return the collection's comparator which may be <CODE>null</CODE>
   */
  public Comparator<? super E> getComparator()
  {

    return comparator;
  }

  /**
   * @see Collection#size()
   */
  public int size()
  {

    return elementCount;
  }

  /**
   * @see Collection#isEmpty()
   */
  public boolean isEmpty()
  {

    return elementCount == 0;
  }

  /**
   * Gets the element at the specified position in this collection.
   * 
   * @param index the index of the element
   * @return the element at <CODE>index</CODE>
   * @throws IndexOutOfBoundsException if <CODE>index</CODE> is invalid
   */
  public E get(final int index)
  {

    checkIndex(index);

    return elements[index];
  }

  /**
   * @see Collection#iterator()
   */
  public Iterator<E> iterator()
  {

    return new IteratorImpl<E>(this);
  }

  /**
   * @see Collection#add(Object)
   */
  public boolean add(final E element)
  {

    // Nulls are refused because every insert and lookup compares elements.
    if (element == null)
    {
      throw new NullPointerException("specified element may not be null");
    }

    if (elementCount == 0)
    {
      // Only checked when the list is empty. A later non-Comparable element throws
      // ClassCastException in binarySearch instead.
      if (comparator == null && !(element instanceof Comparable))
      {
        throw new ClassCastException("specified element must be comparable");
      }

      if (elements == null)
      {
        // The array is allocated lazily with capacity 10. clear keeps it, so a cleared list reuses
        // it.
        elements = (E[])new Object[10];
      }

      elements[0] = element;
      elementCount = 1;
    }

    else
    {
      // Grows before searching so the shift below always has a free slot. Capacity doubles: 10,
      // 20, 40.
      if (elementCount == elements.length) // grow?
      {
        final Object[] newArray = new Object[elementCount * 2];
        System.arraycopy(elements, 0, newArray, 0, elementCount);
        elements = (E[])newArray;
      }

      // Determine location within list
      int loc = binarySearch(element);

      // Duplicates are allowed. An equal element found by the search is shifted right, and the new
      // one takes its index. A miss encodes the insertion point: -3 becomes index 2.
      if (loc < 0)
      {
        loc = -(loc + 1);
      }

      // Number of elements at or after loc, each moved one slot right.
      final int copyLen = elementCount - loc;

      // Make room
      if (copyLen > 0)
      {
        System.arraycopy(elements, loc, elements, loc + 1, copyLen);
      }

      elements[loc] = element;

      elementCount++;
    }

    return true;
  }

  /**
   * @see Collection#addAll(java.util.Collection)
   */
  public boolean addAll(final Collection<? extends E> collection)
  {

    // add always returns true, so the result is false only for an empty collection. A null element
    // throws after earlier elements were already added.
    if (collection == null)
    {
      throw new NullPointerException("collection may not be null");
    }

    boolean added = false;

    for (final E e : collection)
    {
      if (add(e))
      {
        added = true;
      }
    }

    return added;
  }

  /**
   * Removes the element at the specified position.
   * 
   * @param index the index of the element to remove
   * @return the removed element
   */
  public E remove(final int index)
  {

    checkIndex(index);

    final E element = elements[index];

    // Example: with 5 elements and index 1, the 3 elements after it move one slot left.
    final int copyLen = elementCount - index - 1;

    if (copyLen > 0)
    {
      System.arraycopy(elements, index + 1, elements, index, copyLen);
    }

    // Clears the vacated last slot so the array keeps no stale reference.
    elements[--elementCount] = null;

    return element;
  }

  /**
   * @see Collection#remove(Object)
   */
  public boolean remove(final Object element)
  {

    // Lookup uses compare == 0, not equals. With duplicates, the binary search decides which one
    // is removed.
    final int index = indexOf(element);

    if (index != -1)
    {
      remove(index);

      return true;
    }

    return false;
  }

  /**
   * @see Collection#removeAll(Collection)
   */
  public boolean removeAll(final Collection<?> collection)
  {

    if (collection == null)
    {
      throw new NullPointerException("collection may not be null");
    }

    boolean removed = false;

    // stop as soon as this collection is empty
    for (final Iterator<?> iter = collection.iterator(); iter.hasNext() && elementCount > 0;)
    {
      if (remove(iter.next()))
      {
        removed = true;
      }
    }

    return removed;
  }

  /**
   * @see Collection#retainAll(Collection)
   */
  public boolean retainAll(final Collection<?> collection)
  {

    if (collection == null)
    {
      throw new NullPointerException("collection may not be null");
    }

    boolean removed = false;

    // Walks backwards so that removing index i never shifts an element that is still to be
    // visited.
    for (int i = elementCount - 1; i >= 0; i--)
    {
      if (!collection.contains(elements[i]))
      {
        remove(i);
        removed = true;
      }
    }

    return removed;
  }

  /**
   * @see Collection#clear()
   */
  public void clear()
  {

    // Remove references so they can be garbage collected
    for (int i = 0; i < elementCount; i++)
    {
      elements[i] = null;
    }

    elementCount = 0;
  }

  /**
   * Gets the index of the specified element.
   * 
   * @param object the element whose index to get
   * @return the index of <CODE>object</CODE>, or -1 if there is no such element in this
   * collection
   * @throws NullPointerException if <CODE>object</CODE> is <CODE>null</CODE>
   */
  public int indexOf(final Object object)
  {

    if (object == null)
    {
      throw new NullPointerException("specified object may not be null");
    }

    // The cast is unchecked. An object of another type surfaces as a ClassCastException from the
    // comparator or compareTo.
    final int index = binarySearch((E)object);

    if (index >= 0)
    {
      return index;
    }

    return -1;
  }

  /**
   * @see Collection#contains(Object)
   */
  public boolean contains(final Object element)
  {

    return indexOf(element) != -1;
  }

  /**
   * @see Collection#containsAll(Collection)
   */
  public boolean containsAll(final Collection<?> collection)
  {

    if (collection == null)
    {
      throw new NullPointerException("collection may not be null");
    }

    for (final Object object : collection)
    {
      if (!contains(object))
      {
        return false;
      }
    }

    return true;
  }

  /**
   * A binary search that utilizes the collection's comparator, or the elements' natural
   * ordering if there is none.
   * 
   * @param key the object for which to search
   * @return the index of <CODE>key</CODE> if it is present; <CODE>(-(<I>insertion point</I>) - 1)</CODE>
   * where the <I>insertion point</I> is where the element would be inserted into the
   * collection if it were present in it
   */
  private int binarySearch(final E key)
  {

    int low = 0;
    int high = elementCount - 1;

    while (low <= high)
    {
      final int mid = (low + high) / 2;
      final int c;

      if (this.comparator != null)
      {
        c = this.comparator.compare(key, elements[mid]);
      }
      else
      {
        c = ((Comparable)key).compareTo(elements[mid]);
      }

      if (c < 0)
      {
        high = mid - 1;
      }
      else if (c > 0)
      {
        low = mid + 1;
      }
      else
      {
        return mid;
      }
    }

    // Encodes the insertion point so that it is always negative: point 0 gives -1, and point 4
    // gives -5.
    return -(low + 1);
  }

  /**
   * @see Collection#toArray()
   */
  public Object[] toArray()
  {

    final Object[] array = new Object[elementCount];
    if (elementCount > 0)
    {
      System.arraycopy(elements, 0, array, 0, elementCount);
    }

    return array;
  }

  /**
   * @see Collection#toArray(Object[])
   */
  @SuppressWarnings("unchecked")
  public <T> T[] toArray(T[] array)
  {

    // A too-small array is replaced by a new one of the same component type. A larger one keeps
    // its extra slots, and only the slot right after the last element is set to null.
    if (array.length < elementCount)
    {
      array = (T[])Array.newInstance(array.getClass().getComponentType(), elementCount);
    }

    for (int i = 0; i < elementCount; i++)
    {
      array[i] = (T)elements[i];
    }

    if (array.length > elementCount)
    {
      // As specified by Collection.toArray(Object[])
      array[elementCount] = null;
    }

    return array;
  }

  /**
   * @see Object#toString()
   */
  public String toString()
  {

    final StringBuffer buf = new StringBuffer();

    buf.append(getClass().getSimpleName());

    buf.append("[size=");
    buf.append(elementCount);

    buf.append(",elements=[");

    for (int i = 0; i < elementCount; i++)
    {
      // A list containing itself is printed as text, so toString does not recurse forever.
      if (elements[i] == this)
      {
        buf.append("(this Collection)");
      }
      else
      {
        buf.append(elements[i]);
      }

      if (i < elementCount - 1)
      {
        buf.append(",");
      }
    }

    buf.append("]]");

    return buf.toString();
  }

  /**
   * Convenience method to validate the supplied index.
   * 
   * @param index the index to validate
   * @throws IndexOutOfBoundsException if <CODE>index</CODE> is invalid
   */
  private void checkIndex(final int index)
  {

    if (index < 0 || index >= elementCount)
    {
      throw new IndexOutOfBoundsException("index out of bounds: " + index);
    }
  }


  /**
   * The <CODE>Iterator</CODE> implementation for a <CODE>SortedArrayList</CODE>.
   */
  static final class IteratorImpl<E> implements Iterator<E>
  {

    /**
     * The collection associated with this iterator.
     */
    private final SortedArrayList<E> list;
    /**
     * The cursor position in the list.
     */
    private int cursor;
    /**
     * The index of the last element returned by this iterator.
     */
    private int lastReturned = -1;


    /**
     * Creates a new <CODE>IteratorImpl</CODE>.
     * 
     * @param list The list
     */
    IteratorImpl(final SortedArrayList<E> list)
    {

      this.list = list;
    }


    /**
     * @see Iterator#hasNext()
     */
    public boolean hasNext()
    {

      // Reads the live size. Changes made outside this iterator are not detected.
      return cursor < list.size();
    }

    /**
     * @see Iterator#next()
     */
    public E next()
    {

      if (!hasNext())
      {
        throw new NoSuchElementException();
      }

      lastReturned = cursor;

      return list.get(cursor++);
    }

    /**
     * @see Iterator#remove()
     */
    public void remove()
    {

      if (lastReturned == -1)
      {
        throw new IllegalStateException("remove can only be called once and only after a next call");
      }

      list.remove(lastReturned);

      // The removal shifted the next element into the removed slot, so the cursor steps back to
      // return it next.
      cursor--;
      lastReturned = -1;
    }

  }
}
