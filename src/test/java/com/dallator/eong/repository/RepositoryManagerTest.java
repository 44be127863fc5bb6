/*
 * Each test starts a real Apache httpd with WebDAV and basic authentication on a free loopback
 * port, with every file it needs kept under the JUnit temp folder, and stops it again afterwards.
 * The fields base, serverRoot and conf are set in startServer and read by the tests and by
 * stopServer, so startServer must run first. Each test builds a RepositoryManager from a JSON
 * filemanagement entry that points at this server. It then uploads and lists an image, opens the
 * target chooser for a document upload, scans a page with an empty image source, or uses a wrong
 * password.
 */
package com.dallator.eong.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eong.Editor;
import com.dallator.eong.TestEditors;

import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The WebDAV repository against Apache httpd with mod_dav (Debian's apache2), started on a free
 * loopback port for each test.
 */
class RepositoryManagerTest {

    @TempDir
    File folder;

    private File serverRoot;
    private File conf;
    private String base;

    @BeforeEach
    void startServer() throws Exception {
        // The socket is bound to port 0 only to learn a free port and is closed again before httpd
        // starts, so httpd can bind that port itself.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + port + "/";
        serverRoot = new File(folder, "dav");
        serverRoot.mkdirs();
        File users = new File(folder, "users");
        // With -b the password comes from the command line and -c creates the file; "editor" and
        // "secret" must match the username and password given in the JSON configuration.
        run("htpasswd", "-bc", users.getPath(), "editor", "secret");
        String modules = "/usr/lib/apache2/modules/";
        conf = new File(folder, "httpd.conf");
        // The pid file, error log and lock database all go under the temp folder, and stopServer
        // finds the pid file through this same file.
        Files.writeString(conf.toPath(), "ServerRoot " + folder + "\nPidFile " + folder + "/httpd.pid\n"
            + "Listen 127.0.0.1:" + port + "\nServerName 127.0.0.1\n"
            + "LoadModule mpm_event_module " + modules + "mod_mpm_event.so\n"
            + "LoadModule authz_core_module " + modules + "mod_authz_core.so\n"
            + "LoadModule authz_user_module " + modules + "mod_authz_user.so\n"
            + "LoadModule authn_core_module " + modules + "mod_authn_core.so\n"
            + "LoadModule authn_file_module " + modules + "mod_authn_file.so\n"
            + "LoadModule auth_basic_module " + modules + "mod_auth_basic.so\n"
            + "LoadModule dav_module " + modules + "mod_dav.so\n"
            + "LoadModule dav_fs_module " + modules + "mod_dav_fs.so\n"
            + ("root".equals(System.getProperty("user.name")) ? "User www-data\nGroup www-data\n" : "")
            + "ErrorLog " + folder + "/error.log\nDavLockDB " + folder + "/DavLock\n"
            + "DocumentRoot " + serverRoot + "\n<Directory " + serverRoot + ">\n Dav On\n AuthType Basic\n"
            + " AuthName repository\n AuthUserFile " + users + "\n Require valid-user\n</Directory>\n");
        // Under root the workers run as www-data, so the folder, the DAV root and the user file
        // are opened to every user; otherwise the workers could not read the users or write
        // uploads.
        for (File f : new File[] { folder, serverRoot, users }) {
            f.setReadable(true, false);
            f.setWritable(true, false);
            f.setExecutable(true, false);
        }
        // "-k start" returns once the daemon is launched, so the loop waits for the pid file for
        // up to 50 × 100 ms = 5 s; it asserts nothing if the file never appears.
        run("/usr/sbin/apache2", "-f", conf.getPath(), "-k", "start");
        for (int i = 0; i < 50 && !new File(folder, "httpd.pid").exists(); i++) {
            Thread.sleep(100);
        }
    }

    @AfterEach
    void stopServer() throws Exception {
        run("/usr/sbin/apache2", "-f", conf.getPath(), "-k", "stop");
    }

    /**
     * inheritIO sends httpd's and htpasswd's output to the test log, and a nonzero exit fails the
     * test with the command line as its message.
     */
    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertEquals(0, process.waitFor(), String.join(" ", command));
    }

    /**
     * Builds one image-type WebDAV entry with the fixed user "editor", so the tests vary only the
     * password.
     */
    private RepositoryManager manager(Editor editor, String password) throws Exception {
        RepositoryManager manager = new RepositoryManager(editor);
        manager.configure(new JSONObject("{\"filemanagement\":[{\"type\":\"image\",\"webdav\":{\"url\":\"" + base
            + "\",\"username\":\"editor\",\"userpassword\":\"" + password + "\"}}]}"));
        return manager;
    }

    @Test
    void uploadsAndBrowsesImages() throws Exception {
        Editor editor = TestEditors.create(folder);
        RepositoryManager manager = manager(editor, "secret");
        assertTrue(manager.isRequestAvailable("get-webdav-image"));
        assertTrue(manager.resourceExists("upload-image", null));

        File picture = new File(folder, "picture.png");
        byte[] data = { 1, 2, 3, 4, 5 };
        Files.write(picture.toPath(), data);
        UploadItem item = new UploadItem(picture.toURI().toURL(), "image", data.length, -1, 0);
        // The target URL is the server base plus the file name, so a working upload appears as
        // serverRoot/picture.png, which is read straight from disk to compare bytes.
        item.setUrl(new URL(base + "picture.png"));
        assertTrue(UploadSelectorDialog.uploadItem(item, editor, "upload-image", manager));
        assertArrayEquals(data, Files.readAllBytes(new File(serverRoot, "picture.png").toPath()));

        // The root node's children are the entries listed from the DAV root, so the uploaded name
        // must be among them.
        WebdavResourceNode root = manager.createBrowser("upload-image", null);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < root.getChildCount(); i++) {
            names.add(((WebdavResourceNode) root.getChildAt(i)).getName());
        }
        assertTrue(names.contains("picture.png"), names.toString());
    }

    @Test
    void documentUploadWithoutImageRepositoryAsksForTheTarget() throws Exception {
        RepositoryManager manager = new RepositoryManager(TestEditors.create(folder));
        manager.configure(new JSONObject("{\"filemanagement\":[{\"type\":\"document\",\"webdav\":{\"url\":\"" + base
            + "\",\"username\":\"editor\",\"userpassword\":\"secret\"}}]}"));
        // uploadSelection opens a Swing dialog, so it runs on the event thread inside a FutureTask
        // while the test thread polls for the window.
        FutureTask<List<String[]>> upload = new FutureTask<List<String[]>>(() -> manager.uploadSelection("upload-document-all"));
        SwingUtilities.invokeLater(upload);
        Window chooser = null;
        // Polls up to 100 × 100 ms = 10 s for a visible RepositoryBrowser, and stops early if the
        // upload finishes without showing one.
        for (int i = 0; i < 100 && chooser == null && !upload.isDone(); i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof RepositoryBrowser && window.isVisible()) {
                    chooser = window;
                }
            }
        }
        assertNotNull(chooser, "the document's target is asked for");
        // The chooser is disposed on the event thread, and the upload is then expected to return
        // null.
        SwingUtilities.invokeLater(chooser::dispose);
        assertNull(upload.get(10, TimeUnit.SECONDS), "closing the chooser cancels the upload");
    }

    @Test
    void imageWithoutSourceQueuesNoUpload() throws Exception {
        File page = new File(folder, "page.html");
        // An img whose src is empty must not yield an upload item.
        Files.writeString(page.toPath(), "<html><body><p><img src=\"\"/></p></body></html>");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(page);
        assertTrue(new UploadScanner().collectItems(doc, null, null, "image").isEmpty());
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        RepositoryManager manager = manager(TestEditors.create(folder), "wrong");
        // With the wrong password the server refuses the request, and resourceExists reports
        // false.
        assertFalse(manager.resourceExists("upload-image", null));
    }
}
