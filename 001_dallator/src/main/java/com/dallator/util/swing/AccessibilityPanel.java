/*
 * Builds a Swing inspector that shows what the Java Accessibility API exposes for one chosen
 * component: its accessible actions, the accessible text around a caret or pointer index, and a
 * running log of property changes on its accessible context. setComponent drives everything. It
 * unhooks listeners from the previous component, caches the new component's AccessibleContext,
 * AccessibleAction and AccessibleText in fields, hooks new listeners and refreshes the tabs. The
 * inner panels read those cached fields directly, so they must be refreshed whenever the fields
 * change. Property changes refresh the selected tab, and pointer motion over the component
 * refreshes the Text tab with the index under the pointer.
 */
package com.dallator.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.accessibility.AccessibleAction;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleText;
import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;

import com.dallator.util.ObjectUtils;

/**
 * This class presents the information of an accessible component, such
 * as <code>AccessibleAction</code>, <code>AccessibleText</code>,
 * <code>AccessibleEditableText</code>
 */
public class AccessibilityPanel extends JPanel
{
	//== component =============================================================
	private Component	component				= null;

	//== tabbedPane ============================================================
	private JTabbedPane	tabbedPane				= null;

	//== infoBuffer ============================================================
	/**
	 * for any StringBuffer-based process
	 */
	private StringBuffer								infoBuffer				= new StringBuffer();

	//== accessibleContext =====================================================
	private AccessibleContext		accessibleContext	= null;

	//== accessible action =====================================================
	/**
	 * cache of AccessibleAction
	 */
	private AccessibleAction		accessibleAction	= null;

	//== accessibleText ========================================================
	/**
	 * cache of AccessibleText
	 */
	private AccessibleText			accessibleText		= null;

	//== propertyHandler =======================================================
	private PropertyChangeHandler	propertyHandler		= null;

	//== mouseMotionHandler ====================================================
	private MouseMotionHandler		mouseMotionHandler	= null;

	//==========================================================================
	//== Panels for the interfaces of Accessibility
	//==========================================================================

	//== actionPanel ===========================================================
	/**
	 * panel for Action
	 */
	private ActionPanel						actionPanel					= null;

	//== textPanel =============================================================
	/**
	 * panel for Text
	 */
	private TextPanel								textPanel						= null;

	//== editableTextPanel =====================================================
	/**
	 * panel for EditableText
	 */
	private EditableTextPanel			editableTextPanel		= null;

	//== propertyEventPanel ================================================
	/**
	 * panel for Events
	 */
	private PropertyEventPanel		propertyEventPanel	= null;

	// current point where mouse is pointed
	private Point								pointerLocation			= new Point(0, 0);

	// index
	public int									indexAtPoint				= 0;


	/**
	 * Constructor. Creates a AccessibilityPanel object
	 * 
	 */
	public AccessibilityPanel()
	{
		// The layout is built once: a titled "Interfaces" area holds the tab pane, and the event
		// log is docked at the bottom of the same main panel so it stays visible whichever tab is
		// chosen.
		super();
		// root panel: panel is defined with BorderLayout
		setLayout(new BorderLayout());
		// main panel, with title and tab panel
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		add(mainPanel, BorderLayout.CENTER);

		// tab panel
		JPanel tabPanel = new JPanel();
		tabPanel.setBorder(new TitledBorder("Interfaces"));
		tabPanel.setLayout(new BorderLayout());
		mainPanel.add(tabPanel, BorderLayout.CENTER);

		// create tabbedPane
		tabbedPane = new JTabbedPane();
		tabPanel.add(tabbedPane, BorderLayout.CENTER);

		//== create action panel
		actionPanel = new ActionPanel();
		// Each BasePanel subclass builds its content inside its own constructor, so the labels and
		// lists of actionPanel and textPanel exist before any component can be attached.
		tabbedPane.addTab("Action", actionPanel);

		//== create basic text panel
		textPanel = new TextPanel();
		tabbedPane.addTab("Text", textPanel);

		//== create editable text panel
		editableTextPanel = new EditableTextPanel();
		// This tab holds only the empty panel that BasePanel creates, and its update is the
		// inherited no-op.
		tabbedPane.addTab("Editable Text", editableTextPanel);

		//== create events panel
		propertyEventPanel = new PropertyEventPanel();
		// The event log sits outside the tab pane, so refreshSelectedPanel never reaches it; only
		// PropertyChangeHandler writes to it.
		mainPanel.add(propertyEventPanel, BorderLayout.SOUTH);
	}

