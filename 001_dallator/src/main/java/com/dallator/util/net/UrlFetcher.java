/*
 * Holds a URL as separate protocol, host, port, file and ref fields and fetches the resource
 * behind it. toUrl and toString rebuild a URL from those fields, and equals, hashCode and
 * sameLocation compare them. connect opens the connection and, for HTTP, sends User-Agent, Accept
 * and Accept-Encoding headers and records the content type and encoding. It also parks the opened
 * stream in the stream field. getContentType and getContentEncoding connect at most once, so a
 * later openStream or openRawStream hands out that same parked stream and clears the field.
 * openStream also passes the stream through decompressStream, which sniffs the first bytes for
 * GZIP or zlib data.
 */
package com.dallator.util.net;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

public class UrlFetcher {

	/** Name of the HTTP User-Agent request header. */
	String userAgentHeader = "User-Agent";
		
	/** Name of the HTTP Accept request header. */
	String acceptHeader = "Accept";

	/** Name of the HTTP Accept-Language request header. */
	String acceptLanguageHeader = "Accept-Language";
	
	/** Name of the HTTP Accept-Encoding request header. */
	String acceptEncodingHeader = "Accept-Encoding";
	
	/** The actual URL. */
	public String protocol = null;
	public String host = null;
	public int port = -1;
	public String file = null;
	public String ref = null;

	/** Content information, filled in when an HTTP connection is made. */
	public String contentType = null;
	public String contentEncoding = null;
	
	/** Stream opened by the last connection and not yet handed out. */
	public InputStream stream = null;

	/**
	 * Creates an empty fetcher.
	 */
	public UrlFetcher() {
	}
	
	/**
	 * Construct with an Url.
	 */
	public UrlFetcher(URL url) {
		// Empty components from URL are stored as null, so the null checks in toUrl, getRootUrl,
		// toString and equals treat absent and empty alike. A file URL whose host is empty
		// therefore keeps host null and is later rebuilt through the string form.
		protocol = url.getProtocol();
		if (protocol != null && protocol.length() == 0) {
			protocol = null;
		}
		host = url.getHost();
		if (host != null && host.length() == 0) {
			host = null;
		}
		// URL.getPort gives -1 when no port was written, which matches the -1 that toUrl and
		// getRootUrl read as "no port". getFile keeps any query string attached to the path.
		port = url.getPort();
		file = url.getFile();
		if (file != null && file.length() == 0) {
			file = null;
		}
		ref = url.getRef();
		if (ref != null && ref.length() == 0)
			ref = null;
	}
	
	/**
	 * Convert the fetcher to a java URL.
	 * @exception MalformedURLException
	 */
	protected URL toUrl() throws MalformedURLException {
		// Check if (at least) enough info to form an Url
		if (protocol == null || host == null) {
			// Use simple String method -- default protocols etc. inherited
			return new URL(toString());
		} else {
			// The lowest component is the file component.
			String f = "";
			// A null file becomes the empty string so the URL constructors get a path. When
			// protocol or host was null, the method has already returned through new
			// URL(toString()): protocol "file", host null and file "/a.txt" give "file:/a.txt",
			// while a null protocol makes that constructor throw MalformedURLException.
			if (file != null) {
				f = file;
			}
			// Check if default port.
			if (port == -1) {
				// The three-argument constructor is used for -1, so the protocol's default port
				// applies.
				return new URL(protocol, host, f);
			} else {
				return new URL(protocol, host, port, f);
			}
		}
	}
	
	/**
	 * Generate an approximate pseudo unique hashcode.
	 * Take the 20 last chars from the file and ref attributes.
	 */
	public int hashCode() {
		// Int with port number
		int value = port;
		
		// Starts from the port and XORs in the hash of each non-null component. Only the last 20
		// characters of file and ref are hashed, so a 25-character file contributes substring(5).
		// Every field used here is also compared exactly by equals, so equal fetchers always get
		// equal hash codes.
		String p = protocol;
		String h = host;
		String f = file;
		String r = ref;
		
		if (p != null) {
			value = value ^ p.hashCode();
		}
		if (h != null) {
			value = value ^ h.hashCode();
		}
		if (f != null) {
			// Take the 20 last chars
			int l = f.length();
			if (l > 20) {
				value = value ^ f.substring(l-20).hashCode();
			} else {
				value = value ^ f.hashCode();
			}
		}
		if (r != null ) {
			// Take the 20 last chars
			int l = r.length();
			if (l > 20) {
				value = value ^ r.substring(l-20).hashCode();
			} else {
				value = value ^ r.hashCode();
			}
		}
		// Return the built value
		return value;
	}
	
