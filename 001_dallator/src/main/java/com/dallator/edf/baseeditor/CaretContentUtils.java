/*
 * Static helpers that read the editor kit's caret or selection to find its page box, its XPath
 * matches or its target element. They also turn attributes into JSON, a URL into a data URI, and
 * text into an XML-escaped string. getPageLocation builds on findPageBox. getTargetNode relies on
 * getEditableContainer and toElementNode. evaluateXPath wraps its filtered results in
 * NodeListWrapper. No state is shared, since every method is static.
 */
package com.dallator.edf.baseeditor;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.baseeditor.modules.ModuleFlags;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.Caret;
import com.dallator.util.ResourceToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.dom.xpath.XpathJava15;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.PageBox;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ranges.Range;

public class CaretContentUtils {

	/**
	 * The flags come from whether the page box is a first child and whether it is a left page;
	 * null means no page box was found.
	 */
	public static ModuleFlags getPageLocation(XMLEditorKit xmlEditorKit) {
    PageBox intersectingPageBox = findPageBox(xmlEditorKit);
    if (intersectingPageBox != null) {
      return new ModuleFlags(intersectingPageBox.isFirstChild(), intersectingPageBox.isLeftPage());
    } else {
      return null;
    }
  }

	/**
	 * With a selection, the view root looks up the box view of the selection's start container;
	 * otherwise the caret's dot box view is used.
	 */
	public static PageBox findPageBox(XMLEditorKit xmlEditorKit) {
		Caret caret = xmlEditorKit.getCaret();
		BoxView boxView;
		if (caret.hasSelection()) {
			Node startContainer = caret.getSelection().getStartContainer();
			boxView = xmlEditorKit.getComponent().getViewRoot().findBoxViewNode(startContainer);
		} else {
			boxView = caret.getDotBoxView();
		}
		return boxView.getPageBox();
	}

	/**
	 * Returns what lies between the first '>' and the last '<'. For "<b>hi</b>" those are indexes
	 * 2 and 5, which gives "hi". If either sign is missing, or '>' does not come before '<' (as in
	 * "<br/>"), the input is returned as it is.
	 */
	public static String extractText(String htmlSource) {
		int contentStart = htmlSource.indexOf(">");
		int contentEnd = htmlSource.lastIndexOf("<");
		if (contentStart != -1 && contentEnd != -1 && contentStart < contentEnd) {
			return htmlSource.substring(contentStart + 1, contentEnd);
		} else {
			return htmlSource;
		}
	}

	/**
	 * Returns null when there is no caret, no reference node, or an exception was logged.
	 */
	public static NodeList evaluateXPath(String expression, boolean textMode, LoggerHolder loggerHolder, XMLEditorKit xmlEditorKit) {
		Node referenceNode = null;
		NodeList nodeList = null;
		boolean limitToSelection = false;
		try {
			Caret caret = xmlEditorKit.getCaret();
			if (caret != null) {
        if (caret.hasSelection()) {
          limitToSelection = true;
          BoundaryContainer bc =
              new BoundaryContainer(caret.getMinBoundaryPoint(), caret.getMaxBoundaryPoint());
          // A selection covering exactly one node is queried from that node; otherwise its common
          // ancestor serves as the context.
          if (bc.isSingleNodeFragment()) {
            referenceNode = bc.getSingleNodeFragmentNode();
          } else {
            referenceNode = bc.getCommonAncestorContainer();
          }
        } else if (caret.hasDot()) {
          referenceNode = caret.getDot().getContainer();
        }
        if (referenceNode != null) {
          nodeList = XpathJava15.xpath(referenceNode, expression, "html");
          // Filtering happens only for selections in element mode; text-mode results and dot-based
          // results are returned unfiltered.
          if (limitToSelection && !textMode) {
          	// keep only element results related to a part of the selection
          	BoundaryContainer[] aliquotParts = caret.getSelectionList();
          	List<Node> list = new ArrayList<Node>();
          	for (int i = 0; i < nodeList.getLength(); i++) {
          		Node node = nodeList.item(i);
          		if (node.getNodeType() == Node.ELEMENT_NODE) {
              	for (BoundaryContainer boundaryContainer : aliquotParts) {
          			if (RangeToolkit.nodeRelated(boundaryContainer, node) != RangeToolkit.UNRELATED) {
          				list.add(node);
          			}
              }
          		}
          	}
          	// The kept nodes are rewrapped so the caller still receives a NodeList.
          	nodeList = new NodeListWrapper(list);
          }
        }
			}
		} catch (Exception e) {
      Throwable cause = e.getCause();
			// getCause() may be null, in which case the exception itself is logged.
			loggerHolder.getLogger().warning("Error evaluating XPath expression: " + (cause != null ? cause : e).toString());
		}
		return nodeList;
	}

