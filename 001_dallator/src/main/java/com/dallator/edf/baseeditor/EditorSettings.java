/*
 * Mutable holder of editor flags and strings, a base URL and a free-form string property map.
 * getResolvedUrl combines the base URL with the override or the location to produce the address in
 * use. Other members only store and return values.
 */
package com.dallator.edf.baseeditor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Container for editor settings.
 */
public class EditorSettings {

    private boolean active = false;
    private String prefix = "";
    private String suffix = "";
    private boolean wrapping = true;
    private String title = "";
    private URL baseUrl = null;
    /**
     * When set, this replaces location in getResolvedUrl; it has a setter but no getter.
     */
    private String override = null;
    /**
     * Protected, like tags, so subclasses can set it without the setter.
     */
    protected String location = null;
    private boolean editable = true;
    private boolean readOnly = false;
    private boolean collapsed = false;
    private boolean selectable = false;
    private boolean modified = false;
    private boolean locked = false;
    private boolean visible = true;
    private boolean numbered = false;
    private boolean indented = true;
    private boolean transparent = false;
    /**
     * Keyed by property name; each key holds at most one value, later puts replace earlier ones.
     */
    private HashMap<String, String> properties = new HashMap<>();
    protected String[] tags;
    private String sourceName = null;
    private String mediaType = null;
    private String language = null;
    private String description = "";

    /**
     * A null value is stored as well, because HashMap accepts it.
     */
    public void setProperty(String property, String value) {
        properties.put(property, value);
    }

    /**
     * Does nothing when the property is absent.
     */
    public void removeProperty(String property) {
        if (properties.containsKey(property)) {
            properties.remove(property);
        }
    }

    /**
     * Returns null both for an absent key and for a key stored with a null value.
     */
    public String getProperty(String property) {
        if (properties.containsKey(property)) {
            return properties.get(property);
        }
        return null;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String url) {
        this.location = url;
    }

    /**
     * Override comes before location, and each is resolved against baseUrl with URL(URL, String).
     * A base ending in "/docs/a.html" with location "b.html" gives ".../docs/b.html". With a null
     * base, the string must be absolute to parse. On MalformedURLException the raw string is
     * returned. With neither override nor location set, the base URL's own string is returned.
     */
    public String getResolvedUrl() {
        if (override != null) {
            try {
                return new URL(baseUrl, override).toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return override;
            }

        }
        if (location != null) {
            try {
                return new URL(baseUrl, location).toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return location;
            }
        } else {
            return baseUrl.toString();
        }
    }

    public void setOverride(String override) {
        this.override = override;
    }

    public URL getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(URL baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isWrapping() {
        return wrapping;
    }

    /**
     * Unlike the other setters this is protected, so only subclasses and the package can change
     * wrapping.
     */
    protected void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String value) {
        this.suffix = value;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String value) {
        this.prefix = value;
    }

    public void setActive(boolean value) {
        this.active = value;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    /**
     * Returns the stored array reference itself, the same one passed to setTags.
     */
    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isNumbered() {
        return numbered;
    }

    public void setNumbered(boolean numbered) {
        this.numbered = numbered;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setIndented(boolean indented) {
        this.indented = indented;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public boolean isIndented() {
        return indented;
    }
}
