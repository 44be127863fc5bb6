/*
 * Lets the user place files waiting for upload into folders of a WebDAV repository, or under a
 * local placeholder root when no connection can be made, and then sends them. The constructor
 * reads the repository credentials, connects, and opens a modal UploadDialog in which
 * UploadItemNodes move between a list of unplaced items and a folder tree by buttons,
 * double-clicks and drag-and-drop; with a connection, remote folders can also be created, deleted
 * and renamed there. After the dialog closes, collectTreeItems turns each placed node's tree
 * position into a URL and path on its UploadItem and drops items that got no path. uploadItem then
 * sends one item, either by WebDAV PUT or as a multipart form post to the configured URL. The real
 * tree model is installed only on the dialog's first paint, so treeModel stays null until then.
 */
package com.dallator.eong.repository;

import com.dallator.eong.Editor;
import com.dallator.util.StringToolkit;
import com.dallator.util.swing.SwingToolkit;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.view.css.image.ImagePool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.webdav.lib.WebdavResource;

// dialog for choosing where the upload items are placed in the repository
class UploadSelectorDialog {

  /**
   * Path strings longer than this are shown as "..." followed by their last 65 characters, both
   * for list and for tree selections.
   */
  final int maxDisplayLength = 65;
  CustomTree tree;
  /**
   * Null until the dialog's first paint installs an UploadTreeModel; collectTreeItems and the tree
   * menu actions read the tree through this field.
   */
  DefaultTreeModel treeModel;
  List<UploadItem> uploadItems;
  /**
   * Prefix text for the path line, replaced by a localized label when the dialog is built.
   */
  String pathLabel = "";
  UploadDialog dialog;
  /**
   * Set only by the OK button; closing with Cancel, Esc or the window leaves it false, so
   * isCancelled reports true.
   */
  boolean confirmed = false;
  /**
   * Null when connect fails, which puts the whole class in local mode: no context menu, no remote
   * folder tree, and item paths made from names alone.
   */
  final WebdavResource resource;
  /**
   * Always ends in '/', so buildItemPath output can be appended directly.
   */
  final String rootUrl;
  /**
   * True only when the credentials hold Boolean.TRUE under "fullaccess"; a missing or non-Boolean
   * entry counts as false. It decides whether the delete entry appears in the tree menu.
   */
  final boolean fullAccess;
  RepositoryManager repositoryManager;
  String repositoryKey;
  /**
   * Remote paths of folders created through the new folder menu or renamed in the tree.
   */
  private Vector uploadedPaths = new Vector();
  /**
   * Becomes true in the task scheduled by the dialog's first paint; until then the tree renderer
   * shows no per-item images.
   */
  public boolean treeReady = false;

  /**
   * Because UploadDialog is modal, the setVisible(true) call blocks until the dialog is disposed,
   * so this constructor returns only after the user has pressed OK, Cancel or Esc.
   */
  public UploadSelectorDialog(List<UploadItem> uploadItems, String repositoryKey, RepositoryManager repositoryManager, Frame parent) {
    this.repositoryManager = repositoryManager;
    Hashtable credentials = repositoryManager.getCredentials(repositoryKey);
    fullAccess = Boolean.TRUE.equals(credentials.get("fullaccess"));
    String url = (String)credentials.get("url");
    resource = repositoryManager.connect(repositoryKey);
    if (null != resource) {
      rootUrl = url.endsWith("/") ? url : url +"/";
    } else {
      // Without a connection the root is only a localized label plus '/', used for display.
      rootUrl = repositoryManager.getLocalizedString("L_OBJECT_UPLOAD_ROOT") + "/";
    }
    this.uploadItems = uploadItems;
    this.repositoryKey = repositoryKey;
    if(dialog == null){
      dialog = new UploadDialog(parent);
    }
    // Hidden first so it can be centred over the parent before being shown.
    dialog.setVisible(false);
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
  }

  /**
   * Must be called after the dialog has closed and the tree model was installed. It writes results
   * into the UploadItems and returns the same uploadItems list, changed in place.
   */
  List<UploadItem> collectTreeItems(URL base) {
    // walks the tree breadth-first and skips UploadItemNodes with null UploadItems
    Enumeration elements =
    ((DefaultMutableTreeNode)treeModel.getRoot()).breadthFirstEnumeration();
    while (elements.hasMoreElements()) {
      Object current = elements.nextElement();
      if (current instanceof UploadSelectorDialog.UploadItemNode) {
        // leaf
        UploadItemNode node = (UploadItemNode)current;
        UploadItem item = node.getUploadItem();
        if (null == item) continue;
        // In local mode an item's path is just its encoded node name; the folders above it play no
        // part.
        if (null == resource) {
          item.setPath(RepositoryManager.urlEncode(node.toString()));
        }
        else {
          String path = null;
          try {
            path = buildItemPath(node, false).insert(0, rootUrl).toString();
            URL newUrl = URLToolkit.makeURL(path);
            item.setUrl(newUrl);
            // building remote path:
            if (null != base) {
              // With a base URL the stored path becomes relative to it via
              // RepositoryManager.relativeUrl; without one it stays the absolute URL.
              path = RepositoryManager.relativeUrl(base, newUrl);
            }
            item.setPath(path);
          } catch (MalformedURLException e) {
            e.printStackTrace();
          }
        }
      }
    }
    // Items still in the list were never visited above, so unless their path was set earlier they
    // are removed here along with any that failed.
    Iterator iterator = uploadItems.iterator();
    while (iterator.hasNext()) {
      if (null == (((UploadItem)iterator.next()).getPath())) {
        iterator.remove();
      }
    }
    return uploadItems;
  }

  // uses each item's title as its path
  static List<UploadItem> prepareItems(List<UploadItem> uploadItems, String repositoryKey, RepositoryManager repositoryManager) {
    for (UploadItem item : uploadItems) {
      item.setPath(item.getTitle());
    }
    return uploadItems;
  }

