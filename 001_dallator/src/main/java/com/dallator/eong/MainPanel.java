/*
 * Builds and runs the editing surface. The constructor chooses between a scroll pane and an
 * auto-resize layout that grows the editor to the document height and reports the size to the page
 * script. It also wires the XML component to its editor kit and, below licence level 3, shows a
 * countdown label. init must follow construction to build the action pool and key bindings.
 * setSourceViewEnabled shows or hides a source view, either under the WYSIWYG view in a split pane
 * or, in auto-resize mode, in its own dialog. Focus listeners refresh the source from the document
 * when the source text gains focus, and parse edited source back when the XML component gains
 * focus. close releases the parts and nulls the fields.
 */
package com.dallator.eong;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.edf.baseeditor.markers.MarkerInserter;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.sourceview.SourceView;
import com.dallator.edf.sourceview.XMLSourceView;
import com.dallator.eong.actions.ActionPool;
import com.dallator.eong.actions.KeyBinder;
import com.dallator.eong.dialog.ExceptionDialog;
import com.dallator.eong.dialog.InfoDialog;
import com.dallator.eong.modules.VersioTrackModule;
import com.dallator.eong.util.EditorUtilities;
import com.dallator.sourceview.SourceViewToolBar;
import com.dallator.sourceview.XMLSourceViewExt;
import com.dallator.util.StringToolkit;
import com.dallator.util.action.DefaultAction;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.swing.SwingToolkit;
import com.dallator.xml.core.model.dom.undo.DocumentState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * MainPanel holds the content of the editor: the WYSIWYG view and the optional source view.
 */
public class MainPanel extends JPanel {

    /**
     * Action key associated with the information dialog.
     */
    public static final String informationDialogKey = "information-dialog";

    /**
     * Action key associated with the toggle souce view action.
     */
    public static final String toggleSourceViewKey = "toggle-source-view";

    /**
     * Associated Editor.
     */
    private Editor editor;

    /**
     * Splitpane, shared between WYSIWYG and source display.
     */
    private JSplitPane splitPane;

    /**
     * ToolBar for source view display
     */
    private SourceViewToolBar sourceViewToolbar = null;

    /**
     * scroll pane for WYSIWYG display
     */
    private JScrollPane scrollPane;

    /**
     * Component containing the xmlComponent view.
     */
    private JXMLComponentExt xmlComponent;

    /**
     * EditorKit for the xmlComponent.
     */
    private XHTMLEditorKitExt editorKit;

    /**
     * The whole source view, contained in splitpane or source dialog.
     */
    private XMLSourceView sourceView;

    /**
     * Set to true if source view is active.
     */
    private boolean sourceViewEnabled;

    /**
     * Reference to the toggle source view action.
     */
    private ToggleSourceViewAction toggleSourceViewAction;

    /**
     * Source view dialog extension.
     */
    private SourceDialog sourceDialog = null;

    /**
     * the last document state in the xmlComponent.
     */
    private DocumentState lastDocumentState = null;

    /**
     * focusTarget.
     */
    private JComponent focusTarget;

    /**
     * The location of the selected splitpane divider in 0-1-range.
     */
    private double dividerRelation = 0.5;

    /**
     * Action pool for all actions in editor.
     */
    private ActionPool actionPool = null;

    /**
     * Listener on the document.
     */
    private DocumentLoadListener documentLoadListener = null;

    /**
     * The keybinder manages the keystrokes.
     */
    private KeyBinder keyBinder = null;

    /**
     * The demo label
     */
    private JLabel demoLabel = null;

