/*
 * Builds Swing file chooser filters for images, documents and media, each accepting a file by its
 * lower-cased extension and always accepting folders so the user can browse. The descriptions are
 * fetched through the editor's locale strings whenever the chooser asks, so the editor passed in
 * has to be usable for as long as the filters are shown.
 */
package com.dallator.eong.util;

import com.dallator.eong.Editor;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileFilters {

    /**
     * Used only to look up the filter descriptions.
     */
    Editor editor;
    
    public FileFilters(Editor editor) {
        this.editor = editor;
    }
    
    public FileFilter getImageFileFilter() {
        return new ImageFileFilter();
    }

    public FileFilter getDocumentFileFilter() {
        return new DocumentFileFilter();
    }

    public FileFilter getMediaFileFilter() {
        return new MediaFileFilter();
    }

    private class ImageFileFilter extends FileFilter {

        FileExtensions extensions = new FileExtensions();

        /**
         * Directories pass so the chooser can still navigate into them.
         */
        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            }

            // Example: photo.JPG gives jpg and is accepted; a name with no usable extension gives
            // null and is rejected.
            String extension = extensions.getExtension(f);
            if (extension != null) {
                if (extension.equals(FileExtensions.TIFF) || extension.equals(FileExtensions.TIF) || extension.equals(FileExtensions.GIF) || extension.equals(FileExtensions.JPEG)
                        || extension.equals(FileExtensions.JPG) || extension.equals(FileExtensions.SVG) || extension.equals(FileExtensions.PNG)) {
                    return true;
                } else {
                    return false;
                }
            }

            return false;
        }

        public String getDescription() {
            return editor.getLocaleCodeFromString("L_IMAGE_FILTER"); 
        }

    }

    private class DocumentFileFilter extends FileFilter {

        FileExtensions extensions = new FileExtensions();

        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            }
            String extension = extensions.getExtension(f);

            if (extension != null) {
                // Accepts xml, html, htm and xhtml only.
                if (extension.equals(FileExtensions.XML) || extension.equals(FileExtensions.HTML) || extension.equals(FileExtensions.HTM) || extension.equals(FileExtensions.XHTML)) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }

        public String getDescription() {
            return editor.getLocaleCodeFromString("L_DOCUMENT_FILTER"); 
        }
    }

    private class MediaFileFilter extends FileFilter {

        FileExtensions extensions = new FileExtensions();

        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            }
            String extension = extensions.getExtension(f);

            if (extension != null) {
                // Accepts the nine audio and video extensions listed; the description uses the
                // L_OBJECT_FILTER text.
                if (extension.equals(FileExtensions.MP3) || extension.equals(FileExtensions.MPG) || extension.equals(FileExtensions.AVI) || extension.equals(FileExtensions.WAV)
                        || extension.equals(FileExtensions.SWF) || extension.equals(FileExtensions.FLV) || extension.equals(FileExtensions.MOV) || extension.equals(FileExtensions.RM)
                        || extension.equals(FileExtensions.WMV)) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }

        public String getDescription() {
            return editor.getLocaleCodeFromString("L_OBJECT_FILTER"); 
        }

    }

    /**
     * Recognised extensions, all lower case to match what getExtension returns.
     */
    private class FileExtensions {
        public final static String JPEG = "jpeg";

        public final static String JPG = "jpg";

        public final static String GIF = "gif";

        public final static String TIFF = "tiff";

        public final static String TIF = "tif";

        public final static String PNG = "png";
        
        public final static String SVG = "svg";

        public final static String XML = "xml";

        public final static String HTML = "html";

        public final static String HTM = "htm";

        public final static String XHTML = "xhtml";

        public final static String MP3 = "mp3";

        public final static String MPG = "mpg";

        public final static String AVI = "avi";

        public final static String WAV = "wav";

        public final static String SWF = "swf";

        public final static String FLV = "flv";

        public final static String MOV = "mov";

        public final static String RM = "rm";

        public final static String WMV = "wmv";

        public String getExtension(File f) {
            String ext = null;
            String s = f.getName();
            int i = s.lastIndexOf('.');

            // A dot at index 0 (.png) or at the end (image.) yields no extension; only the part
            // after the last dot counts, so archive.tar.gz gives gz.
            if (i > 0 && i < s.length() - 1) {
                ext = s.substring(i + 1).toLowerCase();
            }
            return ext;
        }
    }
}
