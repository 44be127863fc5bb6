/*
 * Keeps a list of block fragments together with the Block and the Range they were taken from, and
 * acts as a List by forwarding every List method to the list given to the constructor. That list
 * is stored by reference, not copied, so edits made through this object and through the caller's
 * list reach the same entries. lock and unlock act on the block, the fragment and the list
 * together.
 */
package com.dallator.edf.block;

import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.ranges.Range;

public class BlockFragmentList implements List {

	private Block block;
	/**
	 * The range the fragments were taken from; lock and unlock reach it only when it is a
	 * BoundaryContainer.
	 */
	private Range fragment;
	/**
	 * Backing list for all List methods; it must be non-null before any of them is called.
	 */
	private List fragments;

	/**
	 * Leaves block and fragment null, which lock and unlock then skip.
	 */
	public BlockFragmentList(List aFragments) {
		this.fragments = aFragments;
		}

	public BlockFragmentList(List aFragments, Block aBlock) {
		this.fragments = aFragments;
		this.block = aBlock;
		}

	public BlockFragmentList(List aFragments, Block aBlock, Range aFragment) {
		this.block = aBlock;
		this.fragments = aFragments;
		this.fragment = aFragment;
		}

	public void setBlock(Block aBlock) {
		this.block = aBlock;
		}

	public Block getBlock() {
		return this.block;
		}

	public void setFragment(Range aFragment) {
		this.fragment = aFragment;
		}

	public Range getFragment() {
		return this.fragment;
		}

	/**
	 * A null block and a fragment that is not a BoundaryContainer are skipped, but the list is
	 * always passed to BoundaryContainer.lock.
	 */
	public void lock() {
		if (this.block != null) {
			this.block.lock(true);
			}
		if (this.fragment instanceof BoundaryContainer) {
			((BoundaryContainer)this.fragment).lock(true);
			}
		BoundaryContainer.lock(this.fragments, true);
		}

	/**
	 * Undoes lock on the same three parts in the same order; Block.unlock takes no flag.
	 */
	public void unlock() {
		if (this.block != null) {
			this.block.unlock();
			}
		if (this.fragment instanceof BoundaryContainer) {
			((BoundaryContainer)this.fragment).unlock();
			}
		BoundaryContainer.unlock(this.fragments);
		}

	/**
	 * A null block or fragment is printed as "null", and the list is printed with its own
	 * toString.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(SystemToolkit.getSimpleClassName(this.getClass()));
		buffer.append("[Block:");
		buffer.append(this.block);
		buffer.append(", Fragment:");
		buffer.append(this.fragment);
		buffer.append(", Fragments:");
		buffer.append(this.fragments);
		buffer.append("]");
		return buffer.toString();
		}

	/**
	 * From here on each List method forwards to the backing list unchanged, with the same return
	 * value and the same exceptions.
	 */
	public boolean add(Object aPObject) {
		return this.fragments.add(aPObject);
		}

	public void add(int index, Object element) {
		this.fragments.add(index, element);
		}

	public boolean addAll(Collection c) {
		return this.fragments.addAll(c);
		}

	public boolean addAll(int index, Collection c) {
		return this.fragments.addAll(index, c);
		}

	public void clear() {
		this.fragments.clear();
		}

	public boolean contains(Object aPObject) {
		return this.fragments.contains(aPObject);
		}

	public boolean containsAll(Collection aPCollection) {
		return this.fragments.containsAll(aPCollection);
		}

	public Object get(int index) {
		return this.fragments.get(index);
		}

	public int indexOf(Object aPObject) {
		return this.fragments.indexOf(aPObject);
		}

	public boolean isEmpty() {
		return this.fragments.isEmpty();
		}

	public Iterator iterator() {
		return this.fragments.iterator();
		}

	public int lastIndexOf(Object aPObject) {
		return this.fragments.lastIndexOf(aPObject);
		}

	public ListIterator listIterator() {
		return this.fragments.listIterator();
		}

	public ListIterator listIterator(int index) {
		return this.fragments.listIterator(index);
		}

	public Object remove(int index) {
		return this.fragments.remove(index);
		}

	public boolean remove(Object aPObject) {
		return this.fragments.remove(aPObject);
		}

	public boolean removeAll(Collection aPCollection) {
		return this.fragments.removeAll(aPCollection);
		}

	public boolean retainAll(Collection aPCollection) {
		return this.fragments.retainAll(aPCollection);
		}

	public Object set(int index, Object element) {
		return this.fragments.set(index, element);
		}

	public int size() {
		return this.fragments.size();
		}

	/**
	 * The sub-list, iterators and arrays all come from the backing list, so a sub-list view writes
	 * through to it.
	 */
	public List subList(int fromIndex, int toIndex) {
		return this.fragments.subList(fromIndex, toIndex);
		}

	public Object[] toArray() {
		return this.fragments.toArray();
		}

	public Object[] toArray(Object[] array) {
		return this.fragments.toArray(array);
		}

	}
