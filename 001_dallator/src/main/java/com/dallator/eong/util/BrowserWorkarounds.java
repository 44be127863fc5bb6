/*
 * Replaces the live editor with a grayscale PNG snapshot handed to the page's JavaScript as a data
 * URL, and later hands keyboard focus back to the editor. replaceEditor(true) hides the inplace
 * toolbar and queues a snapshot job on a single worker that keeps only the newest pending job.
 * That job paints the editor on the event dispatch thread, then tries coarser palettes and smaller
 * sizes until the data URL is short enough. lastHash is shared between the job, which skips
 * resending an unchanged image, and replaceEditor(false), which clears it.
 */
package com.dallator.eong.util;

import org.apache.xerces.impl.dv.util.Base64;
import com.dallator.eong.Editor;
import com.dallator.util.SystemToolkit;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Replaces the editor in the browser with a static image of its content and restores the focus
 * when the editor is shown again.
 */
public class BrowserWorkarounds {

    /**
     * Single-worker executor that keeps only the newest queued snapshot job, so rapid replace
     * requests collapse into one paint instead of piling up.
     */
    private LatestTaskExecutor executor = new LatestTaskExecutor();

    /**
     * Hash of the pixels of the last image tried; volatile because the worker writes it while
     * replaceEditor(false) resets it from another thread, and zero means nothing is remembered.
     */
    private volatile int lastHash = 0;

    /**
     * Sixteen evenly spaced gray levels; the same array feeds red, green and blue below, so every
     * palette entry is a gray.
     */
    private static final byte[] palette16 = new byte[] { 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF };

    private static final IndexColorModel model16 = new IndexColorModel(8, palette16.length, palette16, palette16, palette16);

    /**
     * Coarser palettes with eight and four gray levels, used when the sixteen-level image gives a
     * data URL that is too long.
     */
    private static final byte[] palette8 = new byte[] { 0x00, 0x22, 0x44, 0x66, (byte) 0x99, (byte) 0xBB, (byte) 0xDD, (byte) 0xFF };

    private static final IndexColorModel model8 = new IndexColorModel(8, palette8.length, palette8, palette8, palette8);

    private static final byte[] palette4 = new byte[] { 0x00, 0x55, (byte) 0xAA, (byte) 0xFF };

    private static final IndexColorModel model4 = new IndexColorModel(8, palette4.length, palette4, palette4, palette4);

    final Editor editor;

    // **************************************************************************
    // * Constructors
    // **************************************************************************

    public BrowserWorkarounds(Editor editor) {
        this.editor = editor;
    }

    // **************************************************************************
    // * Public and api methods
    // **************************************************************************

