/*
 * Manages WebDAV connections that are looked up by a string key, using a credentials table that a
 * subclass supplies for each key. connect returns a cached resource when one exists. Otherwise it
 * connects with a cookie string, or with a username and password taken from saved properties or a
 * dialog. After a login failure it offers up to two retries, and it caches each successful
 * resource by key. Subclasses provide the editor, localized text, credentials and base URL, and
 * every relative URL is resolved against that base. It also builds relative links between URLs,
 * sorts resources for display and wraps a resource in a cache object that can buffer its content
 * in memory.
 */
package com.dallator.eong.repository;

import com.dallator.eong.Editor;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.event.TreeSelectionListener;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.URIException;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.WebdavState;
import org.apache.webdav.lib.methods.DepthSupport;

@SuppressWarnings("unchecked")
abstract class WebdavAuthenticator extends Authenticator {
	/**
	 * Keys used in the credentials tables; USERNAME_KEY, USER_PASSWORD_KEY, URL_KEY, DEBUG_KEY and
	 * TYPE_KEY are the ones read by the connection code below.
	 */
	static final String TYPE_KEY = "type";
	static final String DOCUMENT_KEY = "document";
	static final String OBJECT_KEY = "object";
	static final String IMAGE_KEY = "image";
	static final String BASE_URL_KEY = "baseurl";
	static final String MIME_TYPE_KEY = "mimetype";
	static final String MAX_SIZE_KEY = "maxsize";
	static final String ON_UPLOAD_FINISHED_KEY = "onuploadfinished";
	static final String WEBDAV_KEY = "webdav";
	static final String URL_KEY = "url";
	static final String USERNAME_KEY = "username";
	static final String USER_PASSWORD_KEY = "userpassword";
	static final String ENCRYPTED_PASSWORD_KEY = "encryptedpassword";
	static final String DEBUG_KEY = "debug";
	static final String FULL_ACCESS_KEY = "fullaccess";
	static final String PUT_METHOD_EXPECTATION_KEY = "putmethodexpectation";
	static final String HTTP_SCHEME = "http";
	static final String URL_ALT_KEY = "url";
	static final String SHOW_DIALOG_KEY = "showdialog";
	static final String OK_VALUE = "OK";
	static final String FAILED_VALUE = "Failed";
	static final String REPOSITORY_DIALOG_KEY = "repositorydlg";	
	static final String WEBDAV_CREDENTIALS_KEY = "webdavcredentials";
	/**
	 * connect sets this entry to FALSE before connecting, and fillCredentials sets it to TRUE when
	 * the dialog is dismissed; a resource is built from username and password only while it is
	 * FALSE.
	 */
	private static final String IS_CANCEL_KEY = "isCancel";
	private Frame ownerFrame;
	private Properties properties = new Properties();
	/**
	 * Holds one connected resource per key; connect adds an entry after each success and nothing
	 * here removes it, so later connect calls for that key return the same resource.
	 */
	private Hashtable<String,CachedWebdavResource> resourceCache = new Hashtable<String,CachedWebdavResource>();
	/**
	 * Semicolon-separated name=value pairs; when non-empty, connect authenticates with these
	 * cookies instead of username and password.
	 */
	private String cookies;
	
	private void cacheResource(String key, CachedWebdavResource resource) {
		resourceCache.put(key, resource);
	}

	CachedWebdavResource getCachedResource(String key) {
		return resourceCache.get(key);
	}

	/**
	 * Called after fillCredentials writes encrypted credentials into the properties; the body is
	 * empty here.
	 */
	void saveProperties() {
		
	}
	
	Properties getProperties() {
		return properties;
	}
	
	abstract Editor getEditor(); 
	abstract String getLocalizedString(String key);
	abstract Hashtable<String,Object> getCredentials(String key);
	abstract URL getBaseUrl();
	
	/**
	 * Returns the given cipher, or a new PasswordCipher when it is null.
	 */
	PasswordCipher ensureStore(PasswordCipher store) {
		if ( null == store ) {
			store = new PasswordCipher();
		}
		return store;
	}
	
	/**
	 * UTF-8 is always available in the JVM, so the catch does not run in practice; "a%20b" comes
	 * back as "a b".
	 */
	static String urlDecode(String value) {
		try {
			value = java.net.URLDecoder.decode(value, "UTF-8");
		}
		catch ( UnsupportedEncodingException e ) {
			// this shouldn't happen
		}
		return value;
	}
	
