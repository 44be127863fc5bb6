package com.dallator.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedSet;

/**
 * An implementation for a SortedSet based on an ArrayList. All elements in the set have to implement
 * the Comparable interface for sorting, unless a comparator is given. No duplicates allowed.
 */
public class SortedArraySet<T> extends AbstractSet<T> implements SortedSet<T> {
    /**
     * Kept sorted ascending with no two elements equal under the ordering, or under natural order
     * when there is no comparator.
     */
    private final List<T> elements;
    private final Comparator<? super T> ordering;


    /**
     * Standard constructor which creates an empty ArrayList as this set's internal data structure.
     */
    public SortedArraySet() {
        elements = new ArrayList<T>();
        ordering = null;
    }

    public SortedArraySet(int initialCapacity) {
        elements = new ArrayList<T>(initialCapacity);
        ordering = null;
    }

    public SortedArraySet(Collection<T> collection) {
        elements = new ArrayList<T>(collection.size());
        ordering = null;


        // Always sorted by natural order, so every element must be Comparable. Equal neighbours
        // are then collapsed using equals.
        Object[] objects = collection.toArray();
        Arrays.sort(objects);
        appendSorted(objects, true);
    }

    public SortedArraySet(Comparator<? super T> comparator) {
        elements = new ArrayList<T>();
        ordering = comparator;
    }

    public SortedArraySet(SortedSet<T> sortedSet) {
        // Elements come from the sorted set's iterator already in order and keep its comparator,
        // so no sort is done.
        elements = new ArrayList<T>(sortedSet);
        ordering = sortedSet.comparator();
    }

