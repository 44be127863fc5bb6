/*
 * The media types a style sheet, an @media rule or an @import rule is meant for, e.g.
 * "screen, print". An empty list and the type "all" cover every medium. Whether the list covers
 * the current output is asked of a MediaAcceptor, which accepts the media types it renders.
 * Media types compare without case, and two lists are equal when they hold the same types.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.DOMException;
import org.w3c.dom.stylesheets.MediaList;

/**
 * Implementation of the DOM <code>MediaList</code>.
 */
public class MediaListImpl implements MediaList, Serializable {

	private static final long serialVersionUID = 6662784733573034870L;

	private final List media = new ArrayList();

	/** Creates an empty list, which covers all media. */
	public MediaListImpl() {
	}

	/**
	 * Creates a list from its text, the media types separated by commas.
	 */
	public MediaListImpl(String mediaText) {
		setMediaText(mediaText);
	}

	public String getMediaText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < media.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(media.get(i));
		}
		return sb.toString();
	}

	public void setMediaText(String mediaText) throws DOMException {
		media.clear();
		if (mediaText != null) {
			StringTokenizer tokens = new StringTokenizer(mediaText, ",");
			while (tokens.hasMoreTokens()) {
				String medium = tokens.nextToken().trim();
				if (medium.length() > 0) {
					appendMedium(medium);
				}
			}
		}
	}

	public int getLength() {
		return media.size();
	}

	public String item(int index) {
		return (index >= 0 && index < media.size()) ? (String) media.get(index) : null;
	}

	public void deleteMedium(String oldMedium) throws DOMException {
		if (oldMedium == null || !media.remove(oldMedium.trim().toLowerCase())) {
			throw new DOMExceptionImpl(DOMException.NOT_FOUND_ERR,
					DOMExceptionImpl.NOT_FOUND, oldMedium);
		}
	}

	public void appendMedium(String newMedium) throws DOMException {
		String medium = newMedium.trim().toLowerCase();
		media.remove(medium);
		media.add(medium);
	}

	/**
	 * Whether the list covers a medium the acceptor accepts. An empty list or the type "all"
	 * covers every medium, and without an acceptor every list is covered.
	 */
	public boolean isCoveredMediaType(CSSConfiguration config, MediaAcceptor acceptor) {
		if (media.isEmpty() || acceptor == null
				|| media.contains(MediaAcceptor.ALL_MEDIATYPES)) {
			return true;
		}
		for (int i = 0; i < media.size(); i++) {
			if (acceptor.acceptMediaType((String) media.get(i))) {
				return true;
			}
		}
		return false;
	}

	public boolean equals(Object obj) {
		return obj instanceof MediaListImpl
				&& new HashSet(media).equals(new HashSet(((MediaListImpl) obj).media));
	}

	public int hashCode() {
		return new HashSet(media).hashCode();
	}

	public String toString() {
		return media.isEmpty() ? MediaAcceptor.ALL_MEDIATYPES : getMediaText();
	}
}
