/*
 * Renders the part of an XHTML-like DOM covered by a Range as plain text. getPlainText gathers the
 * nodes the range touches, and collectText walks the children of their common ancestor, keeping
 * only those nodes. Tables, lists, list items, paragraphs and containers go to their own
 * formatters, while each run of inline siblings becomes one line. Tables are laid out through
 * TableMatrix, which measures each cell's text with ItemData so columns can be aligned with spaces
 * or separated by tabs. List items get a number or asterisk bullet, with continuation lines
 * indented under it.
 */
package com.dallator.edf.changes;

import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.xhtml.XHTMLContainerConfig;
import com.dallator.edf.xhtml.XHTMLListConfig;
import com.dallator.edf.xhtml.XHTMLTableConfig;
import com.dallator.util.LineReader;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * All per-call data lives in local variables and in new TableMatrix and ItemData objects; only the
 * toolkits and useTabs persist between calls.
 */
final class DOMToPlainText {
    private ListToolkit listToolkit = null;
    
    private TableToolkit tableToolkit = null;
    
    private ContainerToolkit containerToolkit = null;
    
    /**
     * When true, table cells are separated by a tab and list bullets are followed by a tab; when
     * false, cells are space-padded to their column width and bullets are followed by one space.
     */
    private boolean useTabs = false;

    
  /*************************************************************************
   *
   * C O N S T R U C T O R S
   *
   *************************************************************************/
    
/**
* Constructor.
*/
public DOMToPlainText() {
    super();
    // Each toolkit gets a null argument and is then configured with an XHTML config, so tables,
    // lists and containers are recognised by those configs.
    listToolkit = new ListToolkit(null);
    listToolkit.setListConfig(new XHTMLListConfig());
    tableToolkit = new TableToolkit(null);
    tableToolkit.setTableConfig(new XHTMLTableConfig());
    containerToolkit = new ContainerToolkit(null);
    containerToolkit.setConfig(new XHTMLContainerConfig());
}

    String getPlainText(Range range) {
        if (range != null) {
            // allNodes is the filter for every later step: a node outside it is skipped, except
            // table cells, which become empty strings.
            ArrayList allNodes = RangeToolkit.getAllNodes(range);
            Node rootNode = range.getCommonAncestorContainer();
            // When the range lies within a single text or CDATA node, the offsets are character
            // indices into that node's value, so a substring is enough.
            if (DOMToolkit.isTextOrCDATANode(rootNode))
                return rootNode.getNodeValue().substring(range.getStartOffset(), range.getEndOffset());
            return collectText(rootNode, allNodes);
        }
        return null;
    }
    /**
     * Returns null only for a null node; otherwise returns the concatenated formatted text of each
     * child, and a null allNodes means every child counts.
     */
    private String collectText(Node n, List allNodes) {
        if (n != null) {
            StringBuffer sb = new StringBuffer();
            Node curNode = n.getFirstChild();
            while (curNode != null) {
                String textNode = null;
                
                if (allNodes == null || allNodes.contains(curNode)) {
                    // A list item met outside a list is formatted as unordered with index 0, so it
                    // gets the asterisk bullet.
                    if (isTableNode(curNode))
                        textNode = formatTable(curNode, allNodes);
                    else if (isListNode(curNode))
                        textNode = formatList(curNode, allNodes);
                    else if (isListItemNode(curNode))
                        textNode = formatListItem(curNode, allNodes, false, 0);
                    else if (isParagraph(curNode) || isContainer(curNode))
                        textNode = collectText(curNode, allNodes);
                    else {
                        textNode = null;
                        StringBuffer runBuffer = new StringBuffer();
                        // collectInlineRun also consumes the following inline siblings and returns
                        // the last one it consumed, so the getNextSibling call below resumes after
                        // the run instead of repeating it; a child that is neither block nor
                        // inline still yields a single newline.
                        curNode = collectInlineRun(curNode, allNodes, runBuffer);
                        textNode = runBuffer.toString();
                    }
                    if (textNode != null)
                        sb.append(textNode);
                }
                curNode = curNode.getNextSibling();
            }
            return sb.toString();
        }
        return null;
    }

    private boolean isTableNode(Node n) {
        return tableToolkit.hasTableName(n);
    }
    
