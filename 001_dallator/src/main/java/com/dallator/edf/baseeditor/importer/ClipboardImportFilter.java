/*
 * Post-processes HTML pasted from the clipboard. If the transferable offers the text/x-msSourceUrl
 * flavor, the source URL is read from it and every relative img src is resolved against that
 * page's directory. When encodeImages is set, each img src is then replaced with a data URI from
 * CaretContentUtils.toDataUri; this step runs after resolution, so it sees absolute URLs. The
 * flavor and the sourceUrl field are rebuilt on every filterImportDocument call.
 */
package com.dallator.edf.baseeditor.importer;

import com.dallator.edf.baseeditor.CaretContentUtils;
import com.dallator.edf.transfer.ImportFilter;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.util.StringToolkit;
import com.dallator.util.awt.StringLoader;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.url.URLToolkit;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handle HTML clipboard.
 */
public class ClipboardImportFilter implements ImportFilter {

    /**
     * Rebuilt by createFlavor on each filter call; it stays null if its first construction fails.
     */
    private DataFlavor clipboardFlavor;

    /**
     * Off by default, so images keep their URLs unless enabled.
     */
    private boolean encodeImages = false;

    public void setEncodeImages(boolean encodeImages) {
        this.encodeImages = encodeImages;
    }

    /**
     * Per-call state: set by readSourceUrl, then cut down to its directory by
     * resolveRelativeImages.
     */
    private String sourceUrl = null;

    public boolean filterImportDocument(ImportParam param, ImportResult result) {

        createFlavor();

        Document doc = result.getDocument();

        sourceUrl = readSourceUrl(param);
        // Image resolution is skipped when no source URL was read.
        if (!StringToolkit.isEmpty(sourceUrl)) {

            Document buf = resolveRelativeImages(doc, param);
            // A step that returns null leaves the current document in place.
            if (null != buf)
                doc = buf;
        }

        if (encodeImages) {

            Document buf = encodeImageSources(doc);
            if (null != buf)
                doc = buf;
        }

        result.setDocument(doc);

        // Returns false on every path, after storing the processed document.
        return false;
    }

    private Document resolveRelativeImages(Document doc, ImportParam param) {

        // Keeps everything up to the last slash, so "/docs/page.html" becomes "/docs/". A URL with
        // no slash leaves the images unchanged.
        if (sourceUrl != null && sourceUrl.lastIndexOf("/") != -1) {
            sourceUrl = sourceUrl.substring(0, sourceUrl.lastIndexOf("/") + 1);
            try {
                URI baseUri = URLToolkit.getCleanURI(sourceUrl);
                return resolveImageUrls(doc, baseUri);
            } catch (URISyntaxException e) {
                // A base that is not a valid URI leaves the document unresolved.
                e.printStackTrace();
            }
        }
        return doc;
    }

    /**
     * Rewrites the src of each img in place and returns the same document.
     */
    private Document encodeImageSources(Document doc) {

        NodeList imgNodes = doc.getElementsByTagName("img");
        // The node list is live, but only attributes change, so its length stays fixed during the
        // loop.
        for (int iIndex = 0; iIndex < imgNodes.getLength(); iIndex++) {

            Node imgNode = imgNodes.item(iIndex);
            Attr srcAttr = DOMToolkit.getAttribute(imgNode, "src", false);
            if (null != srcAttr) {

                String dataUri = CaretContentUtils.toDataUri(srcAttr.getValue());
                DOMToolkit.setAttribute(imgNode, "src", dataUri, false);
            }
        }
        return doc;
    }

    /**
     * Converts all relative image URLs to absolute. Any other URIs will be
     * ignored.
     *
     * @param doc     DOM document, not <code>null</code>.
     * @param baseUri base URI.
     * @return processed DOM.
     */
    private Document resolveImageUrls(Document doc, URI baseUri) {

        NodeList imgNodes = doc.getElementsByTagName("img");
        for (int iIndex = 0; iIndex < imgNodes.getLength(); iIndex++) {

            Node imgNode = imgNodes.item(iIndex);
            Attr srcAttr = DOMToolkit.getAttribute(imgNode, "src", false);
            if (null != srcAttr) {

                String url = srcAttr.getValue();
                try {
                    // Each src is resolved against the base directory.
                    String absUrl =
                            URLToolkit.newURL(
                                    URLToolkit.uriToUrl(baseUri),
                                    url).toString();
                    DOMToolkit.setAttribute(imgNode, "src", absUrl, false);

                } catch (MalformedURLException e) {
                    // A src that cannot form a URL keeps its value, and the loop moves on.
                    e.printStackTrace();
                }
            }
        }
        return doc;
    }

    /**
     * DataFlavor parses the MIME string here; if its representation class cannot load, the
     * previous flavor value is kept.
     */
    private void createFlavor() {
        try {
            clipboardFlavor =
                    new DataFlavor("text/x-msSourceUrl; charset=utf-16le");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search using DataFlavor.equals.
     */
    private boolean containsFlavor(DataFlavor flavor, DataFlavor[] datas) {

        for (int fIndex = 0; fIndex < datas.length; fIndex++) {
            if (datas[fIndex].equals(flavor))
                return true;
        }
        return false;
    }

    /**
     * Reads the source URL text only when the clipboard offers the flavor. An unsupported flavor
     * or an I/O error is printed and gives null.
     */
    private String readSourceUrl(ImportParam param) {

        try {
            StringLoader loader = new StringLoader();
            DataFlavor[] flavors =
                    param.getTransferable().getTransferDataFlavors();
            if (containsFlavor(clipboardFlavor, flavors)) {
                return loader.load(
                        param.getTransferable().getTransferData(
                                clipboardFlavor),
                        clipboardFlavor);
            }
        } catch (UnsupportedFlavorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