    private SortedArraySet(SortedArraySet<T> sortedSet, int indexFrom, int indexTo) {
        ordering = sortedSet.ordering;
        try {
            // subList is a view: changes made through the returned subset write through to this
            // set. Bad bounds are reported as IllegalArgumentException.
            elements = sortedSet.elements.subList(indexFrom, indexTo);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private final void appendSorted(Object[] sortedArray, boolean checkSequence) {
        Object last = null;
        for (Object next : sortedArray) {
            // Prevent possible duplicates
            if (!checkSequence || (last == null) || !last.equals(next)) {
                elements.add((T)next);
                last = next;
            }
        }
    }

    /**
     * returns the first element of the current ArrayList
     *
     */
    public T first() {
        // On an empty set, first and last throw IndexOutOfBoundsException from the list.
        return elements.get(0);
    }


    /**
     * returns the last element of the current ArrayList.
     */
    public T last() {
        return elements.get(elements.size() - 1);
    }


    public Comparator< ? super T> comparator() {
        return ordering;
    }


    /**
     * Returns the part of this set whose elements range from first to toElement, exclusive.
     */
    public SortedSet<T> headSet(T toElement) {
        // The insertion index excludes toElement itself. For [1, 3, 5], headSet(3) gives index 1,
        // so the result is [1].
        return new SortedArraySet<T>(this, 0, insertionIndex(toElement));
    }


    /**
     * Returns the part of this set whose elements range from fromElement (inclusive) to the end of the tail.
     */
    public SortedSet<T> tailSet(T fromElement) {
        // fromElement is included when present. For [1, 3, 5], tailSet(3) gives [3, 5].
        return new SortedArraySet<T>(this, insertionIndex(fromElement), elements.size());
    }


    /**
     * returns the part of this set whose elements range from fromElement (inclusive) to toElement exclusive.
     */
    public SortedSet<T> subSet(T fromElement, T toElement) {
        return new SortedArraySet<T>(this, insertionIndex(fromElement), insertionIndex(toElement));
    }


    /**
     * Returns the number of elements in this set (its cardinality).
     */
    public int size() {
        return elements.size();
    }


    /**
     * Removes all of the elements from this content container.
     */
    public void clear() {
        elements.clear();
    }


    /**
     * Returns true if this set contains no elements.
     */
    public boolean isEmpty() {
        return elements.isEmpty();
    }


    /**
     * Adds the specified element to this content container.
     * The implementation uses a binary search to find the insertion index.
     *
     * @return true if the object has been added.
     */
    public boolean add(T newObject) {
        int result = search(newObject);
        if (result >= 0) {
            return false;
        }
        // Checked only when assertions are enabled. It scans the whole list.
        assert !elements.contains(newObject);

        // Decodes the insertion point: a result of -3 inserts at index 2.
        elements.add(-(result + 1), newObject);
        return true;
    }


    /**
     * Returns <tt>true</tt> if this set contains the specified element.
     */
    public boolean contains(Object object) {
        assert (indexOf(object) >= 0) == elements.contains(object);
        return indexOf(object) >= 0;
    }


    /**
     * Removes the specified element from this set if it is present.
     */
    public boolean remove(Object object) {
        int index = indexOf(object);
        if (index >= 0) {
            elements.remove(index);
            return true;
        }
        return false;
    }

    /**
     * Returns an iterator for the elements of this set.
     */
    public Iterator<T> iterator() {
        return elements.iterator();
    }

    /**
     * Returns an array containing all of the elements in this collection in sorted order.
     */
    public Object[] toArray() {
        return elements.toArray();
    }

    /**
     * Returns an array containing all of the elements in this collection in sorted order.
     */
    public <E> E[] toArray(E[] arrayType) {
        return elements.toArray(arrayType);
    }


    /**
     * Returns the element at the specified position in this collection. The allowed range of the index is [0..size-1]
     */
    public T get(int index) {
        return elements.get(index);
    }


    /**
     * Returns the index in this collection of the specified element, or -1 if the collection does not contain this
     * element, i.e. <code>get(indexOf(element)) == element</code>.
     */
    public int indexOf(Object object) throws ClassCastException {
        T newObject = (T)object;
        // With exactly one element, no comparator means equals decides rather than compareTo, so
        // the answer can differ from larger sets.
        if (elements.size() == 1) {
            return equalsWith(ordering, newObject, elements.get(0)) ? 0 : -1;
        }
        int index = search(newObject);
        return index >= 0 ? index : -1;
    }


    private final int insertionIndex(T searchObject) {
        int result = search(searchObject);
        return result >= 0 ? result : -(result + 1);
    }


    private final int search(T searchObject) {
        int low = 0;
        int high = elements.size() - 1;
        // An empty list gives -1, meaning insert at index 0.
        if (high < 0) {
            return -1;
        }
        // Checking the last element first lets an append in order cost one comparison. A larger
        // key gives -(high + 2): with 3 elements, -4 means insert at 3.
        int cmp = compareWith(ordering, searchObject, elements.get(high));
        if (cmp == 0) {
            return high;
        } else if (cmp > 0) {
            return -(high + 2);
        }
        // With a single element, cmp still holds the negative result of the last comparison.
        if (high != 0) {
            // Checking firstElement is only useful when the list has more than one element.
            cmp = compareWith(ordering, searchObject, elements.get(low));
            if (cmp == 0) {
                return low;
            }
        }
        // The key sorts below the first element, so it is inserted at index 0.
        if (cmp < 0) {
            return -1;
        }
        // first and last element have already been compared
        low = 1;
        high--;
        while (low <= high) {
            int mid = (low + high) >> 1;
            // Arguments are in reverse order here, element before key: cmp < 0 means the element
            // sorts below the key.
            cmp = compareWith(ordering, elements.get(mid), searchObject);
            if (cmp < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1); // key not found, but insertion poing = -result-1
    }


    /**
     * Removes an element from the collection at a specified index.
     */
    public T remove(int index) {
        return elements.remove(index);
    }

    public ListIterator<T> listIterator() {
        return listIterator(0);
    }

    public ListIterator<T> listIterator(int index) {
        return elements.listIterator(index);
    }

    public ListIterator<T> listIterator(T object) {
        // Positions the iterator so that the first next() returns the element itself or the next
        // larger one.
        return listIterator(insertionIndex(object));
    }


    /**
     * Retains only the elements in this collection that are contained in the specified collection. In other words,
     * removes from this collection all of its elements that are not contained in the specified collection. If the
     * specified collection is also a set, this operation effectively modifies this collection so that its value is
     * the <i>intersection</i> of the two sets.
     */
    public boolean retainAll(Collection<?> collection) {
        boolean result = false;
        int size = size();
        // After a removal, the same index is checked again and the bound shrinks with the list.
        for (int i = 0; i < size; i++) {
            if (!collection.contains(elements.get(i))) {
                elements.remove(i);
                i--;
                size--;
                result = true;
            }
        }
        return result;
    }

    public String toString() {
        return elements.toString();
    }

    private boolean equalsWith(Comparator<? super T> comparator, T value0, T value1) {
        return (comparator != null)
               ? comparator.compare(value0, value1) == 0
               : value0.equals(value1);
    }

    private int compareWith(Comparator<? super T> comparator, T d1, T d2) {
        if (comparator != null) {
            return comparator.compare(d1, d2);
        } else {
            return ((Comparable< ? super T>)d1).compareTo(d2);
        }
    }
}