    /**
     * Each matrix row is printed as rowHeights[row] text lines; a cell with fewer lines than its
     * row gets empty strings from getNextLine, so it is padded with blanks.
     */
    private String formatTable(Node n, List<Node> allNodes) {
        if (n != null) {
            TableMatrix matrix = buildTableMatrix(n, allNodes);
            if (matrix != null) {
                StringBuffer result = new StringBuffer();
                for (int row = 0; row < matrix.rows; row++) {
                    ArrayList rowRefs = (ArrayList) matrix.rowList.get(row);
                    for (int r = 0; r < matrix.rowHeights[row]; r++) {
                        for (int col = 0; col < rowRefs.size(); col++) {
                            ItemData curItem = (ItemData) rowRefs.get(col);
                            String itemNextLine = curItem.getNextLine();
                            result.append(itemNextLine);
                            if (useTabs) {
                                if (col != rowRefs.size() - 1)
                                    StringToolkit.appendCharacter(result, '\t', 1);
                            } else {
                                // In space mode each cell is padded to its column width, plus one
                                // separator space unless it is in the last column. Example: with
                                // widths {5,3} and a row 'ab','x', 'ab' is followed by 4 spaces
                                // and 'x' by 2.
                                int spaces = matrix.columnWidths[col] - itemNextLine.length();
                                if (col != rowRefs.size() - 1)
                                    spaces++;
                                StringToolkit.appendCharacter(result, ' ', spaces);
                            }
                        }
                        result.append('\n');
                    }
                }
                return result.toString();
            }
        }
        return null;
    }
    /**
     * Rows outside allNodes are skipped without taking an index, so matrix.rows counts only kept
     * rows; computeValues must run after every row is filled because it sizes its arrays from rows
     * and cols.
     */
    private TableMatrix buildTableMatrix(Node n, List<Node> allNodes) {
        if (n != null) {
            TableMatrix matrix = new TableMatrix();
            Node curRow = firstRowNode(n);
            while (curRow != null) {
                if (allNodes == null || allNodes.contains(curRow)) {
                    fillTableRow(curRow, matrix.rows, allNodes, matrix);
                    matrix.rows++;
                }
                curRow = nextRowNode(curRow);
            }
            matrix.computeValues();
            return matrix;
        }
        return null;
    }
    private void fillTableRow(Node n, int row, List<Node> allNodes, TableMatrix matrix) {
        if (n != null) {
            int cols = 0;
            
            // The row's list is created here before any addCellData call, so a row with no cells
            // still has an entry for maxRowHeight and formatTable to read.
            if (row == matrix.rowList.size())
                matrix.rowList.add(new ArrayList());
            Node curCell = firstCellNode(n);
            while (curCell != null) {
                String cellText;
                // Cells outside the range are kept as empty text so that later cells stay in their
                // own columns.
                if (allNodes == null || allNodes.contains(curCell))
                    cellText = collectText(curCell, allNodes);
                else
                    cellText = "";
                if (cellText != null) {
                    matrix.addCellData(row, new ItemData(cellText));
                    cols++;
                }
                curCell = nextCellNode(curCell);
            }
            // cols tracks the widest row and sizes columnWidths; shorter rows simply have no
            // ItemData in the missing columns.
            matrix.cols = Math.max(cols, matrix.cols);
        }
    }
    private Node nextRowNode(Node n) {
        return findRowNode(n, true);
    }
    private Node firstRowNode(Node n) {
        return findRowNode(n.getFirstChild(), false);
    }
    /**
     * Walks siblings looking for a row element, stepping into a non-empty row group and climbing
     * back out after the group's last child. With afterOne set, the first row met (the starting
     * row itself) is skipped, which is how nextRowNode advances.
     */
    private Node findRowNode(Node n, boolean afterOne) {
        Node curNode = n;
    
        while (curNode != null) {
            if (curNode.getNodeType() == Node.ELEMENT_NODE) {
                
                if ((tableToolkit.hasTableRowGroupName(curNode)) && curNode.hasChildNodes())
                    curNode = curNode.getFirstChild();

                if ((tableToolkit.hasTableRowName(curNode))) {
                    if (!afterOne)
                        break;
                    else
                        afterOne = false;
                }   
            }
            // Climbing to the group before getNextSibling makes the walk continue with whatever
            // follows the group, so rows in consecutive groups are visited in order.
            if (curNode.getNextSibling() == null && tableToolkit.hasTableRowGroupName(curNode.getParentNode()))
                curNode = curNode.getParentNode();
            curNode = curNode.getNextSibling();
        }
        return curNode;
    }
    private Node firstCellNode(Node n) {
        return findCellNode(n.getFirstChild(), false);
    }
    private Node nextCellNode(Node n) {
        return findCellNode(n, true);
    }
    /**
     * Uses the same skip-first rule as findRowNode, but looks only among direct siblings; cells
     * nested deeper are not found.
     */
    private Node findCellNode(Node n, boolean afterOne) {
        Node curNode = n;
    
        while (curNode != null) {
            if (curNode.getNodeType() == Node.ELEMENT_NODE && 
               (tableToolkit.hasTableCellName(curNode))) {
                if (!afterOne)
                    break;
                else
                    afterOne = false;
            }
            curNode = curNode.getNextSibling();
        }
        return curNode;
    }

