/*
 * Builds a modal error dialog for one Throwable, with a bold title, a scrolling text report, a
 * close button and a clickable help link. On every construction it parses the bundled
 * exceptionDialog.xml into a map from fully qualified exception class names to a title and a
 * description. The title and report then look up the exception's exact class name in that map.
 * Lookups that find no entry or an empty field fall back to the caller's errorTitle or a generic
 * text, and to a fixed "no description" sentence. Each of these steps catches and prints its own
 * exceptions, so a missing or malformed configuration file still yields a dialog with the fallback
 * texts.
 */
package com.dallator.util.swing;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import com.dallator.util.ObjectUtils;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.url.ImportHandler;
import com.dallator.util.textdraw.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Standard dialog for exceptions.
 */
public class ExceptionDialog extends JDialog
{
	/**
	 * Resolved once per class load; when it is null, loadDescriptions does nothing and every
	 * lookup falls back.
	 */
	private static final URL configUrl = ImportHandler.getResource(ExceptionDialog.class, "exceptionDialog.xml");
	private String defaultDescription = "Generic error.";
	/**
	 * Maps fully qualified class names to ExceptionInfo; filled by parseEntry and read by getTitle
	 * and getDescription.
	 */
	private HashMap infoByClass = new HashMap();

	public ExceptionDialog(Frame owner, Throwable exception, String errorTitle)
	{
		// Modal, so a later setVisible(true) blocks its caller until the dialog closes; the
		// constructor itself does not show it.
		super(owner, true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("Error");
		// A null or empty errorTitle keeps the generic text as the fallback title.
		if (errorTitle != null && !errorTitle.equals(""))
		{
			defaultDescription = errorTitle;
		}

		// Load descriptions
		loadDescriptions(configUrl);

		// Pad and view
		JPanel padPanel = new JPanel();
		padPanel.setLayout(new BorderLayout());
		padPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		getContentPane().add(padPanel);

		// Top
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		topPanel.setBorder(new EmptyBorder(4, 0, 0, 0));
		padPanel.add(topPanel, BorderLayout.NORTH);

		// Title
		JLabel label = new JLabel();
		// Title and details are built only after loadDescriptions, since both read infoByClass.
		label.setText(getTitle(exception));
		label.setFont(label.getFont().deriveFont(Font.BOLD, 16.0f));
		label.setBorder(new EmptyBorder(1, 4, 4, 4));
		topPanel.add(label, BorderLayout.NORTH);

		// Details
		JPanel topPadPanel = new JPanel();
		topPadPanel.setLayout(new BorderLayout());
		topPadPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
		padPanel.add(topPadPanel, BorderLayout.CENTER);
		JTextArea contentArea = new JTextArea();
		contentArea.setText(buildDetails(exception));
		contentArea.setLineWrap(true);
		contentArea.setWrapStyleWord(true);
		contentArea.setEditable(false);
		// Moves the caret back to the start so the scroll pane shows the top of the report rather
		// than its end.
		contentArea.setCaretPosition(0);
		topPadPanel.add(new JScrollPane(contentArea), BorderLayout.CENTER);

		// Bottom
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		bottomPanel.setBorder(new EmptyBorder(0, 4, 4, 4));
		padPanel.add(bottomPanel, BorderLayout.SOUTH);

		// Buttons
		JPanel bottomRightPanel = new JPanel();
		bottomRightPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		bottomPanel.add(bottomRightPanel, BorderLayout.EAST);
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new CloseListener());
		bottomRightPanel.add(closeButton);
		// Close is the default button, so pressing Enter dismisses the dialog.
		getRootPane().setDefaultButton(closeButton);

		// Helpdesk link
		JPanel bottomLeftPanel = new JPanel();
		bottomLeftPanel.setLayout(new BorderLayout());
		bottomPanel.add(bottomLeftPanel, BorderLayout.WEST);
		bottomLeftPanel.add(new JLabel("Get help at: "), BorderLayout.WEST);
		bottomLeftPanel.add(new HyperlinkLabel("support@vendor.example"),
				BorderLayout.CENTER);

		GuiUtils.centerOnOwner(this, 500, 220);
	}

