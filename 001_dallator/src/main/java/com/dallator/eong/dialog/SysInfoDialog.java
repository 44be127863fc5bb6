/*
 * Builds a modal dialog that lists Java runtime and operating system properties plus the document
 * and code base hosts. It also assembles a longer plain-text report for the clipboard, adding the
 * build version, license details, the value of r.e() and the applet parameters as indented JSON.
 * initEnvironment must run first, because both the labels and buildInfoText read the
 * lineSeparator, documentBase, codeBase and license fields it sets. The dialog listens to both of
 * its buttons and tells them apart by comparing the action command with the localized OK text; any
 * other command copies infoText to the system clipboard. Escape pressed while either button has
 * focus disposes the dialog.
 */
package com.dallator.eong.dialog;

import com.b.d.r;
import com.dallator.eong.Editor;
import com.dallator.eong.license.LicenseInfo;
import com.dallator.util.BuildVersion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays information about the Java runtime, the operating system and the license.
 */

public class SysInfoDialog extends JDialog implements ActionListener, ClipboardOwner, KeyListener {

	private static final long serialVersionUID = 1L;
	Editor editor;
	/**
	 * Starts empty and is filled once by buildInfoText; the copy button places this exact text on
	 * the clipboard.
	 */
	String infoText = "";
	/**
	 * After initEnvironment this holds hex codes with no separator, so "\r\n" becomes "0xd0xa".
	 */
	String lineSeparator;
	String documentBase;
	String codeBase;
	/**
	 * License fields default to empty so that, with no license key, buildInfoText omits the serial
	 * number and license type lines.
	 */
	String license = "";
	String serialNumber = "";
	String licenseType = "";

	private static final Font plainFont = new Font("Arial", Font.PLAIN, 12);
	private static final Font boldFont = new Font("Arial", Font.BOLD, 12);

	public SysInfoDialog(Container parent, Editor editor) {
		// Modal, and owned by the editor's frame; parent is used only to position the dialog.
		super(editor.getMainPanel().getFrame(editor.getApplet()), true);
		this.editor = editor;
		// Must run before the labels below, which read the fields it fills.
		initEnvironment();
		setTitle("System Information");
		setResizable(false);

		// create panels
		JPanel sysInfoPanel = new JPanel();
		sysInfoPanel.setLayout(new BoxLayout(sysInfoPanel, BoxLayout.Y_AXIS));
		sysInfoPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
		sysInfoPanel.setOpaque(true);
		getContentPane().add(sysInfoPanel);

		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new GridLayout(12, 1, 0, 0));
		centerPanel.setBorder(new EmptyBorder(0, 0, 0, 20));
		centerPanel.setLayout(new BorderLayout());
		sysInfoPanel.add(centerPanel);

		JPanel leftCenterPanel = new JPanel();
		leftCenterPanel.setOpaque(false);
		// Twelve grid rows, one for each ILabel added below.
		leftCenterPanel.setLayout(new GridLayout(12, 1, 0, 0));
		leftCenterPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		centerPanel.add(leftCenterPanel, BorderLayout.WEST);

		//fill center panel with System Info
		leftCenterPanel.add(new ILabel("Java Version", getSystemProperty("java.version")));
		leftCenterPanel.add(new ILabel("Java Vendor", getSystemProperty("java.vendor")));
		leftCenterPanel.add(new ILabel("Java Version URL", getSystemProperty("java.vendor.url")));
		leftCenterPanel.add(new ILabel("Java Class Version", getSystemProperty("java.class.version")));
		leftCenterPanel.add(new ILabel("OS Name", getSystemProperty("os.name")));
		leftCenterPanel.add(new ILabel("OS Version", getSystemProperty("os.version")));
		leftCenterPanel.add(new ILabel("OS Arch", getSystemProperty("os.arch")));
		leftCenterPanel.add(new ILabel("File Separator", getSystemProperty("file.separator")));
		leftCenterPanel.add(new ILabel("Path Separator", getSystemProperty("path.separator")));
		leftCenterPanel.add(new ILabel("Line Separator", lineSeparator));
		// Only the host names of the two URLs are shown, not the full URLs.
		leftCenterPanel.add(new ILabel("Document Base", documentBase));
		leftCenterPanel.add(new ILabel("Code Base", codeBase));

		//add separator at bottom of info panel
		sysInfoPanel.add(new Separator(0, 0, 6, 0));

