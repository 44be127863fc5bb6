/*
 * Extends the XML source view with two additions: localized text and icons on its find panel, and
 * a key listener on the text area. Ctrl+T shows or hides the toolbar owned by the main panel, and
 * Escape hides it. Each time the toolbar is shown, the editor's font-family and font-size actions
 * are first set from the source view's current font, so the controls match the view.
 */
package com.dallator.sourceview;

import com.dallator.edf.sourceview.FindPanel;
import com.dallator.edf.sourceview.XMLSourceView;
import com.dallator.eong.Editor;
import com.dallator.eong.images.ResourceImages;
import com.dallator.util.url.ImportHandler;

import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.ImageIcon;

public class XMLSourceViewExt extends XMLSourceView {

    private SourceViewToolBar sourceViewToolbar;

    private Editor editor;

    private FindPanel findPanel;

    private KeyListener shortcutKeyListener;

    public XMLSourceViewExt(Editor editor) {
        this.editor = editor;
        // The toolbar is fetched from the main panel rather than created here, so the main panel
        // must already have built it when this constructor runs.
        sourceViewToolbar = editor.getMainPanel().getSourceviewToolbar();
        findPanel = super.getFindPanel();

        // shortcut key listener: toggle source view toolbar
        shortcutKeyListener = new ShortcutKeyListener();
        // The listener goes on the inner text area, since that is the component that holds
        // keyboard focus while editing.
        super.getTextArea().addKeyListener(shortcutKeyListener);

        findPanel.getCaseSensitiveCheckBox().setText(editor.getLocaleCodeFromString("L_FIND_PANEL_CASE_SENSITIVE"));
        findPanel.getCloseButton().setText(editor.getLocaleCodeFromString("L_FIND_PANEL_CLOSE_BUTTON"));
        findPanel.getCloseButton().setToolTipText(editor.getLocaleCodeFromString("L_FIND_PANEL_CLOSE_BUTTON"));
        findPanel.getFindLabel().setText(editor.getLocaleCodeFromString("L_FIND_PANEL_FIND_LABEL"));
        findPanel.getFindNextButton().setText(editor.getLocaleCodeFromString("L_FIND_PANEL_FIND_NEXT_BUTTON"));
        findPanel.getFindNextButton().setToolTipText(editor.getLocaleCodeFromString("L_FIND_PANEL_FIND_NEXT_BUTTON"));
        findPanel.getFindPreviousButton().setText(editor.getLocaleCodeFromString("L_FIND_PANEL_FIND_PREVIOUS_BUTTON"));
        findPanel.getFindPreviousButton().setToolTipText(editor.getLocaleCodeFromString("L_FIND_PANEL_FIND_PREVIOUS_BUTTON"));

        findPanel.getFindNextButton().setIcon(new ImageIcon(ImportHandler.getResource(ResourceImages.class,
                "next.png")));
        findPanel.getFindPreviousButton().setIcon(new ImageIcon(ImportHandler.getResource(ResourceImages.class,
                "prev.png")));
        // The localized close-button text set above is replaced by an icon here, while the
        // localized tooltip stays.
        findPanel.getCloseButton().setText(null);
        findPanel.getCloseButton().setIcon(new ImageIcon(ImportHandler.getResource(ResourceImages.class,
                "close.png")));

    }

    public class ShortcutKeyListener implements KeyListener {

        @Override
        public void keyPressed(KeyEvent e) {
            // Matches T with Ctrl held. Other modifiers do not block the match, so Ctrl+Shift+T
            // also toggles the toolbar.
            if ((e.getKeyCode() == KeyEvent.VK_T) &&
                    ((e.getModifiers() & InputEvent.CTRL_MASK) != 0)) {
                if (!sourceViewToolbar.isVisible()) {
                    sourceViewToolbar.setVisible(true);

                    // Before showing the toolbar, the current font is copied into the XML action
                    // states. For example, a 12-point Monospaced font sets the family field to
                    // "Monospaced", the size field to "12" and ticks the
                    // "source-view-font-size-12" menu item.
                    Font styledFont = editor.getMainPanel().getSourceView().getFont();

                    String currentFontFamily = styledFont.getFamily();
                    String currentFontSize = styledFont.getSize() + "";

                    // select current font family
                    editor.getXMLAction("source-view-font-family").setStringState(
                            currentFontFamily);

                    // select current font size
                    editor.getXMLAction(SourceViewToolBar.FONT_SIZE_ACTION).setStringState(
                            currentFontSize);
                    // The key is built the same way as in SourceViewToolBar.addFontSizeControl, so
                    // only sizes listed in that menu have a matching check-box item.
                    editor.getXMLAction(SourceViewToolBar.FONT_SIZE_ACTION + "-" +
                            currentFontSize).setSelectedState(true);
                } else {
                    sourceViewToolbar.setVisible(false);
                }

                // consume key event so the text area does not handle it
                e.consume();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                // Escape always hides the toolbar, even if it is already hidden, and the key event
                // is consumed in both cases.
                sourceViewToolbar.setVisible(false);
                e.consume();
            }
        }

        @Override
        public void keyTyped(KeyEvent e) {
        }

        @Override
        public void keyReleased(KeyEvent e) {
        }
    }
}
