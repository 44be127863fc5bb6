/*
 * Shows a modal error window for a Throwable. It has a bold headline, a scrollable read-only
 * report of the exception's class, message, description and stack trace, a Close button and a
 * clickable support contact. Before the UI is built, the constructor parses an XML definitions
 * resource into errorInfos, a map from fully qualified exception class name to title and
 * description. getTitle and getDescription then read that map while the panels are assembled. Any
 * failure while loading or looking up definitions is printed and swallowed, so the dialog still
 * opens with the fallback title and description.
 */
package com.dallator.eong.dialog;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import com.dallator.eong.Editor;
import com.dallator.eong.images.FilterCriteria;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.url.URLToolkit;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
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
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExceptionDialog extends JDialog {

    /**
     * Resolved relative to FilterCriteria's class, not this one. If the resource is absent the URL
     * is null and loadDefinitions skips parsing, which leaves errorInfos empty.
     */
    private URL definitionsUrl = URLToolkit.getResource(FilterCriteria.class, "exceptionDialog.xml");

    /**
     * Fallback headline used whenever no non-empty title is defined for the exception. The
     * constructor replaces it with its title argument unless that argument is null or empty.
     */
    private String defaultTitle = "Generic error.";

    /**
     * Keyed by the name read from each definition and looked up with
     * throwable.getClass().getName(), so an entry matches only that exact class and never a
     * subclass.
     */
    private HashMap errorInfos = new HashMap();

    private Editor editor = null;

    /**
     * The steps run in a fixed order: defaultTitle must be set and loadDefinitions must finish
     * before the header and details are built, because getTitle and buildDetails read both.
     * editor_ must be non-null, since its frame owns the dialog and its main panel is the
     * centering reference.
     */
    public ExceptionDialog(Editor editor_, Throwable throwable, String title) {
        super(editor_.getMainPanel().getFrame(editor_.getApplet()), true);
        editor = editor_;
        setModal(true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Error");

        // store defaultTitle
        if ((title != null) && !title.equals("")) {
            defaultTitle = title;
        }

        // set size
        setPreferredSize(new Dimension(500, 300));
        // This first pack sizes the window from the 500x300 preferred size. The final pack
        // recomputes the size once all panels are added.
        pack();

        // load definitions
        loadDefinitions(definitionsUrl);

        // create UI
        JPanel base = new JPanel();
        base.setLayout(new BorderLayout());
        base.setBorder(new EmptyBorder(0, 0, 0, 0));
        getContentPane().add(base);

        // create header
        {
            JPanel header = new JPanel();
            header.setLayout(new BorderLayout());
            header.setBorder(new EmptyBorder(4, 0, 0, 0));
            base.add(header, BorderLayout.NORTH);

            JLabel exceptionTitle = new JLabel();
            // For example, a java.io.IOException with a definition named java.io.IOException and a
            // non-empty title shows that title here; otherwise defaultTitle is shown.
            exceptionTitle.setText(getTitle(throwable));
            exceptionTitle.setFont(exceptionTitle.getFont().deriveFont(Font.BOLD, 16f));
            exceptionTitle.setBorder(new EmptyBorder(1, 4, 4, 4));
            header.add(exceptionTitle, BorderLayout.NORTH);
        }

        // create content part
        {
            JPanel content = new JPanel();
            content.setLayout(new BorderLayout());
            content.setBorder(new EmptyBorder(4, 4, 4, 4));
            base.add(content, BorderLayout.CENTER);

            {
                JTextArea textArea = new JTextArea();
                textArea.setText(buildDetails(throwable));
                textArea.setLineWrap(true);
                textArea.setWrapStyleWord(true);
                textArea.setEditable(false);
                // Moves the view to the top so the report opens at the exception name and not at
                // the end of the appended text.
                textArea.setCaretPosition(0);
                JScrollPane detailsScrollPane = new JScrollPane(textArea);
                content.add(detailsScrollPane, BorderLayout.CENTER);
            }
        }

        // create bottom content part
        {
            JPanel bottom = new JPanel();
            bottom.setLayout(new BorderLayout());
            bottom.setBorder(new EmptyBorder(0, 4, 4, 4));
            base.add(bottom, BorderLayout.SOUTH);

            JPanel bottomRight = new JPanel();
            bottomRight.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
            bottom.add(bottomRight, BorderLayout.EAST);
            {
                JButton closeButton = new JButton("Close");
                closeButton.addActionListener(new CloseAction());
                bottomRight.add(closeButton);
                // Making Close the default button lets Enter dismiss the dialog.
                getRootPane().setDefaultButton(closeButton);
            }

            JPanel bottomLeft = new JPanel();
            bottomLeft.setLayout(new BorderLayout());
            bottom.add(bottomLeft, BorderLayout.WEST);
            bottomLeft.add(new JLabel("Get help at: "), BorderLayout.WEST);
            // The label text here and the link returned by getSupportLink are separate literals; a
            // click opens the link, not the displayed text.
            bottomLeft.add(new HyperlinkLabel("support@vendor.example"), BorderLayout.CENTER);

        }

        pack();
        // Centering happens after the final pack so that the computed size is used for placement.
        setLocationRelativeTo(editor_.getMainPanel());
    }

    /**
     * Returns the definition's title only when an entry exists for the exact class name and its
     * title is non-empty. A null throwable, a missing entry, an empty title or an exception during
     * lookup all yield defaultTitle.
     */
    private String getTitle(Throwable throwable) {
        try {
            if (throwable != null) {
                ErrorInfo errorInfo = (ErrorInfo) errorInfos.get(throwable.getClass().getName());
                if (errorInfo != null) {
                    if ((errorInfo.title != null) && (!errorInfo.title.equals(""))) {
                        return errorInfo.title;
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return defaultTitle;
    }

    /**
     * Uses the same lookup as getTitle but falls back to a fixed sentence, not defaultTitle, so
     * the constructor's title argument never affects the description.
     */
    private String getDescription(Throwable throwable) {
        try {
            if (throwable == null) {
                return "No description available (internal application error).";
            }
            ErrorInfo errorInfo = (ErrorInfo) errorInfos.get(throwable.getClass().getName());
            if ((errorInfo == null) || (errorInfo.description == null) || (errorInfo.description.equals(""))) {
                return "No description available (internal application error).";
            } else {
                return errorInfo.description;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return "No description available (internal application error).";
    }

    /**
     * Builds four labelled sections separated by blank lines. A null throwable gives an empty
     * string, and StringBuffer appends a null message as the text null. Stack frames are joined
     * with newlines and have no trailing one, so three frames give two line breaks.
     */
    private String buildDetails(Throwable throwable) {
        StringBuffer buffer = new StringBuffer();
        try {
            if (throwable != null) {
                buffer.append("Exception name:\n");
                buffer.append(throwable.getClass().getName());
                buffer.append("\n\nException message:\n");
                buffer.append(throwable.getMessage());
                buffer.append("\n\nException description:\n");
                buffer.append(getDescription(throwable));
                buffer.append("\n\nException stacktrace:\n");
                StackTraceElement[] elements = throwable.getStackTrace();
                for (int i = 0; i < elements.length; i++) {
                    buffer.append(elements[i].toString());
                    if (i != (elements.length - 1)) {
                        buffer.append("\n");
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return buffer.toString();
    }

    /*
     * support link
     */
    private String getSupportLink() {
        // Opened by HyperlinkLabel's click handler as a mailto URI.
        return "mailto:support@vendor.example";
    }

    /*
     * definitions handling
     */

    private void loadDefinitions(URL definitionsUrl) {
        // Registers one definition per element child of the root and skips text and comment nodes.
        // A parse or I/O failure is printed and keeps whatever entries were already added.
        try {
            if (definitionsUrl != null) {
                DocumentBuilderFactory documentBuilderFactory = new DocumentBuilderFactoryImpl();
                // do not resolve external entities or DTDs
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                // Parses from the URL's string form, so the builder fetches the resource itself.
                Document document = documentBuilderFactory.newDocumentBuilder().parse(definitionsUrl.toString());
                Element element = document.getDocumentElement();
                NodeList list = element.getChildNodes();
                Element attrElem = null;
                int length = list.getLength();
                for (int i = 0; i < length; ++i) {
                    if (list.item(i) instanceof Element) {
                        parseDefinition((Element) list.item(i));
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads the name, title and description children of one definition element, matching tag names
     * case-insensitively, and ignores other children, including text nodes. A definition without a
     * name child is stored under the empty key, and a repeated name replaces the earlier entry in
     * the map.
     */
    private void parseDefinition(Element element) {
        try {
            if (element != null) {
                NodeList children = element.getChildNodes();
                int count = children.getLength();
                String name = "";
                ErrorInfo errorInfo = new ErrorInfo();
                for (int i = 0; i < count; i++) {
                    Node node = children.item(i);
                    String nodeName = node.getNodeName();
                    if (nodeName.equalsIgnoreCase("name")) {
                        errorInfo.name = DOMToolkit.getTextContent(node);
                    } else if (nodeName.equalsIgnoreCase("title")) {
                        errorInfo.title = DOMToolkit.getTextContent(node);
                    } else if (nodeName.equalsIgnoreCase("description")) {
                        errorInfo.description = DOMToolkit.getTextContent(node);
                    }
                }
                errorInfos.put(errorInfo.name, errorInfo);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The defaults are empty strings, so a definition lacking a title or description is treated by
     * getTitle and getDescription as undefined and falls back like a missing entry.
     */
    private static class ErrorInfo {
        public String name = "";
        public String title = "";
        public String description = "";
    }

    /*
     * actions
     */

    private class CloseAction implements ActionListener {
        /**
         * Releases the window. With DISPOSE_ON_CLOSE, the title-bar close button has the same
         * effect.
         */
        public void actionPerformed(ActionEvent actionevent) {
            dispose();
        }
    }

    /*
     * hyperlink label
     */

    private class HyperlinkLabel extends JLabel {

        /**
         * Holds only the underline attribute, which the constructor adds and the hover handler
         * applies.
         */
        private HashMap attributes = new HashMap();

        public HyperlinkLabel(String string) {
            super(string);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseHandler());
            attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        }

        /**
         * Underlines the label while the pointer is over it and opens the support link on click.
         */
        private class MouseHandler extends MouseAdapter {
            public void mouseEntered(MouseEvent evt) {
                // The font is derived from a fresh JLabel's default font and not from this label's
                // current font. Entering and leaving therefore switch between that default font
                // with and without underline.
                setFont(new JLabel().getFont().deriveFont(attributes));
            }

            public void mouseExited(MouseEvent evt) {
                setFont(new JLabel().getFont());
            }

            public void mouseClicked(MouseEvent evt) {
                // Hands the mailto link from getSupportLink to SystemToolkit.open.
                SystemToolkit.open(getSupportLink());
            }
        }
    }
}
