/*
 * Holds the comment sections of a document on top of SectionList and accepts only CommentConfig
 * settings, so getCommentConfig can cast them back; the factory and collector bound to this list
 * are made on first request and reused afterwards.
 */
package com.dallator.edf.comments;

import com.dallator.edf.caret.SelectionDescriptor;
import com.dallator.edf.editop.ElementList;
import com.dallator.util.dom.SectionConfig;
import com.dallator.util.dom.SectionList;

/**
 * The comment list.
 * 
 */
public class CommentList
	extends SectionList
	implements ElementList
{
	/** The comment factory instance. */
	private CommentFactory commentFactory;

	/** The comment collector instance. */
	private CommentCollector commentCollector;

	public CommentList ()
	{
		this (CommentConfig.DEFAULT_CONFIG);
	}

	public CommentList (SectionConfig sectionConfig)
	{
		setSectionConfig (sectionConfig);
	}

	public void setSectionConfig (SectionConfig sectionConfig)
	{
		// Null passes through to the superclass, while any other non-CommentConfig is rejected
		// here, so the cast in getCommentConfig cannot fail.
		if (sectionConfig != null && !(sectionConfig instanceof CommentConfig))
		{
			throw new IllegalArgumentException ("section config is not an instance of " + CommentConfig.class.getName ());
		}
		super.setSectionConfig (sectionConfig);
	}
	
	/**
	 * Returns the comment configuration.
	 * 
	 * @return the comment configuration
	 */
	public CommentConfig getCommentConfig ()
	{
		return (CommentConfig)getSectionConfig ();
	}

	final CommentFactory getCommentFactory ()
	{
		if (commentFactory == null)
		{
			// The factory receives this list, so one factory serves this list for its whole
			// lifetime.
			commentFactory = new CommentFactory (this);
		}
		return commentFactory;
	}

	public final CommentCollector getCommentCollector ()
	{
		if (commentCollector == null)
		{
			commentCollector = new CommentCollector (this);
		}
		return commentCollector;
	}	
	
	public SelectionDescriptor getSelectionDescriptor ()
	{
		return null;
	}	
}