		//construct info text for clipboard
		buildInfoText();

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 0));
		sysInfoPanel.add(buttonPanel);
		// actionPerformed identifies this button by its localized text, so both must use the same
		// key.
		JButton okButton = new JButton(editor.getLocaleCodeFromString("L_OK_BUTTON"));
		okButton.addKeyListener(this);
		okButton.addActionListener(this);
		buttonPanel.add(okButton);
		JButton copyButton = new JButton(editor.getLocaleCodeFromString("L_COPY_TO_CLIPBOARD_BUTTON"));
		copyButton.addKeyListener(this);
		copyButton.addActionListener(this);
		buttonPanel.add(copyButton);

		pack();

		setLocationRelativeTo(parent);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				dispose();
			}
		});

	}

	private void buildInfoText() {

		// Each line is "Label : value" followed by a newline; blank lines separate the version,
		// environment and license blocks.
		infoText = infoText.concat("EONG Version : ").concat(new BuildVersion().toString().concat("\n\n"));
		infoText = infoText.concat("Java Version : ").concat(getSystemProperty("java.version").concat("\n"));
		infoText = infoText.concat("Java Vendor : ").concat(getSystemProperty("java.vendor").concat("\n"));
		infoText = infoText.concat("Java Vendor Url : ").concat(getSystemProperty("java.vendor.url").concat("\n"));
		infoText = infoText.concat("Java Class Version : ").concat(getSystemProperty("java.class.version").concat("\n"));
		infoText = infoText.concat("OS Name : ").concat(getSystemProperty("os.name").concat("\n"));
		infoText = infoText.concat("OS Version : ").concat(getSystemProperty("os.version").concat("\n"));
		infoText = infoText.concat("OS Architecture : ").concat(getSystemProperty("os.arch").concat("\n"));
		infoText = infoText.concat("File Separator : ").concat(getSystemProperty("file.separator").concat("\n"));
		infoText = infoText.concat("Path Separator : ").concat(getSystemProperty("path.separator").concat("\n"));
		infoText = infoText.concat("Line Separator : ").concat(lineSeparator.concat("\n"));
		infoText = infoText.concat("Document Base : ").concat(documentBase.concat("\n"));
		infoText = infoText.concat("Code Base : ").concat(codeBase.concat("\n\n"));
		infoText = infoText.concat("Licensed for : ").concat(license.concat("\n"));
		// Serial number and license type are appended only when non-empty, which happens only when
		// a license key is set.
		if (!(serialNumber.equals(""))) {
			infoText = infoText.concat("Serial Number : ").concat(serialNumber.concat("\n"));
		}
		if (!(licenseType.equals(""))) {
			infoText = infoText.concat("Type of License : ").concat(licenseType.concat("\n"));
		}
		infoText = infoText.concat("\nWintertree Spelling Checker Version : ").concat(r.e()).concat("\n");
		
		// The applet parameters are pretty-printed by formatJsonObject; if that fails, the section
		// after the heading is empty.
		infoText = infoText.concat("================= Param Applet used : =================\n")
			.concat(formatJsonObject(editor.getEditorConfiguration().getAppletParameters()));
		
	}

	/**
	 * If the text starts with "(", the first and last characters are removed before parsing, so
	 * "({\"a\":1})" is parsed as {"a":1}. A parse failure is printed and leaves jsonObject null.
	 */
	private String formatJsonString(String infoText){
		
		if(infoText.startsWith("(")){
			infoText = infoText.substring(1, infoText.length()-1);
		}
		
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(infoText);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return formatJsonObject(jsonObject);
		
	}
	
	private String formatJsonObject(JSONObject jsonObject) {
		String result = "";
		try {
			// Indents nested members by two spaces; a JSONException is printed and the empty
			// string is returned instead.
			result = jsonObject.toString(2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	private void initEnvironment() {

		String hexLine = "";

		//show the line separator as hex codes
		lineSeparator = getSystemProperty("line.separator");
		// getSystemProperty returns the text "null" when access is denied, and that case skips the
		// hex conversion.
		if (!(lineSeparator.equals("null"))) {
			for (int i = 0; i < lineSeparator.length(); i++) {
				hexLine = hexLine + "0x" + Integer.toHexString(lineSeparator.charAt(i));
			}
			lineSeparator = hexLine;
		}

		//get LicenseInformation
		if (null == editor.getEditorConfiguration().getLicenseKey()) {
			license = "No license key was set.";
		}
		else {
			LicenseInfo licenseInfo =
				new LicenseInfo(editor.getEditorConfiguration().getLicenseKey(), editor);
			// Licensee name, company, address and country are joined with newlines, so they appear
			// as separate lines in the report.
			license = licenseInfo.getLicenseeName() + "\n" + licenseInfo.getCompanyName() + "\n" + licenseInfo.getLicenseeAddress() + "\n" + licenseInfo.getLicenseeCountry();
			serialNumber = String.valueOf(licenseInfo.getSerialNumber());
			licenseType = String.valueOf(licenseInfo.getLicenseType());
		}

		//document and code base
		documentBase = editor.getDocumentBase().getHost();
		codeBase = editor.getCodeBase().getHost();
	}

	/**
	 * One row: the item name in bold at a fixed 125x15 pixels so values line up, then ": ", then
	 * the value in plain font.
	 */
	private class ILabel extends JPanel {

		public ILabel(String iteM, String language) {
			setLayout(new FlowLayout(FlowLayout.LEFT, 0, 1));
			setOpaque(false);

			Dimension iTemWidtH = new Dimension();
			iTemWidtH.setSize(125, 15);
			JLabel itemLabel = new JLabel(iteM);
			itemLabel.setFont(boldFont);
			itemLabel.setPreferredSize(iTemWidtH);
			add(itemLabel);

			add(new JLabel(": "));

			JLabel languageLabel = new JLabel(language);
			languageLabel.setFont(plainFont);
			add(languageLabel);
		}
	}

	/**
	 * Lists every system property in name order, since the TreeSet sorts the keys, with one grid
	 * row per property and line.separator shown as hex.
	 */
	private class InfoPanel extends JPanel {
		public InfoPanel() {
			Properties p = System.getProperties();
			Enumeration keys = p.keys();
			TreeSet names = new TreeSet();
			while (keys.hasMoreElements()) {
				names.add(keys.nextElement());
			}
			setLayout(new GridLayout(names.size(), 1));
			setBorder(new EmptyBorder(1, 2, 1, 2));
			Iterator it = names.iterator();
			while (it.hasNext()) {
				String name = (String)it.next();
				String value = (String)p.get(name);
				if (name.equals("line.separator")) {
					addInfo(name + ":", "\"" + getHex(value) + "\"");
				}
				else {
					addInfo(name + ":", "\"" + value + "\"");
				}
			}
			setBackground(Color.white);
			setOpaque(true);
		}

		public void addInfo(String name, String value) {
			JPanel panel = new JPanel();
			panel.setOpaque(false);
			panel.setLayout(new BorderLayout());

			JLabel nameLabel = new JLabel(name);
			nameLabel.setBackground(Color.white);
			nameLabel.setForeground(Color.black);
			nameLabel.setOpaque(true);

			JLabel valueLabel = new JLabel(value);
			valueLabel.setBorder(new EmptyBorder(0, 0, 6, 0));
			valueLabel.setBackground(Color.white);
			valueLabel.setForeground(Color.black);
			valueLabel.setOpaque(true);

			panel.add(nameLabel, BorderLayout.NORTH);
			panel.add(valueLabel, BorderLayout.SOUTH);
			add(panel);
		}

		/**
		 * Joins the hex code of each character with " + ", so "\r\n" gives "0xd + 0xa" and an
		 * empty string gives "".
		 */
		public String getHex(String s) {
			String hexstring = "";
			char[] c = s.toCharArray();
			int col = c.length;
			for (int i = 0; i < col; i++) {
				hexstring = hexstring + "0x" + Integer.toHexString(c[i]);
				if (i != (col - 1)) {
					hexstring = hexstring + " + ";
				}
			}
			return hexstring;
		}
	}

	/**
	 * An empty transparent panel whose border insets provide spacing; here it adds 6 pixels below
	 * the info panel.
	 */
	private class Separator extends JPanel {
		public Separator(int i1, int i2, int i3, int i4) {
			setOpaque(false);
			setLayout(new BorderLayout());
			setBorder(new EmptyBorder(i1, i2, i3, i4));
		}
	}

	/**
	 * A SecurityException yields the four-letter text "null", which initEnvironment checks for,
	 * rather than a null reference.
	 */
	protected String getSystemProperty(String key) {
		try {
			return System.getProperty(key);
		}
		catch (SecurityException exception) {
			return "null";
		}
	}

	/**
	 * Registered on both buttons, so Escape closes the dialog while either one has focus.
	 */
	public void keyPressed(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
			dispose();
		}
	}

	public void keyReleased(KeyEvent event) {
	}

	public void keyTyped(KeyEvent event) {
	}

	public void lostOwnership(Clipboard clip, Transferable contents) {
	}

	public void actionPerformed(ActionEvent e) {
		// The OK button only hides the dialog; closing the window or pressing Escape disposes it.
		if (e.getActionCommand().equals(editor.getLocaleCodeFromString("L_OK_BUTTON"))) {
			setVisible(false);
		}
		else {
			StringSelection data = null;
			try {
				data = new StringSelection(infoText);
				// Passes the dialog as ClipboardOwner; its lostOwnership does nothing.
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(data, this);
			}
			catch (SecurityException se) {
				se.printStackTrace();
			}
			catch (Exception fe) {
				fe.printStackTrace();
			}
		}
	}

}
