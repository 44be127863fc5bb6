/*
 * Shows a tree of WebDAV resource nodes whose root the RepositoryManager builds for the given
 * call. The tree's selection listener keeps selectedNode up to date, and OK or a double click on a
 * leaf sets confirmed and disposes the dialog. The caller then asks getFilePath, which turns the
 * chosen node's path into a URL under the repository URL found in the call's credentials, or into
 * one relative to a given URL. It returns null unless a leaf was confirmed. With full access, a
 * context menu deletes or renames the selected resource on the server and updates the tree model.
 */
package com.dallator.eong.repository;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Dialog browsing the WebDAV repository of an action as a tree of folders and files; the user
 * picks a file. With full access, a context menu deletes or renames resources.
 */
class RepositoryBrowser extends JDialog implements TreeSelectionListener {

	/**
	 * The key of the browsed action: it is passed to createBrowser and used again to look up the
	 * credentials in getRepositoryUrl.
	 */
	protected final String call;
	protected final RepositoryManager manager;
	protected final JTree tree;
	protected final DefaultTreeModel treeModel;
	protected final JPanel southPanel = new JPanel(new BorderLayout());
	/**
	 * Written only by valueChanged and read by the mouse handler, confirm, the menu actions and
	 * getFilePath. It is null when nothing, or a node that is not a WebdavResourceNode, is
	 * selected.
	 */
	protected WebdavResourceNode selectedNode = null;
	/**
	 * Set only by confirm, so Cancel or closing the window leaves it false and getFilePath returns
	 * null.
	 */
	protected boolean confirmed = false;