	//== method setComponent ===================================================
	/**
	 * Associates a component to the panel.
	 * All informations will be retrieved from the given component.
	 * 
	 * @param newValue Component.
	 */
	public void setComponent(Component newValue)
	{
		// Nothing happens when ObjectUtils.isEqual reports that the new component matches the
		// current one, so setting the same component twice neither re-registers listeners nor
		// fires a change event.
		if (!ObjectUtils.isEqual(newValue, component))
		{
			try
			{
				// Detaching runs while component still holds the old value, because
				// detachComponent removes its listeners from whatever component holds; reassigning
				// first would leave the old component's listeners attached.
				detachComponent();
			} catch (Throwable t)
			{
				// A failure while detaching is printed and swallowed, so the switch to the new
				// component still goes ahead.
				t.printStackTrace();
			}
			Component oldValue = component;
			component = newValue;
			try
			{
				// Attach failures are printed in the same way, and the "component" change still
				// fires, so listeners learn of the new value even if its accessible parts could
				// not be read.
				attachComponent();
			} catch (Throwable t)
			{
				t.printStackTrace();
			}
			// This fires after attaching, so a listener that reads this panel finds the new
			// component's accessible objects already cached.
			firePropertyChange("component", oldValue, newValue);
		}
	}

	//== method getComponent ===================================================
	/**
	 * Returns the associated Component object
	 * 
	 * @return component.
	 */
	public Component getComponent()
	{
		return component;
	}

	//== method attachComponent ================================================
	private void attachComponent()
	{
		// A null component leaves the caches at the null values detach left and leaves the panels
		// as detach reset them.
		if (component != null)
		{
			// attach a mouse motion listener to the component
			mouseMotionHandler = new MouseMotionHandler();
			// The motion handler is registered even when the component has no accessible context;
			// it then records an index of 0 because accessibleText stays null.
			component.addMouseMotionListener(mouseMotionHandler);
			// get accessible context
			accessibleContext = component.getAccessibleContext();
			// Without an accessible context the action and text caches stay null, so the Action
			// tab shows a count of 0 with an empty list and the Text tab shows its "0" and empty
			// defaults.
			if (accessibleContext != null)
			{
				// cache the action from the accessible context
				accessibleAction = accessibleContext.getAccessibleAction();
				// cache the text from the accessible context
				accessibleText = accessibleContext.getAccessibleText();
				// attach a property change listener
				propertyHandler = new PropertyChangeHandler();
				// The action list model and the Text tab read the caches assigned just above, so
				// those caches must be set before actionPanel.init and textPanel.update run below.
				accessibleContext.addPropertyChangeListener(propertyHandler);
			}
			// update panel, initialization for action panel
			actionPanel.init();
			// update text panel
			textPanel.update();
		}
	}

	//== method detachComponent ================================================
	private void detachComponent()
	{
		// Only the listeners that attachComponent registered are removed; with component null
		// there is nothing to undo.
		if (component != null)
		{
			// remove mouse motion listener
			component.removeMouseMotionListener(mouseMotionHandler);
			mouseMotionHandler = null;
			// release accessible context
			if (accessibleContext != null)
			{
				// The caches are cleared before actionPanel.release and textPanel.update run, so
				// those calls read null. They reset the label to "Action Count: 0", swap in an
				// empty DefaultListModel and return the text fields to their defaults.
				accessibleAction = null;
				accessibleText = null;
				// The same handler instance that was added is removed, which is why
				// propertyHandler is kept in a field until this point.
				accessibleContext.removePropertyChangeListener(propertyHandler);
				propertyHandler = null;
				accessibleContext = null;
			}
			// release updates for a panel
			actionPanel.release();
			// The Text tab is reset even when it is not selected, so values from the old component
			// do not linger after the caches are cleared.
			textPanel.update();
		}
	}

	//== method refreshSelectedPanel ===========================================
	/**
	 * update the panel
	 */
	private void refreshSelectedPanel()
	{
		// get the selected panel
		Component selectedComponent = tabbedPane.getSelectedComponent();
		// try to update
		if (selectedComponent != null && selectedComponent instanceof BasePanel)
		{
			//  cast to BasePanel object and update
			((BasePanel) selectedComponent).update();
		}
	}