    /**
     * Constructs the component.
     */
    public MainPanel(Editor editor) {

        this.editor = editor;
        EditorConfiguration editorConfig = editor.getEditorConfiguration();

        if (!editorConfig.isAutoResize()) {
            this.setLayout(new BorderLayout());
            // The minimum size of zero lets a split pane later shrink this scroll pane fully, and
            // the vertical bar is always shown.
            scrollPane = new JScrollPane();
            scrollPane.setMinimumSize(new Dimension(0, 0));
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            this.add(scrollPane, BorderLayout.CENTER);
        } else {
            // In auto-resize mode the layout reads child 0, so the XML component must be the first
            // child added.
            this.setLayout(new EditorLayoutManager());
        }

        xmlComponent = new JXMLComponentExt(editor);
        xmlComponent.setShowContainerGrid(editorConfig.isShowContainerGrid());
        xmlComponent.setShowTableGrid(editorConfig.isShowTableGrid());
        xmlComponent.setShowMarkers(editorConfig.isShowMarkers());
        xmlComponent.setshowSemanticElements(editorConfig.isShowSemanticElements());
        xmlComponent.setPageMode(editorConfig.getPageSides());
        EditorUtilities.applyResolution(xmlComponent);
        // When the WYSIWYG view regains focus, any unparsed source edits are applied to the
        // document first.
        xmlComponent.addFocusListener(new SourceViewParseListener());
        xmlComponent.setZoomMode(editorConfig.getZoomMode());
        xmlComponent.setContinuousLayout(true);

        if (!editorConfig.isAutoResize()) {
            scrollPane.setViewportView(xmlComponent);
        } else {
            // EditorLayoutManager ignores the CENTER constraint; only the child index matters.
            this.add(xmlComponent, BorderLayout.CENTER);
        }

        editorKit = new XHTMLEditorKitExt(editor);
        xmlComponent.getCommentListStyleRange().setUserAgentStyleSheet(xmlComponent.getBubbleManager().getUserAgentStyleSheet());

        xmlComponent.setEditorKit(editorKit);

        // The load handler is only wired here if it is configured at start;
        // addDocumentLoadListener can add it later.
        if (editor.getEditorConfiguration().getProperty("ONDOCUMENTLOADED") != null) {
            addDocumentLoadListener();
        }
        // No focus is requested during construction, but the focus tracker is installed on the XML
        // component.
        this.setFocusTarget(xmlComponent, false);

        // any other license level runs in demo mode
        if (editor.getEditorConfiguration().getLicense().getLevel() != 3) {
            // Every licence level other than 3 gets this label and the configuration's timer.
            demoLabel = new JLabel("Demo mode: For Testing Purposes only. Editor will shut down in 300 seconds.");
            demoLabel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 1, Color.GRAY));
            demoLabel.setBackground(Color.LIGHT_GRAY);
            demoLabel.setHorizontalAlignment(SwingConstants.CENTER);
            this.add(demoLabel, BorderLayout.SOUTH);
            Timer timer = new Timer();
            // The task starts at once and repeats every 1000 ms. Because of the postfix decrement,
            // the first run shows 300, and the run that shows 0 leaves secondsLeft at -1 and
            // cancels the timer. That makes 301 updates in total. The task only changes the label
            // text.
            timer.scheduleAtFixedRate(new TimerTask() {

                int secondsLeft = 300;

                @Override
                public void run() {
                    demoLabel.setText("Demo mode: For Testing Purposes only. Editor will shut down in "
                            + secondsLeft-- + " seconds.");
                    if (secondsLeft < 0) {
                        timer.cancel();
                    }
                }
            }, 0, 1000);
            editor.getEditorConfiguration().getTimer().start();
        }
    }

    /**
     * Initializes the action pool and the key bindings.
     */
    public void init() {

        EditorConfiguration editorConfig = editor.getEditorConfiguration();

        // The pool needs the editor kit made in the constructor, which is why init must come after
        // construction.
        actionPool = new ActionPool(editor, editorKit);
        actionPool.initialize();

        // Without an available source view the toggle action stays null, so
        // getToggleSourceViewAction returns null.
        if (editorConfig.isSourceViewAvailable()) {
            toggleSourceViewAction = new ToggleSourceViewAction();
        }
        InformationDialogAction infoAction = new InformationDialogAction(editor.getLocaleCodeFromString("L_SYSTEM_INFO_BUTTON"));
        actionPool.registerAction(informationDialogKey, infoAction);

        if (editorConfig.isSourceViewAvailable()) {
            actionPool.registerAction(toggleSourceViewKey, toggleSourceViewAction);
        }
        keyBinder = new KeyBinder(this, editor);
        // With WHEN_IN_FOCUSED_WINDOW, the bindings fire while any component in the window holds
        // focus.
        keyBinder.setLevel(JComponent.WHEN_IN_FOCUSED_WINDOW);
        keyBinder.bind(informationDialogKey, infoAction);
        if (editorConfig.isSourceViewAvailable()) {
            keyBinder.bind(toggleSourceViewKey,
                    toggleSourceViewAction);
        }

    }

    /**
     * Calls all the close() methods for the components
     */
    public void close() {

        // Release the source view.
        if (sourceView != null) sourceView.release();

        if (editor.getBreadCrumbHandler() != null) {
            editor.getBreadCrumbHandler().release();
        }

        // Close the document listener.
        if (documentLoadListener != null) {
            // The listener is removed under the same "document" property it was added with.
            editorKit.removePropertyChangeListener(
                    "document", documentLoadListener);
            documentLoadListener = null;
        }

        // Close the xmlComponent.
        if (xmlComponent != null) {

            // The order is: close the component, dispose the actions, close the kit, then detach
            // the kit from the component.
            xmlComponent.close();
            if (actionPool != null) {
                actionPool.dispose();
                actionPool = null;
            }

            editorKit.close();

            xmlComponent.setEditorKit(null);
        }
        // After close every getter for these parts returns null, so the panel cannot be reused.
        splitPane = null;
        scrollPane = null;
        xmlComponent = null;
        editorKit = null;
        sourceView = null;
        // In dialog mode, the open source dialog is disposed as well.
        if (sourceDialog != null) sourceDialog.dispose();
        sourceDialog = null;
        lastDocumentState = null;
        toggleSourceViewAction = null;

    }

    /**
     * Returns the frame where this component belongs to.
     *
     * @param c the specified component
     * @return the frame containing the specified component
     */
    public Frame getFrame(Component c) {

        // The method climbs one parent per call. The component must sit inside a Frame; otherwise
        // the climb reaches a null parent and throws.
        final Container parent = c.getParent();
        if (parent instanceof Frame) {
            return (Frame) parent;
        } else {
            return getFrame(parent);
        }
    }

    /**
     * Registers the listener that calls the ONDOCUMENTLOADED handler, unless it is registered:
     * also when the page registers the handler after the start.
     */
    void addDocumentLoadListener() {
        // Repeated calls add the listener only once.
        if (documentLoadListener == null) {
            documentLoadListener = new DocumentLoadListener();
            editorKit.addPropertyChangeListener("document", documentLoadListener);
        }
    }

    /**
     * A listener for document property changes.
     */
    private class DocumentLoadListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {

            // Only a non-null new document triggers the handler, so clearing the document does
            // not.
            if (evt.getNewValue() != null) {
                String method = editor.getEditorConfiguration().getProperty("ONDOCUMENTLOADED");
                if (method != null) {
                    final Object[] args = new Object[]{method};
                    // The page's callEventHandler receives the configured handler name as its only
                    // argument.
                    editor.getJavaScriptManager().call(editor.getJSObjectName() + ".callEventHandler", args);
                }
            }
        }
    }

    /**
     * Enables/disables source mode.
     *
     * @param enabled true to enable source mode
     */
    public void setSourceViewEnabled(boolean enabled) {

        // avoid unnecessary switches
        if (enabled == sourceViewEnabled) return;

        // The flag is set before building, so every path below reads the new state.
        sourceViewEnabled = enabled;

        try {
            // Focus goes to the XML component unless the source text area is created below.
            JComponent focusTargetTmp = getXMLComponent();
            if (!editor.getEditorConfiguration().isAutoResize()) {
                if (sourceViewEnabled) {

                    // The scroll pane moves from the panel into the top of the split pane.
                    this.remove(scrollPane);
                    // show source view
                    splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
                    splitPane.setContinuousLayout(true);
                    splitPane.setDividerLocation(0.5);
                    // A resize weight of 0.5 gives extra space equally to both halves.
                    splitPane.setResizeWeight(0.5);
                    // The listener keeps dividerRelation in step as the user drags the divider.
                    splitPane.addPropertyChangeListener(
                            JSplitPane.DIVIDER_LOCATION_PROPERTY, new DividerListener());
                    splitPane.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 1, Color.LIGHT_GRAY));

                    this.add(splitPane, BorderLayout.CENTER);
                    splitPane.setTopComponent(scrollPane);

                    sourceViewToolbar = new SourceViewToolBar(editor, splitPane);

                    sourceView = new XMLSourceViewExt(editor);

                    sourceView.setMinimumSize(new Dimension(0, 0));

                    // changing background- and foreground-color of source view if defined
                    try {
                        // The colours are parsed as hex RGB, so "FFFFFF" gives 16777215, which is
                        // white. Any parse failure leaves the default colours. If the background
                        // fails, the foreground is not tried either.
                        sourceView.setBackground(
                                new Color(Integer.parseInt(getEditor().getEditorConfiguration().getBackgroundColorHex(), 16)));
                        sourceView.setForeground(
                                new Color(Integer.parseInt(getEditor().getEditorConfiguration().getForegroundColorHex(), 16)));
                    } catch (Exception e) {
                    }

                    // get font for source view
                    Font font = (Font) getXMLComponent().getViewRoot().getFontMatcher().
                            getFontAttributes(getEditor().getEditorConfiguration().getFontFamily(),
                            getEditor().getEditorConfiguration().getSourceFontSize(),
                            false, false, false, false, 0).get(TextAttribute.FONT);
                    // The font uses the configured family and source font size, with every style
                    // flag false.
                    sourceView.setFont(font);

                    JPanel panel = new JPanel(new BorderLayout());
                    panel.setMinimumSize(new Dimension(0, 0));
                    panel.add(sourceView, BorderLayout.CENTER);
                    panel.add(sourceViewToolbar, BorderLayout.SOUTH);
                    splitPane.setBottomComponent(panel);

                    // Resetting the state makes the first focus on the text area count as a
                    // change, which fills the source view.
                    lastDocumentState = null;
                    focusTargetTmp = sourceView.getTextArea();
                    focusTargetTmp.addFocusListener(new SourceViewFocusListener());
                } else {
                    // reload the xml document
                    if (sourceView != null && sourceView.hasChanged()) {
                        // Unparsed source edits are written back to the document before the view
                        // is removed.
                        parseSourceView();
                    }
                    // Both halves are emptied before the split pane is dropped, and then the
                    // scroll pane returns to CENTER.
                    splitPane.setTopComponent(null);
                    splitPane.setBottomComponent(null);
                    remove(splitPane);
                    splitPane = null;
                    sourceView = null;

                    this.add(scrollPane, BorderLayout.CENTER);
                }
                // The panel's children changed, so the layout is redone and the panel repainted.
                revalidate();
                repaint();
            } else {
                // The source view is shown in its own dialog
                if (sourceViewEnabled) {
                    Dimension d = new Dimension(
                            editor.getEditorConfiguration().getEditorWidth(),
                            editor.getEditorConfiguration().getEditorHeight());
                    sourceViewToolbar = new SourceViewToolBar(editor, null);
                    sourceView = new XMLSourceViewExt(editor);
                    sourceView.setMinimumSize(d);
                    // The SourceDialog constructor adds sourceView to its content pane, so
                    // sourceView must be assigned before this line.
                    sourceDialog = new SourceDialog(editor);
                    sourceDialog.setVisible(true);
                    sourceDialog.add(sourceViewToolbar, BorderLayout.SOUTH);
                    lastDocumentState = null;
                    focusTargetTmp = sourceView.getTextArea();
                    focusTargetTmp.addFocusListener(new SourceViewFocusListener());
                } else {
                    // The flag was already set to false above. Setting it back to true means a
                    // cancelled close leaves the view counted as open; only the yes and no paths
                    // of closeSourceView set it to false.
                    sourceViewEnabled = true;
                    closeSourceView();
                }
            }
            // Focus moves to the source text area when the view was shown, otherwise to the XML
            // component.
            this.setFocusTarget(focusTargetTmp, true);
        } catch (Exception e) {
            // Failures are only printed; the method returns normally.
            e.printStackTrace();
        }
    }

    /**
     * Sets the relation of the splitpane divider (0-1-range)
     *
     * @param relation double value between 0 and 1 (0 for top and 1 for bottom)
     */
    public void setDividerRelation(double relation) {
        this.dividerRelation = relation;
    }

    /**
     * retrieve the VersioTrackModule
     *
     * @return the VersioTrackModule
     */
    public VersioTrackModule getVersioTrackModule() {
        return editor.getVersioTrackModule();
    }

    /**
     * Gets the relation of the splitpane divider (0-1-range)
     *
     * @return double value between 0 and 1 (0 for top and 1 for bottom)
     */
    public double getDividerRelation() {
        return dividerRelation;
    }

    /**
     * Get key binder
     *
     * @return KeyBinder
     */
    public KeyBinder getKeyBinder() {
        return keyBinder;
    }

    /**
     * Get the splitPane
     *
     * @return JSplitPane
     */
    public JSplitPane getSplitPane() {
        return splitPane;
    }

    /**
     * @return the toolbar of the source view
     */
    public SourceViewToolBar getSourceviewToolbar() {
        return sourceViewToolbar;
    }

    /**
     * Listener that receives notification about splitpane-divider change.
     * (used to set the dividerRelation in mainpanel)
     */
    private class DividerListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {

            // The new divider location in pixels is divided by the split pane's extent along the
            // split. For example, a divider at 300 in a 600-pixel-high vertical split gives 0.5.
            double dividerRelation = 0;
            int heightSplitPane = splitPane.getHeight();
            int widthSplitPane = splitPane.getWidth();

            if (splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT) {
                dividerRelation = Double.parseDouble(evt.getNewValue().toString()) / heightSplitPane;
            } else {
                dividerRelation = Double.parseDouble(evt.getNewValue().toString()) / widthSplitPane;
            }
            setDividerRelation(dividerRelation);
        }
    }

    /**
     * When source edit area gains focus, synchronize content of XHTML document and text content
     * of text area.
     */
    private class SourceViewFocusListener implements FocusListener {

        public SourceViewFocusListener() {
        }

        private boolean documentStateChanged() {

            // States are compared by identity. A different state object counts as a change and is
            // stored, so focus gains without a new state skip the resync.
            DocumentState newState = xmlComponent.getDocument().getUndoableEditManager().getCurrentDocumentState();
            if (lastDocumentState != newState) {
                lastDocumentState = newState;
                return true;
            }
            return false;
        }

        @Override
        public void focusGained(FocusEvent e) {

            if (documentStateChanged()) {
                syncSourceViewCaret();
                // Focus is requested again on the component after the source view has been
                // refilled.
                e.getComponent().requestFocus();
            }
        }

        @Override
        public void focusLost(FocusEvent e) {
        }
    }

    /**
     * Ensure that the caret of the source view corresponds to the caret position in
     * the xml document.
     */
    void syncSourceViewCaret() {

        Caret caret = getXMLComponent().getCaret();
        BoundaryPoint syncPoint = null;
        // The sync point is the caret dot, otherwise the end of the selection, otherwise null.
        if (caret.hasDot()) {
            syncPoint = caret.getDot();
        } else if (caret.hasSelection()) {
            syncPoint = caret.getSelection().getEndBoundaryPoint();
        }
        MarkerInserter markerInserter = new MarkerInserter(syncPoint);

        // The document is serialized with a marker at the sync point, and the marker's index is
        // read back after serialization.
        String source = editor.getDocumentManager().serializeWithMarker(markerInserter);
        SourceView view = getSourceView();
        view.init(StringToolkit.convertLF(source, StringToolkit.STRING_NEW_LINE));

        final int markerIndex = markerInserter.getMarkerIndex();
        // The caret moves only when the marker falls inside the text. For example, an index of 120
        // in 500 characters moves the caret there, while an index of -1 leaves it where it is.
        if (markerIndex >= 0 && markerIndex < view.getText().length()) {
            view.setCaretPosition(markerIndex);
            AWTToolkit.requestFocusLater(view);
        }
    }

    /**
     * Parse the XML source view content.
     */
    public void parseSourceView() {

        CSSStyleSheetListImpl userStylesheetList = getEditorKit().getStyledDocument().getUserStylesheets();

        // The user style sheets are copied to a separate list before the source is parsed, then
        // re-added afterwards, so they survive the reload from source.
        CSSStyleSheetListImpl userStylesheetsSave = new CSSStyleSheetListImpl();
        for (int i = 0; i < userStylesheetList.getLength(); i++) {
            userStylesheetsSave.add((CSSStyleSheetImpl) userStylesheetList.getItem(i));
        }

        getEditor().getDocumentManager().updateFromSource(sourceView.getText(),
                sourceView.getCaretPosition(), getEditor().getEditorConfiguration().getDocumentMode());
        // Marking the view unchanged makes hasChanged false, so the focus listeners do not parse
        // the same text again.
        sourceView.markAsUnchanged();

        for (int i = 0; i < userStylesheetsSave.getLength(); i++) {
            CSSStyleSheetImpl sheet = (CSSStyleSheetImpl) userStylesheetsSave.getItem(i);
            getEditorKit().getStyledDocument().addUserStyleSheet(sheet);
        }
    }

    /**
     * Shows the system information dialog.
     */
    private class InformationDialogAction extends DefaultAction {

        /**
         * Constructs the action.
         *
         * @param name the human readable name to be displayed
         */
        public InformationDialogAction(String name) {
            super(name);
            setAccelerator(SwingToolkit.getKeyStroke(
                    KeyEvent.VK_I, true, false, true));
        }

        /**
         * Opens the information dialog.
         *
         * @param e the action event
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            new InfoDialog(editor, true, false).setVisible(true);
        }
    }

    /**
     * A dialog for viewing the source.
     */
    public class SourceDialog extends JDialog {

        public SourceDialog(Editor parent) {
            super();

            // The dialog is non-modal so the editor stays usable. DO_NOTHING_ON_CLOSE routes every
            // close through closeSourceView, which can ask the user and be cancelled.
            this.setModal(false);
            setTitle(parent.getLocaleCodeFromString("L_TOGGLE_SOURCE_VIEW"));
            setResizable(true);
            setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent event) {
                    closeSourceView();
                }
            });
            setSize(new Dimension(
                    parent.getEditorConfiguration().getEditorWidth(),
                    parent.getEditorConfiguration().getEditorHeight()));


            // This uses the sourceView field as it stands, so the caller must create the view
            // first.
            getContentPane().add(sourceView);
        }
    }

    /**
     * Handle a closing of this dialog.
     */
    private void closeSourceView() {

        // Without changes the result stays NO_OPTION, so the dialog closes without asking.
        int result = JOptionPane.NO_OPTION;
        if (sourceView != null && sourceView.hasChanged()) {
            final Object[] options =
                    new Object[]{
                        editor.getLocaleCodeFromString("L_YES_BUTTON"),
                        editor.getLocaleCodeFromString("L_NO_BUTTON"),
                        editor.getLocaleCodeFromString("L_CANCEL_BUTTON")};
            result =
                    JOptionPane.showOptionDialog(sourceDialog,
                            editor.getLocaleCodeFromString("L_TOGGLE_SOURCE_VIEW_CONFIRM_CLOSE"),
                            "Sample Editor",
                            JOptionPane.YES_NO_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            null,
                            options,
                            options[2]);
        }
        // YES parses and then falls through into the NO path. Cancel, or dismissing the prompt,
        // reaches default and keeps the dialog open.
        switch (result) {
            case JOptionPane.YES_OPTION:
                // Parse new code and then close.
                parseSourceView();
            case JOptionPane.NO_OPTION:
                // Close without parse.
                sourceViewEnabled = false;
                // This path assumes the dialog exists, which holds when the source view was opened
                // in dialog mode.
                sourceDialog.setVisible(false);
                sourceDialog.dispose();
                sourceDialog = null;
                sourceView = null;
                break;
            default:
            // Do nothing
        }
    }

    /**
     * Retrieves the ActionPool for this particular Editor window.
     *
     * @return ActionPool
     */
    public ActionPool getActionPool() {
        return actionPool;
    }

    /**
     * Finds out wheter the source view is enabled.
     *
     * @return true if enabled
     */
    public boolean isSourceViewEnabled() {
        return sourceViewEnabled;
    }

    /**
     * Gets the associated source view.
     *
     * @return the source view component
     */
    public SourceView getSourceView() {
        return sourceView;
    }

    /**
     * Retrieves the ToggleSourceViewAction associated with this panel.
     *
     * @return the toggle source view action
     */
    public Action getToggleSourceViewAction() {
        return toggleSourceViewAction;
    }

    /**
     * Handle switching the sourceview.
     */
    private class ToggleSourceViewAction extends DefaultAction {

        /**
         * Constructor.
         */
        public ToggleSourceViewAction() {
            super("Toggle Source View");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Each invocation flips the current source view state.
            setSourceViewEnabled(!isSourceViewEnabled());
        }
    }

    public void setFocusTarget(JComponent comp, boolean requestFocus) {

        focusTarget = comp;
        if (requestFocus && null != comp) {
            comp.requestFocus();
        }
        // The null check above only guards requestFocus. The comp argument must not be null,
        // because its listeners are read here.
        FocusListener[] listeners = comp.getFocusListeners();
        // The tracker is installed at most once per component.
        for (int i = 0; i < listeners.length; i++) {
            if (listeners[i] instanceof FocusTargetTracker) {
                return;
            }
        }
        comp.addFocusListener(new FocusTargetTracker());
    }

    public JComponent getFocusTarget() {
        return focusTarget;
    }

    private class FocusTargetTracker implements FocusListener {

        @Override
        public void focusGained(FocusEvent e) {
            if (e.getComponent() instanceof JComponent) {
                // The component gaining focus becomes the focus target.
                setFocusTarget((JComponent) e.getComponent(), false);
            }
        }

        @Override
        public void focusLost(FocusEvent e) {
            if (e.getOppositeComponent() instanceof JComponent) {
                // On focus loss, the component receiving focus is recorded, and it also gets a
                // tracker, so tracking spreads to every component that focus moves to.
                setFocusTarget((JComponent) e.getOppositeComponent(), false);
            }
        }
    }

    /**
     * Retrieves the Editor.
     *
     * @return the editor
     */
    public Editor getEditor() {
        return editor;
    }

    /**
     * Prints the error and shows it in an exception dialog.
     *
     * @param t the error to show
     * @param method the text passed to the dialog
     */
    public void showErrorDialog(Throwable t, String method) {
        // The trace is printed before the dialog is shown.
        t.printStackTrace();
        ExceptionDialog exceptionDialog = new ExceptionDialog(editor, t, method);
        exceptionDialog.setTitle("Sample Editor - Error");
        exceptionDialog.setVisible(true);
    }

    public JXMLComponentExt getXMLComponent() {
        return xmlComponent;
    }

    public XHTMLEditorKitExt getEditorKit() {
        return editorKit;
    }

    private class SourceViewParseListener implements FocusListener {

        public SourceViewParseListener() {
        }

        @Override
        public void focusGained(FocusEvent e) {
            // Pending source edits are parsed when the WYSIWYG view gains focus.
            if (sourceView != null && sourceView.hasChanged()) {
                parseSourceView();
            }
        }

        @Override
        public void focusLost(FocusEvent e) {
        }
    }

    /**
     * Layout that sizes the editor to the preferred height of the XML component.
     */
    private class EditorLayoutManager implements LayoutManager {

        /* (non-Javadoc)
         * @see java.awt.LayoutManager#addLayoutComponent(java.lang.String, java.awt.Component)
         */
        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        /* (non-Javadoc)
         * @see java.awt.LayoutManager#layoutContainer(java.awt.Container)
         */
        @Override
        public void layoutContainer(Container parent) {
            // Child 0 is the XML component, and it fills the panel inside its insets.
            JXMLComponentExt comp = (JXMLComponentExt) parent.getComponent(0);
            Insets insets = parent.getInsets();
            int top = insets.top;
            int bottom = parent.getHeight() - insets.bottom;
            int left = insets.left;
            comp.setBounds(left, top, parent.getWidth() - insets.right - left, bottom - top);

            int w = editor.getEditorConfiguration().getEditorWidth();
            int h = editor.getEditorConfiguration().getEditorHeight();
            int docViewH = comp.getPreferredSize().height;
            Object[] args = null;
            // If the document is at least as tall as the configured height, the editor grows to
            // the document height and the script is told on every layout. For example, with
            // 800x400 configured and a preferred height of 650, the editor becomes 800x650 and
            // resize(800, 650) is called.
            if (docViewH >= h) {
                editor.setSize(w, docViewH);
                args = new Object[]{new Integer(w), new Integer(docViewH)};
                editor.getJavaScriptManager().call(editor.getJSObjectName() + ".resize", args);
            } else {
                Dimension d = new Dimension(w, h);
                // If the document is shorter, the configured size is restored, and the script is
                // only told when the editor's size actually differs.
                if (!editor.getSize().equals(d)) {
                    editor.setSize(d);
                    args = new Object[]{new Integer(w), new Integer(h)};
                    editor.getJavaScriptManager().call(editor.getJSObjectName() + ".resize", args);
                }
            }
        }

        /* (non-Javadoc)
         * @see java.awt.LayoutManager#minimumLayoutSize(java.awt.Container)
         */
        @Override
        public Dimension minimumLayoutSize(Container parent) {
            // The minimum size is always the configured editor size.
            return new Dimension(editor.getEditorConfiguration().getEditorWidth(),
                    editor.getEditorConfiguration().getEditorHeight());
        }

        /* (non-Javadoc)
         * @see java.awt.LayoutManager#preferredLayoutSize(java.awt.Container)
         */
        @Override
        public Dimension preferredLayoutSize(Container parent) {
            JXMLComponentExt comp = (JXMLComponentExt) parent.getComponent(0);

            int w = editor.getEditorConfiguration().getEditorWidth();
            // The width is fixed by the configuration, while the height follows the document's
            // preferred height.
            int h = comp.getPreferredSize().height;
            return new Dimension(w, h);
        }

        /* (non-Javadoc)
         * @see java.awt.LayoutManager#removeLayoutComponent(java.awt.Component)
         */
        @Override
        public void removeLayoutComponent(Component comp) {
        }
    }
}
