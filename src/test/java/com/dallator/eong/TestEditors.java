package com.dallator.eong;

import com.dallator.edf.baseeditor.locale.LocaleStrings;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;

/**
 * Editors for tests that need one without starting it: an applet whose code base is the given
 * folder and that has no parameters.
 */
public final class TestEditors {

    private TestEditors() {
    }

    public static Editor create(final File codeBase) throws Exception {
        final URL base = codeBase.toURI().toURL();
        Main main = new Main();
        main.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        Editor editor = new Editor(main);
        editor.localeCode = new LocaleStrings();
        return editor;
    }
}