	//== method currentIndex ===================================================
	/**
	 * get the current index
	 */
	private int currentIndex()
	{
		// This index drives the character bounds, the attributes and the at/before/after text. It
		// is the pointer index when "Use as current index" is ticked, otherwise the caret
		// position, and 0 when no accessible text is cached.
		if (accessibleText != null)
		{
			if (textPanel.useCurrentIndexBox.isSelected())
			{
				// Only MouseMotionHandler updates indexAtPoint, and only while the Text tab is
				// showing, so it keeps its last value afterwards. For example, with the pointer
				// last over character 17, the box ticked and the caret at 3, all derived text uses
				// 17.
				return indexAtPoint;
			}
			return accessibleText.getCaretPosition();
		}
		return 0;
	}

	//===============================================
	//== inner class PropertyChangeHandler 
	//===============================================
	private class PropertyChangeHandler implements PropertyChangeListener
	{
		//== method propertyChange =================================
		/**
		 * This method gets called when a bound property is changed on the
		 * associated component
		 */
		public void propertyChange(PropertyChangeEvent e)
		{
			// Each change becomes one line in the form "name old new"; string concatenation prints
			// a null value as "null".
			propertyEventPanel.eventArea.append(e.getPropertyName() + " " + e.getOldValue() + " " + e.getNewValue() + "\n");
			// Moving the caret to the end of the document makes the scroll pane follow the newest
			// entry.
			propertyEventPanel.eventArea.setCaretPosition(propertyEventPanel.eventArea.getDocument().getLength());
			// Only the visible tab is refreshed, and only the Text tab does real work, because the
			// Action and Editable Text tabs keep BasePanel's empty update.
			refreshSelectedPanel();
		}
	}

	//===============================================
	//== inner class MouseMotionHandler 
	//===============================================
	private class MouseMotionHandler extends MouseMotionAdapter
	{
		//== method mouseMoved =====================================
		/**
		 * show position info for the mouse
		 */
		public void mouseMoved(MouseEvent e)
		{
			// Pointer tracking is skipped unless the Text tab is selected, so motion events do not
			// rebuild the Text tab while another tab is showing.
			if (tabbedPane.getSelectedComponent() == textPanel)
			{
				// The point is in the watched component's own coordinate space, which is the space
				// getIndexAtPoint expects for that component's accessible text.
				pointerLocation = e.getPoint();
				// Whatever getIndexAtPoint returns is stored as is, including a value for a point
				// that lies off the text.
				indexAtPoint = accessibleText != null ? accessibleText.getIndexAtPoint(pointerLocation) : 0;
				textPanel.update();
			}
		}
	}

	//===============================================
	//== inner class BasePanel 
	//===============================================
	/**
	 * Base panel to be extended. This panel consists of a JScrollPane,
	 * to which will contain an inner panel returned by
	 * <code>createPanel</code> method.
	 * 
	 */
	private class BasePanel extends JPanel
	{
		//== constructor ===========================================
		public BasePanel()
		{
			// The constructor calls the overridable createPanel, so a subclass's createPanel runs
			// before that subclass's own field initializers and constructor body.
			super();
			// all panels use a upper-layer scroll pane
			setLayout(new BorderLayout());
			// setup empty border for margin
			setBorder(new EmptyBorder(4, 4, 4, 4));
			// scroll pane for tab panel
			JScrollPane scrollPane = new JScrollPane();
			// The 4-pixel margin surrounds this scroll pane, which lets a tall inner panel scroll
			// within its tab.
			this.add(scrollPane, BorderLayout.CENTER);
			// inner panel for retrieve
			scrollPane.setViewportView(createPanel());
		}

		//== method createPanel ======================================
		/**
		 * creat inner panel
		 */
		public JPanel createPanel()
		{
			// Subclasses that do not override this method, such as EditableTextPanel, get this
			// empty inner panel.
			return new JPanel();
		}

		//== method update =========================================
		public void update()
		{
		}
	}

	//===============================================
	//== inner class ActionPanel
	//===============================================
	private class ActionPanel extends BasePanel
	{
		/**
		 * These fields are assigned inside createPanel, which BasePanel's constructor calls before
		 * this class's field initializers run. Giving them an initializer such as "= null" would
		 * overwrite the components just built, and init, release and the listeners would then work
		 * with nulls.
		 */
		private JLabel	countLabel;
		private JButton	invokeButton;
		public JList			actionList;

		public ActionPanel()
		{
			super();
		}

