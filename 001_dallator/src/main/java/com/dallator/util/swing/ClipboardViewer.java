/*
 * Shows what the system clipboard currently holds: the left list names each data flavor by its
 * MIME type, and selecting one fetches that flavor's data from a cached Transferable and renders
 * it as text on the right. update() rereads the clipboard, replacing both the list model and the
 * cached snapshot, then selects the first flavor so its data appears at once. The upload button
 * parses a chosen markup file leniently and places the resulting document on the clipboard as a
 * single HTML flavor, built from the nested ClipboardContents and FlavorData classes. It then
 * calls update() so the new entry is listed.
 */
package com.dallator.util.swing;

import com.dallator.util.url.ImportHandler;
import com.dallator.util.text.XMLSource;
import com.dallator.util.text.XMLSourceBuilder;
import com.dallator.util.textdraw.TransferDataFormatter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.xml.sax.InputSource;

public class ClipboardViewer extends JFrame
{
	/**
	 * Holds the DataFlavor objects of the snapshot in contents; both the renderer and the
	 * selection listener cast entries to DataFlavor.
	 */
	private JList flavorList = null;
	private JTextArea contentArea = null;
	/**
	 * Clipboard snapshot taken by loadFlavors. The selection listener reads data from it rather
	 * than from the live clipboard, so the list and the shown data come from the same snapshot
	 * until the next update.
	 */
	private Transferable contents = null;
	private TransferDataFormatter converter = new TransferDataFormatter();

	public ClipboardViewer()
	{
		super();
		setTitle("Clipboard Viewer");

		JPanel cp = new JPanel();
		cp.setLayout(new BorderLayout());
		getContentPane().add(cp);

		JSplitPane sp = new JSplitPane();
		sp.setDividerLocation(300);
		cp.add(sp, BorderLayout.CENTER);

		flavorList = new JList();
		flavorList.setCellRenderer(new FlavorRenderer());
		flavorList.addListSelectionListener(new SelectionListener());
		sp.setLeftComponent(new JScrollPane(flavorList));

		contentArea = new JTextArea();
		sp.setRightComponent(new JScrollPane(contentArea));

		JPanel bp = new JPanel();
		bp.setLayout(new FlowLayout());
		cp.add(bp, BorderLayout.NORTH);

		JButton button = new JButton("Update");
		button.addActionListener(new UpdateListener());
		bp.add(button);
		button = new JButton("Upload HTML...");
		button.addActionListener(new UploadListener());
		bp.add(button);
		// Runs last because update needs both flavorList and contentArea, so the window opens
		// already showing the clipboard's current flavors.
		update();
	}

	public void update()
	{
		// Cleared first because an empty clipboard yields an empty model, no selection event
		// follows, and the old text would otherwise remain.
		contentArea.setText("");
		flavorList.setModel(loadFlavors());
		// Selecting the first flavor fires SelectionListener, which fills contentArea; on an empty
		// model this selects nothing.
		flavorList.setSelectedIndex(0);
	}

	private ListModel loadFlavors()
	{
		DefaultListModel listModel = new DefaultListModel();
		Toolkit toolkit = getToolkit();
		if (toolkit != null)
		{
			Clipboard clipboard = toolkit.getSystemClipboard();
			if (clipboard != null)
			{
				// Replaces the cached snapshot even with null, so the selection listener never
				// reads from an older clipboard state.
				contents = clipboard.getContents(null);
				if (contents != null)
				{
					DataFlavor[] flavors = contents.getTransferDataFlavors();
					if (flavors != null)
					{
						for (int i = 0; i < flavors.length; i++)
						{
							listModel.addElement(flavors[i]);
						}
					}
				}
			}
		}
		return listModel;
	}

	private String getFlavorText(final Object dataObject,
			final DataFlavor flavor)
	{
		try
		{
			// A null result and any Throwable from the formatter both become a bracketed message
			// in the text area instead of propagating into Swing's event handling.
			final String result = converter.toText(dataObject, flavor);
			if (result == null)
			{
				return "[Error - No transfer data object available]";
			}
			return result;
		} catch (final Throwable t)
		{
			return "[Error - " + t.toString() + "]";
		}
	}

	private class UpdateListener implements ActionListener
	{
		public UpdateListener()
		{
			super();
		}

		public void actionPerformed(final ActionEvent event)
		{
			update();
		}
	}

	private class SelectionListener implements ListSelectionListener
	{
		public SelectionListener()
		{
			super();
		}

		public void valueChanged(final ListSelectionEvent event)
		{
			// Fires for every selection change, including the reset in update(); a null value
			// means nothing is selected and the area is left as it is.
			final Object obj = flavorList.getSelectedValue();
			if (obj != null)
			{
				try
				{
					final DataFlavor flavor = (DataFlavor) obj;
					// If fetching the data fails, the trace is printed and contentArea shows a
					// bracketed error message.
					final Object dataObject = contents.getTransferData(flavor);
					contentArea.setText(getFlavorText(dataObject, flavor));
				} catch (final Throwable t)
				{
					contentArea.setText("[Error - " + t.toString() + "]");
					t.printStackTrace();
				}
			}
		}
	}