  /**
   * Returns true only when the server accepted the upload. Which transport is used depends on
   * item.getLocalUrl(): non-null means a WebDAV PUT to that URL, null means a multipart POST to
   * the repository's configured URL. In both cases the outcome is written back into the item as
   * status code and status text.
   */
  static boolean uploadItem(UploadItem item, Editor editor, String repositoryKey, RepositoryManager repositoryManager) {
    Hashtable credentials = repositoryManager.getCredentials(repositoryKey);
    boolean result = false;
    URL url = item.getLocalUrl();
    if (null != url) {
      WebdavResource resource = repositoryManager.connect(repositoryKey);
      if (null == resource) {
        // No connection means no upload; false is returned without touching the item.
        return result;
      }
      // The target handed to putMethod is the decoded full text of the item's local URL.
      String path = RepositoryManager.urlDecode(url.toString());
      InputStream sourceStream = null;
      try {
        // Turns the HTTP "Expect: 100-continue" handshake on for this session only when the
        // credentials hold Boolean.TRUE under "putmethodexpectation".
        resource.getSessionInstance(resource.getHttpURL()).getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, Boolean.TRUE.equals(credentials.get("putmethodexpectation")));
        sourceStream = new BufferedInputStream(item.getSourceUrl().openStream());
        // The item's status code is set from the server's reply whether or not the PUT succeeded.
        result = resource.putMethod(path, sourceStream);
        item.setStatusCode(String.valueOf(resource.getStatusCode()));
        editor.getLogger().fine("Upload status result: "+ resource.getStatusMessage());
      } catch (IOException e) {
        e.printStackTrace();
        editor.getLogger().warning("Upload status result: "+ e.getMessage());
      } finally {
        if (null != sourceStream) {
          try {
            sourceStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      if (null != resource) {
        // Status text names the target path and the localized success or failure word, followed by
        // the server's status message.
        item.setStatusText(
          "\n" + repositoryManager.getLocalizedString("L_OBJECT_UPLOAD_STATUS_TEXT") +" "+ path + "\n"+
          (result ? repositoryManager.getLocalizedString("L_OBJECT_UPLOAD_STATUS_SUCCESS") : repositoryManager.getLocalizedString("L_OBJECT_UPLOAD_STATUS_FAILED")) +": "+ resource.getStatusMessage()
        );
      }
    } else {
      // not webdav -url
      String path = item.getPath();
      // With neither a local URL nor a path, nothing is sent and false is returned.
      if (null != path) {
        // The decoded path is what the server sees as the file name in the form part.
        String filename = RepositoryManager.urlDecode(path);
        URL configurl = null;
        try {
          String urlStr = (String)credentials.get("url");
          configurl = new URL(repositoryManager.getBaseUrl(), urlStr);
        }catch (Exception e) {
          e.printStackTrace();
          // Any problem building the URL ends the upload as failed without setting a status on the
          // item.
          return result;
        }

        BufferedInputStream dis = null;
        InputStream ins = null;
        try {
          // Setting doOutput makes an HTTP connection send a request body, which turns the request
          // into a POST once getOutputStream is called. The later setUseCaches(false) overrides
          // the earlier true for this connection, while setDefaultUseCaches(true) changes the
          // default for connections opened afterwards.
          URLConnection connect = configurl.openConnection();
          connect.setDefaultUseCaches(true);
          connect.setUseCaches(true);
          connect.setDoInput(true);
          connect.setDoOutput(true);
          connect.setUseCaches(false);
          // push the file
          String boundaryStr = "--stcejBooRpNotidelaEr" + System.currentTimeMillis();
          // send multipart/form-data
          connect.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundaryStr);
          // The body is one form field named "uploadfile": opening boundary line, part headers, a
          // blank line, the raw file bytes, then the closing boundary with trailing "--". The
          // boundary ends with the current time in milliseconds, so each request uses a different
          // one.
          DataOutputStream out = new DataOutputStream(connect.getOutputStream());
          StringBuffer sb = new StringBuffer();
          sb.append("--" + boundaryStr + "\r\n");
          sb.append("Content-Disposition: form-data; name=\"uploadfile\"; filename=\"" + filename + "\"" + "\r\n");
          sb.append("Content-Type:application/octet-stream" + "\r\n");
          sb.append("\r\n");
          // getBytes() uses the platform default charset, so how non-ASCII characters in the file
          // name are sent depends on that platform setting.
          out.write(sb.toString().getBytes());

          // The source is read through its own URLConnection, with GET forced for HTTP sources.
          URL srcUrl = item.getSourceUrl();
          try {
            URLConnection uc = srcUrl.openConnection();
            uc.setDefaultUseCaches(true);
            uc.setUseCaches(true);
            if(uc instanceof HttpURLConnection){
              ((HttpURLConnection)uc).setRequestMethod("GET");
            }
            // If opening the source fails, the exception is swallowed and ins stays null; the copy
            // loop below then throws, and the outer catch records a failed upload.
            ins = uc.getInputStream();
          } catch (Exception ex) {
          }
          // Copies in 1024-byte reads; temp is sized to the count actually read, so a final read
          // of 300 bytes writes exactly 300 bytes.
          byte[] b = new byte[1024];
          byte[] temp = null;
          int size = 0;
          BufferedInputStream source = new BufferedInputStream(ins);
          while ((size = source.read(b)) != -1) {
            temp = new byte[size];
            System.arraycopy(b, 0, temp, 0, size);
            out.write(temp);
          }

          // The output is closed after the closing boundary and before the response is read, which
          // completes the request.
          sb = new StringBuffer();
          sb.append("\r\n--" + boundaryStr + "--\r\n");
          out.write(sb.toString().getBytes());
          out.flush();
          out.close();

          // Read the response
          dis = new BufferedInputStream(connect.getInputStream());
          // The response is read in 4096-byte chunks, and each chunk is scanned on its own, so a
          // reply split across two chunks is not recognised.
          while (true) {
            byte[] temp1 = new byte[4096];
            int sss = dis.read(temp1);
            if (-1 == sss) {
              break;
            }
            // The whole 4096-byte array is converted, including bytes beyond the count read, but
            // only text up to the second '|' is used.
            String x = new String(temp1);
            int start = x.indexOf("|") + 1;
            if (0 < start) {
              String tempstr = x.substring(0, start).toLowerCase();
              int oki = tempstr.indexOf("ok");
              if (0 <= oki) {
                start = tempstr.length();
                // With no second '|', end is -1 and substring throws, so the outer catch marks the
                // upload as failed.
                int end = x.indexOf("|", start);
                String returnstr = x.substring(start, end);
                URL newUrl = URLToolkit.makeURL(returnstr);
                // The server's URL becomes both the item's URL and its path, and the status code
                // becomes "OK".
                item.setUrl(newUrl);
                item.setPath(newUrl.toString());
                item.setStatusCode("OK");
                result = true;
              }
            }
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          result = false;
        } finally {
          if (null != ins) {
            try {
              ins.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          if (null != dis) {
            try {
              dis.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
        // On failure the status code is "Failed"; on success it was already set to "OK" while
        // parsing the reply.
        if (!result) {
          item.setStatusCode("Failed");
        }
        // report success or failure
        item.setStatusText("\n" + repositoryManager.getLocalizedString("L_OBJECT_UPLOAD_STATUS_TEXT") +" "+ filename + "\n"+
        (result ? repositoryManager.getLocalizedString("L_OBJECT_UPLOAD_STATUS_SUCCESS") : repositoryManager.getLocalizedString("L_OBJECT_UPLOAD_STATUS_FAILED"))
        );
      }
    }
    return result;
  }

  /**
   * True after Cancel, Esc or closing the window, false only after OK.
   */
  public boolean isCancelled() {
    return !confirmed;
  }

  private void addUploadedPath(String path) {
    uploadedPaths.addElement(path);
  }

  private boolean containsUploadedPath(String path) {
    return uploadedPaths.contains(path);
  }

  /**
   * Builds a slash-separated path from the node's ancestors, with each name passed through
   * urlEncode. The root is skipped unless includeRoot is set; a '/' goes between segments unless
   * the text so far already ends in one. For example, Root > "docs" > "a.png" gives "docs/a.png"
   * without the root. Callers add rootUrl in front themselves.
   */
  StringBuffer buildItemPath(UploadItemNode node, boolean includeRoot) {
    TreePath path = new TreePath(node.getPath());
    int lastIndex = path.getPathCount() - 1;
    StringBuffer url = new StringBuffer();
    for (int i = includeRoot ? 0 : 1; i <= lastIndex; i++) {
      url.append(RepositoryManager.urlEncode(path.getPath()[i].toString()));
      if (i < lastIndex && '/' != url.charAt(url.length() - 1)) {
        url.append('/');
      }
    }
    return url;
  }

  /**
   * Callers that need a reread, such as the new folder and rename actions, clear the children and
   * set loaded to false before calling this.
   */
  private void loadFolder(FolderNode folder, WebdavResource resource) {
    // folders already loaded are not read again
    if (folder.loaded) {
      return;
    }
    folder.setLoaded(false);
    folder.setLoaded(true);
  }

  // ItemTransferable class to make nodes draggable
  private class ItemTransferable implements Transferable {
    /**
     * Holds source-URL strings, not nodes; the drop side maps them back to nodes through
     * UploadDialog.itemsByKey.
     */
    Vector items;
    boolean fromList;
    /**
     * Index 0 carries the key vector and index 1 whether the drag started in the list. DataFlavor
     * equality compares MIME type and representation class but not the human-readable name, so the
     * drop side can ask for the Boolean flavor under another name.
     */
    DataFlavor flavors[] = new DataFlavor[]{
      new DataFlavor(Vector.class, "Vector Data"),
      new DataFlavor(Boolean.class, "Vector Data")
    };

    ItemTransferable(Vector items, boolean fromList) {
      this.items = items;
      this.fromList = fromList;
    }

    /**
     * Returns the key vector, a Boolean for the list-origin flag, or null for any other flavor.
     */
    public Object getTransferData(DataFlavor flavor) {
      if (flavor.equals(flavors[0])) {
        return items;
      }
      else if (flavor.equals(flavors[1])) {
        return new Boolean(fromList);
      }
      return null;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
      for (int i = 0; i < flavors.length; i++) {
        if (flavors[i].equals(flavor)) {
          return true;
        }
      }
      return false;
    }

    public DataFlavor[] getTransferDataFlavors() {
      return flavors;
    }
  }

  /**
   * Modal dialog with the unplaced item list on the left, move buttons and the target folder tree
   * in the middle, an image preview on the right, then a path line, OK/Cancel, and, when
   * connected, a context-menu hint. The dialog itself is the listener for its buttons, the list
   * and tree selections, the tree model and mouse events on both the list and the tree.
   */
  class UploadDialog extends JDialog implements ActionListener, KeyListener, ListSelectionListener, TreeModelListener, TreeSelectionListener, MouseListener {

    /**
     * Rebuilt on every drag gesture and mapping each item's source URL to its node; drop resolves
     * keys through this table. Two items with the same source URL share one key, and the later one
     * wins.
     */
    Hashtable<String, UploadItemNode> itemsByKey;
    JList itemList;
    DefaultListModel listModel;
    JLabel previewLabel;
    JLabel pathDisplay;
    JButton addButton;
    JButton removeButton;
    JButton addAllButton;
    JButton removeAllButton;
    String statusText = "";
    /**
     * Kept because some platforms report the popup trigger on press and others on release;
     * mouseReleased accepts either.
     */
    boolean popupPressed = false;
    // enables/disables the new folder menu item
    boolean treeModified = false;
    JMenuItem newFolderItem;
    /**
     * Count of list entries at start; returnToList clears treeModified only once the list is back
     * to this size.
     */
    int initialItemCount;
    DragSource dragSource = DragSource.getDefaultDragSource();
    DragStarter dragStarter = new DragStarter();
    DragSourceHandler dragSourceHandler = new DragSourceHandler();
    DropHandler dropHandler = new DropHandler();
    int dragAction = DnDConstants.ACTION_MOVE;
    int dropAction = DnDConstants.ACTION_MOVE;
    /**
     * Each DropTarget attaches itself to its component, so the tree and the list both stay drop
     * targets even though this field keeps only the second one.
     */
    DropTarget dropTarget;
    JPopupMenu popupMenu = null;
    JMenuItem renameItem;
    // root folder of the tree
    FolderNode rootFolder = null;

    public UploadDialog(Frame parent) {
      super(parent, repositoryManager.getLocalizedString("L_OBJECT_UPLOAD_TTL"), true);
      getContentPane().setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.anchor = GridBagConstraints.FIRST_LINE_START;
      gbc.insets = new Insets(2, 2, 2, 2);

      listModel = new DefaultListModel();
      // Every item becomes an UploadItemNode that shares the connection and uses the editor's
      // image pool for previews.
      for (int i = 0; i < uploadItems.size(); i++) {
        UploadItem item = uploadItems.get(i);
        UploadItemNode node = new UploadItemNode(item, resource, this, repositoryManager, repositoryManager.getEditor().getXMLComponent().getViewRoot().getImagePool());
        listModel.addElement(node);
      }
      initialItemCount = listModel.getSize();
      itemList = new JList(listModel);
      // A plain click refreshes the preview through valueChanged(null), which skips the guards
      // that would ignore an unchanged selection.
      itemList.addMouseListener(new MouseAdapter() {

        public void mouseClicked(MouseEvent event) {
          valueChanged((ListSelectionEvent)null);
        }
      });
      // Shows the node's image as its icon, falling back to the default tree leaf icon. Items
      // flagged as too large are drawn red, with a tooltip giving their size in bytes.
      itemList.setCellRenderer(new DefaultListCellRenderer() {

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
          JLabel comp = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
          Image image = null;
          if (value instanceof WebdavResourceNode) {
            image = ((WebdavResourceNode)value).getImage();
          }
          // The icon is cleared first so that the null check below reflects only what applyIcon
          // set for this cell.
          comp.setIcon(null);
          SwingToolkit.applyIcon(comp, image);
          // if there's no image for this node, show the default icon
          if (null == comp.getIcon()) {
            DefaultTreeCellRenderer r = new DefaultTreeCellRenderer();
            comp.setIcon(r.getLeafIcon());
          }
          // Reset on every call because one renderer component paints every cell.
          comp.setToolTipText(null);
          if (value instanceof UploadItemNode) {
            UploadItemNode tnode = (UploadItemNode)value;
            UploadItem uploadItem = tnode.getUploadItem();
            if (null != uploadItem && uploadItem.isTooLarge()) {
              comp.setForeground(Color.red);
              comp.setToolTipText(repositoryManager.getLocalizedString("L_OBJECT_UPLOAD_SIZE_LIMIT_WARNING") + uploadItem.getSize() + " bytes.");
            }
          }
          return comp;
        }
      });
      JScrollPane scroller = new JScrollPane(itemList);
      scroller.setPreferredSize(new Dimension(170, 150));
      itemList.addListSelectionListener(this);
      itemList.addMouseListener(this);
      JLabel itemsLabel = new JLabel(repositoryManager.getLocalizedString("L_OBJECT_UPLOAD_ITEMS"));
      previewLabel = new JLabel();
      previewLabel.setHorizontalAlignment(SwingConstants.CENTER);
      previewLabel.setPreferredSize(new Dimension(200, 150));
      previewLabel.setBorder(BorderFactory.createLoweredBevelBorder());
      JLabel previewHeader = new JLabel(repositoryManager.getLocalizedString("L_WEBDAV_OBJECT_PREVIEW"));
      JButton okButton = new JButton(repositoryManager.getLocalizedString("L_OK_BUTTON"));
      okButton.addActionListener(this);
      JButton cancelButton = new JButton(repositoryManager.getLocalizedString("L_CANCEL_BUTTON"));
      cancelButton.addActionListener(this);
      addButton = new JButton(repositoryManager.getLocalizedString("L_OBJECT_UPLOAD_ADD"));
      addButton.addActionListener(this);
      removeButton = new JButton(repositoryManager.getLocalizedString("L_OBJECT_UPLOAD_REMOVE"));
      removeButton.addActionListener(this);
      addAllButton = new JButton(repositoryManager.getLocalizedString("L_OBJECT_UPLOAD_ADD_ALL"));
      addAllButton.addActionListener(this);
      removeAllButton = new JButton(repositoryManager.getLocalizedString("L_OBJECT_UPLOAD_REMOVE_ALL"));
      removeAllButton.addActionListener(this);
      JPanel listsPanel = new JPanel(new BorderLayout(0, 2));
      listsPanel.add(itemsLabel, BorderLayout.NORTH);
      listsPanel.add(scroller, BorderLayout.SOUTH);
      getContentPane().add(listsPanel, gbc);
      // folder tree
      if (null != resource) {
        // The root folder wraps the connection itself; it is marked loaded below, so the expansion
        // listener does not read it again.
        rootFolder = new FolderNode(resource, this, repositoryManager);
        loadFolder(rootFolder, resource);
      } else {
        rootFolder = new FolderNode(null, this, repositoryManager);
      }
      rootFolder.loaded = true;

      // The tree starts with a single placeholder node that cannot have children and shows a
      // localized "reading" label. paint replaces this model with one rooted at rootFolder.
      tree = new CustomTree(new DefaultTreeModel(new DefaultMutableTreeNode(repositoryManager.getLocalizedString("L_WEBDAV_READING"), false)));
      tree.setCellRenderer(new DefaultTreeCellRenderer() {

        // Per-item images are drawn only for leaves after the real model is in place, and only
        // when the node's path does not end in '/'.
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
          super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
          // WebDAV
          if (leaf && treeReady && value instanceof WebdavResourceNode && !((WebdavResourceNode)value).getPath2().endsWith("/")) {
            SwingToolkit.applyIcon(this, ((WebdavResourceNode)value).getImage());
          }
          return this;
        }
      });
      // Editing is enabled, but CustomTree.isPathEditable limits it to registered paths.
      // invokesStopCellEditing makes an interrupted edit commit instead of being discarded, which
      // sends the new name to UploadTreeModel.valueForPathChanged.
      tree.setEditable(true);
      tree.setInvokesStopCellEditing(true);
      // Discontiguous selection lets several items be moved or returned at once.
      tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
      tree.addMouseListener(this);
      if (null != resource) {
        // building context menu for the tree
        popupMenu = new JPopupMenu();
        newFolderItem = new JMenuItem(repositoryManager.getLocalizedString("L_WEBDAV_UPLOAD_NEW_FOLDER"));
        newFolderItem.addActionListener(new ActionListener() {

          // Creates a subfolder of the selected folder. It asks for a name, confirms against the
          // folder's full URL plus that name, sends MKCOL, rereads the folder, then selects the
          // new child and makes it renamable. Example: folder path "/dav/docs" and name "img" give
          // MKCOL on "/dav/docs/img".
          public void actionPerformed(ActionEvent event) {
            TreePath path = tree.getSelectionPath();
            if (null != path && path.getLastPathComponent() instanceof FolderNode) {
              String name = JOptionPane.showInputDialog(UploadDialog.this, repositoryManager.getLocalizedString("L_WEBDAV_UPLOAD_NEW_FOLDER_NAME"), repositoryManager.getLocalizedString("L_WEBDAV_UPLOAD_NEW_FOLDER_TTL"), JOptionPane.QUESTION_MESSAGE);
              // An empty name ends the action without contacting the server.
              if (StringToolkit.isEmpty(name)) {
                return;
              }
              FolderNode folder = (FolderNode)path.getLastPathComponent();
              String newFolderName = folder.getResource().getHttpURL().toString();
              newFolderName = newFolderName.endsWith("/") ? newFolderName : newFolderName +"/";
              if (repositoryManager.confirmOverwrite(UploadDialog.this, newFolderName + name, repositoryKey)) {
                try {
                  String path2 = folder.getResource().getPath();
                  path2 = path2.endsWith("/") ? path2 : path2+"/";
                  // A failed MKCOL becomes an IOException carrying the server status message,
                  // which the catch shows in an error dialog before returning.
                  if (!folder.getResource().mkcolMethod(path2 + name)) {
                    throw new IOException(folder.getResource().getStatusMessage());
                  }
                  addUploadedPath(path2+name);
                } catch (Exception e) {
                  e.printStackTrace();
                  JOptionPane.showMessageDialog(UploadDialog.this, String.valueOf(e.getMessage()), repositoryManager.getLocalizedString("L_WEBDAV_UPLOAD_NEW_FOLDER_TTL"), JOptionPane.ERROR_MESSAGE);
                  return;
                }
                // Clearing the children and the loaded flag forces loadFolder to read the folder
                // from the server again, and reload tells the tree about the new structure.
                folder.removeAllChildren();
                folder.loaded = false;
                loadFolder(folder, folder.getResource());
                WebdavResourceNode actualFolder = folder;
                treeModel.reload(folder);
                // find and select the newly created folder
                for (int i = 0; i < folder.getChildCount(); i++) {
                  if (folder.getChildAt(i) instanceof FolderNode && folder.getChildAt(i).toString().equals(name)) {
                    actualFolder = (FolderNode)folder.getChildAt(i);
                    break;
                  }
                }
                // If no child with the new name was found, actualFolder is still the parent
                // folder, so that folder is selected instead.
                TreePath treePath = new TreePath(actualFolder.getPath());
                tree.setSelectionPath(treePath);
                // Registering the path lets the rename menu entry and in-place editing apply to
                // the new folder.
                tree.addEditablePath(treePath);
                tree.scrollPathToVisible(new TreePath(actualFolder.getPath()));
              }
            }
            else {
              JOptionPane.showMessageDialog(UploadDialog.this, repositoryManager.getLocalizedString("L_WEBDAV_UPLOAD_ONLY_FOLDER"), repositoryManager.getLocalizedString("L_WEBDAV_UPLOAD_ONLY_FOLDER_TTL"), JOptionPane.INFORMATION_MESSAGE);
            }
          }
        });
        JMenuItem deleteItem = new JMenuItem(repositoryManager.getLocalizedString("L_WEBDAV_DEL_RSRC"));
        // Deletes the selected node on the server and then from the tree. Before the node is
        // removed, the selection moves to its previous sibling, else its next sibling, else its
        // parent.
        deleteItem.addActionListener(new ActionListener() {

          public void actionPerformed(ActionEvent event) {
            if (null == tree.getSelectionPath()) {
              return;
            }
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent();
            // will select this if node is deleted
            TreeNode scrollAt = node.getPreviousSibling();
            if (null == scrollAt) {
              scrollAt = node.getNextSibling();
              if (null == scrollAt) {
                scrollAt = node.getParent();
              }
            }
            try {
              WebdavResource resource = null;
              // Non-leaf nodes are FolderNodes and leaves are UploadItemNodes, because those
              // classes fix isLeaf to false and true.
              if (!node.isLeaf()) {
                // folder
                resource = ((FolderNode)node).getResource();
              }
              else {
                resource = ((UploadItemNode)node).getResource();
              }
              if (node.isLeaf() && resource.isCollection() && (node.isLeaf() || !resource.isCollection())) {
                returnToList(tree.getSelectionPaths());

                return;
              }
              String path = resource.getPath();
              // Collections get a trailing '/' before DELETE, e.g. "/dav/docs" becomes
              // "/dav/docs/"; file paths are used unchanged.
              path = (path.endsWith("/") || !resource.isCollection()) ? path : path+"/";
              if (!resource.deleteMethod(path)) {
                throw new IOException(resource.getStatusMessage());
              }
            } catch (Exception ex) {
              ex.printStackTrace();
              JOptionPane.showMessageDialog(UploadDialog.this, String.valueOf(ex.getMessage()), repositoryManager.getLocalizedString("L_WEBDAV_DEL_RSRC"), JOptionPane.ERROR_MESSAGE);
              return;
            }
            // The replacement node is selected before the deleted node is removed from the model,
            // so the tree keeps a valid selection.
            if (null != scrollAt) {
              Object[] path = treeModel.getPathToRoot(scrollAt);
              TreePath treePath = new TreePath(path);
              tree.scrollPathToVisible(treePath);
              tree.setSelectionPath(treePath);
            }
            treeModel.removeNodeFromParent(node);
          }
        });
        // Starts in-place editing; the committed text goes through
        // UploadTreeModel.valueForPathChanged, which renames on the server. mouseReleased adds
        // this entry to the menu only for editable paths.
        renameItem = new JMenuItem(repositoryManager.getLocalizedString("L_WEBDAV_RNM_RSRC"));
        renameItem.addActionListener(new ActionListener() {

          public void actionPerformed(ActionEvent event) {
            if (tree.getSelectionPath() == null) {
              return;
            }
            tree.startEditingAtPath(tree.getSelectionPath());
          }
        });
        popupMenu.add(newFolderItem);
        // Delete is offered only with full access; new folder is always in the menu but may be
        // disabled.
        if (fullAccess) {
          popupMenu.add(deleteItem);
        }
        tree.add(popupMenu);
        // Folder contents are read lazily just before a folder expands; every expandable node is a
        // FolderNode, since only those return false from isLeaf.
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {

          public void treeWillCollapse(TreeExpansionEvent event) {
          }

          public void treeWillExpand(TreeExpansionEvent event) {
            FolderNode folder = ((FolderNode)event.getPath().getLastPathComponent());
            loadFolder(folder, folder.getResource());
          }
        });
      }
      tree.setSelectionPath(new TreePath(rootFolder));
      tree.addTreeSelectionListener(this);
      // Both the tree and the list are drag sources and drop targets, sharing one gesture listener
      // and one drop handler and allowing moves only.
      dragSource.createDefaultDragGestureRecognizer(tree, dragAction, dragStarter);
      dropTarget = new DropTarget(tree, dropAction, dropHandler, true);
      dragSource.createDefaultDragGestureRecognizer(itemList, dragAction, dragStarter);
      dropTarget = new DropTarget(itemList, dropAction, dropHandler, true);
      JScrollPane treeScroller = new JScrollPane(tree);
      treeScroller.setPreferredSize(new Dimension(146, 152));
      JLabel itemTosLabel = new JLabel(repositoryManager.getLocalizedString("L_OBJECT_UPLOAD_TO"));
      // One GridBagConstraints object is reused for every add, so each field set here also applies
      // to later adds until it is reset; gridheight goes back to 1 after the tree is placed.
      JPanel buttons = new JPanel(new GridBagLayout());
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridx = 0;
      gbc.gridy = 1;
      gbc.insets = new Insets(10, 0, 0, 2);
      // Column 0 of the middle panel holds the four move buttons in rows 1 to 4; column 1 holds
      // the "to" label in row 0 and the tree spanning rows 1 to 4.
      buttons.add(addAllButton, gbc);
      gbc.gridy = 2;
      gbc.insets = new Insets(10, 0, 0, 2);
      buttons.add(addButton, gbc);
      gbc.gridy = 3;
      gbc.insets = new Insets(10, 0, 0, 2);
      buttons.add(removeButton, gbc);
      gbc.gridy = 4;
      gbc.insets = new Insets(10, 0, 0, 2);
      buttons.add(removeAllButton, gbc);
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridx = 1;
      gbc.gridy = 0;
      gbc.insets = new Insets(1, 1, 2, 1);
      buttons.add(itemTosLabel, gbc);
      gbc.gridy = 1;
      gbc.gridheight = 4;
      buttons.add(treeScroller, gbc);
      gbc.gridx = 1;
      gbc.gridy = 0;
      gbc.gridheight = 1;
      gbc.insets = new Insets(2, 2, 2, 2);
      getContentPane().add(buttons, gbc);
      // The preview panel sits in column 2 of the first row, next to the list and the middle
      // panel.
      JPanel previewPanel = new JPanel(new GridBagLayout());
      gbc.gridx = 0;
      gbc.gridy = 0;
      previewPanel.add(previewHeader, gbc);
      gbc.gridx = 0;
      gbc.gridy = 1;
      previewPanel.add(previewLabel, gbc);
      gbc.gridx = 2;
      gbc.gridy = 0;
      getContentPane().add(previewPanel, gbc);
      // The path line and the OK/Cancel row span all three columns, in rows 1 and 2.
      JPanel pathPanel = new JPanel(new GridBagLayout());
      pathLabel = repositoryManager.getLocalizedString("L_OBJECT_UPLOAD_PATH");
      pathDisplay = new JLabel(pathLabel);
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.gridwidth = 3;
      gbc.anchor = GridBagConstraints.FIRST_LINE_START;
      pathPanel.add(pathDisplay, gbc);
      gbc.gridx = 0;
      gbc.gridy = 1;
      getContentPane().add(pathPanel, gbc);
      JPanel buttonPane = new JPanel(new FlowLayout());
      buttonPane.add(okButton);
      buttonPane.add(cancelButton);
      gbc.gridx = 0;
      gbc.gridy = 2;
      gbc.gridwidth = 3;
      gbc.anchor = GridBagConstraints.CENTER;
      getContentPane().add(buttonPane, gbc);
      // The context-menu hint occupies row 3 and exists only when connected, since only then does
      // the tree have a menu.
      if (null != resource) {
        gbc.gridy = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.PAGE_END;
        JLabel contextMenuHint = new JLabel(repositoryManager.getLocalizedString("L_WEBDAV_CONTEXTMENU_HINT"));
        contextMenuHint.setBorder(BorderFactory.createLoweredBevelBorder());
        getContentPane().add(contextMenuHint, gbc);
      }
      // pack sizes the dialog from the preferred sizes set above before resizing is locked.
      pack();
      setResizable(false);
    }

    // moves the given list items into the selected folder
    void addItems(Object[] nodes) {
      // Expects at least one node, because the first element is read before the loop. Each node
      // goes to the selected tree node, or to that node's folder if an item is selected. Too-large
      // items are skipped and stay in the list.
      UploadItemNode node = (UploadItemNode)nodes[0];
      boolean wasadded = true;
      for (int i = 0; i < nodes.length; i++) {
        wasadded = true;
        node = (UploadItemNode)nodes[i];
        if (node.getUploadItem().isTooLarge()) {
          wasadded = false;
          continue;
        }
        // The target is whatever is selected at this moment; during a drop, that is the node under
        // the pointer, because DropHandler.dragOver selects it.
        TreePath parentPath = tree.getSelectionPath();
        tree.expandPath(parentPath);
        MutableTreeNode parent = (MutableTreeNode)parentPath.getLastPathComponent();
        if (parent instanceof UploadItemNode) {
          // an item is selected, use its folder
          parent = (MutableTreeNode)parent.getParent();
        }
        Enumeration children = parent.children();
        while (children.hasMoreElements()) {
          MutableTreeNode child = (MutableTreeNode)children.nextElement();
          // Only leaves with the same text count as a clash, so a folder with the item's name does
          // not prompt.
          if (!child.isLeaf() || !child.toString().equals(node.toString())) {
            continue;
          }
          // item with same name already exists in selected folder!
          String message = repositoryManager.getLocalizedString("L_WEBDAV_UPLOAD_OVERWRITE_TEXT1") +
          " " + node.toString() + " " + repositoryManager.getLocalizedString("L_WEBDAV_UPLOAD_OVERWRITE_TEXT2");
          int s = JOptionPane.showConfirmDialog(this, message, repositoryManager.getLocalizedString("L_WEBDAV_UPLOAD_OVERWRITE_TTL"), JOptionPane.YES_NO_CANCEL_OPTION);
          // Yes removes the existing child so the new node takes its place; No skips this node and
          // leaves it in the list; Cancel stops here, keeping the nodes already moved.
          if (JOptionPane.YES_OPTION == s) {
            // yes to overwrite
            // logically this item is just replaced
            treeModel.removeNodeFromParent(child);
            tree.setSelectionPath(new TreePath(node.getPath()));
          } else if (JOptionPane.NO_OPTION == s) {
            // no
            wasadded = false;
            break;
          } else if (JOptionPane.CANCEL_OPTION == s) {
            // cancel
            return;
          }
        }
        if (wasadded) {
          // A moved node is appended after the existing children and removed from the list model.
          treeModel.insertNodeInto(node, parent, parent.getChildCount());
          listModel.removeElement(nodes[i]);
        }
      }
      // wasadded reflects only the last node, so the final selection and editability are set only
      // when that node was added, e.g. not when it was too large.
      if (wasadded) {
        TreePath addedPath = new TreePath(node.getPath());
        tree.setSelectionPath(addedPath);
        tree.addEditablePath(addedPath);
      }
      // Marks the tree as changed even if no node was added, which disables new folder until every
      // item is back in the list.
      treeModified = true;
    }

    // moves items in the tree to another folder
    void moveInTree(TreePath[] paths) {
      UploadItemNode node = (UploadItemNode)paths[0].getLastPathComponent();
      // Dropping onto the first dragged node itself does nothing; dragOver will have selected it
      // when the pointer rests on it.
      if (node == tree.getSelectionPath().getLastPathComponent()) {
        return;
      }
      if (tree.getSelectionPath() == null) {
        return;
      }
      boolean wasMoved = true;
      for (int i = 0; i < paths.length; i++) {
        wasMoved = true;
        node = (UploadItemNode)paths[i].getLastPathComponent();
        if (!(node instanceof UploadItemNode)) {
          continue;
        }
        if (null == node.getUploadItem()) {
          continue;
        }
        // The old parent and index are kept so that No or Cancel can put the node back where it
        // was.
        MutableTreeNode oldParent = (MutableTreeNode)node.getParent();
        int oldIndex = oldParent.getIndex(node);
        treeModel.removeNodeFromParent(node);
        // The target is read after the node was removed; an item target is replaced by its folder.
        MutableTreeNode parentNode = (MutableTreeNode)tree.getSelectionPath().getLastPathComponent();
        if (parentNode instanceof UploadItemNode) {
          // an item is selected, use its folder
          parentNode = (MutableTreeNode)parentNode.getParent();
        }
        Enumeration children = parentNode.children();
        while (children.hasMoreElements()) {
          MutableTreeNode child = (MutableTreeNode)children.nextElement();
          // Only other item nodes, including remote files, count as name clashes; folders with the
          // same name are ignored.
          if (!(child instanceof UploadItemNode)) {
            continue;
          }
          if (!child.toString().equals(node.toString())) {
            continue;
          }
          // item with same name already exists in selected folder!
          String message = repositoryManager.getLocalizedString("L_WEBDAV_UPLOAD_OVERWRITE_TEXT1") +
          " " + node.toString() + " " + repositoryManager.getLocalizedString("L_WEBDAV_UPLOAD_OVERWRITE_TEXT2");
          int s = JOptionPane.showConfirmDialog(this, message, repositoryManager.getLocalizedString("L_WEBDAV_UPLOAD_OVERWRITE_TTL"), JOptionPane.YES_NO_CANCEL_OPTION);
          if (JOptionPane.YES_OPTION == s) {
            // yes to overwrite, child is removed from the tree
            treeModel.removeNodeFromParent(child);
          } else if (JOptionPane.NO_OPTION == s) {
            // no
            wasMoved = false;
            // No returns this node to its old place and ends the clash check; later nodes still
            // move.
            treeModel.insertNodeInto(node, oldParent, oldIndex);
            break;
          } else if (JOptionPane.CANCEL_OPTION == s) {
            // Cancel restores this node and stops, keeping moves already made for earlier nodes.
            treeModel.insertNodeInto(node, oldParent, oldIndex);
            return;
          }
        }
        if (wasMoved) {
          treeModel.insertNodeInto(node, parentNode, parentNode.getChildCount());
        }
      }
      // Only the last node's outcome decides whether it gets selected.
      if (wasMoved) {
        tree.setSelectionPath(new TreePath(node.getPath()));
      }
      treeModified = true;
    }

    // moves the given tree items back to the list
    void returnToList(TreePath[] paths) {
      DefaultMutableTreeNode parent = (DefaultMutableTreeNode)treeModel.getRoot();
      // Nodes other than UploadItemNodes and remote files (null UploadItem) are skipped, so only
      // items this dialog placed go back to the end of the list.
      MutableTreeNode child = (MutableTreeNode)paths[0].getLastPathComponent();
      for (int i = 0; i < paths.length; i++) {
        child = (MutableTreeNode)paths[i].getLastPathComponent();
        if (!(child instanceof UploadItemNode)) {
          continue;
        }
        if (null == ((UploadItemNode)child).getUploadItem()) {
          continue;
        }
        parent = (DefaultMutableTreeNode)child.getParent();
        treeModel.removeNodeFromParent(child);
        listModel.addElement(child);
      }
      if (null != child) {
        itemList.setSelectedValue(child, true);
      }
      // The tree selection moves to the parent of the last node returned, or stays on the root if
      // none was returned.
      tree.setSelectionPath(new TreePath(parent.getPath()));
      // Example: with 3 items at start and one still in the tree, the list holds 2, so
      // treeModified stays true and new folder stays disabled.
      if (listModel.getSize() == initialItemCount) {
        treeModified = false;
      }
    }

    // remembers whether the press was a popup trigger
    public void mousePressed(MouseEvent event) {
      popupPressed = event.isPopupTrigger();
    }

    /**
     * Shows the tree's context menu only when connected and when either the press or this release
     * was the popup trigger. The node under the pointer is selected first, so the menu actions
     * work on it. New folder is disabled while items sit in the tree, and rename is present only
     * for editable paths.
     */
    public void mouseReleased(MouseEvent event) {
      if (null == resource) {
        return;
      }
      if (!(event.isPopupTrigger() || popupPressed)) {
        return;
      }
      // display tree context menu
      if (event.getSource() instanceof JTree) {
        TreePath path = tree.getPathForLocation(event.getX(), event.getY());
        if (null != path) {
          tree.setSelectionPath(path);
          if (treeModified) {
            newFolderItem.setEnabled(false);
          } else {
            newFolderItem.setEnabled(true);
          }
          if (tree.isPathEditable(path)) {
            popupMenu.add(renameItem);
          }
          else {
            popupMenu.remove(renameItem);
          }
          popupMenu.show((Component)event.getSource(), event.getX(), event.getY());
        }
      }
    }

    public void mouseEntered(MouseEvent param) {
    }

    public void mouseExited(MouseEvent param) {
    }

    /**
     * A left double-click moves the list selection into the tree, or the tree selection back to
     * the list.
     */
    public void mouseClicked(MouseEvent event) {
      if (MouseEvent.BUTTON1 == event.getButton() && 2 == event.getClickCount()) {
        if (event.getSource().equals(itemList)) {
          addItems(itemList.getSelectedValues());
        } else if (event.getSource().equals(tree)) {
          returnToList(tree.getSelectionPaths());
        }
      }
    }

    // this is for allowing Dialog closing with Esc keystroke
    protected JRootPane createRootPane() {
      JRootPane rootPane = new JRootPane();
      KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

      // The Esc binding applies anywhere in the window and closes without setting confirmed, so it
      // counts as a cancel.
      rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, "dispose");
      rootPane.getActionMap().put("dispose", new AbstractAction() {

        public void actionPerformed(ActionEvent event) {
          dispose();
        }
      }
      );
      return rootPane;
    }

    /**
     * The move buttons are identified by event source, while OK and Cancel are matched by
     * comparing the action command with their localized labels.
     */
    public void actionPerformed(ActionEvent event) {
      if (event.getSource().equals(addAllButton)) {
        // return if list is empty to avoid unselected elements
        if (listModel.getSize() <= 0) {
          return;
        }
        // Add All copies every list entry into an array, because addItems removes entries from the
        // list while it iterates.
        Object[] objects = new Object[listModel.getSize()];
        for (int i = 0; i < objects.length; i++) {
          objects[i] = listModel.getElementAt(i);
        }
        addItems(objects);
      } else if (event.getSource().equals(addButton)) {
        // return if list is empty to avoid unselected elements
        if (itemList.getSelectedIndices().length <= 0) {
          return;
        }
        addItems(itemList.getSelectedValues());
      } else if (event.getSource().equals(removeButton)) {
        returnToList(tree.getSelectionPaths());
      } else if (event.getSource().equals(removeAllButton)) {
        // Remove All gathers every UploadItemNode in the tree, remote files included; returnToList
        // then skips those without an UploadItem.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)treeModel.getRoot();
        Enumeration children = root.breadthFirstEnumeration();
        Vector<DefaultMutableTreeNode> uploadNodes = new Vector<DefaultMutableTreeNode>();
        while (children.hasMoreElements()) {
          Object current = children.nextElement();
          if (current instanceof UploadItemNode) {
            uploadNodes.addElement((DefaultMutableTreeNode)current);
          }
        }
        // only if the tree holds any upload items
        if (uploadNodes.size() > 0) {
          TreePath[] treepaths = new TreePath[uploadNodes.size()];
          for (int i = 0; i < uploadNodes.size(); i++) {
            treepaths[i] = new TreePath(uploadNodes.elementAt(i).getPath());
          }
          returnToList(treepaths);
        }
      } else if (event.getActionCommand().equals(repositoryManager.getLocalizedString("L_OK_BUTTON"))) {
        // if still editing, commit the edited text to the node
        if (tree.getCellEditor() != null) {
          // Committing a pending edit here can trigger a remote rename through UploadTreeModel
          // before the dialog closes.
          tree.getCellEditor().stopCellEditing();
        }
        confirmed = true;
        dispose();
      } else if (event.getActionCommand().equals(repositoryManager.getLocalizedString("L_CANCEL_BUTTON"))) {
        dispose();
      }
    }

    /**
     * Esc closes the dialog without confirming, the same as the root pane binding.
     */
    public void keyPressed(KeyEvent event) {
      if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
        dispose();
        return;
      }
    }

    public void keyReleased(KeyEvent param) {
    }

    public void keyTyped(KeyEvent param) {
    }

    /**
     * With a real event it ignores adjusting events, an empty list and multiple selection; a null
     * event from a click skips those checks. It shows the decoded source URL, e.g. an 80-character
     * URL appears as "..." plus its last 65 characters, and loads the node's image into the
     * preview.
     */
    public void valueChanged(ListSelectionEvent event) {
      if (event != null) {
        if (event.getValueIsAdjusting() || itemList.getModel().getSize() == 0 || itemList.getSelectedIndices().length != 1) {
          return;
        }
      }
      UploadItemNode node = (UploadItemNode)itemList.getSelectedValue();
      if (null == node) {
        return;
      }
      String url = node.getUploadItem().getSourceUrl().toString();
      url = RepositoryManager.urlDecode(url);
      String path = url;
      if (url.length() > maxDisplayLength) {
        url = "..." + url.substring(url.length() - maxDisplayLength);
      }
      pathDisplay.setText(pathLabel + url);
      Image image = null;
      try {
        image = node.getImage();
      } catch (Exception e) {
        // A failed image load is printed and the preview gets a null image.
        e.printStackTrace();
      }
      SwingToolkit.applyIcon(previewLabel, image);
    }

    /**
     * Shows the would-be target path of the selected item: tree path without the root, with
     * rootUrl in front only when connected, decoded and shortened like the list path.
     */
    public void valueChanged(TreeSelectionEvent event) {
      TreePath path = tree.getSelectionPath();
      if (path != null && path.getLastPathComponent() instanceof UploadItemNode) {
        UploadItemNode node = (UploadItemNode)path.getLastPathComponent();
        StringBuffer url = buildItemPath(node, false);
        if (null != resource) {
          url.insert(0, rootUrl);
        }
        String path2 = url.toString();
        url.setLength(0);
        url.append(RepositoryManager.urlDecode(path2));
        if (url.length() > maxDisplayLength) {
          url.delete(0, url.length() - maxDisplayLength);
          url.insert(0, "...");
        }
        url.insert(0, pathLabel);
        pathDisplay.setText(url.toString());

        // Because && binds tighter than ||, the preview updates on any real selection event, but
        // on a null-event refresh only while the tree has focus.
        if (event != null || tree.hasFocus() && node.equals(path.getLastPathComponent())) {
          Image image = node.getImage();
          SwingToolkit.applyIcon(previewLabel, image);
        }
      }
      // A null event comes from treeNodesChanged after a rename, and the dialog is repainted to
      // show the new name.
      if (event == null) {
        repaint();
      }
    }

    public void treeNodesChanged(TreeModelEvent p) {
      // Renames and other node changes refresh the path line through the selection handler.
      valueChanged((TreeSelectionEvent)null);
    }

    public void treeNodesInserted(TreeModelEvent p) {
    }

    public void treeNodesRemoved(TreeModelEvent p) {
    }

    public void treeStructureChanged(TreeModelEvent p) {
    }

    // starts the transfer
    class DragStarter implements DragGestureListener {

      /**
       * Collects the source-URL keys of the selected UploadItemNodes, from the list or, skipping
       * remote files, from the tree, and records each key's node in a fresh itemsByKey. A drag
       * starts only if at least one key was found; the move-drop cursor is used when the gesture
       * is a move.
       */
      public void dragGestureRecognized(DragGestureEvent event) {
        Vector nodes = new Vector();
        itemsByKey = new Hashtable<String, UploadItemNode>();
        // itemList or tree
        boolean fromList = (event.getComponent() instanceof JList);
        if (fromList) {
          Object[] objects = itemList.getSelectedValues();
          String key;
          for (int i = 0; i < objects.length; i++) {
            if (!(objects[i] instanceof UploadItemNode)) {
              continue;
            }
            key = ((UploadItemNode)objects[i]).getUploadItem().getSourceUrl().toString();
            itemsByKey.put(key, (UploadItemNode)objects[i]);
            nodes.addElement(key);
          }
        }
        // from tree
        else {
          TreePath[] paths = tree.getSelectionPaths();
          String key;
          for (int i = 0; i < paths.length; i++) {
            Object thisNode = paths[i].getLastPathComponent();
            UploadItem uploadItem = null;
            if (!(thisNode instanceof UploadItemNode)) {
              continue;
            }
            if (null == (uploadItem = ((UploadItemNode)thisNode).getUploadItem())) {
              continue;
            }
            key = uploadItem.getSourceUrl().toString();
            itemsByKey.put(key, (UploadItemNode)thisNode);
            nodes.addElement(key);
          }
        }
        if (nodes.size() > 0) {
          ItemTransferable items = new ItemTransferable(nodes, fromList);
          try {
            Cursor cursor = DragSource.DefaultMoveNoDrop;
            if (event.getDragAction() == DnDConstants.ACTION_MOVE) {
              cursor = DragSource.DefaultMoveDrop;
            }
            event.startDrag(cursor, items, dragSourceHandler);
          } catch (InvalidDnDOperationException e) {
            e.printStackTrace();
          }
        }
      }
    }

    /**
     * All callbacks are empty; the outcome of a drop is handled entirely in DropHandler.drop.
     */
    class DragSourceHandler implements DragSourceListener {

      public void dragDropEnd(DragSourceDropEvent event) {
      }

      public void dragEnter(DragSourceDragEvent event) {
      }

      public void dragOver(DragSourceDragEvent event) {
      }

      public void dragExit(DragSourceEvent event) {
      }

      public void dropActionChanged(DragSourceDragEvent event) {
      }
    }

    class DropHandler implements DropTargetListener {

      public void dragEnter(DropTargetDragEvent event) {
      }

      /**
       * While dragging over the tree, the node under the pointer is selected and folders under it
       * expand. That selection is the target that addItems and moveInTree read on drop.
       */
      public void dragOver(DropTargetDragEvent event) {
        if (event.getDropTargetContext().getComponent() instanceof JTree) {
          TreePath path = tree.getPathForLocation(event.getLocation().x, event.getLocation().y);
          if (null != path) {
            if (path.getLastPathComponent() instanceof FolderNode) {
              tree.expandPath(path);
            }
            tree.setSelectionPath(path);
          }
        }
      }

      public void dropActionChanged(DropTargetDragEvent param) {
      }

      public void dragExit(DropTargetEvent param) {
      }

      // gets the dragged items' keys and adds them to the list or the tree
      public void drop(DropTargetDropEvent event) {
        try {
          int action = event.getDropAction();
          Transferable transferable = event.getTransferable();
          if (transferable.isDataFlavorSupported(new DataFlavor(Vector.class, "Vector Data"))) {
            event.acceptDrop(action);
            Vector items = (Vector)transferable.getTransferData(new DataFlavor(Vector.class, "Vector Data"));
            boolean fromList = ((Boolean)transferable.getTransferData(new DataFlavor(Boolean.class, "Is From List"))).booleanValue();
            boolean toList = event.getDropTargetContext().getComponent() instanceof JList;
            if (0 == items.size()) {
              return;
            }
            if (fromList && !toList) {
              // drag and drop from itemlist to tree
              Object[] nodes = new Object[items.size()];
              for (int i = 0; i < nodes.length; i++) {
                nodes[i] = itemsByKey.get(items.elementAt(i));
              }
              addItems(nodes);
            } else if (!fromList && toList) {
              // drag and drop from tree to itemlist
              TreePath[] paths = new TreePath[items.size()];
              for (int i = 0; i < items.size(); i++) {
                paths[i] = new TreePath((((DefaultMutableTreeNode)itemsByKey.get(items.elementAt(i))).getPath()));
              }
              returnToList(paths);
            } else if (!fromList && !toList) {
              // drag and drop within the tree
              TreePath[] paths = new TreePath[items.size()];
              for (int i = 0; i < items.size(); i++) {
                paths[i] = new TreePath((((DefaultMutableTreeNode)itemsByKey.get(items.elementAt(i))).getPath()));
              }
              moveInTree(paths);
            }
          } else {
            // Data without the key-vector flavor is refused before any change.
            event.rejectDrop();
            return;
          }
        } catch (Exception e) {
          e.printStackTrace();
          // Any exception during the drop reports it as failed to the drag source.
          event.dropComplete(false);
          return;
        }
        // Reached only after acceptDrop.
        event.dropComplete(true);
      }
    }

    @Override
    public void paint(Graphics graphics) {
      // The first paint schedules the model swap for later on the event thread, so the dialog
      // appears first with the placeholder tree.
      super.paint(graphics);
      if (!treeReady) {
        SwingUtilities.invokeLater(new Runnable() {

          public void run() {
            // Installs an UploadTreeModel rooted at rootFolder and registers the dialog on it.
            // dialog is this same instance, assigned in the outer constructor before setVisible,
            // so it is set by the time this runs. Row 0 (the root) is then selected, and focus
            // goes to the list.
            treeReady = true;
            UploadSelectorDialog.this.treeModel = new UploadSelectorDialog.UploadTreeModel(rootFolder);
            tree.setModel(treeModel);
            treeModel.addTreeModelListener(dialog);
            // select the root node
            tree.setSelectionRow(0);
            itemList.requestFocus();
          }
        });
      }
    }

    @Override
    public void dispose() {
      // Before the model swap, the root is only the placeholder node, so this step applies only
      // after the real model is in place.
      if (tree.getModel().getRoot() instanceof WebdavResourceNode) {
        ((WebdavResourceNode)tree.getModel().getRoot()).excluded = true;
      }
      if (null != WebdavResourceNode.THUMBNAIL_EXECUTOR) {
        // shutdownNow stops pending thumbnail tasks and interrupts running ones; the shared static
        // field is cleared afterwards.
        WebdavResourceNode.THUMBNAIL_EXECUTOR.shutdownNow();
        WebdavResourceNode.THUMBNAIL_EXECUTOR = null;
      }
      super.dispose();
    }
  }

  /**
   * Node for one file, always a leaf. It wraps a local UploadItem when built from the dialog's
   * list, or null when FolderNode.createChild builds it for an existing remote file.
   */
  class UploadItemNode extends WebdavResourceNode {

    UploadItemNode(UploadItem uploadItem, WebdavResource resource, TreeSelectionListener treeSelectionListener, WebdavAuthenticator auth, ImagePool imagepool) {
      super(UploadSelectorDialog.this.repositoryKey, resource, uploadItem, treeSelectionListener, auth, imagepool);
    }

    public UploadItem getUploadItem() {
      return source;
    }

    public boolean isLeaf() {
      return true;
    }
  }

  /**
   * Node for a remote folder, or for the local root when it has no resource; never a leaf, so the
   * tree always offers to expand it.
   */
  class FolderNode extends WebdavResourceNode {

    FolderNode(WebdavResource resource, TreeSelectionListener selectio, WebdavAuthenticator auth) {
      super(UploadSelectorDialog.this.repositoryKey, resource, selectio, auth, null);
    }

    public boolean isLeaf() {
      return false;
    }

    /**
     * Shows the resource's display name, or the localized root label when there is no resource.
     */
    public String toString() {
      if (resource != null) {
        return resource.getDisplayName();
      }
      return UploadSelectorDialog.this.repositoryManager.getLocalizedString("L_OBJECT_UPLOAD_ROOT");
    }

    @Override
    public WebdavResourceNode createChild(String repositoryKey, WebdavResource resource, TreeSelectionListener tsl, WebdavAuthenticator authenticator, ImagePool imagePool) {
      if (resource.isCollection()) {
        return new UploadSelectorDialog.FolderNode(resource, tsl, authenticator);
      } else {
        return new UploadSelectorDialog.UploadItemNode(null, resource, tsl, authenticator, imagePool);
      }
    }
  }

  @SuppressWarnings("serial")
  class CustomTree extends JTree {

    private Vector<TreePath> editablePaths = new Vector<TreePath>();

    CustomTree() {
      // empty
    }

    CustomTree(DefaultTreeModel model) {
      super(model);
    }

    void addEditablePath(TreePath path) {
      editablePaths.addElement(path);
    }

    /**
     * Matching uses TreePath.equals, which compares the nodes along the path.
     */
    public boolean isPathEditable(TreePath path) {
      return editablePaths.contains(path);
    }
  }

  /**
   * Tree model whose valueForPathChanged renames on the server before changing the node's label.
   */
  class UploadTreeModel extends javax.swing.tree.DefaultTreeModel {

    UploadTreeModel(javax.swing.tree.TreeNode root) {
      super(root);
    }

    /**
     * Runs when an edit is committed. Duplicate sibling names are refused. The node acted on is
     * the current selection, not necessarily path. Nodes without a resource, such as placed upload
     * items, only get a new label, which buildItemPath later turns into the upload name.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
      if (containsName(path, newValue)) {
        // cancel operation
        return;
      }
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent();
      WebdavResourceNode rnode = null;
      WebdavResource resource;
      if (node.isLeaf()) {
        rnode = (UploadItemNode)node;
        resource = rnode.getResource();
      }
      else {
        rnode = (FolderNode)node;
        resource = rnode.getResource();
      }
      if (null != resource) {
        String oldname = rnode.getUserObject().toString();
        // A leaf whose resource is a collection only gets a new label, with no server call.
        if (node.isLeaf() && resource.isCollection()) {
          super.valueForPathChanged(path, newValue);
          return;
        }
        try {
          String src = resource.getPath();
          src = src.endsWith("/") ? src : src+"/";
          // The last path segment is replaced, e.g. "/dav/docs/a.png" becomes "/dav/docs/a.png/",
          // ind points to the '/' before "a.png", and dest is "/dav/docs/b.png".
          int ind = src.substring(0, src.lastIndexOf("/")).lastIndexOf("/");
          String dest = src.substring(0, ind + 1) + newValue.toString();
          // http urls
          String userInfo = resource.getHttpURL().getUserinfo();
          String host = resource.getHttpURL().getHost();
          int port = resource.getHttpURL().getPort();
          String path2 = resource.getHttpURL().getPath();
          path2 = path2.endsWith("/") ? path2 : path2+"/";
          ind = path2.substring(0, path2.lastIndexOf("/")).lastIndexOf("/");
          String path3 = path2.substring(0, ind + 1) + newValue.toString();

          // A failed MOVE throws with the server status message; the catch returns before the
          // label changes, so the tree keeps the old name.
          if (!resource.moveMethod(src, dest)) {
            throw new IOException(resource.getStatusMessage());
          }
          // The resource's URL is rebuilt with the same user info, host and port but the new path,
          // so later calls on this node address the renamed resource.
          resource.setHttpURL(new HttpURL(userInfo, host, port, path3));
          if (!node.isLeaf()) {
            // A renamed folder is recorded, then cleared, marked unloaded and read again so its
            // children reflect the server.
            addUploadedPath(resource.getPath());
            ((FolderNode)rnode).loaded = false;
            node.removeAllChildren();
            loadFolder((FolderNode)rnode, resource);
            WebdavResourceNode actualFolder = rnode;
            treeModel.reload(node);
            // select the renamed folder's child with the old name, if any
            for (int i = 0; i < node.getChildCount(); i++) {
              if (node.getChildAt(i).toString().equals(oldname)) {
                actualFolder = (FolderNode)node.getChildAt(i);
                break;
              }
            }
            // If no child carries the old name, actualFolder is still the renamed folder itself.
            TreePath treePath = new TreePath(actualFolder.getPath());
            tree.setSelectionPath(treePath);
            tree.scrollPathToVisible(new TreePath(actualFolder.getPath()));
          }
        } catch (Exception e) {
          e.printStackTrace();
          return;
        }
      }
      // The superclass stores newValue as the node's user object and fires nodesChanged, which
      // refreshes the path line through treeNodesChanged.
      super.valueForPathChanged(path, newValue);
    }

    // helps avoid two items with the same name in the same folder
    private boolean containsName(TreePath path, Object name) {
      // Compares the new name with the user objects of every child of the edited node's parent,
      // the edited node included, using equals. Committing an unchanged name therefore also counts
      // as a clash and nothing happens.
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getParentPath().getLastPathComponent();
      if (0 >= node.getChildCount()) {
        return false;
      }
      Enumeration children = node.children();
      while (children.hasMoreElements()) {
        DefaultMutableTreeNode child = (DefaultMutableTreeNode)children.nextElement();
        if (child.getUserObject().equals(name)) {
          return true;
        }
      }
      return false;
    }
  }
}