	/**
	 * Checks are tried in order. A lone replaced element in the selection wins. Then comes the
	 * editable container of a Block, then the single node of an empty block element, then the
	 * selection's single node or common ancestor. Text nodes are lifted to their parent element.
	 * With only a dot, just the Block and empty-block checks run, and null is the fallback.
	 */
	public static Node getTargetNode(XMLEditorKit xmlEditorKit) {
		Caret caret = xmlEditorKit.getCaret();
		if (caret.hasSelection()) {
			BoundaryContainer sel = caret.getSelection();
			if (sel != null) {
				Node node = sel.getSingleNodeFragmentNode();
				if (node != null) {
					if (xmlEditorKit.isReplacedElement(node)) {
						return node;
					}
				}
			}
			BoundaryPoint min = caret.getMinBoundaryPoint();
			BoundaryPoint max = caret.getMaxBoundaryPoint();
			BoundaryContainer selection = new BoundaryContainer(min, max);
			Range blockElement = xmlEditorKit.getEditableBlockElement(min);
			if (blockElement instanceof Block) {
        Block block = (Block)blockElement;
        // A selection uses useFirst and regardPost both true, so only a null result makes
        // getEditableContainer retry.
        BoundaryContainer editableElement = getEditableContainer(block, min, true, true);
        if (editableElement != null) {
          Node node = editableElement.determineFragmentNode();
          return toElementNode(node);
        }
      } else if (xmlEditorKit.isEmptyBlockElement(blockElement)) {
				return RangeToolkit.getSingleNodeFragmentNode(blockElement);
			} else {
				if (selection.isSingleNodeFragment()) {
					return toElementNode(selection.getSingleNodeFragmentNode());
				} else {
					return toElementNode(selection.getCommonAncestorContainer());
				}
			}
		} else if (caret.hasDot()) {
			BoundaryContainer element = caret.getDotElement();
			if (element instanceof Block) {
        Block block = (Block)element;
        // A bare dot passes false for both, so head or tail fragments are also rejected and
        // retried.
        BoundaryContainer editableElement = getEditableContainer(block, caret.getDot(), false, false);
        if (editableElement != null) {
          Node node = editableElement.determineFragmentNode();
          return toElementNode(node);
        }
      } else if (xmlEditorKit.isEmptyBlockElement(element)) {
				return RangeToolkit.getSingleNodeFragmentNode(element);
			}
		}
		return null;
	}

  /**
   * Asks the block for its editable element with regardPost, then with the opposite flag if the
   * first try fails. A try fails on null or, when useFirst is false, on a node head or tail
   * fragment. If both fail, a collapsed container at bPoint is returned, so the result is null
   * only when block or bPoint is null.
   */
  private static BoundaryContainer getEditableContainer(Block block, BoundaryPoint bPoint, boolean useFirst, boolean regardPost) {
    if (block != null && bPoint != null) {
      BoundaryContainer editableElement = block.getEditableElement(bPoint, regardPost);
      if (editableElement == null || !useFirst && RangeToolkit.isNodeHeadOrTailFragment(editableElement)) {
        editableElement = block.getEditableElement(bPoint, !regardPost);
        if (editableElement == null || !useFirst && RangeToolkit.isNodeHeadOrTailFragment(editableElement)) {
          editableElement = new BoundaryContainer(bPoint, bPoint);
          return editableElement;
        }
      }
      return editableElement;
    } else {
      return null;
    }
  }