	RepositoryBrowser(String call, RepositoryManager manager, Frame frame, boolean modal, boolean fullAccess) {
		super(frame, manager.getLocalizedString("L_WEBDAV_BROWSER_TTL"), modal);
		this.call = call;
		this.manager = manager;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// The tree model wraps the root so that removeNodeFromParent and reload can notify the
		// JTree.
		WebdavResourceNode root = manager.createBrowser(call, this);
		treeModel = new DefaultTreeModel(root);
		tree = new JTree(treeModel);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(this);
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a leaf is confirmed on a double click; on a folder the click is left to the
				// JTree's own expand and collapse.
				if (e.getClickCount() == 2 && selectedNode != null && selectedNode.isLeaf()) {
					confirm();
				}
			}
		});
		if (fullAccess) {
			// The menu is attached only with full access, so delete and rename cannot be reached
			// otherwise.
			tree.setComponentPopupMenu(createResourceMenu());
		}
		JScrollPane scroller = new JScrollPane(tree);
		scroller.setPreferredSize(new Dimension(360, 300));

		JButton okButton = new JButton(manager.getLocalizedString("L_OK_BUTTON"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirm();
			}
		});
		JButton cancelButton = new JButton(manager.getLocalizedString("L_CANCEL_BUTTON"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		southPanel.add(buttons, BorderLayout.SOUTH);
		if (fullAccess) {
			southPanel.add(new JLabel(manager.getLocalizedString("L_WEBDAV_CONTEXTMENU_HINT")), BorderLayout.NORTH);
		}

		JPanel content = new JPanel(new BorderLayout(4, 4));
		content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		content.add(scroller, BorderLayout.CENTER);
		content.add(southPanel, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
	}

	private JPopupMenu createResourceMenu() {
		JPopupMenu menu = new JPopupMenu();
		JMenuItem delete = new JMenuItem(manager.getLocalizedString("L_WEBDAV_DEL_RSRC"));
		delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteSelected();
			}
		});
		JMenuItem rename = new JMenuItem(manager.getLocalizedString("L_WEBDAV_RNM_RSRC"));
		rename.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				renameSelected();
			}
		});
		menu.add(delete);
		menu.add(rename);
		return menu;
	}

	public void valueChanged(TreeSelectionEvent e) {
		TreePath path = tree.getSelectionPath();
		// An empty selection and a node of another type both clear selectedNode, so later actions
		// see null.
		selectedNode = path != null && path.getLastPathComponent() instanceof WebdavResourceNode
				? (WebdavResourceNode) path.getLastPathComponent() : null;
	}

	/**
	 * Closes the dialog with the selection taken; without a selected file it stays open.
	 */
	protected void confirm() {
		if (selectedNode != null && selectedNode.isLeaf()) {
			confirmed = true;
			dispose();
		}
	}

	private void deleteSelected() {
		// With no selection, or with the root selected (it has no parent), nothing happens, so the
		// root is never deleted from here.
		if (selectedNode == null || selectedNode.getParent() == null) {
			return;
		}
		try {
			// On true the node is removed from the tree model. On false the resource's status
			// message is shown and the tree stays as it was, and an exception shows its message.
			if (selectedNode.getResource().deleteMethod(selectedNode.getPath2())) {
				treeModel.removeNodeFromParent(selectedNode);
			} else {
				JOptionPane.showMessageDialog(this, selectedNode.getResource().getStatusMessage());
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
		}
	}

	private void renameSelected() {
		if (selectedNode == null || selectedNode.getParent() == null) {
			return;
		}
		String name = JOptionPane.showInputDialog(this, manager.getLocalizedString("L_WEBDAV_RNM_RSRC"),
				selectedNode.getName());
		// Cancel, a blank name or a name holding '/' ends the rename with no request, so the new
		// name stays in the same folder.
		if (name == null || name.trim().length() == 0 || name.indexOf('/') >= 0) {
			return;
		}
		String oldPath = selectedNode.getPath2();
		// A trailing slash is cut so that lastIndexOf finds the parent. Example: folder /docs/img/
		// renamed pics gives parentPath /docs/img, prefix /docs/ and, for a node that is not a
		// leaf, newPath /docs/pics/. A leaf /docs/a.txt renamed b.txt gives /docs/b.txt.
		String parentPath = oldPath.endsWith("/") ? oldPath.substring(0, oldPath.length() - 1) : oldPath;
		String newPath = parentPath.substring(0, parentPath.lastIndexOf('/') + 1) + name.trim()
				+ (selectedNode.isLeaf() ? "" : "/");
		try {
			if (selectedNode.getResource().moveMethod(oldPath, newPath)) {
				((WebdavResourceNode) selectedNode.getParent()).setLoaded(false);
				treeModel.reload(selectedNode.getParent());
			} else {
				JOptionPane.showMessageDialog(this, selectedNode.getResource().getStatusMessage());
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
		}
	}

	/**
	 * The URL of the repository's root.
	 */
	protected URL getRepositoryUrl() throws MalformedURLException {
		Hashtable<String, Object> credentials = manager.getCredentials(call);
		// The call's credentials must hold a "url" string. It is resolved against the manager's
		// base URL: a relative value lands under that base, and an absolute one replaces it.
		return new URL(manager.getBaseUrl(), (String) credentials.get("url"));
	}

	/**
	 * The URL of a resource path of the repository's server.
	 */
	protected URL toUrl(String path) throws MalformedURLException {
		// Only spaces are escaped. Example: /docs/my file.txt becomes /docs/my%20file.txt, and
		// because it starts with '/', it replaces the repository URL's path.
		return new URL(getRepositoryUrl(), path.replace(" ", "%20"));
	}

	/**
	 * Returns the chosen file, relative to the given URL if one is given, or null if the dialog
	 * was cancelled.
	 */
	String getFilePath(String relativeToPath) {
		if (!confirmed || selectedNode == null) {
			return null;
		}
		try {
			URL url = toUrl(selectedNode.getPath2());
			// With a base URL, WebdavAuthenticator.relativeUrl gives the file relative to it. A
			// malformed base or path is logged and gives null.
			return relativeToPath != null ? WebdavAuthenticator.relativeUrl(new URL(relativeToPath), url) : url.toString();
		} catch (MalformedURLException e) {
			manager.logError(e);
			return null;
		}
	}
}
