/*
 * Reads repository settings from the editor configuration's "filemanagement" JSON array into
 * per-action configuration tables, registers the editor actions that upload images, objects and
 * documents or browse a repository, and answers java.net password requests for registered WebDAV
 * URLs. configure fills actionConfigs and urlCredentials; registerUrlHandler installs a protocol
 * handler only after WebDAV credentials exist, and getPasswordAuthentication does nothing until it
 * has run. The actions reach uploadSelection, uploadDocument or browseRepositoryPath. Upload
 * results then go through notifyUploadResults to a JavaScript handler, which may also yield a URL
 * the editor opens next. Actions stay disabled until a configuration exists for their id, so
 * configuration must be loaded before they are used.
 */
package com.dallator.eong.repository;

import com.dallator.edf.XMLAction;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.eong.Editor;
import com.dallator.eong.EditorConfiguration;
import com.dallator.eong.XHTMLEditorKitExt;
import com.dallator.util.StringToolkit;
import com.dallator.util.url.URLManager;
import com.dallator.util.url.URLStreamHandlerProvider;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.webdav.lib.WebdavResource;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class RepositoryManager extends WebdavAuthenticator {

  /**
   * Name of the JSON array that loadRepositoriesConfig requires in the configuration.
   */
  public static final String fileManagementKey = "filemanagement";
  
  /**
   * Both suffixes are appended to editor.getJSObjectName() to form the JavaScript function name,
   * so a name "ed" gives "ed.updateWebdavChooserInput".
   */
  static final String updateChooserInputCall ='.'+ "updateWebdavChooserInput";
  static final String callEventHandlerSuffix ='.'+ "callEventHandler";

  /**
   * These ids serve both as action names and as keys of actionConfigs; uploadObjectAndImageKey has
   * no action of its own and only holds the image repository's table for the upload-document-all
   * call.
   */
  static final String uploadImageKey = "upload-image";
  static final String uploadObjectKey = "upload-object";
  static final String uploadObjectAndImageKey = "upload-object-and-image";
  static final String uploadDocumentKey = "upload-document";
  static final String uploadDocumentAllKey = "upload-document-all";
  
  /**
   * Ids of the browse actions; each one maps to the table of the repository type that serves it.
   */
  static final String getWebdavDocumentKey = "get-webdav-document";
  public static final String getWebdavHyperlinkKey = "get-webdav-hyperlink";
  public static final String getWebdavImageKey = "get-webdav-image";
  static final String getWebdavObjectKey= "get-webdav-object";

  private Editor editor;
  /**
   * Action id to repository table; one table is shared by every id of its type, and a later
   * repository of the same type replaces the earlier one for those ids.
   */
  private LinkedHashMap<String, Hashtable<String, Object>> actionConfigs;
  /**
   * Sorted longest URL first by the comparator built in registerCredentials, so findCredentials
   * tries the most specific URL prefix before shorter ones.
   */
  private TreeMap<String/*baseUrl*/, Map<Hashtable<String, Object>, /*actionId*/String>> urlCredentials;
  /**
   * Set once by registerUrlHandler so the protocol handler is added only once; it also gates
   * getPasswordAuthentication.
   */
  private boolean protocolHandlerRegistered;
  /**
   * URL credentials were last returned for; a second request for the same URL, which happens when
   * the server rejected them, gets null instead of the same credentials again.
   */
  private String lastAuthUrl;

  /**
   * urlCredentials stays null until a WebDAV repository of a known type is configured.
   */
  public RepositoryManager(Editor editor) {
    actionConfigs = new LinkedHashMap<String, Hashtable<String, Object>>();
    this.editor = editor;
  }

  /**
   * Registers eight actions; upload-document-all and upload-object use UploadImageAction, which
   * passes its own id to uploadSelection, so those ids reach that method directly.
   */
  public void registerActions(XHTMLEditorKitExt xhtmlEditorKitExt, Editor editor) {
    // add file management/webdav actions
    DefaultXMLAction action;

    action = new UploadImageAction(uploadImageKey, xhtmlEditorKitExt,
        "L_UPLOAD_IMAGE");
    xhtmlEditorKitExt.putAction(action);
    action = new UploadDocumentAction(uploadDocumentKey, xhtmlEditorKitExt,
        "L_UPLOAD_DOCUMENT");
    xhtmlEditorKitExt.putAction(action);
    action = new UploadImageAction(uploadDocumentAllKey, xhtmlEditorKitExt,
        "L_UPLOAD_DOCUMENT_ALL");
    xhtmlEditorKitExt.putAction(action);
    action = new UploadImageAction(uploadObjectKey, xhtmlEditorKitExt,
        "L_UPLOAD_OBJECT");
    xhtmlEditorKitExt.putAction(action);

    // All four browse actions share OpenWebdavRepository, whose constructor derives its behaviour
    // from the id it is given.
    action = new OpenWebdavRepository(getWebdavDocumentKey, xhtmlEditorKitExt,
        "L_GET_WEBDAV_DOCUMENT");
    xhtmlEditorKitExt.putAction(action);
    action = new OpenWebdavRepository(getWebdavHyperlinkKey, xhtmlEditorKitExt,
        "L_GET_WEBDAV_HYPERLINK");
    xhtmlEditorKitExt.putAction(action);
    action = new OpenWebdavRepository(getWebdavImageKey, xhtmlEditorKitExt,
        "L_GET_WEBDAV_IMAGE");
    xhtmlEditorKitExt.putAction(action);
    action = new OpenWebdavRepository(getWebdavObjectKey, xhtmlEditorKitExt,
        "L_GET_WEBDAV_OBJECT");
    xhtmlEditorKitExt.putAction(action);
  }
  
  /**
   * Registers the repository actions with the editor kit.
   */
  public void install(XHTMLEditorKitExt xhtmlEditorKitExt, Editor editor) {
    registerActions(xhtmlEditorKitExt, editor);
  }

  /**
   * Takes the repositories of the editor configuration's "filemanagement" section.
   */
  public void configure(JSONObject config) throws JSONException {
    loadRepositoriesConfig(config);
  }

  /**
   * Whether a repository with credentials serves the given request (an action id).
   */
  public boolean isRequestAvailable(String key) {
    return hasCredentials(key);
  }

  /**
   * Lets the user pick a file of the repository serving the request; returns its URL relative to
   * the configured base URL, or null.
   */
  public String requestUrl(String key, boolean fullAccess) {
    return browseRepository(key, fullAccess);
  }

  /**
   * Uploads the document if its URL belongs to the document repository; returns whether it did.
   */
  public boolean saveToRepository(URL documentUrl, XMLAction action) {
    return handleDocumentUrl(documentUrl, action);
  }

  /**
   * Builds one Hashtable per entry and files it under the action ids of its type. Entries without
   * a type, or with a webdav section lacking a url, or an http section lacking a url, are skipped
   * entirely. getJSONArray throws JSONException when "filemanagement" is absent, so a
   * configuration without repositories fails here.
   */
  public void loadRepositoriesConfig(JSONObject config) throws JSONException {
    JSONArray repositories, mimetypes;
    JSONObject repository, webdav;
    Hashtable<String, Object> repositoryConfig;
    String actionName, type, baseUrl, url, username, password,
        encryptedPassword, decryptedPassword;
    // Created by ensureStore only when the first encrypted password is met, then reused for later
    // entries.
    PasswordCipher passwordCipher = null;
    repositories = config.getJSONArray(fileManagementKey);
    for (int i = 0; i < repositories.length(); i++) {
      mimetypes = null;
      repository = repositories.getJSONObject(i);
      // A missing or blank type skips the entry before anything is stored.
      if (repository.isNull("type")
          || StringToolkit.isEmpty(type = repository.getString("type")
              .trim())) {
        continue;
      }
      url = null;
      repositoryConfig = new Hashtable<String, Object>();
      repositoryConfig.put("type", type);
      // baseUrl serves as a scratch variable for every trimmed string option below, not just for
      // "baseurl".
      if (!(repository.isNull("baseurl"))
          && !(StringToolkit.isEmpty(baseUrl = repository
              .getString("baseurl").trim())))
        repositoryConfig.put("baseurl", baseUrl);
      // A maxsize of "20000" becomes Integer 20000; a value such as "20k" throws
      // NumberFormatException and is dropped, leaving the repository without a size limit.
      if (!(repository.isNull("maxsize"))
          && !(StringToolkit.isEmpty(baseUrl = repository
              .getString("maxsize").trim()))) {
        try {
          repositoryConfig.put("maxsize", new Integer(baseUrl));
        } catch (NumberFormatException nfe) {
        }
      }
      if (!(repository.isNull("onuploadfinished"))
          && !(StringToolkit.isEmpty(baseUrl = repository
              .getString("onuploadfinished").trim())))
        repositoryConfig.put("onuploadfinished", baseUrl);

      // When both sections are present, the webdav section wins and the http section is ignored.
      if (!repository.isNull("webdav")) {
        webdav = repository.getJSONObject("webdav");
        // optJSONArray yields null when mimetype is not an array, so a single string value is
        // ignored.
        if (!webdav.isNull("mimetype"))
          mimetypes = webdav.optJSONArray("mimetype");
        // continue drops the whole repository, including the type, maxsize and callback options
        // already read.
        if (webdav.isNull("url")
            || StringToolkit.isEmpty(url = webdav.getString("url").trim())) {
          continue;
        }
        // url keeps its value only on this branch, which is what later allows registerCredentials
        // to run.
        repositoryConfig.put("url", url);
        // adding webdav config items
        if (!(webdav.isNull("fullaccess"))
            && !(StringToolkit.isEmpty(baseUrl = webdav.getString(
                "fullaccess").trim())))
          repositoryConfig.put("fullaccess", Boolean.valueOf(baseUrl));
        if (!(webdav.isNull("putmethodexpectation"))
            && !(StringToolkit.isEmpty(baseUrl = webdav.getString(
                "putmethodexpectation").trim())))
          repositoryConfig.put("putmethodexpectation", Boolean.valueOf(baseUrl));
        if (!(webdav.isNull("debug"))
            && !(StringToolkit.isEmpty(baseUrl = webdav.getString("debug").trim())))
          repositoryConfig.put("debug", Boolean.valueOf(baseUrl));
        // username and userpassword are always stored, empty when absent, because
        // getPasswordAuthentication calls toString on both.
        username = "";
        if (!(webdav.isNull("username"))
            && !(StringToolkit.isEmpty(baseUrl = webdav.getString(
                "username").trim())))
          username = baseUrl;
        repositoryConfig.put("username", username);
        password = "";
        // An encrypted password that decrypts to non-null takes precedence; otherwise the plain
        // userpassword is used. The encrypted text is not trimmed before decryption.
        if (!(webdav.isNull("encryptedpassword"))
            && !(StringToolkit.isEmpty(encryptedPassword = webdav
                .getString("encryptedpassword")))
            && (null != (decryptedPassword = (passwordCipher = ensureStore(passwordCipher)).decrypt(encryptedPassword)))) {
          password = decryptedPassword;
        } else if (!(webdav.isNull("userpassword"))
            && !(StringToolkit.isEmpty(baseUrl = webdav.getString(
                "userpassword").trim()))) {
          password = baseUrl;
        }
        repositoryConfig.put("userpassword", password);
        if (!(webdav.isNull("showdialog"))
            && !(StringToolkit.isEmpty(baseUrl = webdav.getString(
                "showdialog").trim())))
          repositoryConfig.put("showdialog", Boolean.valueOf(baseUrl));

      } else if (!repository.isNull("http")) {
        // For an HTTP repository only the url is stored; the local url stays null, so no
        // credentials are registered for it.
        webdav = repository.getJSONObject("http");
        if (webdav.isNull("url")
            || StringToolkit.isEmpty(baseUrl = webdav.getString("url").trim())) {
          continue;
        }
        repositoryConfig.put("url", baseUrl);
      }

      // The list is filled from the last element backwards, so ["a","b"] is stored as [b, a].
      if (null != mimetypes) {
        int j = mimetypes.length();
        List<String> mimetypesList = new ArrayList<String>(j);
        while (j-- > 0) {
          mimetypesList.add(mimetypes.getString(j));
        }
        repositoryConfig.put("mimetype", mimetypesList);
      }

      // add the repository
      if (!repositoryConfig.isEmpty()) {
        // "image" serves three ids and "document" four. Any other type builds a table that is
        // never stored and sets actionName to null.
        if ("image".equals(type)) {
          actionConfigs.put(uploadImageKey, repositoryConfig);
          actionConfigs.put(uploadObjectAndImageKey, repositoryConfig);
          actionName = getWebdavImageKey;
          actionConfigs.put(actionName, repositoryConfig);
        } else if ("object".equals(type)) {
          actionConfigs.put(uploadObjectKey, repositoryConfig);
          actionName = getWebdavObjectKey;
          actionConfigs.put(actionName, repositoryConfig);
        } else if ("document".equals(type)) {
          actionConfigs.put(uploadDocumentAllKey, repositoryConfig);
          actionConfigs.put(uploadDocumentKey, repositoryConfig);
          actionConfigs.put(getWebdavHyperlinkKey, repositoryConfig);
          actionName = getWebdavDocumentKey;
          actionConfigs.put(actionName, repositoryConfig);
        } else {
          actionName = null;
        }

        // register credential for detecting protected access
        if (null != url && null != actionName)
          registerCredentials(url, actionName, repositoryConfig);
      }
    }
  }

  /**
   * Returns the repository table for an action id, or null when no repository of that type was
   * configured.
   */
  @Override
  Hashtable<String, Object> getCredentials(String name) {
    return actionConfigs.get(name);
  }
  
  @Override
  Editor getEditor() {
    return editor;
  }
  
  @Override
  URL getBaseUrl() {
    // The editor's code base serves as the base URL that relative repository URLs are resolved
    // against.
    return editor.getCodeBase();
  }

  /**
   * Prefers the configuration's resolved URL and falls back to the code base when that URL is
   * malformed.
   */
  URL getConfiguredBaseUrl() {
    URL url = getBaseUrl();
    try {
      url = URLToolkit.newURL(editor.getEditorConfiguration().getResolvedUrl());
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    return url;
  }

  @Override
  String getLocalizedString(String localeKey) {
    return editor.getLocaleCodeFromString(localeKey);
  }

  /**
   * Logs the full stack trace at FINER level, so it shows only when the logger level permits.
   */
  void logError(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));

    editor.getLogger().finer(sw.toString());
  }

  /*
   **************************
   * SUPPORT FOR PROTECTED CONNECTION *
   **************************
   */

  public void registerUrlHandler() {
    // initialize Authenticator support
    if (!protocolHandlerRegistered && null != urlCredentials) {
      // Runs once, and only after loadRepositoriesConfig registered at least one WebDAV URL. It
      // creates a URLManager when the configuration has none. The cast throws ClassCastException
      // if the manager's factory is not a URLStreamHandlerProvider.
      EditorConfiguration config = getEditor().getEditorConfiguration();
      // create the URL manager of the configuration if missing
      URLManager urlManager = config.getUrlManager();
      if (null == urlManager) {
        urlManager = new URLManager();
        config.setUrlManager(urlManager);
      }
      ((URLStreamHandlerProvider) urlManager.getUrlStreamHandlerFactory()).addURLProtocolHandler(
          new RepositoryUrlHandler(this));
      protocolHandlerRegistered = true;
    }
  }

  private void registerCredentials(String url, String actionName,
      Hashtable<String, Object> repositoryConfig) {
    // Groups repository tables by WebDAV URL, so repositories sharing one URL end up in the same
    // inner map.
    Map<Hashtable<String, Object>, /*actionId*/String> credentials = null;

    if (null == urlCredentials) {
      urlCredentials = new TreeMap<String, Map<Hashtable<String, Object>, String>>(
          new Comparator<String>() {
            // descending order, ie. longer entry first
            @Override
            public int compare(String o1, String o2) {
              int comp;
              if (0 != (comp = (o2.length() - o1.length())))
                return comp;
              else
                return o1.compareTo(o2);
            }
          });
    } else {
      // The lookup goes through the comparator, so an identical URL string finds the existing
      // inner map and the new table is added beside the earlier one.
      credentials = urlCredentials.get(url);
    }
    if (null == credentials) {
      // Keyed by table identity, because Hashtable equality compares contents and two repositories
      // with identical settings must stay separate entries.
      credentials = new IdentityHashMap<Hashtable<String, Object>, /*actionId*/String>();
      urlCredentials.put(url.toString(), credentials);
    }
    credentials.put(repositoryConfig, actionName.toString());
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    // Returning null tells the Authenticator mechanism that no credentials are offered.
    if (!protocolHandlerRegistered || null == urlCredentials)
      return null;
    String url = getRequestingURL().toString();
    if (url.equals(lastAuthUrl))
      return null;

    // Picks the first registered table whose repository reports the requested resource as
    // existing.
    Map.Entry<Hashtable<String, Object>, /*actionId*/String> authenticator = findCredentials(url);
    if (null != authenticator) {
      Hashtable<String, Object> config = authenticator.getKey();
      lastAuthUrl = url;
      return new PasswordAuthentication(config.get("username").toString(),
          config.get("userpassword").toString().toCharArray());
    }

    return null;
  }

  /*
   **************************
   * HELPER METHODS  *
   **************************
   */
  Map.Entry<Hashtable<String, Object>, /*actionId*/String> findCredentials(String url) {
    // Walks URLs longest first and returns the first table, among those whose URL prefixes the
    // request, for which resourceExists(actionId, url) is true. The order within one URL follows
    // IdentityHashMap iteration, which is unspecified. Returns null when nothing matches or
    // nothing is registered.
    if (null != urlCredentials) {
      Map.Entry<String, Map<Hashtable<String, Object>, String>> e;
      for (Iterator<Map.Entry<String, Map<Hashtable<String, Object>, String>>> iterator = 
        urlCredentials.entrySet().iterator(); iterator.hasNext();) {
        e = iterator.next();
        if (url.startsWith(e.getKey())) {
          Map.Entry<Hashtable<String, Object>, String> f;
          for (Iterator<Map.Entry<Hashtable<String, Object>, String>> it =
            e.getValue().entrySet().iterator(); it.hasNext();) {
            f = it.next();
            if (resourceExists(f.getValue(), url)) {
              return f;
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * The path is read once setVisible returns; callers treat a null or empty path as a cancelled
   * choice.
   */
  private String chooseUploadFile() {
    Frame frame = findOwnerFrame();
    UploadDocumentRepositoryBrowser rdb = new UploadDocumentRepositoryBrowser(uploadDocumentKey,
        this, false, frame, true);
    rdb.setLocationRelativeTo(frame);
    rdb.setVisible(true);
    
    return rdb.getFilePath();
  }


  /**
   * Uploads the current document if the URL belongs to the document repository.
   * 
   * @param documentUrl URL to store the document at
   * @param action calling action, or null to only check the URL
   * @return boolean true, if the URL belongs to the document repository
   */
  public boolean handleDocumentUrl(URL documentUrl, XMLAction action) {
    List<String[]> uploadResponse;
    String urlText = null, call = uploadDocumentKey;
    boolean handled = false;
    Hashtable<String, Object> credentials;
    
    if (null != documentUrl && !StringToolkit.isEmpty(urlText = documentUrl.toString())
      && null != (credentials = getCredentials(uploadDocumentKey)) 
      && hasUsername(credentials) && urlText.startsWith((String) credentials.get("url"))) {
      handled = true;
    }

    // A null action makes this a pure membership check with no upload.
    if (null != action && handled) {
      // The URL is decoded here because uploadDocument escapes "%" again when it builds its own
      // URL.
      uploadResponse = uploadDocument(urlDecode(urlText));
      action.getEditorKit().getUndoableEditManager().endUndoableEdit();

      // A non-empty result is a redirect URL from a document upload that succeeded, and the editor
      // opens it.
      urlText = notifyUploadResults(uploadResponse, call);
      if (!StringToolkit.isEmpty(urlText))
        editor.getDocumentManager().openDocument(urlText);
    }

    return handled;
  }


  /**
   * Uploads the current document via WebDAV or HTTP POST.
   * 
   * @param documentUrl String  target path, or null to ask the user
   * @return list with one String[] [ position in the corresponding selected[] item + 1, already errored? (bool), uploaded url, result code, action command ], or null
   * result code: "OK"|"Failed"|status code
   */
  List<String[]> uploadDocument(String documentUrl) {
    // Expects a configuration for upload-document, because credentials is dereferenced
    // immediately.
    final String call = uploadDocumentKey;
    final Hashtable<String, Object> credentials = getCredentials(call);

    String[] uploadResult = null;
    boolean success = false;
    URL retry = null;
    String urlStr, documentHtml = editor.getDocumentManager().getContent();
    // Compares the content's character count with maxsize; with maxsize 1000 a 1500-character
    // document returns null, without an upload or a message.
    Object ol = credentials.get("maxsize");
    if(null != ol && documentHtml.length() > ((Integer)ol).intValue()) {
      return null;
    }

    // Without WebDAV credentials the document is sent as an HTTP form post to the configured url
    // instead.
    if (!hasCredentials(call)) {
      // HTTP POST to webapp
      if ((new UploadScanner()).updateLinks(this, null)) {
        retry = getConfiguredBaseUrl();
        documentHtml = editor.getDocumentManager().getContent();
      }

      // Starts as "Failed"; only a response that parses as success overwrites the url and result
      // code.
      uploadResult = new String[] { "", "", "", "Failed", "document" };
      urlStr = (String) credentials.get("url");
      URLConnection urlConnection = null;
      InputStreamReader reader = null;
      try {
        // A relative repository url is resolved against the code base.
        urlConnection = (new URL(getBaseUrl(), urlStr)).openConnection();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
        StringBuffer postData = null;
        String charset = editor.getDocumentManager().getDocument().getEncoding();
        // Uses the document encoding when it has one, otherwise URLEncoder's platform-default
        // charset.
        if (charset != null)
          postData = new StringBuffer("HTMLDATA=").append(URLEncoder.encode(
              documentHtml, charset));
        else
          postData = new StringBuffer("HTMLDATA=").append(URLEncoder.encode(documentHtml));
        OutputStreamWriter wr = null;
        // The payload is already URL-encoded ASCII, so the writer's default charset cannot alter
        // it.
        wr = new OutputStreamWriter(bos);
        wr.write(postData.toString());
        wr.flush();
        // The body is buffered first so Content-Length can be set from its exact byte count.
        String contentLength = String.valueOf(bos.size());
        StringBuffer contentType = new StringBuffer(
            "application/x-www-form-urlencoded");
        if (charset != null)
          contentType.append("; charset=").append(charset);
        urlConnection.setRequestProperty("Content-Type", contentType.toString());
        urlConnection.setRequestProperty("Content-Length", contentLength);
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        bos.writeTo(urlConnection.getOutputStream());
        wr = null;
        bos = null;
        StringBuffer sb = new StringBuffer();
        // The response is read with the platform default charset and its lines are concatenated
        // without separators.
        reader = new InputStreamReader((InputStream) urlConnection.getContent());
        BufferedReader reader_in = new BufferedReader(reader);
        String line;
        while ((line = reader_in.readLine()) != null) {
          sb.append(line);
        }
        urlStr = sb.toString();
        // Expects "status|url|...": for "OK|docs/a.html|" pos is 3, the prefix "OK|" contains "ok"
        // and "docs/a.html" becomes the uploaded URL. Without a second "|", substring throws and
        // the result stays "Failed".
        int pos = urlStr.indexOf("|") + 1;
        if (0 < pos && 0 <= urlStr.substring(0, pos).toLowerCase()
            .indexOf("ok")) {
          // upload successful url may be relative
          uploadResult[2] = URLToolkit.makeURL(urlStr.substring(pos, urlStr
              .indexOf("|", pos))).toString();
          uploadResult[3] = "OK";
          success = true;
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (null != reader) {
          try {
            reader.close();
          } catch (IOException e1) {
            e1.printStackTrace();
          }
        }
      }

    } else {
      // upload via webdav
      WebdavResource webdavResource = connect(call);
      URL url;
      if (null != webdavResource && resourceExists(call, (String)null)
          && (!StringToolkit.isEmpty(documentUrl)
              || !StringToolkit.isEmpty(documentUrl = chooseUploadFile()))) {
        // webdav document upload
        // must do UploadScanning (HREFs etc) and update links before
        try {
          // Escaping "%" keeps percent signs literal: "a%20b.html" becomes "a%2520b.html" before
          // makeURL.
          url = URLToolkit.makeURL(documentUrl.replaceAll("%","%25"));
          
          // Links are rewritten for the target URL before the upload, and the content is reread so
          // the stored document carries them.
          if ((new UploadScanner()).updateLinks(this, url)) {
            retry = getConfiguredBaseUrl();
            documentHtml = editor.getDocumentManager().getContent();
          }
          uploadResult = new String[]
              { "", "", url.toString(), "", "document" };
          // save uploaded file
          webdavResource.getSessionInstance(webdavResource.getHttpURL()).getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, Boolean.TRUE.equals(credentials.get("putmethodexpectation")));
          // The result code is the WebDAV status as text, for example "201".
          success = webdavResource.putMethod(documentUrl, documentHtml);
          uploadResult[3] = String.valueOf(webdavResource.getStatusCode());
          editor.getLogger().info("Upload status result: " +
              webdavResource.getStatusMessage());
        } catch (IOException e) {
          e.printStackTrace();
          editor.getLogger().warning("Upload status result: " +
                                   webdavResource.getStatusMessage());
        }
        // user failed upload expects a message
        if (!success)
          JOptionPane.showMessageDialog(findOwnerFrame(),
              getLocalizedString("L_DOCUMENT_UPLOAD_STATUS_FAILED"),
              getLocalizedString("L_DOCUMENT_UPLOAD_STATUS_TTL"),
              JOptionPane.INFORMATION_MESSAGE);
      } else {
        // nothing to upload or cancelled upload
        success = true;
      }
    }

    // After a failure, links changed above are rewritten against the configured base URL again.
    if (!success && null != retry)
      (new UploadScanner()).updateLinks(this, retry);

    // Holds at most one row; it is null when nothing was attempted.
    List<String[]> uploadResponse = null;
    if (null != uploadResult) {
      uploadResponse = new ArrayList<String[]>();
      uploadResponse.add(uploadResult);
    }

    return uploadResponse;
  }


  /*
   ********************************
   * FILE SELECTION AND URL PROVIDERS  *
   ********************************
   */
  
  public String browseRepository(String actionId, boolean fullAccess) {
    // Paths picked in the browser are made relative to the configured base URL.
    return browseRepositoryPath(actionId, getConfiguredBaseUrl().toString(), fullAccess);
  }
  
  String browseRepositoryPath(String call, String relativeToPath, boolean fullAccess) {
    String filePath = null;
    
    // The browser opens only when the repository resource exists; otherwise the result is null.
    if (resourceExists(call, (String)null)) {
      Frame frame = findOwnerFrame();
      RepositoryBrowser rdb = new RepositoryBrowser(call, this, frame, true, fullAccess);
      rdb.setLocationRelativeTo(getEditor().getEditorConfiguration().isDialogRelativeToFrame() ?
          frame : null);
      rdb.setVisible(true);
      // The chosen path is returned relative to relativeToPath.
      filePath = rdb.getFilePath(relativeToPath);
    }
    return filePath;
  }


  /*
   *************************************
   * CREATE THE ACTUAL UPLOAD REQUEST  *
   *************************************
   */

  List<String[]> uploadSelection(String call) {
    // upload-document-all is served as the combined image and object call, plus an upload of the
    // document itself.
    final boolean uploadDocumentAll = uploadDocumentAllKey.equals(call);
    boolean hasDocumentRepository = false, uploadDocument = false;
    if (uploadDocumentAll) {
      hasDocumentRepository = hasCredentials(uploadDocumentKey);
      // with a webdav document repository, upload the document only if it is reachable
      uploadDocument = hasDocumentRepository ? resourceExists(uploadDocumentKey, (String)null) : true;
      call = uploadObjectAndImageKey;
    }

    List<UploadItem> selected = null;
    List<String[]> uploadResponse = null;
    String fileName = null;

    // Null when the call has no repository, its WebDAV repository is unreachable, or the call is
    // not an upload call.
    selected = collectUploadItems(call);
    if (null != selected) {
      if(getCredentials(call).get("showdialog") != null
          && Boolean.FALSE.equals(getCredentials(call).get("showdialog"))){
        if (getCredentials(call).get("showdialog") != null 
            && Boolean.FALSE.equals(getCredentials(call).get("showdialog"))){
          for (UploadItem item : selected) {
            String baseUrl=(String) getCredentials(call).get("url");
            if (!baseUrl.endsWith("/")) 
              baseUrl = baseUrl + '/';
            try {
              //NOTE: update the relative path returned by UploadSelectorDialog
              String s = baseUrl + item.toString();
              //NOTE: update the image src
              item.setUrl(URLToolkit.makeURL(s));
              item.setPath(s);
            }
            catch (MalformedURLException e) {
              e.printStackTrace();
            }
          }
        } else {
          selected = UploadSelectorDialog.prepareItems(selected, call, this);
          if (selected.isEmpty())
            selected = null;
        }
      } else {
        // ask user every time
        UploadSelectorDialog dlg = new UploadSelectorDialog(selected, call, this,
            findOwnerFrame());
        if (dlg.isCancelled()
            || (selected = dlg.collectTreeItems(getConfiguredBaseUrl())).isEmpty()) {
          selected = null;
        }
      }
    }
    
    // The document's target path is asked for after the item selection; an empty answer cancels
    // only the document upload.
    if (hasDocumentRepository && uploadDocument) {
      fileName = chooseUploadFile();
      if (StringToolkit.isEmpty(fileName)) {
        // cancelled upload
        uploadDocument = false;
      }
    }

    StringBuffer errorMsg = null;
    if (null != selected) {
      // upload selected objects  
      for (Iterator<UploadItem> itr = selected.iterator(); itr.hasNext(); ) {
        UploadItem item = itr.next();
        // On the first failure only the header is created; the status texts of all remaining items
        // are appended after the loop.
        if (!UploadSelectorDialog.uploadItem(item, editor, call, this)) {
          // prepare message about failed uploads
          if (null == errorMsg) {
            errorMsg = new StringBuffer(getLocalizedString("L_OBJECT_UPLOAD_STATUS"))
              .append("\n");
          }
        } else {
          // replace all elements' URL attributes with new uploaded URL
          String uploadedStr = item.getPath();
          Element element;
          Attr fileNameAttr;
          // Every element referencing the item gets its URL attribute set to the uploaded path,
          // and only when the value actually differs.
          for (Iterator<Element> it = item.getElements().iterator(); it.hasNext();) {
            fileNameAttr = (element = it.next()).getAttributeNode (item.getAttributeName(element));
            if(!uploadedStr.equals(fileNameAttr.getValue())){
              // update source tree
              // set relative path
              fileNameAttr.setValue(uploadedStr);
            }
          }
        }

        // Items without status text are removed, so the remaining items feed both the error
        // message and the result rows.
        if (null == item.getStatusText()) {
          itr.remove();
        }
      }
      
      if (null != errorMsg) {
        for (UploadItem item : selected) {
          errorMsg.append(item.getStatusText());
        }
        JTextArea textArea = new JTextArea(errorMsg.toString());
        textArea.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(textArea);
        // A fixed 450x150 scroll area keeps a long status list from stretching the dialog.
        scrollPane.setPreferredSize(new Dimension(450, 150));
        JOptionPane.showMessageDialog(findOwnerFrame(),
            scrollPane,
            getLocalizedString("L_OBJECT_UPLOAD_STATUS_TTL"),
            JOptionPane.INFORMATION_MESSAGE);
      }
    }
    
    // The document is uploaded after the items, so the content it reads already holds the
    // rewritten attribute values.
    if (uploadDocument) {
      uploadResponse = uploadDocument(fileName);
    }
    
    // Result rows follow the document row; fillResult writes each item's five fields.
    if (null != selected && !selected.isEmpty()) {
      if (null == uploadResponse)
        uploadResponse = new ArrayList<String[]>();

      for (UploadItem item : selected) {
        String[] values = new String[5];
        item.fillResult(values);
        uploadResponse.add(values);
      }
    }
    
    return uploadResponse;
  }


  /**
   * Returns null for unknown calls; both image calls scan for "image" items and the object call
   * scans for "object" items.
   */
  private List<UploadItem> collectUploadItems(String call) {
    String mimetype;

    // For webdav repositories that cannot be reached, or without a repository for the call,
    // nothing is collected.
    if (null == getCredentials(call) || hasCredentials(call) && !resourceExists(call, (String)null)) {
      return null;
    }
    if (uploadObjectAndImageKey.equals(call)) {
      mimetype = "image";
    } else if (uploadImageKey.equals(call)) {
      mimetype = "image";
    } else if (uploadObjectKey.equals(call)) {
      mimetype = "object";
    } else {
      return null;
    }

    String baseUrlValue = null;
    Hashtable<String, Object> credentials = getCredentials(call);

    // An empty baseurl is passed to the scanner as null.
    if (null != credentials) {
      baseUrlValue = (String) credentials.get("baseurl");
      if (StringToolkit.isEmpty(baseUrlValue))
        baseUrlValue = null;
    }

    // find upload elements
    UploadScanner scanner = new UploadScanner();
    PSVIDocumentImplExt doc = getEditor().getXHTMLEditorKitExt().getDocument();
    ArrayList<UploadItem> selected = scanner.collectItems(doc, baseUrlValue, credentials,
        mimetype);

    // The combined call runs a second scan for objects, using the object repository's table.
    if (uploadObjectAndImageKey.equals(call)) {
      // grab additional objects!
      scanner.collectItems(doc, baseUrlValue, getCredentials(uploadObjectKey), "object");
    }

    return selected;
  }

  /**
   * Sends [onuploadfinished, rows] to the page's callEventHandler and returns a redirect URL taken
   * from the first document row. A result code of "OK" or 200 to 299 keeps that URL; "Failed" or
   * any other code gives "", so nothing is opened. An empty or null response skips the JavaScript
   * call and returns null.
   */
  String notifyUploadResults(List<String[]> uploadResponse, String call) {
    String urlText;
    // [] uploadResponse: [ position in the corresponding selected] item +1,
    // already errored? (bool), uploaded url, result code, action command ]

    String urlRedirectionJsonVar = null;
    
    JSONArray args = new JSONArray();
    if (null != uploadResponse && !uploadResponse.isEmpty()) {

      // Expects a table for the call; its onuploadfinished value is passed first, even when null.
      Hashtable<String, Object> credentials = getCredentials(call);
      urlText = (String) credentials.get("onuploadfinished");
      args.put(urlText);

      JSONArray equals = new JSONArray();
      for (Iterator<String[]> iterator = uploadResponse.iterator(); iterator
          .hasNext();) {

        String[] entry = iterator.next();
        try {
          // Each row becomes a JSON array of its five strings.
          equals.put(new JSONArray(entry));
        } catch (JSONException x) {
          x.printStackTrace();
        }

        // analyze upload status
        if (null == urlRedirectionJsonVar && StringToolkit.isEmpty(entry[0])
            && StringToolkit.isEmpty(entry[1])) {

          // only the document upload decides the redirection
          if ("document".equals(entry[4])) {
            // Stays true when the code is not a number, so "Failed" and "404" both clear the
            // redirect.
            boolean errorCode = true;
            if (!StringToolkit.isEmpty(entry[2])) {
              // [ item +1, already errored? (b), uploaded url, result code,
              // action command ]
              urlRedirectionJsonVar = entry[2];
              if (!"OK".equals(urlText = entry[3])) {
                int urlValue;
                if (null != urlText) {
                  try {
                    urlValue = Integer.parseInt(urlText);
                    errorCode = urlValue < 200 || urlValue >= 300;
                  } catch (NumberFormatException nfe) {
                  }
                }
                if (errorCode)
                  urlRedirectionJsonVar = "";
              }
            }
          }
        }
      }
      args.put(equals);

      // notify html form
      getEditor().getJavaScriptManager().performJavaScriptCall(
          getEditor().getJSObjectName() + callEventHandlerSuffix, args);
    }
    return urlRedirectionJsonVar;
  }

  /**
   * Base of the upload and browse actions. Subclasses store their rows in uploadResponse from
   * actionPerformedImpl, and actionPerformed reports them once super.actionPerformed returns.
   */
  private abstract class RepositoryAction extends DefaultXMLAction {

    List<String[]> uploadResponse;

    RepositoryAction(String name, boolean ignoreReadOnly,
        XMLEditorKit xmlEditorKit, String resourceName) {
      super(name, ignoreReadOnly, xmlEditorKit, resourceName, 7);
    }

    @Override
    public boolean getEnabledState() {
      // Enabled only when a repository table exists for the action id.
      return null != getCredentials(getId()) && super.getEnabledState();
    }

    @Override
    public void actionPerformed(ActionEvent event) {

      // Cleared first so a result from an earlier run is never reported again.
      uploadResponse = null;
      
      super.actionPerformed(event);

      String urlText = notifyUploadResults(uploadResponse, getId());
      if (!StringToolkit.isEmpty(urlText))
        editor.getDocumentManager().openDocument(urlText);
    }
  }


  private class OpenWebdavRepository extends RepositoryAction {

    /**
     * requiresSelection and resolvesUrl are true for every browse action except
     * get-webdav-document; showsImageChooser is passed on as the browser's fullAccess flag.
     */
    final boolean requiresSelection;
    final boolean resolvesUrl;
    final boolean showsImageChooser;

    OpenWebdavRepository(String name, XMLEditorKit xmlEditorKit,
        String resourceName) {
      super(name, true, xmlEditorKit, resourceName);

      requiresSelection = !(getWebdavDocumentKey.equals(name));
      resolvesUrl = requiresSelection;
      showsImageChooser = getWebdavImageKey.equals(name);
    }

    @Override
    public boolean getEnabledState() {
      // Requires credentials for its id, not just a configuration, unlike the upload actions.
      return hasCredentials(getId()) && super.getEnabledState();
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {
      String urlText, udateInputTarget = null;
      String eventArgs = event.getActionCommand();
      if (!(StringToolkit.isEmpty(eventArgs))) {
        try {
          // The action command is a JSON array whose first element names the input to update; a
          // malformed command leaves the target null.
          udateInputTarget = new JSONArray(eventArgs).getString(0);
        } catch (JSONException x) {
          x.printStackTrace();
        }
      }

      URL browserBaseUrl = null;
      String call = getId();
      // The string "null" counts as no target. Without a target, only the document browse
      // continues, and it replaces the open document.
      if (null == udateInputTarget || udateInputTarget.equals("null")) {
        if (requiresSelection) {
          // no update target given
          return;
        }
        udateInputTarget = null;
      }

      // browse the repository
      if (resolvesUrl) {
        // Only targeted browses resolve paths against the configured base URL.
        browserBaseUrl = getConfiguredBaseUrl();
      }
      urlText = browseRepositoryPath(call, null == browserBaseUrl ? null
          : browserBaseUrl.toString(), showsImageChooser);
      if (!StringToolkit.isEmpty(urlText)) {
        // With a target, the page's updateWebdavChooserInput receives [target, path]; otherwise
        // the path, resolved against the base URL when one is set, is opened as the document.
        if (null != udateInputTarget && !(udateInputTarget.equals("null"))) {
          // update Input field, ie. image chooser call
          JSONArray value = new JSONArray();
          value.put(udateInputTarget);
          value.put(urlText);

          editor.getJavaScriptManager().performJavaScriptCall(
              editor.getJSObjectName() + updateChooserInputCall, value);
        } else {
          // replace document
          try {
            if (null != browserBaseUrl)
              urlText = URLToolkit.newURL(browserBaseUrl, urlText)
                  .toString();
            editor.getDocumentManager().openDocument(urlText);
          }
          catch (IOException e) {
            logError(e);
          }
        }
      }
    }
  }


  private class UploadDocumentAction extends RepositoryAction {

    public UploadDocumentAction(String name, XMLEditorKit xmlEditorKit,
        String resourceName) {
      super(name, true, xmlEditorKit, resourceName);

    }

    @Override
    public void actionPerformedImpl(ActionEvent event) {
      // A null path makes uploadDocument ask the user for the WebDAV target.
      uploadResponse = uploadDocument(null);
      getEditorKit().getUndoableEditManager().endUndoableEdit();
    }
  }


  private class UploadImageAction extends RepositoryAction {

    public UploadImageAction(String name, XMLEditorKit xmlEditorKit,
        String resourceName) {
      super(name, true, xmlEditorKit, resourceName);
    }

    @Override
    public void actionPerformedImpl(ActionEvent event) {
      // The action id decides what uploadSelection collects; upload-document-all also uploads the
      // document.
      uploadResponse = uploadSelection(getId());
      getEditorKit().getUndoableEditManager().endUndoableEdit();
    }
  }
}
