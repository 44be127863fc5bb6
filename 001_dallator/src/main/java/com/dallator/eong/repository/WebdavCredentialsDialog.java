/*
 * Builds a modal dialog with fields for a user name and password and a checkbox for keeping them.
 * OK sets confirmed to true before disposing; Cancel and the window's close box only dispose. A
 * caller shows the dialog, which blocks until it goes away, then checks confirmed and reads the
 * entered values with getUsernamePassword.
 */
package com.dallator.eong.repository;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Modal dialog asking for the user name and password of a WebDAV repository. After it closes,
 * confirmed tells whether OK was pressed.
 */
class WebdavCredentialsDialog extends JDialog {

	/**
	 * Only the OK listener sets this, so a dialog closed any other way reads as cancelled.
	 */
	boolean confirmed = false;

	private final JTextField usernameField = new JTextField(20);
	private final JPasswordField passwordField = new JPasswordField(20);
	private final JCheckBox saveBox;

	WebdavCredentialsDialog(Frame owner, WebdavAuthenticator authenticator) {
		super(owner, authenticator.getLocalizedString("L_WEBDAV_CREDENTIALS_TITLE"), true);
		// Closing from the title bar disposes the dialog without touching confirmed.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Built here, not as a field initializer, because its label needs the authenticator passed
		// to the constructor.
		saveBox = new JCheckBox(authenticator.getLocalizedString("L_WEBDAV_SAVECREDENTIALS"));

		JPanel fields = new JPanel(new GridLayout(2, 2, 4, 4));
		fields.add(new JLabel(authenticator.getLocalizedString("L_WEBDAV_USERNAME")));
		fields.add(usernameField);
		fields.add(new JLabel(authenticator.getLocalizedString("L_WEBDAV_USERPASSWORD")));
		fields.add(passwordField);

		JButton okButton = new JButton(authenticator.getLocalizedString("L_OK_BUTTON"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Set before dispose, so the caller sees true as soon as the modal dialog returns.
				confirmed = true;
				dispose();
			}
		});
		JButton cancelButton = new JButton(authenticator.getLocalizedString("L_CANCEL_BUTTON"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);

		JPanel content = new JPanel(new BorderLayout(4, 4));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(fields, BorderLayout.NORTH);
		content.add(saveBox, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		// Enter in either field presses OK.
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * The user name, the password and "true" or "false" for whether they are to be kept.
	 */
	String[] getUsernamePassword() {
		// Disposing does not clear the fields, so this can be read after the dialog has closed.
		return new String[] { usernameField.getText(), new String(passwordField.getPassword()),
				String.valueOf(saveBox.isSelected()) };
	}
}
