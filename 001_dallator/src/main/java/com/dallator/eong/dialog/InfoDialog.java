/*
 * The information dialog: the product name and version, the licence state and a button to the
 * system information. When the demo time is over, its content takes the place of the editor in
 * the applet (see EditorConfiguration.startDemoTimer); it then says so and has no buttons.
 */
package com.dallator.eong.dialog;

import com.dallator.eong.Editor;
import com.dallator.eong.license.LicenseInfo;
import com.dallator.util.BuildVersion;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InfoDialog extends JDialog {

	/**
	 * @param editor the editor
	 * @param modal whether the dialog blocks the editor while it is shown
	 * @param demoExpired true when the demo time is over
	 */
	public InfoDialog(final Editor editor, boolean modal, boolean demoExpired) {
		super(editor.getMainPanel().getFrame(editor.getApplet()), Editor.DALLATOR_EONG_NAME, modal);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);

		JPanel textPanel = new JPanel();
		textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
		JLabel name = new JLabel(Editor.DALLATOR_EONG_NAME);
		name.setFont(name.getFont().deriveFont(Font.BOLD, 14f));
		textPanel.add(name);
		textPanel.add(new JLabel("Version " + Editor.EONG_MAJOR_VERSION + " (build " + new BuildVersion() + ")"));
		LicenseInfo license = editor.getEditorConfiguration().getLicense();
		if (license != null && license.isValid()) {
			textPanel.add(new JLabel("Licensed to: " + license.getLicenseeName() + ", " + license.getCompanyName()));
		} else {
			textPanel.add(new JLabel("Demo mode: for testing purposes only."));
			if (license != null && license.getMessage() != null) {
				textPanel.add(new JLabel(license.getMessage()));
			}
		}
		if (demoExpired) {
			JLabel expired = new JLabel("The demo time is over. Reload the page to start the editor again.");
			expired.setFont(expired.getFont().deriveFont(Font.BOLD));
			textPanel.add(expired);
		}

		JPanel content = new JPanel(new BorderLayout(6, 6));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(textPanel, BorderLayout.CENTER);
		if (!demoExpired) {
			JButton sysInfoButton = new JButton(editor.getLocaleCodeFromString("L_SYSTEM_INFO_BUTTON"));
			sysInfoButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					new SysInfoDialog(InfoDialog.this, editor).setVisible(true);
				}
			});
			JButton closeButton = new JButton(editor.getLocaleCodeFromString("L_CLOSE_BUTTON"));
			closeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(sysInfoButton);
			buttons.add(closeButton);
			content.add(buttons, BorderLayout.SOUTH);
			getRootPane().setDefaultButton(closeButton);
		}
		setContentPane(content);
		pack();
		setLocationRelativeTo(editor.getMainPanel());
	}
}
