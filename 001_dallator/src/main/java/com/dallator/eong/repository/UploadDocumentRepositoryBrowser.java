package com.dallator.eong.repository;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.TreeSelectionEvent;

/**
 * Repository browser choosing where the document is uploaded: a folder of the repository (or the
 * folder of a selected file) and a file name. An existing file is only overwritten when the user
 * agrees.
 */
class UploadDocumentRepositoryBrowser extends RepositoryBrowser {

	private final JTextField nameField = new JTextField(24);
	private String filePath = null;

	UploadDocumentRepositoryBrowser(String key, RepositoryManager manager, boolean fullAccess, Frame frame, boolean modal) {
		super(key, manager, frame, modal, fullAccess);
		JPanel namePanel = new JPanel(new BorderLayout(4, 0));
		namePanel.add(new JLabel(manager.getLocalizedString("L_DOCUMENT_UPLOAD_PATH")), BorderLayout.WEST);
		namePanel.add(nameField, BorderLayout.CENTER);
		southPanel.add(namePanel, BorderLayout.CENTER);
		pack();
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		super.valueChanged(e);
		if (selectedNode != null && selectedNode.isLeaf()) {
			nameField.setText(selectedNode.getName());
		}
	}

	/**
	 * Takes the folder and the file name; without a file name or against the user's will to
	 * overwrite, the dialog stays open.
	 */
	@Override
	protected void confirm() {
		String name = nameField.getText().trim();
		if (name.length() == 0 || name.indexOf('/') >= 0) {
			JOptionPane.showMessageDialog(this, manager.getLocalizedString("L_WEBDAV_UPLOAD_ONLY_FOLDER"),
					manager.getLocalizedString("L_WEBDAV_UPLOAD_ONLY_FOLDER_TTL"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		try {
			URL folder = getRepositoryUrl();
			if (selectedNode != null) {
				String path = selectedNode.getPath2();
				if (selectedNode.isLeaf()) {
					path = path.substring(0, path.lastIndexOf('/') + 1);
				} else if (!path.endsWith("/")) {
					path = path + "/";
				}
				folder = toUrl(path);
			} else if (!folder.toString().endsWith("/")) {
				folder = new URL(folder.toString() + "/");
			}
			String target = new URL(folder, name.replace(" ", "%20")).toString();
			if (manager.confirmOverwrite(this, target, call)) {
				filePath = target;
				confirmed = true;
				dispose();
			}
		} catch (MalformedURLException e) {
			manager.logError(e);
		}
	}

	/**
	 * The URL the document is uploaded to, or null if the dialog was cancelled.
	 */
	String getFilePath() {
		return confirmed ? filePath : null;
	}
}