	private String getTitle(Throwable exception)
	{
		try
		{
			if (exception != null)
			{
				// The lookup uses the exact runtime class name, so a subclass without its own
				// entry gets the fallback, not its parent's entry.
				ExceptionInfo info = (ExceptionInfo) infoByClass.get(exception
						.getClass().getName());
				if (info != null)
				{
					if (info.title != null && !info.title.equals(""))
					{
						return info.title;
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return defaultDescription;
	}

	private String getDescription(Throwable exception)
	{
		try
		{
			if (exception == null)
			{
				return "No description available (internal application error).";
			}
			ExceptionInfo info = (ExceptionInfo) infoByClass.get(exception
					.getClass().getName());
			// A null exception, an unknown class and an empty description all produce the same
			// fixed sentence.
			if (info == null || info.description == null || info.description.equals(""))
			{
				return "No description available (internal application error).";
			}
			return info.description;
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return "No description available (internal application error).";
	}

	private String buildDetails(Throwable exception)
	{
		StringBuffer buf = new StringBuffer();
		try
		{
			if (exception != null)
			{
				// Name
				buf.append("Exception name:\n");
				buf.append(exception.getClass().getName());

				// Message
				buf.append("\n\nException message:\n");
				// A null message is appended as the text "null" by StringBuffer.
				buf.append(exception.getMessage());

				// Description
				buf.append("\n\nException description:\n");
				buf.append(getDescription(exception));

				// Stack trace
				buf.append("\n\nException stacktrace:\n");
				StackTraceElement[] stackTrace = exception
						.getStackTrace();
				// Frames are joined by newlines with none after the last; causes are not included.
				for (int index = 0; index < stackTrace.length; index++)
				{
					buf.append(stackTrace[index].toString());
					if (index != stackTrace.length - 1)
					{
						buf.append("\n");
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return buf.toString();
	}

	private String getMailtoUrl()
	{
		return "mailto:support@vendor.example";
	}

	private void loadDescriptions(URL url)
	{
		try
		{
			if (url != null)
			{
				// The file is parsed afresh for every dialog; a parse or I/O failure is printed
				// and leaves the map empty, so all lookups fall back.
				Element root = new DocumentBuilderFactoryImpl()
						.newDocumentBuilder().parse(url.toString())
						.getDocumentElement();
				NodeList nodes = root.getChildNodes();
				Element element = null;
				int length = nodes.getLength();
				for (int number = 0; number < length; number++)
				{
					// Only element children of the root count as entries; text and comment nodes
					// between them are skipped.
					if (nodes.item(number) instanceof Element)
					{
						element = (Element) nodes.item(number);
						parseEntry(element);
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void parseEntry(Element element)
	{
		try
		{
			if (element != null)
			{
				NodeList nodeList = element.getChildNodes();
				int length = nodeList.getLength();
				Node node = null;
				String name = "";
				ExceptionInfo info = new ExceptionInfo();

				for (int number = 0; number < length; number++)
				{
					node = nodeList.item(number);
					name = node.getNodeName();
					// Child names are matched ignoring case; unknown children are ignored, and a
					// repeated child overwrites the earlier value.
					if (name.equalsIgnoreCase("name"))
					{
						info.name = DomUtils.getTextContent(node);
					} else if (name.equalsIgnoreCase("title"))
					{
						info.title = DomUtils.getTextContent(node);
					} else if (name.equalsIgnoreCase("description"))
					{
						info.description = DomUtils.getTextContent(node);
					}
				}
				// Entries with the same name replace earlier ones, so the last one in the file
				// wins.
				infoByClass.put(info.name, info);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private class CloseListener implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			dispose();
		}
	}

	private class HyperlinkLabel extends JLabel
	{
		private HashMap fontAttributes = new HashMap();

		public HyperlinkLabel(String text)
		{
			super(text);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			addMouseListener(new LinkMouseListener());

			// The underline attribute is stored once and applied only while the pointer is over
			// the label.
			fontAttributes.put(TextAttribute.UNDERLINE,
					TextAttribute.UNDERLINE_ON);
		}

		private class LinkMouseListener extends MouseAdapter
		{
			public void mouseEntered(MouseEvent event)
			{
				HyperlinkLabel.this.setFont(new JLabel().getFont().deriveFont(
						fontAttributes));
			}

			public void mouseExited(MouseEvent event)
			{
				// Restores the default font of a fresh JLabel, which removes the underline.
				HyperlinkLabel.this.setFont(new JLabel().getFont());
			}

			public void mouseClicked(MouseEvent event)
			{
				// A click hands the mailto address from getMailtoUrl to ObjectUtils.browse.
				ObjectUtils.browse(getMailtoUrl());
			}
		}
	}

	private static class ExceptionInfo
	{
		/**
		 * Fields the configuration leaves unset keep these initial values, which the title and
		 * description lookups treat as missing.
		 */
		public String name = "";
		public String title = "";
		public String description = "";
	}

}