    private boolean isListNode(Node n) {
        return listToolkit.hasListName(n);
    }
    /**
     * Returns null when no item produced text, so collectText appends nothing for this list.
     */
    private String formatList(Node n, List<Node> allNodes) {
        if (n != null && (allNodes == null || allNodes.contains(n))) {
            boolean orderedList = listToolkit.isOrderedList(n);
            StringBuffer result = new StringBuffer();
            int listItem = 0;
            Node curItem = firstItemNode(n);
            while (curItem != null) {
                String itemText = formatListItem(curItem, allNodes, orderedList, listItem);
                if (itemText != null)
                    result.append(itemText);
                curItem = nextItemNode(curItem);
                // The counter advances for every item, including those outside the range, so
                // numbers follow each item's position in the whole list: a range covering only the
                // second and third items prints '2.' and '3.'.
                listItem++;
            }
            if (result.length() > 0)
                return result.toString();
        }
        return null;
    }
    private Node firstItemNode(Node n) {
        return findItemNode(n.getFirstChild(), false);
    }
    private Node nextItemNode(Node n) {
        return findItemNode(n, true);
    }
    private Node findItemNode(Node n, boolean afterOne) {
        Node curNode = n;
    
        while (curNode != null) {
            if (curNode.getNodeType() == Node.ELEMENT_NODE && 
               (isListItemNode(curNode))) {
                if (!afterOne)
                    break;
                else
                    afterOne = false;
            }
            curNode = curNode.getNextSibling();
        }
        return curNode;
    }

    private boolean isListItemNode(Node n) {
        return listToolkit.hasListItemName(n);
    }
    /**
     * Every line of the item's text is emitted with a trailing newline; only the first line
     * carries the bullet, and later lines are indented by the bullet's length so the text lines
     * up. Example: index 9 of an ordered list gets '10.', and its second line starts with three
     * spaces.
     */
    private String formatListItem(Node n, List<Node> allNodes, boolean orderedList, int listItem) {
        if (n != null && (allNodes == null || allNodes.contains(n))) {
            String unformattedText = collectText(n, allNodes);
            if (unformattedText != null) {
                StringBuffer result = new StringBuffer();
                ItemData itemData = new ItemData(unformattedText);
                String bullet;
                if (orderedList)
                    bullet = Integer.toString(listItem + 1) + ".";
                else
                    bullet = "*";

                int bulletLen = bullet.length();
                boolean firstLine = true;
                while (itemData.hasNext()) {
                    if (firstLine) {
                        firstLine = false;
                        result.append(bullet);
                    } else
                        StringToolkit.appendCharacter(result, ' ', bulletLen);

                    if (useTabs)
                        result.append('\t');
                    else
                        result.append(' ');
                    result.append(itemData.getNextLine());
                    result.append('\n');
                }
                return result.toString();
            }
        }
        return null;
    }

    /**
     * Only text nodes and elements that none of the block tests claim count as inline; CDATA and
     * other node types end an inline run.
     */
    private boolean isInlineNode(Node n) {
        switch (n.getNodeType()) {
            case Node.TEXT_NODE:
                return true;
            case Node.ELEMENT_NODE:
                return !(isParagraph(n) || isContainer(n) || isListNode(n) || isListItemNode(n) || isTableNode(n));
            default:
                return false;
        }
    }

    private Node collectInlineRun(Node n, List<Node> allNodes, StringBuffer sb) {
        if (n != null && (allNodes == null || allNodes.contains(n))) {
            Node curNode = n;
            Node lastNode = n;
            while (curNode != null && isInlineNode(curNode) && (allNodes == null || allNodes.contains(curNode))) {
                sb.append(getNodeText(curNode, allNodes));
                lastNode = curNode;
                curNode = curNode.getNextSibling();
            }
            // One newline closes the run, so each inline run becomes its own line.
            sb.append('\n');
            return lastNode;
        }
        return null;
    }
    /**
     * Text and CDATA nodes contribute their full value, images and horizontal rules are replaced
     * by fixed markers, and other elements contribute the text nodes of their descendants that are
     * listed in allNodes.
     */
    private String getNodeText(Node n, List<Node> allNodes) {
        if (n != null) {
            if (DOMToolkit.isTextOrCDATANode(n)) {
                return n.getNodeValue();
            } else {
                if (isImage(n))
                    return "[IMAGE]";
                if (isRule(n))
                    return "-----\n";
                StringBuffer buf = new StringBuffer();
                Node curNode = n.getFirstChild();
                while (curNode != null) {
                    appendTextNodes(curNode, allNodes, buf);
                    curNode = curNode.getNextSibling();
                }
                return buf.toString();
            }
        }
        return "";
    }
    /**
     * Recurses into the children before testing the node itself, which keeps the text in document
     * order; only text nodes contained in allNodes are appended.
     */
    private void appendTextNodes(Node n, List<Node> allNodes, StringBuffer sb) {
        Node curNode = n.getFirstChild();
        while (curNode != null) {
            appendTextNodes(curNode, allNodes, sb);
            curNode = curNode.getNextSibling();
        }
        if (DOMToolkit.isTextOrCDATANode(n) &&
            allNodes.contains(n))
            sb.append(n.getNodeValue());
    }
    