		//== method createPanel =========================
		/**
		 * create action panel
		 */
		public JPanel createPanel()
		{
			// The count label and invoke button go across the top and the scrollable action list
			// fills the center. The list and button are wired here to the handlers that invoke the
			// selected action.
			JPanel actionPanel = new JPanel();
			// action panel is built with BorderLayout
			actionPanel.setLayout(new BorderLayout());
			actionPanel.setBorder(new EmptyBorder(1, 1, 1, 1));

			//== North
			JPanel northPanel = new JPanel();
			northPanel.setLayout(new BorderLayout());
			northPanel.setBorder(new EmptyBorder(0, 0, 1, 0));
			actionPanel.add(northPanel, BorderLayout.NORTH);
			// action count
			countLabel = new JLabel();
			northPanel.add(countLabel, BorderLayout.CENTER);
			// invoke action button
			invokeButton = new JButton("Invoke Action");
			// The button starts disabled, and SelectionChangeHandler enables it only while a row
			// is selected.
			invokeButton.setEnabled(false);
			// order listener
			invokeButton.addActionListener(new InvokeActionListener());
			northPanel.add(invokeButton, BorderLayout.EAST);

			//== center
			// scroll pane for the actions
			JScrollPane spane = new JScrollPane();
			// With the vertical scroll bar always shown, the list's width stays the same whether
			// or not the actions fit in the visible rows.
			spane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			actionPanel.add(spane, BorderLayout.CENTER);
			//actionList
			actionList = new JList();
			// Single selection matches invokeSelectedAction, which reads just one index through
			// getSelectedIndex.
			actionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			actionList.setVisibleRowCount(12);
			// order listener for the list
			actionList.addListSelectionListener(new SelectionChangeHandler());
			actionList.addKeyListener(new InvokeKeyHandler());
			actionList.addMouseListener(new InvokeMouseHandler());
			// put list to the view port of scroll pane
			spane.setViewportView(actionList);
			return actionPanel;
		}

		//== method init ================================================
		/**
		 * initial the panel
		 */
		public void init()
		{
			// update label
			countLabel.setText("Action Count: " + getActionCount());
			// update list
			actionList.setModel(new ActionListModel());
		}

		//== method release =============================================
		/**
		 * clean up the info displayed
		 */
		public void release()
		{
			// update label
			countLabel.setText("Action Count: " + getActionCount());
			// update list
			actionList.setModel(new DefaultListModel());
		}

		//== method getActionCount ======================================
		/**
		 * get the count of the action from the accessible action hooked
		 * up with the component
		 */
		private int getActionCount()
		{
			// The count is read live from the cached AccessibleAction and is 0 when none is
			// cached, as it is during release after detaching.
			if (accessibleAction != null)
			{
				return accessibleAction.getAccessibleActionCount();
			}
			return 0;
		}

		//== method invokeSelectedAction ================================
		/**
		 * invoke selected action from the list
		 */
		private void invokeSelectedAction()
		{
			// Any exception from the accessible action is printed, so it does not propagate to the
			// button, key or mouse listener that made the call.
			try
			{
				if (actionList != null)
				{
					// The list row is used directly as the action index, which holds because
					// ActionListModel lists the descriptions in action order starting at 0.
					int i = actionList.getSelectedIndex();
					if (accessibleAction != null)
					{
						accessibleAction.doAccessibleAction(i);
					}
				}
			} catch (Throwable t)
			{
				t.printStackTrace();
			}
		}

		//===============================================
		//= inner class ActionListModel
		//===============================================
		private class ActionListModel extends AbstractListModel
		{
			/**
			 * Every call reads through to the cached AccessibleAction instead of copying the
			 * descriptions. The model never fires change events, so a changed action count appears
			 * only when init installs a new instance.
			 */
			public Object getElementAt(int index)
			{
				if (accessibleAction != null)
				{
					// Row n shows the description of action n, which keeps rows and action indexes
					// aligned for invokeSelectedAction.
					return accessibleAction.getAccessibleActionDescription(index);
				}
				return null;
			}

			public int getSize()
			{
				if (accessibleAction != null)
				{
					return accessibleAction.getAccessibleActionCount();
				}
				return 0;
			}
		}

