package com.dallator.edf.comments;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.JXMLComponentPageable;
import com.dallator.edf.UserAgentStyleSheet;
import com.dallator.edf.XMLEditorKit;
import com.dallator.xml.sourceloader.XMLContainer;

import java.net.URL;

/**
 * The comment print kit. This class transfers all comment related data from the
 * source component of a JXMLComponentPageable to its print component.
 * 
 */
public final class CommentPrintKit
{
	/** The JXMLComponentPageable to handle. */
	private final JXMLComponentPageable pageable;
	
	/**
	 * Create CommentPrintKit instance using the JXMLComponentPageable to handle.
	 */
	public CommentPrintKit (JXMLComponentPageable pageable)
	{
		// Every step below needs both the source and print components to exist.
		this.pageable = pageable;

		JXMLComponent sourceComponent = pageable.getSourceComponent ();
		JXMLComponent printComponent = pageable.getPrintComponent ();
		XMLContainer printContainer = pageable.getPrintContainer ();

		CommentListStyleRange sourceCommentListStyleRange = sourceComponent.getCommentListStyleRange ();
		CommentListStyleRange printCommentListStyleRange = printComponent.getCommentListStyleRange ();

		// Transfer the comment list...
		CommentList sourceCommentList = sourceCommentListStyleRange.getCommentList ();
		if (sourceCommentList != null)
		{
			// Builds a new list on the print document with the source configuration, since the
			// source list is bound to the source document.
			CommentList commentList = new CommentList ();
			commentList.setSectionConfig (sourceCommentList.getCommentConfig ());
			commentList.setDocument (printContainer.getDocument ());
			
			printCommentListStyleRange.setCommentList (commentList);
			
			XMLEditorKit printEditorKit = printComponent.getEditorKit ();		
			if (printEditorKit != null)
			{
				// The editor kit's comment toolkit is given the same list, so printing and the kit
				// work on the same comments.
				printEditorKit.getCommentToolkit ().setCommentList (commentList);
			}
		}

		// Transfer the user agent stylesheet URL...
		UserAgentStyleSheet sourceUserAgentStylesheet = sourceCommentListStyleRange.getUserAgentStyleSheet ();
		if (sourceUserAgentStylesheet != null)
		{
			URL url = sourceUserAgentStylesheet.getURL ();
			if (url != null)
			{
				// Only a URL-based stylesheet is carried over. It is created for the print
				// component and then loaded from that URL.
				UserAgentStyleSheet printUserAgentStylesheet = new UserAgentStyleSheet (printComponent);
				printUserAgentStylesheet.setURL (url);
				printCommentListStyleRange.setUserAgentStyleSheet (printUserAgentStylesheet);
			}
		}

		// Transfer the comment display mode...
		printCommentListStyleRange.setDisplayMode (sourceCommentListStyleRange.getDisplayMode ());
		
		// Transfer the style settings...
		printCommentListStyleRange.setAllStyles (sourceCommentListStyleRange);
	}
}
