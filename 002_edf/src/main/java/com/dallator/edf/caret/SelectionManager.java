package com.dallator.edf.caret;

import com.dallator.edf.JXMLComponent;
import com.dallator.util.BreakIteratorFactory;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewBoundary;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.Point;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Answers the position queries of a {@link Caret}: where the caret stands for a DOM boundary point
 * or a point of the view, where a move by character, word, line, block, page or table cell leads,
 * and what a word, sentence, line, block, page or the whole document selects.
 * <p>
 * The positions are taken from the view of the caret's component. Its character sequence holds
 * the shown text in document order (a line feed between blocks and for line breaks), and each
 * index of it has a caret boundary, so moves and selections are worked out on text indexes and
 * turned into boundaries by the view. All coordinates are view coordinates (core units, without
 * zoom).
 * </p>
 */
public class SelectionManager {
    private final Caret caret;
    private final List pointHandlers = new ArrayList();
    private BreakIterator wordBreakIterator;
    private BreakIterator sentenceBreakIterator;

    public SelectionManager(Caret caret) {
        this.caret = caret;
    }

    public Caret getCaret() {
        return caret;
    }

    /* Point handlers */

    /**
     * Adds a handler that may choose the selection for a click. Handlers are asked in the order
     * they were added.
     */
    public void addPointHandler(PointHandler handler) {
        if (handler != null && !pointHandlers.contains(handler)) {
            pointHandlers.add(handler);
        }
    }

    public void removePointHandler(PointHandler handler) {
        pointHandlers.remove(handler);
    }

    /* Boundaries for DOM positions and view points */

    /**
     * Returns the caret boundary at the DOM position, or null without a laid out view. A position
     * between nodes is shown at the start of the content after it, or at the end of the content
     * before it when nothing follows.
     */
    public BoxViewBoundary getCaretDot(Node node, int offset) {
        return node != null ? getCaretDot(new BoundaryPoint(node, offset), true) : null;
    }

    /**
     * Returns the caret boundary at the position. Between nodes, forwards takes the content after
     * the position and backwards the content before it.
     */
    BoxViewBoundary getCaretDot(BoundaryPoint point, boolean forwards) {
        ViewCharSequence sequence = getSequence();
        BoundaryPoint inner = getInnerPoint(point, forwards);
        if (inner != null && sequence != null) {
            int index = sequence.getFirstIndexForBoundaryPoint(inner);
            if (index >= 0) {
                return getCaretAt(index);
            }
        }
        return null;
    }

    /**
     * Returns the caret boundary the view shows for the boundary, in the current layout.
     */
    public BoxViewBoundary getCaretDot(BoxViewBoundary boundary) {
        ViewRoot viewRoot = getViewRoot();
        if (boundary != null && viewRoot != null) {
            return viewRoot.getCaretForBoundary(boundary);
        }
        return null;
    }

    /**
     * Returns the caret boundary at the start (atStart) or the end of the range. With inside set,
     * the boundary leans into the range (forwards at its start, backwards at its end); otherwise
     * it leans out of it.
     */
    public BoxViewBoundary getCaretDot(Node startNode, int startOffset,
                                       Node endNode, int endOffset,
                                       boolean atStart, boolean inside) {
        BoxViewBoundary boundary =
            atStart ? getCaretDot(new BoundaryPoint(startNode, startOffset), true)
                : getCaretDot(new BoundaryPoint(endNode, endOffset), false);
        if (boundary != null) {
            boundary.setForwards(atStart == inside);
        }
        return boundary;
    }

    /**
     * Returns the caret boundary nearest to the point.
     */
    public BoxViewBoundary getBoxViewBoundary(int x, int y) {
        ViewRoot viewRoot = getViewRoot();
        if (viewRoot != null) {
            return viewRoot.getBoxViewBoundary(x, y);
        }
        return null;
    }

    /**
     * Returns the caret boundary nearest to the point, like {@link #getBoxViewBoundary(int, int)}.
     */
    public BoxViewBoundary findBoundaryAt(int x, int y) {
        return getBoxViewBoundary(x, y);
    }