		//===============================================
		//== inner class InvokeActionListener 
		//===============================================
		/**
		 * listener for invoke button in action panel
		 */
		private class InvokeActionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent e)
			{
				// This is the button route to invoking; it does the same as Enter or a double
				// click on the list.
				invokeSelectedAction();
			}
		}

		//===============================================
		//== inner class SelectionChangeHandler 
		//===============================================
		/**
		 * enables the invoke button while an action is selected
		 */
		private class SelectionChangeHandler implements ListSelectionListener
		{
			public void valueChanged(ListSelectionEvent evt)
			{
				// getSelectedIndex returns -1 when the selection is empty, for example after init
				// or release installs a new model and JList clears the selection, which disables
				// the button again.
				invokeButton.setEnabled(actionList.getSelectedIndex() != -1);
			}
		}

		//===============================================
		//== inner class InvokeKeyHandler 
		//===============================================
		/**
		 * key handler for key stroke of "enter"
		 */
		private class InvokeKeyHandler extends KeyAdapter
		{
			public void keyPressed(KeyEvent e)
			{
				// Only the Enter key triggers an invocation; other keys keep their normal list
				// behaviour.
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					invokeSelectedAction();
				}
			}
		}

		//===============================================
		//== inner class InvokeMouseHandler 
		//===============================================
		/**
		 * mouse listener for double click
		 */
		private class InvokeMouseHandler extends MouseAdapter
		{
			public void mouseClicked(MouseEvent e)
			{
				// The test is "2 or more", so every click after the first in a quick series
				// invokes. A triple click arrives with counts 1, 2 and 3 and therefore invokes
				// twice.
				if (e.getClickCount() >= 2)
				{
					invokeSelectedAction();
				}
			}
		}
	}

	//===============================================
	//== inner class TextPanel 
	//===============================================
	private class TextPanel extends BasePanel
	{
		//= CharCount Label
		public JLabel					charCountLabel;
		//= Caret Position
		public JLabel					caretPositionLabel;
		//= Selection Start Label
		public JLabel					selectionStartLabel;
		//= Selection End Label
		public JLabel					selectionEndLabel;
		//= Selected Text Area
		public JTextArea			selectedTextArea;
		//= Index At Point Label
		public JLabel					indexAtPointLabel;
		//= use index at point as current index
		public JCheckBox			useCurrentIndexBox;
		//= Character Bounds Label
		public JLabel					characterBoundsLabel;
		//= Character Attributes; see AttributeSet interface for STYLE
		public JTextArea			characterAttributesArea;
		//= text at, before and after current index
		public TextInfo				atCurrentIndexInfo;
		/**
		 * Like ActionPanel's fields, these are assigned in createPanel during BasePanel's
		 * constructor and must stay without initializers.
		 */
		public TextInfo				beforeCurrentIndexInfo;
		public TextInfo				afterCurrentIndexInfo;

		public TextPanel()
		{
			super();
		}

		//== method createPanel =========================================
		public JPanel createPanel()
		{
			//== base panel
			JPanel basePanel = new JPanel();
			// The west panel places two columns side by side: caret, selection, pointer index,
			// bounds and attributes stacked on the left, and the at/before/after text boxes on the
			// right.
			basePanel.setLayout(new BorderLayout());
			//== west panel
			JPanel westPanel = new JPanel();
			westPanel.setLayout(new BoxLayout(westPanel, BoxLayout.X_AXIS));
			basePanel.add(westPanel, BorderLayout.WEST);
			//== top west panel
			JPanel topWestPanel = new JPanel();
			topWestPanel.setLayout(new BorderLayout());
			westPanel.add(topWestPanel);
			//== caret and selection panel
			JPanel caretAndSelectionPanel = new JPanel();
			caretAndSelectionPanel.setLayout(new BoxLayout(caretAndSelectionPanel, BoxLayout.Y_AXIS));
			topWestPanel.add(caretAndSelectionPanel, BorderLayout.NORTH);
			//== caret panel
			JPanel caretPanel = new JPanel();
			caretPanel.setBorder(new TitledBorder("Caret and Selection"));
			caretPanel.setLayout(new BoxLayout(caretPanel, BoxLayout.Y_AXIS));
			caretAndSelectionPanel.add(caretPanel);
			//= info grid
			JPanel gridPanel = new JPanel();
			gridPanel.setLayout(new PaddedGridLayout(2, 6, 2));
			caretPanel.add(gridPanel);
			// Captions and value labels are added alternately, so each value sits next to its
			// caption; a new row needs both, added in this order.
			gridPanel.add(new JLabel("Char Count:"));
			charCountLabel = new JLabel();
			gridPanel.add(charCountLabel);
			gridPanel.add(new JLabel("Caret Position:"));
			caretPositionLabel = new JLabel();
			gridPanel.add(caretPositionLabel);
			gridPanel.add(new JLabel("Selection Start:"));
			selectionStartLabel = new JLabel();
			gridPanel.add(selectionStartLabel);
			gridPanel.add(new JLabel("Selection End:"));
			selectionEndLabel = new JLabel();
			gridPanel.add(selectionEndLabel);

			//= selected text
			JPanel textPanel = new JPanel();
			// Inside this method the local name textPanel refers to this nested panel for the
			// selected text, not to the outer class's field of the same name.
			textPanel.setLayout(new BorderLayout());
			textPanel.setBorder(new EmptyBorder(2, 0, 0, 0));
			caretPanel.add(textPanel);
			textPanel.add(new JLabel("Selected Text:"), BorderLayout.NORTH);
			JScrollPane spane = new JScrollPane();
			// Horizontal scrolling is off and line wrap is on, so a long selection wraps within 32
			// columns and scrolls only vertically.
			spane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			textPanel.add(spane, BorderLayout.CENTER);
			selectedTextArea = new JTextArea();
			selectedTextArea.setColumns(32);
			selectedTextArea.setRows(4);
			selectedTextArea.setLineWrap(true);
			selectedTextArea.setEditable(false);
			spane.setViewportView(selectedTextArea);

			//== index at position panel
			JPanel indexPanel = new JPanel();
			indexPanel.setBorder(new TitledBorder("Index At Point"));
			indexPanel.setLayout(new BorderLayout());
			caretAndSelectionPanel.add(indexPanel);
			JPanel indexInfoPanel = new JPanel();
			indexInfoPanel.setLayout(new BorderLayout());
			indexPanel.add(indexInfoPanel, BorderLayout.NORTH);
			indexAtPointLabel = new JLabel();
			indexInfoPanel.add(indexAtPointLabel, BorderLayout.NORTH);
			// Ticking this box makes currentIndex use the pointer index instead of the caret,
			// which changes the bounds, attributes and at/before/after text shown.
			useCurrentIndexBox = new JCheckBox("Use as current index");
			indexInfoPanel.add(useCurrentIndexBox, BorderLayout.SOUTH);

			//== character bounds panel
			JPanel charBoundsPanel = new JPanel();
			charBoundsPanel.setBorder(new TitledBorder("Character Bounds"));
			charBoundsPanel.setLayout(new BorderLayout());
			caretAndSelectionPanel.add(charBoundsPanel);
			JPanel boundsInfoPanel = new JPanel();
			boundsInfoPanel.setLayout(new BorderLayout());
			charBoundsPanel.add(boundsInfoPanel, BorderLayout.NORTH);
			characterBoundsLabel = new JLabel();
			boundsInfoPanel.add(characterBoundsLabel, BorderLayout.NORTH);

			//== character attributes panel
			JPanel attriPanel = new JPanel();
			attriPanel.setBorder(new TitledBorder("Character Attributes"));
			attriPanel.setLayout(new BorderLayout());
			caretAndSelectionPanel.add(attriPanel);
			characterAttributesArea = new JTextArea();
			characterAttributesArea.setRows(3);
			characterAttributesArea.setLineWrap(true);
			characterAttributesArea.setEditable(false);
			attriPanel.add(new JScrollPane(characterAttributesArea), BorderLayout.CENTER);

			//== text panel
			JPanel allTextPanel = new JPanel();
			allTextPanel.setLayout(new BorderLayout());
			allTextPanel.setBorder(new TitledBorder("Text"));
			westPanel.add(allTextPanel);
			JPanel textInfoPanel = new JPanel();
			textInfoPanel.setLayout(new BoxLayout(textInfoPanel, BoxLayout.Y_AXIS));
			allTextPanel.add(textInfoPanel, BorderLayout.NORTH);
			//== get text at current index
			atCurrentIndexInfo = new TextInfo("At Current Index");
			textInfoPanel.add(atCurrentIndexInfo);
			//== get text before current index
			beforeCurrentIndexInfo = new TextInfo("Before Current Index");
			textInfoPanel.add(beforeCurrentIndexInfo);
			//== get text after current index
			afterCurrentIndexInfo = new TextInfo("After Current Index");
			textInfoPanel.add(afterCurrentIndexInfo);
			return basePanel;
		}

		public void update()
		{
			// update label
			charCountLabel.setText(getCharCountText());
			// Every value is rebuilt from the cached AccessibleText in one pass, and with nothing
			// cached each getter returns its "0" or empty default. Each of the nine text calls,
			// plus the bounds and attributes, computes currentIndex again.
			caretPositionLabel.setText(getCaretPositionText());
			selectionStartLabel.setText(getSelectionStartText());
			selectionEndLabel.setText(getSelectionEndText());
			selectedTextArea.setText(getSelectedText());
			indexAtPointLabel.setText(getIndexAtPointText());
			characterBoundsLabel.setText(getCharacterBoundsText());
			characterAttributesArea.setText(getCharacterAttributesText());
			// update text panels
			atCurrentIndexInfo.charField.setText(getAtIndexText(AccessibleText.CHARACTER));
			atCurrentIndexInfo.wordField.setText(getAtIndexText(AccessibleText.WORD));
			atCurrentIndexInfo.sentenceArea.setText(getAtIndexText(AccessibleText.SENTENCE));
			beforeCurrentIndexInfo.charField.setText(getBeforeIndexText(AccessibleText.CHARACTER));
			beforeCurrentIndexInfo.wordField.setText(getBeforeIndexText(AccessibleText.WORD));
			beforeCurrentIndexInfo.sentenceArea.setText(getBeforeIndexText(AccessibleText.SENTENCE));
			afterCurrentIndexInfo.charField.setText(getAfterIndexText(AccessibleText.CHARACTER));
			afterCurrentIndexInfo.wordField.setText(getAfterIndexText(AccessibleText.WORD));
			afterCurrentIndexInfo.sentenceArea.setText(getAfterIndexText(AccessibleText.SENTENCE));
		}

		private String getCharCountText()
		{
			// Each numeric getter falls back to "0" without accessible text, so a detached panel
			// shows zeros rather than blanks.
			if (accessibleText != null)
			{
				return "" + accessibleText.getCharCount();
			}
			return "0";
		}

		private String getCaretPositionText()
		{
			if (accessibleText != null)
			{
				return "" + accessibleText.getCaretPosition();
			}
			return "0";
		}

		private String getSelectionStartText()
		{
			if (accessibleText != null)
			{
				return "" + accessibleText.getSelectionStart();
			}
			return "0";
		}

		private String getSelectionEndText()
		{
			if (accessibleText != null)
			{
				return "" + accessibleText.getSelectionEnd();
			}
			return "0";
		}

		private String getSelectedText()
		{
			if (accessibleText != null)
			{
				return accessibleText.getSelectedText();
			}
			return "";
		}

		private String getIndexAtPointText()
		{
			if (pointerLocation != null && accessibleText != null)
			{
				// infoBuffer is shared by this getter and the bounds and attributes getters. Each
				// clears it with setLength(0) and returns a new String, so the calls in update can
				// run one after another without mixing text. A pointer at (12, 5) over character 3
				// gives "X = 12, Y = 5, Index = 3".
				infoBuffer.setLength(0);
				infoBuffer.append("X = ");
				infoBuffer.append(pointerLocation.x);
				infoBuffer.append(", Y = ");
				infoBuffer.append(pointerLocation.y);
				infoBuffer.append(", Index = ");
				// The index is computed again from the stored point rather than read from
				// indexAtPoint, so it uses the current text even when update was triggered by a
				// property change instead of by motion.
				infoBuffer.append(accessibleText.getIndexAtPoint(pointerLocation));
				return infoBuffer.toString();
			}
			return "";
		}

		private String getCharacterBoundsText()
		{
			if (accessibleText != null)
			{
				Rectangle rect = accessibleText.getCharacterBounds(currentIndex());
				// A null rectangle leaves the label empty rather than showing stale bounds.
				if (rect != null)
				{
					infoBuffer.setLength(0);
					infoBuffer.append("X: " + rect.x + ", Y: " + rect.y + ", Width: " + rect.width + ", Height: " + rect.height);
					return infoBuffer.toString();
				}

			}
			return "";
		}

		private String getCharacterAttributesText()
		{
			if (accessibleText != null)
			{
				// The buffer is cleared before the null check, so a null attribute set yields ""
				// instead of text left over from an earlier getter.
				infoBuffer.setLength(0);
				AttributeSet attrs = accessibleText.getCharacterAttribute(currentIndex());
				if (attrs != null)
				{
					Enumeration e = attrs.getAttributeNames();
					while (e.hasMoreElements())
					{
						Object name = e.nextElement();
						infoBuffer.append(name.toString() + "=" + attrs.getAttribute(name));
						// The separator is written only when another name follows, so the
						// attributes bold=true and size=12 become "bold=true, size=12" with no
						// trailing comma.
						if (e.hasMoreElements())
							infoBuffer.append(", ");
					}
				}
				return infoBuffer.toString();
			}
			return "";
		}

		/**
		 * text at the current index
		 * 
		 * @param part the AccessibleText part (character, word or sentence)
		 * @return the text, or an empty string without accessible text
		 */
		private String getAtIndexText(int part)
		{
			if (accessibleText != null)
			{
				return accessibleText.getAtIndex(part, currentIndex());
			}
			return "";
		}

		private String getBeforeIndexText(int part)
		{
			if (accessibleText != null)
			{
				// Works like getAtIndexText but asks for the character, word or sentence that
				// precedes the current index.
				return accessibleText.getBeforeIndex(part, currentIndex());
			}
			return "";
		}

		private String getAfterIndexText(int part)
		{
			if (accessibleText != null)
			{
				// Works like getAtIndexText but asks for the character, word or sentence that
				// follows the current index.
				return accessibleText.getAfterIndex(part, currentIndex());
			}
			return "";
		}

		private class TextInfo extends JPanel
		{
			public JTextField	charField;
			public JTextField	wordField;
			public JTextArea	sentenceArea;

			public TextInfo(String title)
			{
				// The box has three rows for one index position: a narrow character field, a word
				// field beside it, and a wrapped sentence area below. Its fields are public so
				// TextPanel.update can write to them directly, and the character field keeps its
				// initial text until that update first runs.
				super();
				// panel is built with BoxLayout along Y axis
				setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
				// border
				setBorder(new TitledBorder(title));
				JPanel infoPanel = new JPanel();
				infoPanel.setLayout(new BorderLayout(4, 4));
				add(infoPanel);
				JPanel p1 = new JPanel();
				p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
				infoPanel.add(p1, BorderLayout.WEST);
				p1.add(new JLabel("Char:"));
				charField = new JTextField("R");
				charField.setColumns(2);
				charField.setEditable(false);
				p1.add(charField);
				JPanel p2 = new JPanel();
				p2.setLayout(new BorderLayout());
				infoPanel.add(p2, BorderLayout.CENTER);
				p2.add(new JLabel("Word:"), BorderLayout.WEST);
				wordField = new JTextField();
				wordField.setColumns(20);
				wordField.setEditable(false);
				p2.add(wordField, BorderLayout.CENTER);
				JPanel p3 = new JPanel();
				p3.setLayout(new BorderLayout());
				add(p3);
				p3.add(new JLabel("Sentence:"), BorderLayout.NORTH);
				JScrollPane spane = new JScrollPane();
				spane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				p3.add(spane, BorderLayout.CENTER);
				sentenceArea = new JTextArea();
				sentenceArea.setRows(4);
				sentenceArea.setLineWrap(true);
				sentenceArea.setEditable(false);
				sentenceArea.setEditable(false);
				spane.setViewportView(sentenceArea);
			}
		}
	}

	//===============================================
	//== inner class EditableTextPanel
	//===============================================
	/**
	 * Panel for editable text
	 * 
	 */
	private class EditableTextPanel extends BasePanel
	{
		public EditableTextPanel()
		{
			// This class inherits BasePanel's empty inner panel and no-op update, so the tab shows
			// nothing and refreshes leave it unchanged.
			super();
		}
	}

	//===============================================
	//== inner class PropertyEventPanel 
	//===============================================
	private class PropertyEventPanel extends BasePanel
	{
		//== component and events ==================================================
		//= event output area
		private JTextArea	eventArea	= null;

		//== method constructor ====================================================
		/**
		 * Constructor for property event panel.
		 */
		public PropertyEventPanel()
		{
			super();
			// These lines replace the layout and margin border that BasePanel's constructor set,
			// giving the log its "Events" title and placing it at the center.
			setLayout(new BorderLayout());
			setBorder(new TitledBorder("Events"));
			eventArea = new JTextArea();
			// Five rows set the log's preferred height at the bottom of the main panel; only
			// PropertyChangeHandler appends to it.
			eventArea.setRows(5);
			add(new JScrollPane(eventArea), BorderLayout.CENTER);
		}
	}
}