	/**
	 * Spaces become '+', e.g. "a b" gives "a+b".
	 */
	static String urlEncode(String value) {
		try {
			value = java.net.URLEncoder.encode(value, "UTF-8");
		}
		catch ( UnsupportedEncodingException e ) {
			// this shouldn't happen
		}
		return value;
	}
	
	/**
	 * Resolves the string against the base URL, so "docs/a.xml" joins the base while an absolute
	 * URL replaces it; if the base is null the string must be absolute. An https URL gets the
	 * HttpsURL subclass.
	 */
	HttpURL toHttpUrl(String urlString) throws MalformedURLException, URIException {
		URL url = new URL(getBaseUrl(), urlString);
		HttpURL httpUrl;
		if ( url.getProtocol().equalsIgnoreCase("https") ) {
			httpUrl = new HttpsURL(url.toString());
		}
		else {
			httpUrl = new HttpURL(url.toString());
		}
		return httpUrl;
	}

	/**
	 * With no url, checks the key's connected and cached resource and leaves it open; with a url,
	 * opens a temporary resource using the key's username and password. Missing credentials, a
	 * missing resource or any exception yields false.
	 */
	boolean resourceExists(String key, String url) {
		boolean result = false;
		try {
			WebdavResource resource = null;
			if ( null == url ) {
				resource = connect(key);
			}
			else {
				Hashtable credentials = getCredentials(key);
				if ( null != credentials ) {
					HttpURL httpUrl = toHttpUrl(url);
					httpUrl.setUserinfo((String)credentials.get(USERNAME_KEY), (String)credentials.get(USER_PASSWORD_KEY));
					resource = new WebdavResource(httpUrl);
				}
				
			}
			if ( null != resource ) {
				result = resource.exists();
				if ( null != url ) {
					// Only the temporary resource is closed; the one from connect stays in the
					// cache for reuse.
					resource.close();
				}
			}
		}
		catch (Exception e) {
			// suppress, result will be false
		}
		return result;
	}

	/**
	 * Returns true when nothing exists at url or the user chooses Yes. The name shown is the text
	 * after the last slash, e.g. "/dav/docs/a.xml" shows "a.xml".
	 */
	boolean confirmOverwrite(Component parent, String url, String key) {
		boolean result = !resourceExists(key, url);
		if ( !result ) {
			String filename = url.substring(url.lastIndexOf("/")+1, url.length());
			int returnVal = JOptionPane.showConfirmDialog(parent, getLocalizedString("L_WEBDAV_UPLOAD_OVERWRITE_TEXT1")+" "+filename+" "+getLocalizedString("L_WEBDAV_UPLOAD_OVERWRITE_TEXT2"), getLocalizedString("L_WEBDAV_UPLOAD_OVERWRITE_TTL"), JOptionPane.YES_NO_OPTION);
	        result = (returnVal == JOptionPane.YES_OPTION);
		}
		return result;
	}
	
	WebdavResourceNode openBrowser(String key) {
		return createBrowser(key, null);
	}