    /**
     * Maps a boundary of an earlier layout to the caret boundary of the same DOM position in the
     * current one.
     */
    public BoxViewBoundary convert(BoxViewBoundary boundary) {
        if (boundary != null) {
            BoxViewBoundary converted =
                getCaretDot(boundary.getContainer(), boundary.getOffset());
            if (converted != null) {
                converted.setForwards(boundary.isForwards());
            }
            return converted;
        }
        return null;
    }

    /* Descriptors */

    /**
     * Returns the selection for a click at the point: the first point handler's choice, or a
     * collapsed caret at the nearest boundary.
     */
    public SelectionDescriptor getAtPoint(int x, int y) {
        ViewRoot viewRoot = getViewRoot();
        if (viewRoot != null) {
            BoxView node = viewRoot.findBoxViewNode(x, y);
            if (node != null) {
                for (int i = 0; i < pointHandlers.size(); i++) {
                    SelectionDescriptor descriptor =
                        ((PointHandler) pointHandlers.get(i)).getSelection(x,
                            y, node);
                    if (descriptor != null) {
                        return descriptor;
                    }
                }
            }
            BoxViewBoundary boundary = viewRoot.getBoxViewBoundary(x, y);
            if (boundary != null) {
                return new SelectionDescriptor(boundary, new BoxViewBoundary(
                    boundary), null, Caret.SELECTION_TYPE_NORMAL);
            }
        }
        return null;
    }

    /**
     * Returns the selection of the text between the two indexes of the view's character
     * sequence, the dot at endIndex. Equal indexes give a collapsed caret.
     */
    public SelectionDescriptor getFromTextLayer(int startIndex, int endIndex) {
        return getIndexSelection(startIndex, endIndex,
            Caret.SELECTION_TYPE_NORMAL);
    }

    /**
     * Returns the selection of the range, the mark at its start and the dot at its end, or the
     * other way round for backwards.
     */
    public SelectionDescriptor getSelection(Node startNode, int startOffset,
                                            Node endNode, int endOffset,
                                            boolean backwards) {
        BoundaryContainer range =
            new BoundaryContainer(startNode, startOffset, endNode, endOffset);
        range.normalize();
        return getDescriptor(new BoundaryContainer[] { range }, backwards);
    }

    /**
     * Returns the selection of the ranges, taken to be in document order: the dot at the end of
     * the last range and the mark at the start of the first, or the other way round for
     * backwards. Collapsed ranges select nothing but place the caret.
     */
    public SelectionDescriptor getDescriptor(BoundaryContainer[] ranges,
                                             boolean backwards) {
        if (ranges != null && ranges.length > 0 && ranges[0] != null
                && ranges[ranges.length - 1] != null) {
            BoundaryContainer first = ranges[0];
            BoundaryContainer last = ranges[ranges.length - 1];
            BoxViewBoundary start =
                getCaretDot(first.getStartBoundaryPoint(), true);
            BoxViewBoundary end =
                getCaretDot(last.getEndBoundaryPoint(), false);
            if (start != null && end != null) {
                return new SelectionDescriptor(backwards ? start : end,
                    backwards ? end : start, copy(ranges),
                    Caret.SELECTION_TYPE_NORMAL);
            }
        }
        return null;
    }

    /**
     * Returns the selection from the mark to the dot. A null mark takes the caret's current
     * anchor for the dot.
     */
    public SelectionDescriptor getMarkedSelection(BoxViewBoundary dot,
                                                  BoxViewBoundary mark) {
        if (dot != null) {
            BoxViewBoundary anchor = mark != null ? mark : caret.getCurrentMark(dot);
            BoundaryContainer[] ranges = null;
            if (anchor != null) {
                int order = anchor.compareTo(dot);
                if (order < 0) {
                    ranges = new BoundaryContainer[] { new BoundaryContainer(
                        anchor, dot) };
                } else if (order > 0) {
                    ranges = new BoundaryContainer[] { new BoundaryContainer(
                        dot, anchor) };
                }
            }
            return new SelectionDescriptor(dot, anchor, ranges,
                Caret.SELECTION_TYPE_NORMAL);
        }
        return null;
    }