    public void replaceEditor(boolean replace) {
        // True hides the toolbar and queues a snapshot; false forgets the last hash so the next
        // snapshot is sent even if it looks the same, and starts focus restoring except on Mac.
        if (replace) {
            // Posted before the snapshot job is queued, and the job paints through invokeAndWait
            // on the same event queue, so the toolbar is gone by the time the editor is painted.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    editor.getXMLComponent().getInplaceToolbar().deactivateInplaceToolbar();
                }
            });
            createImageFromEditor();
        } else {
            lastHash = 0;
            if (!SystemToolkit.isMac()) {
                new Thread(new FocusRestorer()).start();
            }
        }
    }

    /**
     * Keeps asking for focus while the focus target does not yet report owning it, starting a new
     * thread for each round until it does.
     */
    public class FocusRestorer implements Runnable {

        public void run() {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    // Each round checks on the event dispatch thread; while focus is elsewhere it
                    // asks again and starts another round, so the chain ends only once the focus
                    // target owns focus.
                    if (!editor.getMainPanel().getFocusTarget().isFocusOwner()) {
                        editor.getMainPanel().getFocusTarget().requestFocus();
                        new Thread(new FocusRestorer()).start();
                    }
                }
            });

        }
    }

    public void createImageFromEditor() {
        if (editor != null) {
            executor.execute(new Runnable() {

                public void run() {
                    if (editor != null) {
                        // The value of getIdleTimeoutMillis serves as the maximum data URL length
                        // in characters.
                        long maxLength = editor.getEditorConfiguration().getIdleTimeoutMillis();
                        Graphics2D g = null;
                        double scale = 1;
                        BufferedImage bufferedImage = null;
                        int height = editor.getHeight();
                        int width = editor.getWidth();

                        IndexColorModel[] models = new IndexColorModel[] {model16, model8, model4};

                        // try fewer colors first, then smaller sizes, until the image data fits
                        do {
                            // At each size the palettes go from sixteen to four gray levels; only
                            // when all three are too long does the scale drop.
                            for (int i = 0; i < models.length; i++) {
                                bufferedImage = new BufferedImage((int)(width * scale), (int)(height * scale), BufferedImage.TYPE_BYTE_INDEXED, models[i]);
                                g = createScaledGraphics(bufferedImage, scale);

                                // Swing painting has to happen on the event dispatch thread; if
                                // the wait is interrupted or the paint throws, the graphics are
                                // released and the job ends without sending anything.
                                if (SwingUtilities.isEventDispatchThread()) {
                                    editor.paint(g);
                                } else {
                                    final Graphics2D paintGraphics = g;
                                    try {
                                        SwingUtilities.invokeAndWait(new Runnable() {

                                            public void run() {
                                                editor.paint(paintGraphics);
                                            }
                                        });
                                    } catch (InterruptedException e) {
                                        g.dispose();
                                        Thread.currentThread().interrupt();
                                        return;
                                    } catch (InvocationTargetException e) {
                                        g.dispose();
                                        return;
                                    }
                                }
                                g.dispose();

                                // The hash covers the ARGB pixels, so an image equal to the last
                                // one tried ends the job and an unchanged editor is not sent
                                // again.
                                int hashCode = Arrays.hashCode(bufferedImage.getRGB(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight(), null, 0, bufferedImage.getWidth()));
                                if (hashCode == lastHash) {
                                    return;
                                }
                                // Recorded before sending, so an image rejected as too long still
                                // counts as the last one tried.
                                lastHash = hashCode;
                                if (sendReplacementImage(bufferedImage, maxLength)) {
                                    return;
                                }
                            }
                            // Each pass shrinks both sides to 70 percent: 1000x600 becomes
                            // 700x420, then 490x294, until either side truncates to zero and the
                            // loop ends with nothing sent.
                            scale *= 0.7;
                        } while ((int) (height * scale) > 0 && (int) (width * scale) > 0);
                    }
                }
            });
        }
    }

    /**
     * Speed hints and no antialiasing keep painting cheap; the scale transform makes the editor,
     * painted at full size, fit the smaller image.
     */
    private Graphics2D createScaledGraphics(BufferedImage bufferedImage, double scale) {
        Graphics2D g = bufferedImage.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.scale(scale, scale);
        return g;
    }

    /**
     * PNG bytes are Base64 encoded behind a data URL prefix; false comes back only when the URL is
     * longer than maxLength, so the caller tries a coarser palette or smaller size, while an
     * encoding or JavaScript error is printed and still returns true, ending the search.
     */
    private boolean sendReplacementImage(BufferedImage bufferedImage, long maxLength) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        String dataURL = "";

        byte[] data = null;
        try {
            ImageIO.write(bufferedImage, "png", stream);
            data = stream.toByteArray();
            dataURL = "data:;base64,\n" + Base64.encode(data);

            if (dataURL.length() > maxLength) {
                return false;
            }
            this.editor.getJavaScriptManager().call(this.editor.getJSObjectName() + ".setReplacementImage", dataURL).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void close() {
        // Interrupts a running snapshot job; an interrupt while it waits for painting makes it
        // return without sending.
        executor.stopNow();
        executor = null;
    }
}
