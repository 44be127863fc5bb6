/*
 * Stands in for an embed or object element. init gathers the source URL, size, name, autostart
 * flag and MIME type from the element's attributes, falling back to the values of child elements
 * whose name attribute matches, and resolves the URL against the document base. paintContent uses
 * those fields. When the target graphics, after unwrapping any TextDrawGraphics layers, is the PDF
 * graphics class looked up by name, it calls a separately loaded embedding class through
 * reflection. Otherwise it draws a green crossed box of the intrinsic size. The embedFailed flag
 * is shared by both paths and records a failed class lookup or embedding call.
 */
package com.dallator.xml.replacedElements;

import org.apache.xerces.dom.CoreDocumentImpl;
import com.dallator.util.url.ImportHandler;
import com.dallator.util.textdraw.TextDrawGraphics;
import com.dallator.xml.core.view.css.DefaultBoxFormatter;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.net.URL;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EmbedReplacedElement extends AbstractReplacedElement {

    /**
     * Defaults used when no width or height is given, or when the given text does not parse as an
     * integer; they also size the placeholder box.
     */
    private int intrinsicWidth = 256;
    private int intrinsicHeight = 256;
    private String sourceUrl = null;
    private String mimeType = null;
    private String embedName = null;
    private boolean autoStart = true;
    /**
     * Either passed to the constructor or, when null, read from the view at the start of init.
     */
    private Element embedElement = null;
    /**
     * Set when the PDF graphics class or the embedding call cannot be used; together with an empty
     * source URL it makes paintContent go straight to the placeholder.
     */
    private boolean embedFailed = false;

    public EmbedReplacedElement() {
    }

    public EmbedReplacedElement(Node node) {
        embedElement = (Element)node;
    }

    public void init() {
        try {
            if (embedElement==null)
                embedElement =  getReplacedElementView().getDOMElement();

            String s=null;

            try{
                // DOM getAttribute returns an empty string for a missing attribute, which is why
                // every fallback below tests the length and not only null.
                sourceUrl = embedElement.getAttribute("src");
            }catch(Exception e){
                //obviously, there is no src attribute
            }

            if ((sourceUrl==null) || (sourceUrl.length()<1)) {

                try{
                    sourceUrl = embedElement.getAttribute("data");
                }catch(Exception e){
                    //obviously, there is no data attribute
                }

            }

            // Last resort for the source: scan direct child elements for one whose name is movie,
            // case-insensitively, and take its value; the loop does not stop at a match, so the
            // last such child wins.
            if ((sourceUrl==null) || (sourceUrl.length()<1)) {

                NodeList nl = embedElement.getChildNodes();
                if (nl!=null) {
                    Element p=null, e=null;
                    for(int i=0;i<nl.getLength();i++) {
                        Node kid = nl.item(i);
                        if (kid.getNodeType()==Node.ELEMENT_NODE) {
                            e = (Element)kid;
                            if (e.getAttribute("name").equalsIgnoreCase("movie")) {
                                sourceUrl = e.getAttribute("value");
                            }
                        }
                    }
                }

            }

            // Without a source nothing else is read, so size, name, autostart and type keep their
            // initial values.
            if ((sourceUrl==null) || (sourceUrl.length()<1)) {
                return;
            }

            try{
                // Resolves a relative source against the owning document's base URI; if any cast
                // or the resolution throws, the unresolved text stays in sourceUrl.
                URL baseURI = ImportHandler.resolveUrl(((CoreDocumentImpl)((DefaultBoxFormatter)getReplacedElementView()).getBoxView().getViewRoot().getDocument()).getBaseURI(), sourceUrl);
                s = baseURI.toString();
                sourceUrl = s;
            }catch(Exception e){

            }

            try {

                // Width comes from the attribute, or else from the last child element named width;
                // a value such as 100% makes parseInt throw, which leaves the default 256.
                s = embedElement.getAttribute("width");
                if ((s==null) || (s.length()<1)) {
                    NodeList nl = embedElement.getChildNodes();
                    if (nl!=null) {
                        Element p=null, e=null;
                        for(int i=0;i<nl.getLength();i++) {
                            Node kid = nl.item(i);
                            if (kid.getNodeType()==Node.ELEMENT_NODE) {
                                e = (Element)kid;
                                if (e.getAttribute("name").equalsIgnoreCase("width")) {
                                    s = e.getAttribute("value");
                                }
                            }
                        }
                    }
                }
                if ((s!=null) && (s.length()>0))
                    intrinsicWidth = Integer.parseInt(s);
            } catch(Exception e) {
                //hopefully, there actually is a numeric paramater value
            }


            try {

                // Height follows the same rules as width, using the height attribute or a child
                // named height.
                s = embedElement.getAttribute("height");
                if ((s==null) || (s.length()<1)) {
                    NodeList nl = embedElement.getChildNodes();
                    if (nl!=null) {
                        Element p=null, e=null;
                        for(int i=0;i<nl.getLength();i++) {
                            Node kid = nl.item(i);
                            if (kid.getNodeType()==Node.ELEMENT_NODE) {
                                e = (Element)kid;
                                if (e.getAttribute("name").equalsIgnoreCase("height")) {
                                    s = e.getAttribute("value");
                                }
                            }
                        }
                    }
                }
                if ((s!=null) && (s.length()>0))
                    intrinsicHeight = Integer.parseInt(s);
            } catch(Exception e) {
                //hopefully, there actually is a numeric paramater value
            }

            try{
                s = embedElement.getAttribute("autostart");
                // Only the text false, in any letter case, turns autostart off; a missing
                // attribute yields an empty string and keeps it on.
                autoStart = s.equalsIgnoreCase("false") ? false : true;
            }catch(Exception e){

            }

            try{
                embedName = embedElement.getAttribute("name");

            }catch(Exception e){

            }
            if ((embedName==null) || (embedName.length()<1))
                embedName = "embedded content";

            try{
                mimeType = embedElement.getAttribute("type");
            }catch(Exception e){
                //obviously, there is no type attribute
            }

            // Without a type attribute, the value of the last child element named type is used.
            if ((mimeType==null) || (mimeType.length()<1)) {
                NodeList nl = embedElement.getChildNodes();
                if (nl!=null) {
                    Element p=null, e=null;
                    for(int i=0;i<nl.getLength();i++) {
                        Node kid = nl.item(i);
                        if (kid.getNodeType()==Node.ELEMENT_NODE) {
                            e = (Element)kid;
                            if (e.getAttribute("name").equalsIgnoreCase("type")) {
                                mimeType = e.getAttribute("value");
                            }
                        }
                    }
                }
            }

            // Next the extension of the resolved URL decides, and if that is unknown the default
            // type is used, so once this point is reached mimeType is never empty.
            if ((mimeType==null) || (mimeType.length()<1))
                mimeType = typeFromSrc(sourceUrl);

            if ((mimeType==null) || (mimeType.length()<1))
                mimeType = "application/x-shockwave-flash";

        } catch(Throwable e) {
        }
    }

    /**
     * Maps the text after the last dot, compared case-insensitively, to a MIME type; returns null
     * for an unknown suffix, and also for a null url because the exception is swallowed. For
     * example movie.SWF matches swf, while clip.swf?x=1 gives the suffix swf?x=1 and so null. A
     * URL with no dot is compared as a whole, since lastIndexOf returns -1 and the substring
     * starts at 0.
     */
    public String typeFromSrc(String url) {
        try{
            String suffix = url.substring(url.lastIndexOf('.')+1);
            if (suffix.equalsIgnoreCase("swf"))
                return "application/x-shockwave-flash";
            else if (suffix.equalsIgnoreCase("mpg"))
                return "video/mpeg";
            else if (suffix.equalsIgnoreCase("mpeg"))
                return "video/mpeg";
            else if (suffix.equalsIgnoreCase("avi"))
                return "video/x-msvideo";
            else if (suffix.equalsIgnoreCase("wmv"))
                return "video/x-ms-wmv";
            else if (suffix.equalsIgnoreCase("mov"))
                return "video/quicktime";
            else if (suffix.equalsIgnoreCase("qt"))
                return "video/quicktime";
            else if (suffix.equalsIgnoreCase("flv"))
                return "video/x-flv";
            else if (suffix.equalsIgnoreCase("mp3"))
                return "audio/x-mpeg";
            else if (suffix.equalsIgnoreCase("mid"))
                return "audio/mid";
        }catch(Exception e){
        }

        return null;
    }

    public void paintContent(Graphics2D graphics) {

        boolean isDirectlyEmbeddable = false;

        // An embed attempt is made unless a previous attempt failed and there is also no source
        // URL.
        if ((!embedFailed) || ((sourceUrl!=null) && (sourceUrl.length()>0))) {

            try {
                // Peels TextDrawGraphics wrappers until the underlying graphics is reached, then
                // tests it against the PDF graphics class loaded by name; if that class cannot be
                // found, the exception marks embedding as failed.
                do{
                    if (graphics instanceof TextDrawGraphics) {
                        graphics = ((TextDrawGraphics)graphics).unwrap();
                    } else {
                        isDirectlyEmbeddable = Class.forName("com.dallator.lowagie.text.pdf.PdfGraphics2D").isInstance(graphics);
                        break;
                    }
                }while(true);

            } catch(Exception e) {
                //can't embed, no reason to try
                embedFailed = true;
            }

            if (isDirectlyEmbeddable) {
                // A true result means the content was embedded and nothing else is drawn; false
                // falls through to the placeholder.
                if (invokeEmbed(graphics)) {
                    return;
                }
            }

        }

        // With the editor's configuration: a box in its colours with the icon of the MIME type.
        final ViewRoot viewRoot = ((DefaultBoxFormatter) getReplacedElementView()).getBoxView().getViewRoot();
        final Object config = viewRoot.getProperty(EmbedReplacedElementConfig.PROPERTY_NAME);
        if (config instanceof EmbedReplacedElementConfig) {
            paintConfigured(graphics, (EmbedReplacedElementConfig) config, viewRoot);
            return;
        }

        // Placeholder: a green rectangle of the intrinsic size with both diagonals, drawn from the
        // current origin.
        graphics.setColor(new Color(0,255,0));
        graphics.drawRect(0, 0, intrinsicWidth, intrinsicHeight);
        graphics.drawLine(0, 0, intrinsicWidth, intrinsicHeight);
        graphics.drawLine(0, intrinsicHeight, intrinsicWidth, 0);

    }

    private void paintConfigured(Graphics2D graphics, EmbedReplacedElementConfig config, ViewRoot viewRoot) {
        if (config.getBgColor() != null) {
            graphics.setColor(config.getBgColor());
            graphics.fillRect(0, 0, intrinsicWidth, intrinsicHeight);
        }
        final int border = Math.min(config.getBorderWidth(), Math.min(intrinsicWidth, intrinsicHeight) / 2);
        if (config.getBorderColor() != null && border > 0) {
            graphics.setColor(config.getBorderColor());
            graphics.fillRect(0, 0, intrinsicWidth, border);
            graphics.fillRect(0, intrinsicHeight - border, intrinsicWidth, border);
            graphics.fillRect(0, 0, border, intrinsicHeight);
            graphics.fillRect(intrinsicWidth - border, 0, border, intrinsicHeight);
        }
        final URL icon = config.getEmbedTypeImage(mimeType);
        final java.awt.Image image = icon != null ? viewRoot.getImagePool().getAWTImg(null, icon.toString()) : null;
        if (image != null) {
            // the icon in its own size, centred (scaled down when the box is smaller)
            final float scale = Math.min(1f, Math.min((float) (intrinsicWidth - 2 * border) / Math.max(1, image.getWidth(null)),
                (float) (intrinsicHeight - 2 * border) / Math.max(1, image.getHeight(null))));
            final int w = Math.round(image.getWidth(null) * scale);
            final int h = Math.round(image.getHeight(null) * scale);
            graphics.drawImage(image, (intrinsicWidth - w) / 2, (intrinsicHeight - h) / 2, w, h, null);
        }
    }

    /**
     * Parameter types for the reflective method lookup; each is loaded on first use and then
     * reused by every instance.
     */
    private static Class graphics2DClass;
    private static Class stringClass;
    private static Class booleanClass;
    private static Class computedStyleClass;

    // the embedding implementation is looked up reflectively, it may be absent
    private boolean invokeEmbed(Graphics2D graphics) {

        try{
            // Looks up a static embed method taking the graphics, source URL, name, MIME type,
            // autostart flag and the view, and calls it with a null receiver. Any failure in the
            // lookup, the invocation or the cast of the result sets embedFailed and returns false.
            Class embedImplementationClass = Class.forName("com.dallator.pdfreactor.embed.Embed");
            return ((Boolean) embedImplementationClass.getMethod(
                    "embed",
                    new Class[] {
                        graphics2DClass==null?(graphics2DClass=loadClass("java.awt.Graphics2D")):graphics2DClass,
                        stringClass==null?(stringClass=loadClass("java.lang.String")):stringClass,
                        stringClass==null?(stringClass=loadClass("java.lang.String")):stringClass,
                        stringClass==null?(stringClass=loadClass("java.lang.String")):stringClass,
                        booleanClass==null?(booleanClass=loadClass("java.lang.Boolean")):booleanClass,
                        computedStyleClass==null?(computedStyleClass=loadClass("com.dallator.xml.core.view.css.ComputedStyle")):computedStyleClass}).invoke(
                                null,
                                new Object[] {
                                    graphics,
                                    sourceUrl,
                                    embedName,
                                    mimeType,
                                    Boolean.valueOf(autoStart),
                                    ((DefaultBoxFormatter)getReplacedElementView()).getView()
                                })).booleanValue();
        }catch(Exception e){
            embedFailed = true;
        }
        return false;
    }

    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    
    /**
     * Class.forName wrapper that rethrows ClassNotFoundException as a NoClassDefFoundError
     * carrying the original as its cause, so callers need no checked-exception handling.
     */
    static Class loadClass(java.lang.String className) { 
         
        try { 
            return Class.forName(className);
        } catch (ClassNotFoundException x) {
            throw (NoClassDefFoundError) new
                NoClassDefFoundError().initCause(x);
        }
    }
}
