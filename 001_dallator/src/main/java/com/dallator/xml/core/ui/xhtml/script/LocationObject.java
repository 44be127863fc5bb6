/*
 * Gives scripts a location object whose parts are parsed from the base URI of the context's
 * document. Every getter re-reads the URI, so it follows later changes to the document; any
 * failure yields an empty string or zero.
 */
package com.dallator.xml.core.ui.xhtml.script;

import org.apache.xerces.dom.DocumentImpl;

import java.net.URL;

/**
 * Javascript default location object.
 */
public class LocationObject extends ContextScriptable {

    /**
     * Get name of JavaScript object.
     * @return Name of JavaScript object.
     */
    public String getClassName() {
        return "Location";
    }

    /**
     * The context and document casts are unchecked; a null context throws here, and the calling
     * getter catches it.
     */
    private String getBaseUri() {
        JavaScriptContext context = getJavaScriptContext();
        DocumentImpl document = (DocumentImpl)context.getDocument();
        return document.getBaseURI();
    }

    /**
     * JS getter for property hash.
     * @return Property hash.
     */
    public String jsGet_hash() {
        return "";
    }

    /**
     * JS getter for property host.
     * @return Property host.
     */
    public String jsGet_host() {
        // A null or malformed base URI makes new URL throw, which falls through to the empty
        // result.
        try {
            String baseUri = getBaseUri();
            URL url = new URL(baseUri);
            String hostName = url.getHost();
            int port = url.getPort();
            if (port != -1) {
                hostName += ":" + port;
            }
            return hostName;
        } catch (Exception e) {
            // Ignore this.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * JS getter for property hostName.
     * @return Property hostName.
     */
    public String jsGet_hostName() {
        try {
            String baseUri = getBaseUri();
            URL url = new URL(baseUri);
            return url.getHost();
        } catch (Exception e) {
            // Ignore this.
            e.printStackTrace();
        }
        return "";
    }

    public String jsGet_href() {
        try {
            String baseUri = getBaseUri();
            URL url = new URL(baseUri);
            // Returns the URL's full text, not just the host or path.
            return url.toString();
        } catch (Exception e) {
            // Ignore this.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * JS getter for property pathName.
     * @return Property pathName.
     */
    public String jsGet_pathName() {
        try {
            String baseUri = getBaseUri();
            URL url = new URL(baseUri);
            return url.getPath();
        } catch (Exception e) {
            // Ignore this.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * JS getter for property port.
     * @return Property port.
     */
    public int jsGet_port() {
        try {
            String baseUri = getBaseUri();
            URL url = new URL(baseUri);
            return url.getPort();
        } catch (Exception e) {
            // Ignore this.
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * JS getter for property protocol.
     * @return Property protocol.
     */
    public String jsGet_protocol() {
        try {
            String baseUri = getBaseUri();
            URL url = new URL(baseUri);
            return url.getProtocol();
        } catch (Exception e) {
            // Ignore this.
            e.printStackTrace();
        }
        return "";
    }

}
