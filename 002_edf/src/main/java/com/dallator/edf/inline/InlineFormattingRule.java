package com.dallator.edf.inline;

import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatTransition;

import java.util.ArrayList;

/**
 * A formatting rule consisting of a format descriptor, a format transition
 * ({@link #setFormatTransition(FormatTransition)}), an inline fragment
 * condition ({@link #setInlineFragmentCondition(InlineFragmentHandler)}) and a
 * list of formats.
 */
public class InlineFormattingRule {

	/**
	 * The format descriptor that identifies the inline elements this rule
	 * applies to.
	 */
	private FormatDescriptor formatDescriptor;

	/**
	 * The condition callback for inline fragments.
	 * 
	 * @see #setInlineFragmentCondition(InlineFragmentHandler)
	 */
	private InlineFragmentHandler fragmentCondition;

	/**
	 * The format transition of this rule.
	 */
	private FormatTransition formatTransition;

	/**
	 * The formats of this rule.
	 */
	private ArrayList formats;

	/**
	 * Creates a new formatting rule instance with no format descriptor, format
	 * transition or callback set.
	 */
	public InlineFormattingRule() {
	}

	/**
	 * Sets the format descriptor identifying the elements this rule applies to; null is accepted.
	 */
	public void setFormatDescriptor(FormatDescriptor formatDescriptor) {
		this.formatDescriptor = formatDescriptor;
	}

	/**
	 * Gets the format descriptor used to identify the type of elements this
	 * rule applies to.
	 * 
	 * @return The format descriptor.
	 * 
	 * @see #setFormatDescriptor(FormatDescriptor)
	 */
	public FormatDescriptor getFormatDescriptor() {
		return formatDescriptor;
	}

	/**
	 * Sets the format transition of this rule.
	 * 
	 * @param formatTransition
	 *            The format transition.
	 */
	public void setFormatTransition(FormatTransition formatTransition) {
		this.formatTransition = formatTransition;
	}

	/**
	 * Gets the format transition of this rule.
	 * 
	 * @return The format transition.
	 */
	public FormatTransition getFormatTransition() {
		return formatTransition;
	}

	/**
	 * Sets the callback used to determine the ranges the format changes apply
	 * to.
	 * 
	 * @param callback
	 *            The callback for finding the ranges to modify.
	 */
	public void setInlineFragmentCondition(InlineFragmentHandler callback) {
		fragmentCondition = callback;
	}

	/**
	 * Gets the callback used to determine the ranges the format changes apply
	 * to.
	 * 
	 * @return The callback for finding the ranges to modify.
	 */
	public InlineFragmentHandler getInlineFragmentCondition() {
		return fragmentCondition;
	}

	/**
	 * Adds the specified formatting to this formatting rule.
	 * 
	 * @param format
	 *            The format to add.
	 */
	public void addFormat(Format format) {
		if (format != null) {
			if (formats == null) {
				// The list is created only when the first format is added; capacity 3 is the
				// initial size only, not a limit.
				formats = new ArrayList(3);
			}
			formats.add(format);
		}
	}

	/**
	 * Removes the specified formatting from this formatting rule's formattings.
	 * 
	 * @param format
	 *            The format to remove.
	 */
	public void removeFormat(Format format) {
		if ((format != null) && (formats != null)) {
			// Uses equals and removes only the first match; duplicates added earlier remain.
			formats.remove(format);
			if (formats.isEmpty()) {
				// Dropping the empty list makes getFormat return null again instead of throwing
				// for every index.
				formats = null;
			}
		}
	}

	/**
	 * Gets the number of contained format objects.
	 * 
	 * @return The number of format objects.
	 */
	public int getFormatCount() {
		if (formats != null) {
			return formats.size();
		}
		return 0;
	}

	/**
	 * Gets the format at the specified index.
	 * 
	 * @param index
	 *            The index of the desired format.
	 * @return The desired format, or <code>null</code> if no formats were added.
	 */
	public Format getFormat(int index) {
		if (formats != null) {
			// Once formats exist, an index outside 0 to getFormatCount() - 1 throws
			// IndexOutOfBoundsException.
			return (Format) formats.get(index);
		}
		return null;
	}
}