    public void setUseTabs(boolean value) {
        useTabs = value;
    }
    public boolean getUseTabs() {
        return useTabs;
    }
    
    /**
     * Matches the exact node name 'p', so a name that differs in case or carries a prefix is not
     * treated as a paragraph.
     */
    private boolean isParagraph(Node n) {
        return n.getNodeName().equals("p");
    }
    
    private boolean isContainer(Node n) {
        return containerToolkit.hasContainerName(n);
    }
    
    private boolean isImage(Node n) {
        return n != null && n.getNodeName().equals("img");
    }
    
    private boolean isRule(Node n) {
        return n != null && n.getNodeName().equals("hr");
    }

  /*************************************************************************
   *
   * I N N E R   C L A S S E S
   *
   *************************************************************************/

    private class ItemData {
        
        
    /**
     * maxWidth is the length of the longest line and maxHeight the line count; TableMatrix uses
     * them for column widths and row heights.
     */
    public int maxWidth = 0;
    public int maxHeight = 0;
        
    private LineReader reader = null;
        
        /**
         * Constructor.
         */
        public ItemData(String plainText) {
            super();
            reader = new LineReader(plainText);
            // A second reader measures the text so that reader stays at the first line for
            // getNextLine.
            LineReader tempReader = new LineReader(plainText);
            while (tempReader.hasNext()) {
                maxHeight++;
                String line = tempReader.next();
                maxWidth = Math.max(maxWidth, line.length());
            }
        }
    
    public boolean hasNext() {
        return reader.hasNext();
    }
    /**
     * Once the lines run out and next returns null, an empty string is returned, which lets
     * formatTable pad short cells.
     */
    public String getNextLine() {
        String nextLine = reader.next();
        if (nextLine != null)
            return nextLine;
        return "";
    }
    }

    /**
     * rowList holds one ArrayList of ItemData per kept row; rowHeights and columnWidths stay null
     * until computeValues runs.
     */
    private class TableMatrix {

    
    
    public int rows = 0;
    public int cols = 0;
    public ArrayList rowList = new ArrayList();
    public int[] rowHeights = null;
    public int[] columnWidths = null;
    
    
    public TableMatrix() {
        super();
    }
    
    public void addCellData(int row, ItemData cellData) {
        if (row < rowList.size()) {
            ArrayList rowListRef = (ArrayList) rowList.get(row);
            rowListRef.add(cellData);
        } else {
            ArrayList rowListRef = new ArrayList();
            // Adding at index row only succeeds when row equals the current size; fillTableRow
            // adds the row's list beforehand, so its calls take the first branch.
            rowList.add(row, rowListRef);
            rowListRef.add(cellData);
        }
    }
    public ItemData getCellData(int row, int col) {
        if (row < rowList.size()) {
            Object objRowList = rowList.get(row);
            if (objRowList != null) {
                ArrayList rowListRef = (ArrayList) objRowList;
                if (col < rowListRef.size())
                    return (ItemData) rowListRef.get(col);
            }
        }
        return null;
    }
    public void computeValues() {
        rowHeights = new int[rows];
        for (int r = 0; r < rows; r++) {
            rowHeights[r] = maxRowHeight((ArrayList) rowList.get(r));
        }
        columnWidths = new int[cols];
        for (int c = 0; c < cols; c++) {
            columnWidths[c] = maxColumnWidth(c);
        }
    }
    private int maxRowHeight(ArrayList rowRef) {
        int result = 0;
        for (int i = 0; i < rowRef.size(); i++) {
            ItemData rowItem = (ItemData) rowRef.get(i);
            result = Math.max(result, rowItem.maxHeight);
        }
        return result;
    }
    /**
     * Rows shorter than col give null from getCellData and are ignored, so the width is the
     * maximum over the rows that have that column.
     */
    private int maxColumnWidth(int col) {
        int maxWidth = 0;
        for (int r = 0; r < rows; r++) {
            ItemData colItem = getCellData(r, col);
            if (colItem != null)
                maxWidth = Math.max(maxWidth, colItem.maxWidth);
        }
        return maxWidth;
    }
    }
}
