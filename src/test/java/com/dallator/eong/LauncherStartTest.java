package com.dallator.eong;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eong.api.APIWrapper;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import launcher.AppletLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start as the page sees it: the launcher starts the applet with its parameters, the editor
 * reports ONEDITORLOADED to the page, a document loaded through the API is shown and read back.
 */
class LauncherStartTest {

    @TempDir
    File codeBase;

    @Test
    void startsLoadsAndReadsBack() throws Exception {
        final CountDownLatch loaded = new CountDownLatch(1);
        Logger page = Logger.getLogger("launcher.page");
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (record.getMessage().contains("callEventHandler(editorLoaded)")) {
                    loaded.countDown();
                }
            }
            public void flush() { }
            public void close() { }
        };
        page.addHandler(handler);

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("WIDTH", "800");
        params.put("HEIGHT", "600");
        params.put("CODEBASE", codeBase.getPath());
        params.put("JSOBJECT", "editorApi");
        params.put("ONEDITORLOADED", "editorLoaded");
        Main applet = AppletLauncher.launch(params, false);
        try {
            assertTrue(loaded.await(60, TimeUnit.SECONDS), "ONEDITORLOADED");
            APIWrapper api = applet.editor.getAPIWrapper();
            assertTrue(api.getDocument().contains("<body"), "the template is shown");

            api.loadDocument("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head>"
                + "<body><p>Hello from the page</p></body></html>");
            assertTrue(api.getDocument().contains("Hello from the page"), api.getDocument());
            assertTrue(api.getBodyFragment().contains("Hello from the page"), api.getBodyFragment());
            assertTrue(applet.editor.getEditorConfiguration().getLicense().getLevel() != 3, "demo mode");
        } finally {
            page.removeHandler(handler);
            applet.stop();
            applet.destroy();
        }
    }
}