    /**
     * Returns the selection of all text of the view.
     */
    public SelectionDescriptor getDocumentSelection() {
        ViewCharSequence sequence = getSequence();
        if (sequence != null) {
            return getIndexSelection(0, sequence.length(),
                Caret.SELECTION_TYPE_ALL);
        }
        return null;
    }

    /* Word, sentence, line, block and page selections */

    /**
     * Returns the selection of the word at the point, or of the word ending there. Without a word
     * the caret is collapsed at the point.
     */
    public SelectionDescriptor getWordSelection(BoundaryPoint point) {
        ViewCharSequence sequence = getSequence();
        int index = getIndex(point);
        if (sequence != null && index >= 0) {
            Span word =
                StringToolkit.getCurrentWord(sequence, index,
                    getWordBreakIterator());
            if (word == null && index > 0) {
                word =
                    StringToolkit.getCurrentWord(sequence, index - 1,
                        getWordBreakIterator());
            }
            if (word != null) {
                return getIndexSelection(word.index, word.getEnd(),
                    Caret.SELECTION_TYPE_WORD);
            }
            return getIndexSelection(index, index, Caret.SELECTION_TYPE_WORD);
        }
        return null;
    }

    /**
     * Returns the selection of the sentence at the boundary.
     */
    public SelectionDescriptor getSentenceSelection(BoxViewBoundary boundary) {
        ViewCharSequence sequence = getSequence();
        int index = getIndex(boundary);
        if (sequence != null && index >= 0) {
            int length = sequence.length();
            BreakIterator iterator = getSentenceBreakIterator();
            iterator.setText(sequence.toString());
            int start;
            int end;
            if (index >= length) {
                start = length > 0 ? iterator.preceding(length) : 0;
                end = length;
            } else {
                start = iterator.isBoundary(index) ? index : iterator.preceding(index);
                end = iterator.following(index);
            }
            if (start == BreakIterator.DONE) {
                start = 0;
            }
            if (end == BreakIterator.DONE) {
                end = length;
            }
            if (start < end && sequence.charAt(start) == '\n') {
                start++;
            }
            return getIndexSelection(start, trimLineFeed(sequence, start, end),
                Caret.SELECTION_TYPE_SENTENCE);
        }
        return null;
    }

    /**
     * Returns the selection of the line the boundary stands on.
     */
    public SelectionDescriptor getLineSelection(BoxViewBoundary boundary) {
        int index = getIndex(boundary);
        if (index >= 0) {
            return getIndexSelection(getLineStart(index), getLineEnd(index),
                Caret.SELECTION_TYPE_LINE);
        }
        return null;
    }

    /**
     * Returns the selection of the text of the block the boundary stands in.
     */
    public SelectionDescriptor getBlockSelection(BoxViewBoundary boundary) {
        int index = getIndex(boundary);
        if (index >= 0) {
            return getIndexSelection(getBlockStart(index), getBlockEnd(index),
                Caret.SELECTION_TYPE_BLOCK);
        }
        return null;
    }

    /**
     * Returns the selection of the page the boundary stands on, or null in continuous mode,
     * where there are no pages.
     */
    public SelectionDescriptor getPageSelection(BoxViewBoundary boundary) {
        PageBox page = getPage(boundary);
        if (page != null) {
            BoxViewBoundary start = caret.getPageBoundary(page, true);
            BoxViewBoundary end = caret.getPageBoundary(page, false);
            if (start != null && end != null) {
                BoundaryContainer[] ranges = null;
                if (start.compareTo(end) < 0) {
                    ranges = new BoundaryContainer[] { new BoundaryContainer(
                        start, end) };
                }
                return new SelectionDescriptor(end, start, ranges,
                    Caret.SELECTION_TYPE_PAGE);
            }
        }
        return null;
    }

