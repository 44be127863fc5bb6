/*
 * Lets a caller ask an object whether it wants style content for a given media type, so that
 * media-dependent rules can be filtered. The interface holds the media type keywords as string
 * constants and one query, acceptMediaType, whose answer is left entirely to implementations. In
 * this document an acceptor is passed alongside a CSSConfiguration through the CSSObject lookup
 * methods and on to MediaListImpl.isCoveredMediaType.
 */
package com.dallator.css;

/**
 * A MediaAcceptor determines, whether it is interested in a given media type or
 * not.
 * 
 */
public interface MediaAcceptor {

	/**
	 * The constants are plain lowercase keywords; how a media type string is compared against them
	 * is up to each implementation of acceptMediaType.
	 */
	public static final String BRAILLE_MEDIATYPE = "braille";

	public static final String EMBOSSED_MEDIATYPE = "embossed";

	public static final String HANDHELD_MEDIATYPE = "handheld";

	public static final String PRINT_MEDIATYPE = "print";

	public static final String PROJECTION_MEDIATYPE = "projection";

	public static final String SCREEN_MEDIATYPE = "screen";

	public static final String SPEECH_MEDIATYPE = "speech";

	public static final String TTY_MEDIATYPE = "tty";

	public static final String TV_MEDIATYPE = "tv";

	public static final String ALL_MEDIATYPES = "all";

	// additional media types

	public static final String CONTINUOUS_MEDIATYPE = "continuous";
	
	public static final String PAGED_MEDIATYPE = "paged";
	
	public static final String VISUAL_MEDIATYPE = "visual";
	
	public static final String AUDIO_MEDIATYPE = "audio";
	
	public static final String TACTILE_MEDIATYPE = "tactile";
	
	public static final String GRID_MEDIATYPE = "grid";
	
	public static final String BITMAP_MEDIATYPE = "bitmap";
	
	public static final String INTERACTIVE_MEDIATYPE = "interactive";
	
	public static final String STATIC_MEDIATYPE = "static";
	
	/**
	 * Called to determine, whether the given media type is accepted.
	 * 
	 * @param mediaType
	 *            the mediatype
	 * @return true, if the mediatype is accepted
	 */
	public boolean acceptMediaType(String mediaType);
}
