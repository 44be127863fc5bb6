/*
 * Sends http URLs that have matching repository credentials through the repository manager, and
 * gives every other http URL a plain connection. openConnection asks the manager for credentials
 * by the URL's full string. On a match, it returns an inner connection that holds the entry's
 * value. On its first connect, that connection reads the URL's decoded path through the manager's
 * connection for that value.
 */
package com.dallator.eong.repository;

import com.dallator.util.url.URLProtocolHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.apache.commons.httpclient.URIException;

public class RepositoryUrlHandler extends URLProtocolHandler {

	private final String[] PROTOCOLS = {"http"};
	private final RepositoryManager repositoryManager;
	
	public RepositoryUrlHandler(RepositoryManager repositoryManager) {
		this.repositoryManager = repositoryManager;
	}
	
	@Override
	public String[] protocolsHandled() {
		return PROTOCOLS;
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		Map.Entry credentials = repositoryManager.findCredentials(url.toString());
		if ( null != credentials ) {
			return new RepositoryUrlConnection(url, (String) credentials.getValue());
		}
		else {
			// No credentials match, so a new URL is built from the same external form and its
			// default connection is returned.
			return new URL(url.toExternalForm()).openConnection();
		}
	}
	
	private class RepositoryUrlConnection extends URLConnection {
		
		private final String resourcePath;
		private InputStream stream;
		
		protected RepositoryUrlConnection(URL url, String resourcePath) throws URIException {
			super(url);
			this.resourcePath = resourcePath;
		}
		
		@Override
		public void connect() throws IOException {
			// The stream is fetched only once per connection object, so repeated getInputStream
			// calls return that same stream.
			if ( null == stream ) {
				stream = repositoryManager.connect(resourcePath).getMethodData(RepositoryManager.urlDecode(getURL().getPath()));
				connected = true;
			}			
		}
		
		@Override
		public InputStream getInputStream() throws IOException {
			connect();
			return stream;
		}
	}
}