    /* Relative moves */

    /**
     * Returns the boundary one character to the left (backwards) or to the right of the dot.
     */
    public BoxViewBoundary getRelativeHorizontalDotBoundary(BoxViewBoundary dot,
                                                            boolean left) {
        int index = getIndex(dot);
        if (index >= 0) {
            return getCaretAt(left ? index - 1 : index + 1);
        }
        return null;
    }

    /**
     * Returns the boundary on the line above (up) or below the dot that is nearest to the dot's
     * magic position, the horizontal place the vertical moves started from. On the first or last
     * line the move goes to the start or end of the text. The result keeps the magic position.
     */
    public BoxViewBoundary getRelativeVerticalDotBoundary(BoxViewBoundary dot,
                                                          boolean up) {
        ViewCharSequence sequence = getSequence();
        int index = getIndex(dot);
        if (sequence != null && index >= 0) {
            int x = getMagicX(dot);
            int length = sequence.length();
            BoxViewBoundary result;
            if (up) {
                int lineStart = getLineStart(index);
                if (lineStart <= 0) {
                    result = getCaretAt(0);
                } else {
                    result =
                        getNearestOnLine(getLineStart(lineStart - 1),
                            lineStart - 1, x);
                }
            } else {
                int lineEnd = getLineEnd(index);
                if (lineEnd >= length) {
                    result = getCaretAt(length);
                } else {
                    result =
                        getNearestOnLine(lineEnd + 1, getLineEnd(lineEnd + 1), x);
                }
            }
            if (result != null) {
                result.setMagicPosition(new Point(x, result.getPosition().y));
            }
            return result;
        }
        return null;
    }

    /**
     * Returns the start of the next word after the descriptor's dot (forwards), or of the word
     * before it. The end and the start of a block stop the move too. Visual moves (word left and
     * right) follow the same order, the text being laid out left to right.
     */
    public BoxViewBoundary getRelativeWordBoundary(SelectionDescriptor descriptor,
                                                   boolean forwards,
                                                   boolean visual) {
        ViewCharSequence sequence = descriptor != null ? getSequence() : null;
        int index = descriptor != null ? getIndex(descriptor.getDot()) : -1;
        if (sequence != null && index >= 0) {
            int length = sequence.length();
            BreakIterator iterator = getWordBreakIterator();
            int next = index;
            if (forwards) {
                do {
                    next = StringToolkit.getNextWord(sequence, next, iterator);
                } while (next != BreakIterator.DONE && next < length
                        && !isWordStart(sequence, next) && sequence.charAt(next) != '\n');
                return getCaretAt(next == BreakIterator.DONE ? length : next);
            } else {
                do {
                    next =
                        StringToolkit.getPreviousWord(sequence, next, iterator);
                } while (next != BreakIterator.DONE && next > 0
                        && !isWordStart(sequence, next) && sequence.charAt(next - 1) != '\n');
                return getCaretAt(next == BreakIterator.DONE ? 0 : next);
            }
        }
        return null;
    }

    /**
     * Returns the start or end (end set) of the line the dot stands on.
     */
    public BoxViewBoundary getLocalLineBoundary(BoxViewBoundary dot, boolean end) {
        int index = getIndex(dot);
        if (index >= 0) {
            return getCaretAt(end ? getLineEnd(index) : getLineStart(index));
        }
        return null;
    }

    /**
     * Returns the start of the next block, or for backwards the start of the previous block. With
     * currentFirst, a backwards move inside a block goes to the start of that block first.
     */
    public BoxViewBoundary getRelativeBlockDotBoundary(BoxViewBoundary dot,
                                                       boolean backwards,
                                                       boolean currentFirst) {
        ViewCharSequence sequence = getSequence();
        int index = getIndex(dot);
        if (sequence != null && index >= 0) {
            if (backwards) {
                int blockStart = getBlockStart(index);
                if (!currentFirst || blockStart == index) {
                    blockStart = blockStart > 0 ? getBlockStart(blockStart - 1) : 0;
                }
                return getCaretAt(blockStart);
            } else {
                int blockEnd = getBlockEnd(index);
                return getCaretAt(blockEnd < sequence.length() ? blockEnd + 1
                    : blockEnd);
            }
        }
        return null;
    }