	/**
	 * Compare object. Compare non null attributes to see if equal...
	 */
	public boolean equals(Object o) {
		if (o == null)
			return false;
		
		if (!(o instanceof UrlFetcher))
			return false;
		
		UrlFetcher f = (UrlFetcher) o;
		
		// Default fast comparisons
		if (f.port != port)
			return false;
		// Null-aware comparison: both null counts as equal, exactly one null as different,
		// otherwise String.equals, which is case-sensitive, so "HTTP" and "http" differ. Host, ref
		// and file below follow the same pattern.
		if (f.protocol == null) {
			if (protocol != null)
				return false;
		} else if (protocol == null) {
			return false;
		} else {
			if (!f.protocol.equals(protocol))
				return false;
		}
		
		// Host
		if (f.host == null) {
			if (host != null)
				return false;
		} else if (host == null) {
			return false;
		} else {
			if (!f.host.equals(host))
				return false;
		}
		
		// Reference
		if (f.ref == null) {
			if (ref != null)
				return false;
		} else if (ref == null) {
			return false;
		} else {
			if (!f.ref.equals(ref))
				return false;
		}
		
		// Filename
		if (f.file == null) {
			if (file != null)
				return false;
		} else if (file == null) {
			return false;
		} else {
			if (!f.file.equals(file))
				return false;
		}
		
		return true;
	}
	
	/** Flag if fetched before */
	public boolean fetched = false;
	
	/**
	 * Return content type as a MIME type.
	 */
	public String getContentType(String userAgent) {
		// Check if url fetched before
		if (contentType != null) {
			return contentType;
		}
		// Connect to the URL to get content types
		if (!fetched) {
			// connect sets fetched before it can fail, so this path tries only once. If it throws
			// or the connection is not HTTP, contentType stays null and later calls return null
			// without reconnecting. A successful connect leaves the opened stream in the stream
			// field for a later openStream.
			try {
				connect(userAgent, null, null);
			} catch(IOException e) {
				// Content type stays unknown
			}
		}
		// Check result
		return contentType;
	}
	
	public String getContentEncoding(String userAgent) {
		// Check if encoding read.
		if (contentEncoding != null) {
			return contentEncoding;
		}
		// Connect to the URL to get encoding etc
		if (!fetched) {
			// Same single attempt as getContentType; one successful HTTP connect fills both
			// contentType and contentEncoding.
			try {
				connect(userAgent, null, null);
			} catch(IOException e) {
				// Content encoding stays unknown
			}
		}
		// Check result
		return contentEncoding;
	}
	
	/**
	 * Returns a flag representing the validity of the Url.
	 */
	public boolean isValid() {
		// Valid here means only that toUrl can build a java.net.URL; no connection is attempted.
		try {
			toUrl();
			// No exceptions -- is a valid Url
			return true;
		} catch(MalformedURLException e) {
			return false;
		}
	}
	
	
	/** List of values to send to server */
	static protected List contentEncodings = new LinkedList(); 
	static {
		// Add all content encodings recognised as values to be sent to the server
		contentEncodings.add("gzip");
	}
	
	/**
	 * Open an InputStream to the Url, decompress stream.
	 */
	public InputStream openStream(String userAgent, Iterator accepts) throws IOException {
		// Advertises the encodings in contentEncodings, which holds only "gzip", so the server may
		// answer compressed. A stream already parked by an earlier connect is returned as is, and
		// these headers are then not sent.
		InputStream s = connect(userAgent, accepts, contentEncodings.iterator());
	
		// Is fetch ok?
		if (s == null) {
			// No it wasn't
			return null;
		}
		
		// Open stream (and decompress if needed)
		stream = null;
		// The field was cleared just before, so the caller now owns the stream and the next
		// connect opens a new connection. The decompression choice is made from the content bytes,
		// not from contentEncoding.
		return decompressStream(s);
	}

	/**
	 * Open an InputStream to the Url.
	 */
	public InputStream openRawStream(String userAgent, Iterator accepts) throws IOException {
		// No Accept-Encoding header is sent and nothing is decompressed; a null from connect
		// passes straight through to the caller.
		InputStream s = connect(userAgent, accepts, null);

		stream = null;
		return s;
	}

	
	/**
	 * Sets up the connection to the resource.
	 */
	protected InputStream  connect(String userAgent, Iterator accepts, Iterator encodings) throws IOException {
		// Check if already converted to stream
		if (stream != null) {
			// A stream opened earlier, for example by getContentType, and not yet handed out is
			// reused, so userAgent, accepts and encodings have no effect in that case.
			return stream;
		}
		
		// Connect and load http header
		fetched = true;
		
		// Get Java URL
		URL url = null;
		try {
			url = toUrl();
		} catch(MalformedURLException e) {
			// The MalformedURLException is replaced so that callers deal only with IOException.
			throw new IOException("Unable to make sense of URL for connection");
		}
		if (url == null) {
			// Not a valid url to connect to.
			return null;
		}
		// Get connection
		URLConnection connection = url.openConnection();
		
		// Check if http connection, add http specific headers
		if (connection instanceof HttpURLConnection) {
			// Setup connection, add headers
			if (userAgent != null) {
				connection.setRequestProperty(userAgentHeader, userAgent);
			}
			if (accepts != null) {
				// Put all the accept headers in here
				String p = "";
				// Joins the iterator's values with commas: "text/html" and "text/plain" give
				// "text/html,text/plain". An empty iterator still sets the header, to the empty
				// string, and the iterator is consumed.
				while(accepts.hasNext()) {
					p = p + accepts.next();
					if (accepts.hasNext()) {
						p = p + ",";
					}
				}
				connection.setRequestProperty(acceptHeader, p);
			}
			if (encodings != null) {
				// Put all the encoding headers in here
				String p = "";
				// Same comma join; for openStream it yields "gzip".
				while(encodings.hasNext()) {
					p = p + encodings.next();
					if (encodings.hasNext()) {
						p = p + ",";
					}
				}
				connection.setRequestProperty(acceptEncodingHeader, p);
			}
			// Reading these response values makes the HttpURLConnection send its request, so every
			// request property must be set before this point. Non-HTTP connections leave both
			// fields unchanged.
			contentType = connection.getContentType();
			contentEncoding = connection.getContentEncoding();
		}
	
		// Open stream
		return stream = connection.getInputStream();
	}
	
