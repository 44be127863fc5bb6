package com.dallator.util;

import com.dallator.css.parser.CSSOMParser;
import com.dallator.util.text.TextLoader;
import com.dallator.util.url.URLToolkit;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import javax.swing.ImageIcon;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.css.CSSStyleSheet;

/**
 * The resource toolkit is a collection of methods used for resource loading.
 */
public class ResourceToolkit {

    /**
     * Appended after every line read by getContent(Reader), including the last one.
     */
    private static final String lineSeparator =
            System.getProperty("line.separator");

    /**
     * Gets the image from URL.
     * @param url
     *			URL to the desired image
     * @return
     *			the generated image icon or <CODE>null</code> if <code>URL</code> is null.
     * @throws IOException
     * 			read error
     */
    public static final ImageIcon getImage(URL url) throws IOException {
        if (url != null)
            return new ImageIcon(url);
        else
            return null;
    }

    /**
     * Gets a custom cursor from URL. Returns <code>null</code> if the URL is <code>null</code>
     * or the system is headless.
     */
    public static final Cursor getCustomCursor(URL url, int hotSpotX, int hotspotY, String name) throws IOException {
        // A custom cursor needs the AWT toolkit, which cannot create cursors in a headless
        // environment.
        if (url != null && !SystemToolkit.isHeadless()) {
            return Toolkit.getDefaultToolkit().createCustomCursor(new ImageIcon(url).getImage(), new Point(hotSpotX, hotspotY), name);
        } else
            return null;
    }

    /**
     * Gets a custom cursor from a resource relative to the given class.
     */
    public static final Cursor getCustomCursor(Class<?> contextClass, String path, int hotSpotX, int hotspotY, String name) throws IOException {
        return getCustomCursor(URLToolkit.getResource(contextClass, path), hotSpotX, hotspotY, name);
    }

    /**
     * Load style sheet from URL.
     * @param url
     * 			style sheet location
     * @return
     * 			generate style sheet reference
     * 
     * @throws IOException
     *			I/O exception of DOM parser.
     */
    public static final CSSStyleSheet getCSSStyleSheet(URL url) throws IOException {
        if (url != null)
            return new CSSOMParser().parseStyleSheet(new InputSource(url.toString()));
        else
            return null;
    }

    /**
     * Loads a text file from URL.
     * @param url
     *			URL to the desired text file
     * @param charsetName
     *			name of the charset used for reading
     * @return
     *			the text content or <CODE>null</code> if <code>URL</code> is null.
     * @throws IOException
     * 			read error
     */
    public static final String getTextFile(URL url, String charsetName) throws IOException {
        if (url != null)
            return new TextLoader().load(url.toString(), url.openStream(), null, charsetName).getDocument();
        else
            return null;
    }

    /**
     * Generates a string representing the content of a reader. Each line read from the
     * reader will be separated by the current line separator set by the system property
     * <CODE>line.separator</CODE>.
     *
     */
    public static String getContent(final Reader reader) throws IOException {
        StringBuffer buffer = new StringBuffer(8192);
        // A null reader yields an empty string. Otherwise the reader is closed after the last
        // line.
        if (reader != null) {
            BufferedReader in = new BufferedReader(reader, 8192);
            try {
                String line = null;
                while ((line = in.readLine()) != null) {
                    // Line terminators are normalized: "a\r\nb" becomes "a" + separator + "b" +
                    // separator.
                    buffer.append(line).append(lineSeparator);
                }
            } finally {
                in.close();
            }
        }
        return buffer.toString();
    }

    /**
     * Generates a string representing the content of a reader. If <CODE>rawReader</CODE> is <CODE>TRUE</CODE>
     * the content is read unchanged. Otherwise each line read from the
     * reader will be separated by the current line separator set by the system property
     * <CODE>line.separator</CODE>.
     * @param reader
     * 			reader
     * @param rawReader
     * 			<CODE>TRUE</CODE> use reader as it is. <CODE>false</CODE> use buffered reader
     * @return
     * 			content of the reader
     * @throws IOException
     * 			read error
     */
    public static String getContent(final Reader reader, final boolean rawReader) throws IOException {
        // Raw mode keeps the original terminators and, unlike the buffered path, does not close
        // the reader.
        if (!rawReader)
            return getContent(reader);
        StringBuffer buffer = new StringBuffer(8192);
        if (reader != null) {
            final char[] bytes = new char[8192];
            int readBytes = -1;
            while ((readBytes = reader.read(bytes)) > -1) {
                buffer.append(bytes, 0, readBytes);
            }
        }
        return buffer.toString();
    }

    public static byte[] getContent(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
        // A null stream yields an empty array. Otherwise the stream is read to the end and closed.
        if (in != null) {
            final byte[] bytes = new byte[8192];
            int readBytes = -1;
            while ((readBytes = in.read(bytes)) != -1) {
                out.write(bytes, 0, readBytes);
            }
            in.close();
        }
        return out.toByteArray();
    }

    public static byte[] getContent(File file) throws IOException {
        // A missing file or a directory yields an empty array.
        if (file != null && file.isFile()) {
            final int length = (int) file.length();
            final byte[] result = new byte[length];
            final InputStream in = new FileInputStream(file);
            try {
                int readBytes = -1;
                int pos = 0;
                // A single read may return fewer bytes than requested, so the loop continues until the
                // array is full or the stream ends.
                while (pos < length && (readBytes = in.read(result, pos, length - pos)) != -1) {
                    pos += readBytes;
                }
            } finally {
                in.close();
            }
            return result;
        } else
            return new byte[0];
    }
}
