/*
 * Contract for a source of style templates that the editor offers: init builds templates from a
 * styled document's style sheets, release drops them, and getStyleTemplates gives the current
 * result. Flags pick which sheet origins are read (custom, user agent, user, author, user
 * important), and a parallel set of observe flags, together with isObservationFeatureProvided,
 * tells whether an implementation watches those sheets. Custom sheets are added and removed
 * directly.
 */
package com.dallator.edf.styletemplates;

import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.util.ArrayList;

import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * Interface to allow developers to customize the<br>
 * StyleTemplates permanently available inside the editor.
 **/
public interface StyleTemplateProvider {

    /**
     * StyleTemplateManager calls this when a document is attached and on reload, then hands the
     * result of getStyleTemplates to its container.
     */
    public void init(CSSStyledDocument document, StyleTemplateTools tools,
                     boolean newSelection);

    public void release(boolean newSelection);

    public ArrayList getStyleTemplates();

    public boolean isUseCustomSheets();

    public boolean isUseUserAgentSheets();

    public boolean isUseUserSheets();

    public boolean isUseAuthorSheets();

    public boolean isUseUserImportantSheets();

    public boolean isObserveCustomSheets();

    public boolean isObserveUserAgentSheets();

    public boolean isObserveUserSheets();

    public boolean isObserveAuthorSheets();

    public boolean isObserveUserImportantSheets();

    public boolean isObservationFeatureProvided();

    public void addCustomStyleSheet(StyleSheet styleSheet);

    public void removeCustomStyleSheet(StyleSheet styleSheet);

    public StyleSheetList getCustomStyleSheets();

    public void setUseCustomSheets(boolean flag);

    public void setUseUserAgentSheets(boolean flag);

    public void setUseUserSheets(boolean flag);

    public void setUseAuthorSheets(boolean flag);

    public void setUseUserImportantSheets(boolean flag);

    public void setObserveCustomSheets(boolean flag);

    public void setObserveUserAgentSheets(boolean flag);

    public void setObserveUserSheets(boolean flag);

    public void setObserveAuthorSheets(boolean flag);

    public void setObserveUserImportantSheets(boolean flag);


}