    /**
     * Returns the start of the next (or previous) table cell of the table the dot stands in, or
     * null outside a table or at its first or last cell.
     */
    public BoxViewBoundary getRelativeTableCellBoundary(BoxViewBoundary dot,
                                                        boolean backwards) {
        if (dot != null) {
            Element cell = getAncestor(dot.getContainer(), CELL_NAMES);
            if (cell != null) {
                Element table = getAncestor(cell.getParentNode(), TABLE_NAMES);
                Node node = cell;
                while ((node = backwards ? previousInDocument(node, table)
                    : nextInDocument(node, table, cell)) != null) {
                    if (node.getNodeType() == Node.ELEMENT_NODE
                            && isNamed(node, CELL_NAMES)
                            && getAncestor(node.getParentNode(), TABLE_NAMES) == table) {
                        return getCaretDot(node, 0);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the start of the next page, or for backwards of the previous one. At the last (or
     * first) page and in continuous mode, the end (or start) of the text.
     */
    public BoxViewBoundary getRelativePageDotBoundary(BoxViewBoundary dot,
                                                      boolean backwards) {
        PageBox page = getPage(dot);
        if (page != null) {
            PageBox target = getNeighbourPage(page, backwards);
            if (target != null) {
                return caret.getPageBoundary(target, true);
            }
        }
        return dot != null ? getLocalDocumentBoundary(backwards) : null;
    }

    /**
     * Returns where a selection grows to by one page: the end of the dot's page, or of the next
     * page when the dot is there already; backwards the start of the page or of the previous one.
     * In continuous mode, the end (or start) of the text.
     */
    public BoxViewBoundary getRelativePageSelectionBoundary(BoxViewBoundary dot,
                                                            boolean backwards) {
        PageBox page = getPage(dot);
        if (page != null) {
            BoxViewBoundary boundary = caret.getPageBoundary(page, backwards);
            if (boundary != null && boundary.compareTo(dot) != 0) {
                return boundary;
            }
            PageBox target = getNeighbourPage(page, backwards);
            if (target != null) {
                return caret.getPageBoundary(target, backwards);
            }
            return boundary;
        }
        return dot != null ? getLocalDocumentBoundary(backwards) : null;
    }

    /**
     * Returns the start (start set) or end of the page the dot stands on; in continuous mode the
     * start or end of the text.
     */
    public BoxViewBoundary getLocalPageBoundary(BoxViewBoundary dot, boolean start) {
        PageBox page = getPage(dot);
        if (page != null) {
            return caret.getPageBoundary(page, start);
        }
        return dot != null ? getLocalDocumentBoundary(start) : null;
    }

    /**
     * Returns the start (start set) or end of the text.
     */
    public BoxViewBoundary getLocalDocumentBoundary(boolean start) {
        ViewCharSequence sequence = getSequence();
        if (sequence != null) {
            return getCaretAt(start ? 0 : sequence.length());
        }
        return null;
    }

    /* Implementation */

    private ViewRoot getViewRoot() {
        JXMLComponent component = caret.getComponent();
        return component != null ? component.getViewRoot() : null;
    }

    private ViewCharSequence getSequence() {
        ViewRoot viewRoot = getViewRoot();
        return viewRoot != null ? viewRoot.getViewCharSequence() : null;
    }

    /**
     * Returns the position inside the content nearest to the point: a point between nodes goes
     * down into the node after it (forwards) or before it, to the start or end of its first or
     * last text, or next to its first or last empty element. With no node on that side the other
     * side is taken. A point in character data, or in an empty element, stays as it is.
     */
    static BoundaryPoint getInnerPoint(BoundaryPoint point, boolean forwards) {
        if (point == null || point.getContainer() == null) {
            return point;
        }
        Node container = point.getContainer();
        if (container instanceof CharacterData) {
            return new BoundaryPoint(point);
        }
        int offset = point.getOffset();
        NodeList children = container.getChildNodes();
        Node node = forwards ? children.item(offset) : offset > 0 ? children.item(offset - 1)
            : null;
        if (node == null) {
            forwards = !forwards;
            node = forwards ? children.item(offset) : offset > 0 ? children.item(offset - 1)
                : null;
        }
        if (node == null) {
            return new BoundaryPoint(point);
        }
        while (node.getNodeType() == Node.ELEMENT_NODE && node.hasChildNodes()) {
            node = forwards ? node.getFirstChild() : node.getLastChild();
        }
        if (node instanceof CharacterData) {
            return new BoundaryPoint(node, forwards ? 0 : ((CharacterData) node).getLength());
        }
        return forwards ? BoundaryPoint.createBefore(node) : BoundaryPoint.createAfter(node);
    }

    /**
     * The caret boundary before the character at the index, the index kept within the text.
     */
    private BoxViewBoundary getCaretAt(int index) {
        ViewRoot viewRoot = getViewRoot();
        ViewCharSequence sequence = getSequence();
        if (viewRoot != null && sequence != null) {
            return viewRoot.getCaretForIndex(Math.max(0, Math.min(index,
                sequence.length())));
        }
        return null;
    }

    /**
     * The index of the point in the view's character sequence, or -1.
     */
    private int getIndex(BoundaryPoint point) {
        ViewCharSequence sequence = getSequence();
        if (point != null && sequence != null) {
            if (point instanceof BoxViewBoundary) {
                int index = sequence.indexOf((BoxViewBoundary) point);
                if (index >= 0) {
                    return index;
                }
            }
            return sequence.getFirstIndexForBoundaryPoint(point);
        }
        return -1;
    }

    private SelectionDescriptor getIndexSelection(int startIndex, int endIndex,
                                                  int selectionType) {
        BoxViewBoundary mark = getCaretAt(startIndex);
        BoxViewBoundary dot = getCaretAt(endIndex);
        if (mark != null && dot != null) {
            BoundaryContainer[] ranges = null;
            if (startIndex != endIndex) {
                ranges =
                    new BoundaryContainer[] { startIndex < endIndex ? new BoundaryContainer(
                        mark, dot)
                        : new BoundaryContainer(dot, mark) };
            }
            return new SelectionDescriptor(dot, mark, ranges, selectionType);
        }
        return null;
    }

    private static BoundaryContainer[] copy(BoundaryContainer[] ranges) {
        BoundaryContainer[] copy = new BoundaryContainer[ranges.length];
        for (int i = 0; i < ranges.length; i++) {
            if (ranges[i] != null) {
                copy[i] = new BoundaryContainer(ranges[i]);
            }
        }
        return copy;
    }

    /**
     * Two boundaries are on one line when their caret heights overlap.
     */
    private static boolean isSameLine(BoxViewBoundary a, BoxViewBoundary b) {
        if (a == null || b == null) {
            return false;
        }
        int topA = a.getLocation().y;
        int topB = b.getLocation().y;
        return topA < topB + b.getAscent() + b.getDescent()
                && topB < topA + a.getAscent() + a.getDescent();
    }

    private int getLineStart(int index) {
        ViewCharSequence sequence = getSequence();
        BoxViewBoundary boundary = getCaretAt(index);
        int start = index;
        while (start > 0 && sequence.charAt(start - 1) != '\n'
                && isSameLine(getCaretAt(start - 1), boundary)) {
            start--;
        }
        return start;
    }

    private int getLineEnd(int index) {
        ViewCharSequence sequence = getSequence();
        int length = sequence.length();
        BoxViewBoundary boundary = getCaretAt(index);
        int end = index;
        while (end < length && sequence.charAt(end) != '\n'
                && isSameLine(getCaretAt(end + 1), boundary)) {
            end++;
        }
        return end;
    }

    private int getBlockStart(int index) {
        ViewCharSequence sequence = getSequence();
        int start = Math.min(index, sequence.length());
        while (start > 0 && sequence.charAt(start - 1) != '\n') {
            start--;
        }
        return start;
    }

    private int getBlockEnd(int index) {
        ViewCharSequence sequence = getSequence();
        int length = sequence.length();
        int end = Math.max(index, 0);
        while (end < length && sequence.charAt(end) != '\n') {
            end++;
        }
        return end;
    }

    /**
     * The boundary between the two indexes (inclusive) nearest to x.
     */
    private BoxViewBoundary getNearestOnLine(int start, int end, int x) {
        BoxViewBoundary nearest = null;
        int distance = Integer.MAX_VALUE;
        for (int i = start; i <= end; i++) {
            BoxViewBoundary boundary = getCaretAt(i);
            if (boundary != null) {
                int d = Math.abs(boundary.getPosition().x - x);
                if (d < distance) {
                    distance = d;
                    nearest = boundary;
                }
            }
        }
        return nearest;
    }

    private static int getMagicX(BoxViewBoundary dot) {
        Point magic = dot.getMagicPosition();
        return magic != null ? magic.x : dot.getPosition().x;
    }

    private static boolean isWordStart(CharSequence sequence, int index) {
        return Character.isLetterOrDigit(sequence.charAt(index));
    }

    /**
     * A sentence that ends a block ends before the block's line feed (and one that starts a block
     * starts after the line feed before it).
     */
    private static int trimLineFeed(CharSequence sequence, int start, int end) {
        return end > start && sequence.charAt(end - 1) == '\n' ? end - 1 : end;
    }

    private static PageBox getPage(BoxViewBoundary boundary) {
        if (boundary != null && boundary.getView() != null) {
            return boundary.getView().getPageBox();
        }
        return null;
    }

    private PageBox getNeighbourPage(PageBox page, boolean previous) {
        ViewRoot viewRoot = getViewRoot();
        if (viewRoot != null) {
            int count = viewRoot.getPageCount();
            for (int i = 0; i < count; i++) {
                if (viewRoot.getPage(i) == page) {
                    int target = previous ? i - 1 : i + 1;
                    return target >= 0 && target < count ? viewRoot.getPage(target)
                        : null;
                }
            }
        }
        return null;
    }

    private static final String[] CELL_NAMES = { "td", "th" };
    private static final String[] TABLE_NAMES = { "table" };

    private static boolean isNamed(Node node, String[] names) {
        String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static Element getAncestor(Node node, String[] names) {
        for (; node != null; node = node.getParentNode()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && isNamed(node, names)) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * The node after the given one in document order, not entering skip, within root.
     */
    private static Node nextInDocument(Node node, Node root, Node skip) {
        if (node != skip && node.getFirstChild() != null) {
            return node.getFirstChild();
        }
        for (; node != null && node != root; node = node.getParentNode()) {
            if (node.getNextSibling() != null) {
                return node.getNextSibling();
            }
        }
        return null;
    }

    /**
     * The node before the given one in reverse document order (last descendants first), within
     * root.
     */
    private static Node previousInDocument(Node node, Node root) {
        if (node == root) {
            return null;
        }
        Node previous = node.getPreviousSibling();
        if (previous != null) {
            while (previous.getLastChild() != null) {
                previous = previous.getLastChild();
            }
            return previous;
        }
        Node parent = node.getParentNode();
        return parent != root ? parent : null;
    }

    private BreakIterator getWordBreakIterator() {
        if (wordBreakIterator == null) {
            wordBreakIterator = BreakIteratorFactory.getWordInstance();
        }
        return wordBreakIterator;
    }

    private BreakIterator getSentenceBreakIterator() {
        if (sentenceBreakIterator == null) {
            sentenceBreakIterator = BreakIteratorFactory.getSentenceInstance();
        }
        return sentenceBreakIterator;
    }
}