	/**
	 * Generate the Url with all of the fields up to but not including file.
	 */
	public String getRootUrl() {
		String url = "";
		if (protocol != null) {
			url = url + protocol + ":";
		}
		
		if (host != null || port != -1) {
			url = url + "//";
			if (host != null) {
				url = url + host;
			}
			
			// Check if port is specified?
			if (port != -1) {
				url = url + ":" + port;
			}
		}
		
		// Return composed Url
		return url;
	}
	
	/**
	 * Compares two Urls and tests if they are refering to the same resource.
	 */
	protected boolean sameLocation(UrlFetcher other) {
		// Same component checks as equals except that ref is ignored, so two fetchers differing
		// only in their fragment name the same location; a file or host matches by reference or by
		// String.equals.
		if (this == other) {
			// If this == other -- "this"-es are equal
			return true;
		}

		// Now look if parts are equal
		if (port == other.port) {
			if (file == other.file || file != null && file.equals(other.file)) {
				if (host == other.host || host != null && host.equals(other.host)) {
					if (protocol == other.protocol || protocol != null && protocol.equals(other.protocol)) {
						return true;
					}
				}
			}
		}

		// Not the same port, file, host and/or protocol.
		return false;
	}

	
	/**
	 * Generate the String representation of the Url.
	 */
	public String toString() {
		// Extract the root url attributes
		String url = getRootUrl();
		
		// Append the filename
		if (file != null) {
			// toString is getRootUrl, then file, then "#" and ref, which reverses the split done
			// by the URL constructor; toUrl relies on it when protocol or host is missing.
			url = url + file;
		}

		// Finally append the reference
		if (ref != null) {
			url = url + "#" + ref;
		}
		
		// Return String representation
		return url;
	}
	
	/** Magic bytes at the start of a GZIP stream. */
	public static final byte[] gzipMagic = new byte[] { (byte) 0x1f, (byte) 0x8b };

	/**
	 * Decompress a compressed input stream if needed.
	 */
	public static InputStream decompressStream(InputStream source) throws IOException {
		
		// Make sure it has marks available
		if (!source.markSupported()) {
			// Peeking at the first two bytes and rewinding needs mark/reset, which
			// BufferedInputStream supplies when the source lacks it.
			source = new BufferedInputStream(source);
		}
	
		// Read the first 2 bytes (these are the magic so to speak)
		byte[] buffer = new byte[2];
		// An empty stream leaves both buffer bytes zero, which matches neither test below, so the
		// stream comes back unchanged.
		try {
			// Set mark to the start of the stream
			source.mark(2);
			// Read buffered bytes
			source.read(buffer);
			// Re-set the stream
			source.reset();
		} catch(Exception e) {
			// Ignore the stream is OK, but do reset the stream.
			source.reset();
			return source;
		}


		// Compare magic header bytes
		// GZIP
		if (buffer[0] == gzipMagic[0] && buffer[1] == gzipMagic[1]) {
			// The source was reset to its start, so GZIPInputStream reads the magic header bytes
			// itself.
			return new GZIPInputStream(source);
		}
		// DEFLATE
		// Extract compression method
		int compressionMethod = buffer[0] & 0xf;
		int compressionInfo = buffer[0] >>> 4;
		// Check for new compression method
		if (compressionMethod == Deflater.DEFLATED && compressionInfo <= 7) {
			// Compute checksum
			if (((buffer[0] & 0xFF) * 256 + (buffer[1] & 0xFF)) % 31 == 0) {
				// This is possibly a Deflated stream
				// Get first block of data
				try {
					// Inflates the first bytes through a throwaway stream so that a ZipException
					// rejects data that only looks like a header. The source is then reset to this
					// new mark, and a fresh InflaterInputStream reads from the header onward.
					source.mark(100);
					InputStream s = new InflaterInputStream(source);
					// Check if mark supported
					if (!s.markSupported()) {
						s = new BufferedInputStream(s);
					}
					// Put small buffer before stream
					s.mark(2);
					// Read first bytes
					s.read(buffer);
					// Reset stream
					source.reset();
					
					// Return decompressing stream
					return new InflaterInputStream(source);
				} catch(ZipException e) {
					// Reset and return pure stream
					source.reset();
					// On an inflate error the raw bytes are handed back from the marked start.
					return source;
				}
			}
		}

		// Not compressed...
		return source;
	}
	

}