	/**
	 * Returns null when connect gives nothing, the server answered 404, or building the tree node
	 * throws.
	 */
	WebdavResourceNode createBrowser(String key, TreeSelectionListener listener) {
		WebdavResourceNode result = null;
		WebdavResource webdav = connect(key);
		if ( webdav == null || webdav.getStatusCode() == HttpStatus.SC_NOT_FOUND ) {
		}
		else {
			try {
				result = new WebdavResourceNode(key, webdav, listener, this, null);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public boolean hasCredentials(String key) {
		return hasUsername(getCredentials(key));
	}
	
	boolean hasUsername(Hashtable<String,Object> credentials) {
		return null != credentials && null != credentials.get(USERNAME_KEY);
	}
	
	/**
	 * Returns null without connecting when the key has no username entry, and returns the cached
	 * resource when there is one. A successful new connection is cached before it is returned; a
	 * failed one, or a cancelled dialog, yields null.
	 */
	WebdavResource connect(String key) {
		Hashtable<String,Object> credentials = getCredentials(key);
		if (!hasUsername(credentials)) return null;
		// If already connected can use the cached ressource
		CachedWebdavResource cres = getCachedResource(key);
		if (cres != null)
			return cres.resource;
		WebdavResource resource = null;
		// Clears any cancel flag left by an earlier call, so only this call's dialog can set it.
		credentials.put(IS_CANCEL_KEY, Boolean.FALSE);
		String urlString = (String)credentials.get(URL_KEY);
		boolean debug = Boolean.TRUE.equals(credentials.get(DEBUG_KEY));
		boolean useDlgCredentials = false;
		boolean loginFailed = false;
		try {
			if ( debug ) {
				getEditor().getLogger().info(
						"Connecting to Webdav at " + urlString);
			}
			HttpURL httpUrl = toHttpUrl(urlString);

			// Check if cookies are known and do have been already set
			if (cookies != null && cookies.length() > 0) {
				WebdavState state = new WebdavState();
				// A pair without '=' uses its name as its value: "sid=abc; x" becomes the cookies
				// sid=abc and x=x, each bound to the URL's host and path "/".
				String[] cks = cookies.split(";");
				for (int i = 0; i < cks.length; i++) {
					String[] cnv = cks[i].split("=");
					if (cnv.length < 2)
						cnv = new String[] { cnv[0], cnv[0] };
					state.addCookie(new Cookie(httpUrl.getHost(), cnv[0]
							.trim(), cnv[1].trim(), "/", null, false));
				}
				// The cookies' state is set before the resource is read, so the first request carries them.
				resource = new WebdavResource(httpUrl, WebdavResource.NOACTION, DepthSupport.DEPTH_0, true);
				resource.getSessionInstance(httpUrl).setState(state);
				resource.setHttpURL(httpUrl);
			} else {
				// Check user define credentials
				useDlgCredentials = fillCredentials(credentials, key, false,
						loginFailed);
				// When the dialog was cancelled no resource is built, so the debug step below is
				// skipped too and null is returned.
				if (Boolean.FALSE.equals(credentials.get(IS_CANCEL_KEY))) {
					httpUrl.setUserinfo((String) credentials
							.get(USERNAME_KEY),
							(String) credentials.get(USER_PASSWORD_KEY));
					resource = new WebdavResource(httpUrl, true);
				}
			}
			if (debug
					&& Boolean.FALSE.equals(credentials.get(IS_CANCEL_KEY))) {
				resource.setDebug(9); //	+++ debugging: set to 9
			}
		}
		catch (HttpException e) {
			// An HttpException counts as a refused login, which is the only case the retry loop
			// below acts on.
			loginFailed = true;
			// The resource exist but login failed 
			getEditor().getLogger().warning("Can't access WebDAV using the provided credential.");
		}
		
        catch (Exception e) {
			getEditor().getLogger().warning("Can't access WebDAV server.");
		}

		// Retry with other credentials after a failed login
		for (int retry = 0; retry < 2; retry++) {
			// The loop retries only after a refused login whose credentials came from a dialog
			// result with more than two elements, and it does so at most twice. Any answer except
			// No continues, including closing the prompt.
			if (!loginFailed || !useDlgCredentials)
				break;
			// Do we try again to connect with a different credential ?
			if (JOptionPane
							.showConfirmDialog(
									getEditor().getMainPanel(),
									getLocalizedString("L_WEBDAV_LOGIN_TRY_AGAIN"),
									getLocalizedString("L_WEBDAV_CREDENTIALS_TITLE"),
									JOptionPane.YES_NO_OPTION,
									JOptionPane.WARNING_MESSAGE) != JOptionPane.NO_OPTION) {
				// loginFailed is always true here, so fillCredentials skips the saved entry and
				// shows the dialog.
				useDlgCredentials = fillCredentials(credentials, key, true,
						loginFailed);
				if (Boolean.TRUE.equals(credentials.get(IS_CANCEL_KEY)))
					break;
				// Cleared before the attempt, so a success ends the loop on its next check.
				loginFailed = false;
				try {
					HttpURL httpUrl = toHttpUrl(urlString);
					httpUrl.setUserinfo((String) credentials
							.get(USERNAME_KEY),
							(String) credentials.get(USER_PASSWORD_KEY));
					resource = new WebdavResource(httpUrl, true);
					if (debug) resource.setDebug(9); //  +++ debugging: set to 9
				}
				catch (HttpException e) {
					loginFailed = true;
					// The resource exist but login failed
					getEditor().getLogger().warning("Can't access WebDAV using the provided credential.");
				}
		        catch (Exception e) {
					getEditor().getLogger().warning("Can't access WebDAV server.");
				}

			}
			else {
				break;
			}
		}
		if (debug) {
			if (resource != null)
				getEditor().getLogger().info("Webdav connected at "+ urlString);
			else
				getEditor().getLogger().info("Webdav not connected");
		}
		// Only successful connections are cached, so a failed key is tried again on the next call.
		if (resource != null) {
			cres = new CachedWebdavResource(key, resource);
			cacheResource(key, cres);
		}
		return resource;
	}

	/**
	 * connect only calls this after hasUsername has passed, so the username entry is non-null.
	 * Credentials are filled when useDialog is set or the stored username is empty. The source is
	 * the saved "user,encryptedPassword" entry, or the dialog when no entry exists or the last
	 * login failed. Returns true only for a result with more than two elements, and a third
	 * element of "true" saves it.
	 */
	private boolean fillCredentials(Hashtable credentials, String key, boolean useDialog, boolean loginFailed) {
		if ( useDialog || 0 >= credentials.get(USERNAME_KEY).toString().length() ) {
			String[] usernamePassword;
			PasswordCipher cipher = new PasswordCipher();
			String credval = getProperties().getProperty(WEBDAV_CREDENTIALS_KEY+getCredentialKey(key));
			if ( credval != null ) {
				if ( loginFailed ) {
					usernamePassword = showCredentialsDialog(findOwnerFrame());
				}
				else {
					// The saved entry splits into two elements, so this path returns false and
					// writes the same entry back below after re-encrypting the password.
					usernamePassword = credval.split(",");
					usernamePassword[1] = cipher.decrypt(usernamePassword[1]);
				}
			}
			else {
				usernamePassword = showCredentialsDialog(findOwnerFrame());
			}
			if ( null != usernamePassword ) {
				credentials.put(IS_CANCEL_KEY, Boolean.FALSE);
				credentials.put(USERNAME_KEY, usernamePassword[0]);
				credentials.put(USER_PASSWORD_KEY, usernamePassword[1]);
				if ( usernamePassword.length > 2 ) {
					if ( usernamePassword[2].equals("true") ) {
						usernamePassword[1] = cipher.encrypt(usernamePassword[1]);
						getProperties().setProperty(WEBDAV_CREDENTIALS_KEY+getCredentialKey(key), usernamePassword[0]+","+usernamePassword[1]);
						saveProperties();
					}
					return true;
				}
				else {
					usernamePassword[1] = cipher.encrypt(usernamePassword[1]);
					getProperties().setProperty(WEBDAV_CREDENTIALS_KEY+getCredentialKey(key), usernamePassword[0]+","+usernamePassword[1]);
					saveProperties();
				}
			}
			else {
				// Signals connect to skip building a resource.
				credentials.put(IS_CANCEL_KEY, Boolean.TRUE);
			}
		}
		return false;
	}
	

	/**
	 * Saved logins are keyed by the credentials' type value, so keys with the same type share one
	 * saved entry; a key without credentials is used as it stands.
	 */
	String getCredentialKey(String key) {
		
		Hashtable creds = getCredentials(key);
		if ( null != creds ) {
			key = (String)creds.get(TYPE_KEY);
		}
		return key;
	}
	
	private String[] showCredentialsDialog(Frame owner) {
		String[] result;
		WebdavCredentialsDialog credDlg = new WebdavCredentialsDialog(owner, this);
		credDlg.setVisible(true);
		// A dismissed dialog returns null, which fillCredentials records as a cancel.
		if ( credDlg.confirmed ) {
			result = credDlg.getUsernamePassword();
		}
		else {
			result = null;
		}
		return result;
	}

	/**
	 * Reuses the cached frame while it is still showing; otherwise walks up the parents of the
	 * editor's XML component to the first showing Frame. It returns null when none is found or the
	 * lookup throws.
	 */
	Frame findOwnerFrame() {
		if ( null == ownerFrame || !ownerFrame.isShowing() ) {
			ownerFrame = null;
			try {
				Component parent = getEditor().getXMLComponent(); 
				for ( ; null != parent; parent = parent.getParent() ) {
					if (parent instanceof Frame && parent.isShowing() ) {
						ownerFrame = (Frame)parent;
						break;
					}
				}
			}
			catch ( Exception e ) {
				// ignore
			}
		}
		
		return ownerFrame;
	}

	/**
	 * Drops the last segment only when it contains a dot: "/a/b/c.xml" gives "/a/b/", while
	 * "/a/b/c" and "/a/b/" come back unchanged.
	 */
	private static String stripFileName(String path) {

		int posOfLastPathSep = path.lastIndexOf('/');
		String result = new String(path);

		if (posOfLastPathSep != -1 && posOfLastPathSep != path.length() - 1) {
			// check if the path is a file or a dir
			if (path.indexOf('.', posOfLastPathSep) != -1) {
				result = path.substring(0, posOfLastPathSep + 1);
			}
		}

		return result;
	}

	/**
	 * Builds a link from the page at baseUrl to destUrl: relative when both are on the same host
	 * and port, absolute otherwise. Other destination protocols give null, except in the same-root
	 * case.
	 */
	static String relativeUrl(URL baseUrl, URL destUrl) {
		String result = null;

		if (baseUrl != null) {

			if (baseUrl.getProtocol().equals(destUrl.getProtocol())) {

				String baseUrlPathDir = stripFileName(baseUrl.getPath());
				// check if they have the same "base url"
				if (baseUrl.getHost().equals(destUrl.getHost())
						&& baseUrl.getPort() == destUrl.getPort()
						&& (baseUrl.getPath() == null
								|| baseUrl.getPath().equals("/")
								|| baseUrl.getPath().equals("") || baseUrlPathDir
								.equals("/") || baseUrlPathDir.equals(""))) {
					result = destUrl.getFile();
				} else if (destUrl.getProtocol().startsWith("http")) {
					if (baseUrl.getHost().equals(destUrl.getHost())
							&& baseUrl.getPort() == destUrl.getPort()) {

						String baseFile = stripFileName(baseUrl.getFile());
						String destFile = destUrl.getFile();

						String oldPrefix = new String();
						String prefix = new String("/");
						String newUrl = new String();
						StringTokenizer tokenizer = new StringTokenizer(
								baseFile, "/");
						int baseFileNbDirs = tokenizer.countTokens();
						int nbCommonDirs = 0;

						while (tokenizer.hasMoreTokens()) {
							prefix += tokenizer.nextToken() + "/";
							if (destFile.startsWith(prefix)) {
								oldPrefix = prefix;
								nbCommonDirs++;
							} else {
								break;
							}
						}

						for (int i = 0; i < baseFileNbDirs - nbCommonDirs; ++i) {
							newUrl += "../";
						}

						if (nbCommonDirs > 0) {
							newUrl += destFile.substring(oldPrefix.length());
						} else {
							// With no shared directory, only the leading slash is dropped: base
							// "/x/doc.xml" and dest "/a/img.png" give "../a/img.png".
							newUrl += destFile
									.substring(oldPrefix.length() + 1);
						}
						result = newUrl;
					} else {
						// other host or port, return the absolute url
						result = new String(destUrl.toString());
					}
				} else if (destUrl.getProtocol().equals("file")) {

					// The destination loses its leading slash so it matches prefixes built without
					// one: base "/home/u/doc.xml" and dest "/home/u/img/p.png" share two
					// directories and give "img/p.png".
					String baseFile = stripFileName(baseUrl.getFile());
					String destFile = destUrl.getFile();
					destFile = destFile.startsWith("/") ? destFile
							.substring(1) : destFile;

					String oldPrefix = new String();
					String prefix = new String();
					int nbCommonDirs = 0;

					StringTokenizer tokenizer = new StringTokenizer(baseFile,
							"/");
					int baseFileNbDirs = tokenizer.countTokens();

					// count the leading directories both paths share
					while (tokenizer.hasMoreTokens()) {
						prefix += tokenizer.nextToken() + "/";
						if (destFile.startsWith(prefix)) {
							oldPrefix = prefix;
							nbCommonDirs++;
						} else {
							break;
						}
					}

					if (nbCommonDirs > 0) {
						String newUrl = new String();
						for (int i = 0; i < baseFileNbDirs - nbCommonDirs; ++i) {
							newUrl += "../";
						}
						newUrl += destFile.substring(oldPrefix.length());
						result = newUrl;
					} else {
						// Nothing shared, so an absolute file URL with three slashes is rebuilt
						// from the path.
						String prefix2 = new String("file:///");
						destFile = destUrl.getFile();
						destFile = destFile.startsWith("/") ? destFile
								.substring(1) : destFile;

						result = prefix2 + destFile;
					}
				}
			} else {
				// Protocols differ, so no relative form is possible and an absolute link is
				// returned.
				if (destUrl.getProtocol().startsWith("http")) {
					result = new String(destUrl.toString());
				}
				else if (destUrl.getProtocol().equals("file")) {
					String prefix = new String("file:///");
					String destFile = destUrl.getFile();
					destFile = destFile.startsWith("/") ? destFile
							.substring(1) : destFile;
					result = prefix + destFile;
				}
			}
		} else {
			if (destUrl.getProtocol().startsWith("http")) {
				result = new String(destUrl.toString());
			} else if (destUrl.getProtocol().equals("file")) {
				String prefix = new String("file:///");
				String destFile = destUrl.getFile();
				destFile = destFile.startsWith("/") ? destFile.substring(1)
						: destFile;
				result = prefix + destFile;
			}
		}
		return result;
	}
	
	static ResourceComparator resourceComparator() {
		return new ResourceComparator();
	}
	
	/**
	 * Collections come before non-collections; two of the same kind (-1+1 or 0) compare by
	 * upper-cased display name, so case is ignored.
	 */
	static class ResourceComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			WebdavResource r1 = ((WebdavResource)o1);
			WebdavResource r2 = ((WebdavResource)o2);
			int result = 0;
			if ( r1.isCollection() ) {
				result--;
			}
			if ( r2.isCollection() ) {
				result++;
			}
			if ( 0 == result ) {
				result = r1.getDisplayName().toUpperCase().compareTo(r2.getDisplayName().toUpperCase());
			}
			return result;
		}
	}
	
	/**
	 * url holds the connection key that connect passes in. resourcePath starts as the resource's
	 * path and is replaced by loadContent. content stays null until the first loadContent.
	 */
	static class CachedWebdavResource implements CachedResource {
		String url;
		String resourcePath;
		String path;
		ByteArrayOutputStream content;
		WebdavResource resource;
		
		CachedWebdavResource(String url, WebdavResource resource) {
			super();
			this.url = url;
			this.resource = resource;
			this.resourcePath = this.path = resource.getPath();
		}
		
		@Override
		public InputStream openStream() {
			// After loadContent, each call returns a fresh copy of the buffered bytes, and an
			// empty buffer yields null. Before that, the resource path is read from the server,
			// and any error returns null.
			if (content != null) {
				if (content.size() == 0) return null;
				return new ByteArrayInputStream(content.toByteArray());
			}
			try {
				return resource.getMethodData(resourcePath);
			}
			catch (Exception e) {
				return null;
			}
		}
		
		@Override
		public String getServerUrl() {
			try {
				String port = resource.getHttpURL().getPort() == HttpURL.DEFAULT_PORT ? "-1"
						: Integer.toString(resource.getHttpURL().getPort());
				String host = resource.getHttpURL().getHost() + ":" + port;
				return resource.getHttpURL().getScheme() + "://" + host;
			}
			catch (Exception e) {	
				return "";
			}
		}
		
		@Override
		public String getPath() {
			if ( null == resource ) {
				return ""; 
			}
			else {
				return resource.getPath();
			}
		}
		
		@Override
		public void loadContent(String path) {
			try {
				resourcePath = URLDecoder.decode(path, "utf-8");
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				resourcePath = path;
			}
			if (content != null) content.reset(); 
			BufferedInputStream in = null;
			try {
				if (content == null) {
					content = new ByteArrayOutputStream();
				}
				in = new BufferedInputStream(resource.getMethodData(resourcePath));
				int c;
		        while ((c = in.read()) != -1 )
		        	content.write(c);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (in != null) {
					try {
						in.close();
					}
					catch (Exception e) {
						// ignore
					}
				}
			}
		}
		
		@Override
		public int getSize() {
			// -1 means content was never loaded, while 0 means it was loaded but empty.
			if (content == null) return -1;
			return content.size();
		}

		@Override
		public Image getImage2() {
			// Without loaded content, this returns the image of an empty ImageIcon.
			if (content == null) return new ImageIcon().getImage();
			return new ImageIcon(content.toByteArray()).getImage();
		}
		
		@Override
		public void deleteResource(String path) {
			try {
				// Failures are printed and swallowed, so callers get no sign that the delete did
				// not happen.
				resource.deleteMethod(path);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void moveResource(String oldPath, String newPath) {
			try {
				// As with delete, a failed move is only printed.
				resource.moveMethod(oldPath,  newPath);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