	private static class FlavorRenderer extends DefaultListCellRenderer
	{
		public FlavorRenderer()
		{
			super();
		}

		public Component getListCellRendererComponent(final JList list,
				final Object value, final int index,
				final boolean isSelected, final boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
			// The cast holds because loadFlavors fills the model only with DataFlavor objects;
			// when the MIME type is null, the superclass text (the value's toString) stays.
			final DataFlavor flavor = (DataFlavor) value;
			final String mimeType = flavor.getMimeType();
			if (mimeType != null)
			{
				setText(mimeType);
			}
			return this;
		}
	}

	private class UploadListener implements ActionListener
	{
		public UploadListener()
		{
			super();
		}

		public void actionPerformed(final ActionEvent event)
		{
			final JFileChooser fileChooser = new JFileChooser();
			fileChooser.setDialogTitle("Upload");
			fileChooser.setAcceptAllFileFilterUsed(true);
			fileChooser.setFileFilter(new ExtensionFileFilter(new String[] { "xhtml",
					"html", "htm" }, "Markup Files (*.xhtml;*html;*.htm)"));
			// A save dialog lets the user type any name; only an approved choice that yields a
			// file goes on.
			if (fileChooser.showSaveDialog(ClipboardViewer.this) == JFileChooser.APPROVE_OPTION)
			{
				final File file = fileChooser.getSelectedFile();
				if (file != null)
				{
					try
					{
						final XMLSourceBuilder parser = new XMLSourceBuilder();
						// Lenient mode lets loosely formed HTML parse; the file path is turned
						// into a URL string and passed as the input source's system ID.
						parser.setLenient(true);
						final String markup = ImportHandler
								.toURL(file.toString()).toString();
						final XMLSource xmlSource = parser
								.parse(new InputSource(markup));
						final ClipboardContents contents = new ClipboardContents();
						// The parsed document becomes the only entry, offered under a text/html
						// flavor whose representation class is String.
						contents.addEntry(new FlavorData(
								"text/html; class=java.lang.String",
								"text/html", xmlSource.getDocument()));

						final Clipboard clipboard = Toolkit
								.getDefaultToolkit().getSystemClipboard();
						if (clipboard != null)
						{
							// With a null owner this viewer receives no notice when another
							// program replaces the contents; update() then reloads the list so the
							// new flavor appears.
							clipboard.setContents(contents, null);
							update();
						}
					} catch (final Throwable t)
					{
						t.printStackTrace();
					}
				}
			}
		}
	}

	private static class ClipboardContents implements Transferable
	{
		/**
		 * Each entry is a FlavorData, so one list serves both as the advertised flavors and as the
		 * data store that equals lookups search.
		 */
		private ArrayList entries = new ArrayList();

		public ClipboardContents()
		{
			super();
		}

		public void addEntry(final FlavorData data)
		{
			entries.add(data);
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			final int size = entries.size();
			if (size > 0)
			{
				final DataFlavor[] result = new DataFlavor[size];
				for (int i = 0; i < size; i++)
				{
					try
					{
						// Hands out clones so callers cannot alter the stored entries; a failed
						// clone is printed and leaves null in that slot.
						result[i] = (DataFlavor) ((DataFlavor) entries.get(i))
								.clone();
					} catch (final Throwable t)
					{
						t.printStackTrace();
					}
				}
				return result;
			}
			// An instance with no entries reports null rather than an array.
			return null;
		}

		public boolean isDataFlavorSupported(final DataFlavor flavor)
		{
			if (flavor != null)
			{
				final int size = entries.size();
				for (int i = 0; i < size; i++)
				{
					if (((DataFlavor) entries.get(i)).equals(flavor))
					{
						return true;
					}
				}
			}
			return false;
		}

		public Object getTransferData(final DataFlavor flavor)
				throws UnsupportedFlavorException, IOException
		{
			if (flavor != null)
			{
				final int size = entries.size();
				for (int i = 0; i < size; i++)
				{
					// The first entry equal to the requested flavor supplies the data;
					// DataFlavor.equals compares MIME type and representation class, not the data.
					if (((DataFlavor) entries.get(i)).equals(flavor))
					{
						try
						{
							return ((FlavorData) entries.get(i)).getData();
						} catch (final Throwable t)
						{
							t.printStackTrace();
							break;
						}
					}
				}
			}
			// Reached for a null flavor, for no matching entry, or when getData failed.
			throw new UnsupportedFlavorException(flavor);
		}
	}

	private static class FlavorData extends DataFlavor
	{
		/**
		 * Payload returned by getTransferData for this flavor; set once in the constructor.
		 */
		private Object data;

		public FlavorData(final String mimeType, final String name,
				final Object theData)
		{
			super(mimeType, name);
			data = theData;
		}

		public Object getData()
		{
			return data;
		}
	}
}