	/**
	 * Text and CDATA nodes map to their parent; every other node, including null-parent cases, is
	 * returned as given.
	 */
	private static Node toElementNode(Node node) {
		if (DOMToolkit.isTextOrCDATANode(node)) {
			return node.getParentNode();
		} else {
			return node;
		}
	}

	/**
	 * Builds one [name, value] pair per attribute in map order, so id="a" gives [["id","a"]]. The
	 * result is null, not an empty array, for a null node or one without attributes.
	 */
	public static JSONArray attributesToArray(Node node) {
		if (node != null) {
			JSONArray attributes = null;
			if (node.hasAttributes()) {
				attributes = new JSONArray();
				NamedNodeMap attributeMap = node.getAttributes();
				for (int i = 0; i < attributeMap.getLength(); i++) {
					Node attributeNode = attributeMap.item(i);
					JSONArray attribute = new JSONArray();
					attribute.put(attributeNode.getNodeName());
					attribute.put(attributeNode.getNodeValue());
					attributes.put(attribute);
				}
			}
			return attributes;
		}
		return null;
	}

	/**
	 * Keys are attribute names. A DOMException while reading one attribute is printed and only
	 * that attribute is skipped; null comes back for a null node or none.
	 */
	public static JSONObject attributesToJson(Node node) {
	  if (node != null) {
	    JSONObject json = null;
	    if (node.hasAttributes()) {
	      json = new JSONObject();
	      NamedNodeMap attributeMap = node.getAttributes();
	      for (int i = 0; i < attributeMap.getLength(); i++) {
	        Node attributeNode = attributeMap.item(i);
	        try {
	          json.put(attributeNode.getNodeName(), attributeNode.getNodeValue());
	        } catch (DOMException e) {
	          e.printStackTrace();
	        }
	      }
	    }
	    return json;
	  }
	  return null;
	}


	/**
	 * Anything already starting with "data:" passes through. Otherwise the content type is guessed
	 * from the name by the platform FileNameMap and the bytes are read from the URL's stream. A
	 * malformed URL or a read failure prints the error and yields null.
	 */
	public static String toDataUri(String href) {
		String dataUri = null;
		if (href.startsWith("data:")) {
			return href; // assume its already a data URI
		}
		try {
			URL url = new URL(href);
			String contentType = URLConnection.getFileNameMap().getContentTypeFor(href);
			byte[] content  = ResourceToolkit.getContent(url.openStream());
			dataUri = URLToolkit.makeDataURI(content, contentType);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return dataUri;
	}

	/**
	 * Read-only NodeList view over a list; item passes the index straight to List.get.
	 */
	private static class NodeListWrapper implements NodeList {

	  private List<Node> nodes;

		public NodeListWrapper(List<Node> nodes) {
			this.nodes = nodes;
		}

		@Override
		public Node item(int index) {
			return nodes.get(index);
		}

		@Override
		public int getLength() {
			return nodes.size();
		}

	}

/**
 * Escaping a String so that it will be safe to print to a stream or be suitable for 
 * including as an inner text node inside an XML element.
 *
 *
 * @param text  The text that need to be escaped.
 * @return A String with the escaped text.
 */
	
	public static String escapeXml( final String text ){

		// The buffer starts at the input length; each escaped character grows the output beyond
		// it.
		StringBuffer strBuf = new StringBuffer(text.length());

		for (int i=0; i<text.length(); i++){
			char ch = text.charAt(i);
			
			// Every char outside printable ASCII, plus quotes, the ampersand, angle brackets and
			// the backslash, becomes a decimal character reference. For example '<' becomes
			// "&#60;". Each surrogate half is encoded separately.
			if (ch > '~' || ch < ' ' || ch == '\'' || ch == '"' || ch == '&' || ch == '<' || ch == '>' || ch == '\\'){
				strBuf.append("&#" + (int)ch + ";");
			}else{
				strBuf.append(ch);
			}
		}

		return strBuf.toString();
	}
}
