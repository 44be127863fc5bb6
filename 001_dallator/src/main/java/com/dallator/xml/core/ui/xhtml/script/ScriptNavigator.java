package com.dallator.xml.core.ui.xhtml.script;

import com.dallator.util.LocaleUtils;
import com.dallator.util.ObjectUtils;

import java.util.Locale;

/**
 * This class is an equivalent to the JavaScript 'Navigator' class defined in HTML for
 * client-side scripting.
 */

public class ScriptNavigator extends ContextScriptable {

    private String appCodeName;
    private String appName;
    private String appVersion;
    private Locale language;
    private String platform;
    private String userAgent;

    /**
     * Default constructor.
     */
    public ScriptNavigator() {
        super();
    }

    /**
     * Returns the JavaScript class name of this object
     *
     * @return the JavaScript class name of this object
     */
    public String getClassName() {
        return "Navigator";
    }

    /**
     * Sets the application's code name. Typically, this is the browser's name or component name.
     *
     * @param appCodeName the desired application's code name
     */
    public void setAppCodeName(String appCodeName) {
        if(!ObjectUtils.isEqual(appCodeName, this.appCodeName)) {
            String oldName = this.appCodeName;
            this.appCodeName = appCodeName;
            firePropertyChangeEvent("appCodeName", oldName, this.appCodeName);
        }
    }

    /**
     * Retrieves the application's code name. Typically, this is the browser's name or component name.
     *
     * @return the application's code name
     */
    public String getAppCodeName() {
        return this.appCodeName;
    }

    /**
     * Sets the application's display name. This is the application's name as displayed to the user.
     *
     * @param appName the desired application's name
     */
    public void setAppName(String appName) {
        if(!ObjectUtils.isEqual(appName, this.appName)) {
            String oldAppName = this.appName;
            this.appName = appName;
            firePropertyChangeEvent("appName", oldAppName, this.appName);
        }
    }

    /**
     * Gets the application's display name.  This is the application's name as displayed to the user.
     *
     * @return the application's name
     */
    public String getAppName() {
        return this.appName;
    }

    /**
     * Sets the application's version.
     *
     * @param appVersion the desired application's version
     */
    public void setAppVersion(String appVersion) {
        if(!ObjectUtils.isEqual(appVersion, this.appVersion)) {
            String oldVersion = this.appVersion;
            this.appVersion = appVersion;
            firePropertyChangeEvent("appVersion", oldVersion, this.appVersion);
        }
    }

    /**
     * Gets the application's version number.
     *
     * @return the application's version number
     */
    public String getAppVersion() {
        return this.appVersion;
    }

    /**
     * Sets the language translation of the browser.
     *
     * @param language a Locale object representing the language used by the translation of the browser.
     */
    public void setLanguage(Locale language) {
        if(!ObjectUtils.isEqual(language, this.language)) {
            Locale oldLanguage = this.language;
            this.language = language;
            firePropertyChangeEvent("language", oldLanguage, this.language);
        }
    }

    /**
     * Gets the language translation of the browser.
     *
     * @return a Locale object representing the language used by the translation of the browser.
     */
    public Locale getLanguage() {
        return this.language;
    }

    /**
     * Sets the client execution environment - the platform executing the code.
     *
     * @param platform the client execution environment
     */
    public void setPlatform(String platform) {
        if(!ObjectUtils.isEqual(platform, this.platform)) {
            String oldPlatform = this.platform;
            this.platform = platform;
            firePropertyChangeEvent("platform", oldPlatform, this.platform);
        }
    }

    /**
     * Retrieves the client execution environment - the platform executing the code.
     *
     * @return the client execution environment
     */
    public String getPlatform() {
        return this.platform;
    }

    /**
     * Sets the client user agent string - the web server can identify a requesting client using this string.
     *
     * @param userAgent the client's string associated to user agents
     */
    public void setUserAgent(String userAgent) {
        if(!ObjectUtils.isEqual(userAgent, this.userAgent)) {
            String oldUserAgent = this.userAgent;
            this.userAgent = userAgent;
            firePropertyChangeEvent("userAgent", oldUserAgent, this.userAgent);
        }
    }

    /**
     * Retrieves the client user agent string - the web server can identify a requesting client using this string.
     *
     * @return the client's string associated to user agents
     */
    public String getUserAgent() {
        return this.userAgent;
    }

    // wrapped js get methods
    
    /**
     * Application's code name
     *
     * @return the application's code name
     */
    public String jsGet_appCodeName() {
        return appCodeName;
    }

    /**
     * Application's display name
     *
     * @return the application's display name
     */
    public String jsGet_appName() {
        return appName;
    }

    /**
     * Application's version number
     *
     * @return the application's version number
     */
    public String jsGet_appVersion() {
        return appVersion;
    }

    /**
     * Language translation of the browser (read-only)
     *
     * @return the language translation of the browser
     */
    public String jsGet_language() {
        return LocaleUtils.format(language);
    }

    /**
     * Array of MIME types supported by the client (read-only); always null
     *
     * @return null
     */
    public MimeTypeObject[] jsGet_mimeTypes() {
        return null;
    }

    /**
     * The operating system platform (read-only)
     *
     * @return the operating system platform
     */
    public String jsGet_platform() {
        return platform;
    }

    /**
     * Array of plug-ins applicable to the MIME types supported by the client (read-only);
     * always null
     *
     * @return null
     */
    public ScriptPlugin[] jsGet_plugins() {
        return null;
    }

    /**
     * User agent header (read-only)
     *
     * @return the user agent header
     */
    public String jsGet_userAgent() {
        return userAgent;
    }

    // wrapped js methods

    /**
     * Returns whether Java is enabled by the host (read-only)
     *
     * @return whether Java is enabled by the host
     */
    public boolean jsFunction_javaEnabled() {
        return false;
    }

}
