/*
 * Builds, lays out, paints and queries the whole box tree for one CSS-styled DOM document, acting
 * as the box at its top. The document is set with setCSSStyledDocument, and init then runs
 * buildViewTree: it creates the boxes through the view factory, revalidates them and lays them
 * out, and only then sets initialized. Later changes arrive through refresh, invalidate and the
 * style-change listener, and validate turns the queued layout states into relayout, revalidation
 * or a full rebuild. The flags initialized, inLayout, recordingStates, rebuildPending and
 * autoUpdating, together with the pendingLayoutStates map, decide whether a request runs now, is
 * queued for the next pass, or waits until auto updating is switched back on. Painting, mouse and
 * key dispatch, caret lookup and node-to-box lookup all read the finished tree and do nothing
 * useful before initialization.
 */
package com.dallator.xml.core.view.css;

import org.apache.xerces.dom.NodeImpl;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.util.ListUtils;
import com.dallator.util.ListenerList;
import com.dallator.util.Log;
import com.dallator.util.ObjectUtils;
import com.dallator.util.beans.BooleanProperty;
import com.dallator.util.bidi.BidiProcessor;
import com.dallator.xml.core.view.css.Boundary;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.RangeImpl;
import com.dallator.util.dom.RangeUtils;
import com.dallator.util.error.TerminatingException;
import com.dallator.util.image.ImageCache;
import com.dallator.util.property.FloatProperty;
import com.dallator.util.property.FloatPropertyChange;
import com.dallator.util.property.FloatPropertyListener;
import com.dallator.util.property.IntProperty;
import com.dallator.util.property.IntPropertyChange;
import com.dallator.util.property.IntPropertyListener;
import com.dallator.util.property.StringProperty;
import com.dallator.util.property.StringPropertyChange;
import com.dallator.util.property.StringPropertyListener;
import com.dallator.util.text.StringPainter;
import com.dallator.util.text.TextUtils;
import com.dallator.util.url.URLManager;
import com.dallator.xml.core.common.ColorBarPainterData;
import com.dallator.xml.core.util.CSSColorConverter;
import com.dallator.xml.core.util.FontMatcher;
import com.dallator.xml.core.util.TagCreator;
import com.dallator.xml.core.common.ViewInfo;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.model.dom.ValidatingDocument;
import com.dallator.xml.core.model.style.StyleEngine;
import com.dallator.xml.core.model.dom.SequenceOperationListener;
import com.dallator.xml.core.model.dom.SequencedDocument;
import com.dallator.xml.core.model.dom.events.KeyboardEventImpl;
import com.dallator.xml.core.model.dom.events.MouseEventImpl;
import com.dallator.xml.core.model.dom.events.TextEventImpl;
import com.dallator.xml.core.view.FontMapper;
import com.dallator.xml.core.view.ViewException;
import com.dallator.xml.core.view.ViewFactory;
import com.dallator.xml.core.view.css.events.BoxModifiedListener;
import com.dallator.xml.core.view.css.events.TreeStructureManager;
import com.dallator.xml.core.view.css.event.BoxModifiedListeners;
import com.dallator.xml.core.view.css.event.ViewEventListener;
import com.dallator.xml.core.view.css.floats.FloatCache;
import com.dallator.xml.core.view.css.group.BoxGroup;
import com.dallator.xml.core.view.css.group.BoxGroupFilter;
import com.dallator.xml.core.view.css.group.BoxListManager;
import com.dallator.xml.core.view.css.group.PaintListenerGroup;
import com.dallator.xml.core.view.css.hyphenation.Hyphenator;
import com.dallator.xml.core.view.css.marker.MarkerListener;
import com.dallator.xml.core.view.css.marker.MarkerHandler;
import com.dallator.xml.core.view.css.scope.ScopeManager;
import com.dallator.xml.core.view.css.selection.StyleRangeManager;
import com.dallator.xml.core.view.css.scope.counter.CounterManager;
import com.dallator.xml.core.view.css.scope.namedStrings.NamedStringManager;
import com.dallator.xml.core.view.css.style.StyleRange;
import com.dallator.xml.core.view.css.targettext.TargetTextManager;
import com.dallator.xml.core.view.css.image.ImagePool;
import com.dallator.xml.core.view.css.text.DefaultViewCharSequence;
import com.dallator.xml.core.view.css.text.TextFactory;
import com.dallator.xml.core.view.css.text.TextToolkit;
import com.dallator.xml.core.view.css.text.ViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharacterIterator;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.UIEvent;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.views.DocumentView;

/**
 * The container for all box views. The core calculation engine. A view tree is formed from box views, beginning with the view root as the
 * top.
 */
public class ViewRoot
  extends BoxView
  implements ViewCSS {

  public static final boolean OPTIMIZE_PAINTING = false;
  public static final boolean PERMIT_EDIT_MODE = true;
  public static final boolean AUTOUPDATE_ALWAYS = false;
  public static final boolean SLOW_PAGED_EDIT = false;
  public static final boolean FIX_ILLEGAL_LAYOUTSTATES = true;
  public static final boolean USE_LOCKING = false;
  /** The coefficient to the font size to determine the normal value of the line-height property. */
  public static final float LINE_HEIGHT_NORMAL_DEFAULT_VALUE = 1.1f;
  boolean buildEagerly = true;
  /**
   * When false, init and rebuildViewTree only set rebuildPending, validate does nothing, and paint
   * and paintPage draw nothing; release sets it back to true, and SequenceListener clears it for
   * the length of a sequence operation.
   */
  private boolean autoUpdating = true;
  /** This flag enables page-based updating when paged media is active. */
  private boolean pagedUpdate = true;
  private boolean animateImages = false;
  /**
   * Set when a rebuild was requested while auto updating was off, or when a layout pass threw; the
   * next validate then rebuilds the whole tree instead of only relaying it out. releaseViewTree
   * clears it.
   */
  private boolean rebuildPending = false;

  private boolean editMode = false;
  private boolean enableMisspelledMarker = false;
  private boolean enableOverlayText = false;

  /**
   * The constructor wires each property to its follow-up: pixelAlignWords revalidates with state
   * 1, the grid and PDF page-box toggles and the error string only repaint, and the two
   * multipliers revalidate with state 2.
   */
  private final BooleanProperty pixelAlignWords = new BooleanProperty(false);
  private final BooleanProperty showTableGrid = new BooleanProperty(false);
  private final StringProperty targetTextErrorString = new StringProperty("");
  private final BooleanProperty showPDFPageBoxes = new BooleanProperty(false);

  /** If overrideColor is not null, this will override (nearly) all text colors. */
  private Color overrideColor = null;

  /**
   * Together with outputDeviceResolution this sets the pixel conversion factor, output divided by
   * CSS resolution; with the default 96 and 96 the factor is 1, so core and CSS pixels match.
   */
  private final IntProperty cssPixelResolution = new IntProperty(96, 48, 192);
  private final IntProperty outputDeviceResolution = new IntProperty(96, 48, 2400);

  /** Caching the value of one core pixel */
  int oneCorePixel = Math.max(1, (int) getCorePixel(1.0f));

  /** multiplies font size values, to enlarge/reduce the contents. */
  private final FloatProperty fontSizeMultiplier = new FloatProperty(1.0f, 1.0f, 0.05f, 10.0f);
  /** The coefficient to the font size to determine the normal value of the line-height property. */
  private final FloatProperty lineHeightNormalValue = new FloatProperty(LINE_HEIGHT_NORMAL_DEFAULT_VALUE, LINE_HEIGHT_NORMAL_DEFAULT_VALUE, 0.05f, 10.0f);
  /** multiplies page size metrics, to enlarge/reduce the page size. */
  private float pageSizeMultiplier = 1.0f;

  /**
   * These listeners receive the accumulated dirty rectangle from notifyRepaintListener and the
   * size notice from fireSizeChanged.
   */
  private final ListenerList repaintListeners = new ListenerList();

  private MarkerHandler misspelledMarkerHandler = null;
  /**
   * The misspelled-marker handler is added to this listener only once the root is initialized;
   * release also releases this listener.
   */
  private final MarkerListener markerListener = new MarkerListener(this);

  /**
   * A snapshot of isPagedMedia taken by buildViewTree; it picks page wrapping in createViewTree,
   * the active formatter, the paint entry point and the bubble and page lookups until the next
   * build.
   */
  boolean pagedMedia = false;

  private final Log log = new Log();

  private final FontMatcher fontMatcher = new FontMatcher();

  /** Iterator to wrap words. */
  private BreakIterator lineBreakIterator = null;

  private BidiProcessor bidiProcessor = null;

  /**
   * Used whenever no custom formatter is set, and also in continuous media even when one is set;
   * see getActiveFormatter.
   */
  private final IntrinsicSize defaultFormatter = new MaxSizeFormatter();

  private IntrinsicSize viewRootFormatter = null;

  /** Monitor for monitoring the view processing steps. */
  protected ProgressMonitor progressMonitor = null;

  /** The listener list for paint callbacks. */
  ListenerList paintListeners = null;

  /**
   * Created once so that every paint listener fire reuses the same callback objects.
   */
  final ListenerList.Callback paintBackwardCallback = new PaintListenerBackward();
  final ListenerList.Callback paintForwardCallback = new PaintListenerForward();

  /** Flag to mark whether the initial layout pass is finished. */
  private boolean initialized = false;

  /** Flag to indicate that the view building should be aborted the next chance. */
  private boolean aborted = false;
  /**
   * An exception that has occurred. Will terminate the layout process as soon as possible.
   */
  private TerminatingException terminatingException = null;

  /** Flag set to true while a layout cycle is in progress with the view tree. */
  boolean inLayout = false;
  /** Prevents recursive revalidation calls. */
  private boolean validating = false;

  final ViewFactory viewFactory = new CSSViewFactory();

  final AbstractFormatterSelector formatterFactory = new FormatterSelector();

  /**
   * Reset to zero by buildViewTree and createViewTree and advanced by nextLayoutPass.
   */
  private int layoutPassCounter = 0;

  private URLManager urlManager = null;

  /** Controller of XML white space handling. */
  private final WhiteSpaceManager whiteSpaceManager = new WhiteSpaceManager();

  /** The styled document that is displayed by this view root. */
  private StyleEngine styleEngine = null;

  /**
   * Not final because shareViewRootProperties can replace it with another root's cache when both
   * are meant to share it.
   */
  private ImageCache imageCache = new ImageCache(this);

  /**
   * Used as the hit area in contains and intersects, as the area marked by repaint, and as part of
   * getVisibleArea; setViewport may set it to null.
   */
  private Rectangle viewport = new Rectangle();

  /**
   * In continuous media its width is the width passed to layout; setLayoutSize keeps layoutBounds
   * at the same size, or 0 by 0 when null.
   */
  private Dimension layoutSize = new Dimension();
  private final Rectangle layoutBounds = new Rectangle();
  /** the rectangle of the clip area, if any. */
  private Rectangle clipportRectangle = null;
  /**
   * getVisibleArea returns this shared instance, so its value is only good until the next call.
   */
  private Rectangle unionRect = new Rectangle();
  private Dimension canvasSize;
  /**
   * getCanvasRectangle sets only the size of this shared instance and returns it.
   */
  private final Rectangle canvasRectangle = new Rectangle();

  /** The actual content size after the text has been wrapped completely. */
  private final Rectangle contentBounds = new Rectangle();

  /** Describes the style of a range of text in the view content. */
  final ArrayList styleRanges = new ArrayList();

  /**
   * Adds and removes the style ranges of the editor: the selection, changes and comments.
   */
  private final StyleRangeManager styleRangeManager = new StyleRangeManager(this);

  private final CSSColorConverter colorConverter = new CSSColorConverter();

  /**
   * Told before painting, so the style ranges are brought up to date.
   */
  private final RevalidateManager revalidateManager = new RevalidateManager(this);

  /**
   * Accumulated dirty area; notifyRepaintListener hands it to the listeners and resets it to null,
   * so a later request starts a new area.
   */
  private Rectangle repaintRectangle = null;

  /** The box view that is currently being laid out as child of the view root. */
  private ComputedStyle currentLayoutedChild = null;

  /** Blocks collected during view creation that still need to be moved below a block formatter. */
  private LinkedList pendingBlockBoxes = null;

  /** cache to hold a cumulative list of box views */
  private final List boxViewCache = new ArrayList();

  /**
   * layout runs whenever the requested width differs from this value, even if the layout state is
   * already valid.
   */
  private int lastRequestedWidth = 0;

  /**
   * Starts with no transform, anti-aliasing on and fractional metrics on; setFontRenderContext
   * replaces it and forces a subtree relayout.
   */
  private FontRenderContext fontRenderContext = new FontRenderContext(null,
    true, true);
  /**
   * The event that is currently being dispatched. A "CSSStyleChanged" event matching it is skipped instead of rebuilding the view tree.
   */
  Event currentEvent = null;

  /**
   * Elements whose style changed since the last validation (see StyleChangeListener2).
   */
  private final Set pendingRestyles = new LinkedHashSet();
  /** The box whose background is painted as canvas background in continuous media. */
  ComputedStyle bodyBox = null;

  /**
   * Both listeners are created together in installDocumentListeners and dropped together in
   * uninstallDocumentListeners.
   */
  private StyleChangeListener2 styleChangeListener;
  private ContentChangeListener contentChangeListener;
  private SequenceListener sequenceListener;
  /**
   * While set, layout states requested during layout are queued and applied before the next layout pass.
   */
  private boolean recordingStates = true;

  /** The Map of boxes that should be changed to the accompanying state. */
  private Map pendingLayoutStates = null;

  /**
   * hasFloats tests this counter; releaseViewTree resets it to zero together with the float cache.
   */
  int floatsInDocument = 0;
  private final FloatCache floatCache = new FloatCache(this);
  /** Keeps the ordered list of pending box paints. */
  final ArrayList pendingPaints = new ArrayList();

  private final Hyphenator hyphenator = new Hyphenator(this);

  private BoxPainter boxPainter = null;

  final StringPainter stringPainter = new StringPainter();

  /**
   * Draws the styled text of the text boxes.
   */
  final com.dallator.util.textdraw.TextRenderer textRenderer = new com.dallator.util.textdraw.TextRenderer();
  private TextToolkit textToolkit;
  private TextFactory textFactory = new TextFactory();
  private final ShapeFactory shapeFactory = new ShapeFactory();
  private final CaretToolkit caretToolkit = new CaretToolkit();
  private final NodeMap nodeMap = new NodeMap(this);
  private final ImagePool imagePool = new ImagePool(this);
  private boolean fontFallbackEnabled = false;

  /**
   * Told about every box linked into or unlinked from the tree. Made on first use, since the float
   * cache, created with the root, registers with it.
   */
  private TreeStructureManager treeStructureManager;

  /**
   * Any custom data which can be used to pass information from the application to implementors like an edit controller.
   */
  private HashMap properties = new HashMap();

  /**
   * The box that last received "mouseover"; mouse moves compare the box under the pointer with it
   * to decide on "mouseout" and "mouseover".
   */
  private BoxView hoveredBox = null;

  final BoxModifiedListeners boxModifiedListeners = new BoxModifiedListeners();

  /**
   * The box lists it holds are cleared after every completed layout in layout() and when the tree
   * is released.
   */
  private final BoxListManager boxListManager = new BoxListManager(this);
  /** The group of all boxes with bubbles. */
  final BoxGroupFilter boxFilter = new BubbleBoxFilter(this);

  /**
   * Orders bubble boxes for resolveBubbles; see BoxComparator for the order it uses.
   */
  private final BoxComparator boxComparator = new BoxComparator();

  private final TargetTextManager targetTextManager = new TargetTextManager(this);

  /**
   * Looks scope managers up by type name, while scopeManagerList keeps their order for init,
   * release and the saved update flags; addScopeManager and removeScopeManager keep the two
   * consistent.
   */
  private final Map scopeManagers = new HashMap();

  private final List scopeManagerList = new ArrayList(2);

  private TagCreator tagCreator = null;

  private InnerXHTMLReplacedElement viewRootWrapper = null;

  private ColorBarPainterData colorBarPainterData = null;

  /**
   * The top entry is the layout container being laid out; peekLayoutContainer reads it for column
   * lookups.
   */
  Stack layoutStack = new Stack();

  public ViewRoot() {
    // The root has no parent and no style of its own, so both constructor arguments are null.
    super(null, null);

    // Inherited box code reaches the root through viewRoot, so the root points to itself before
    // any listener or manager that may call back is created.
    viewRoot = this;

    // Listeners are attached before any document exists, so later property changes before init
    // only call revalidate or repaint, whose effects depend on the initialized and inLayout
    // checks.
    pixelAlignWords.addPropertyChangeListener(new RevalidatePropertyListener());
    showTableGrid.addPropertyChangeListener(new RepaintPropertyListener());
    showPDFPageBoxes.addPropertyChangeListener(new RepaintPropertyListener());
    targetTextErrorString.addListener(new RepaintListener());

    // One listener instance serves both resolutions, because either of them changes the conversion
    // factor.
    final PixelSizeListener pixelSizeListener = new PixelSizeListener();

    cssPixelResolution.addListener(pixelSizeListener);
    outputDeviceResolution.addListener(pixelSizeListener);

    fontSizeMultiplier.addListener(new RevalidateListener());
    lineHeightNormalValue.addListener(new RevalidateListener());

    // A box painter is always present from construction on; getColorBarPainterData reads it
    // without a null check.
    setBoxPainter(new BoxPainter());

    // Two scope managers are registered by default under the keys that getCounterManager,
    // getNamedStringManager and layout look up.
    addScopeManager("Counter", new CounterManager(this));
    addScopeManager("NamedString", new NamedStringManager(this));

  }

  /**
   * Creates an instance that is wrapped by the given replaced element.
   *
   * @param wrapper the replaced element that contains this ViewRoot.
   */
  public ViewRoot(InnerXHTMLReplacedElement wrapper) {
    this();
    viewRootWrapper = wrapper;
  }

  /**
   * Register a style range that has been created external. This one needs to be <em>moved</em> to this view root. Implicit calls to
   * {@link StyleRange#setViewRoot(ViewRoot, int)} will be made.
   *
   * @param range the range to register with this view root.
   */
  public void addStyleRange(StyleRange range) {
    // Moving a range between roots keeps it in at most one list: the old root removes and
    // renumbers it before this root appends it.
    final ViewRoot oldRoot = range.getViewRoot();
    if (oldRoot != this) {
      assert !styleRanges.contains(range);
      if (oldRoot != null) {
        oldRoot.removeStyleRange(range);
      }

      styleRanges.add(range);
      // The range's index is its list position: appended to a list of three ranges, it gets index
      // 3.
      range.setViewRoot(this, styleRanges.size() - 1);
    }
  }

  /**
   * Remove this style range from the internal list of style ranges. Implicit calls to
   * {@link StyleRange#setViewRoot(ViewRoot, int)} will be made.
   *
   * @param range the range to remove.
   */
  public void removeStyleRange(StyleRange range) {
    if (range.getViewRoot() == this) {
    }
    // The position comes from the range's stored index, which addStyleRange and the renumbering
    // loop below keep equal to its place in the list.
    int index = range.getIndex();
    assert styleRanges.get(index) == range;
    styleRanges.remove(index);
    // After the range is detached, each later range shifts down one slot and is told its new
    // index; removing index 1 of four ranges turns old indexes 2 and 3 into 1 and 2.
    range.setViewRoot(null, -1);

    // the following ranges moved down by one
    for (int i = styleRanges.size(), n = index; n < i; n++) {
      ((StyleRange) styleRanges.get(n)).setViewRoot(this, n);
    }
  }

  /**
   * If set to true, images will be synchronously loaded which means a delay while painting the view, but will not load the incomplete
   * image during paint.
   *
   * @param enable if set to true, images will be loaded synchronously.
   */
  public void setSynchronousImageLoading(boolean enable) {
    getImageCache().setSynchronousLoading(enable);
  }

  public final boolean isSynchronousImageLoading() {
    return getImageCache().isSynchronousLoading();
  }

  /**
   * @return flag that shows if gif images are animated currently.
   */
  public final boolean isAnimateImages() {
    return animateImages;
  }

  /**
   * Enable or disable animation of GIF images.
   *
   * @param animateImages Animate status of GIFs.
   * @return Old animation status.
   */
  public boolean setAnimateImages(boolean animateImages) {
    // Only stores the flag and returns the old value; no repaint is started here.
    boolean old = this.animateImages;
    this.animateImages = animateImages;
    return old;
  }

  public final BooleanProperty getPixelAlignWords() {
    return pixelAlignWords;
  }

  /**
   * Returns the text color that this viewroot will override existing colors with, or <code>null</code>.
   */
  public final Color getOverrideColor() {
    return overrideColor;
  }

  /**
   * Sets a new color. If this is a color, it will override any other text color. If this is null, reverts to default
   * behaviour of text coloring.
   */
  public void setOverrideColor(Color color) {
    // Any value, including null, is stored and the whole viewport is marked for repaint, since
    // only painting reads the color.
    overrideColor = color;
    this.repaint();
  }

  /**
   * @return true if and only if the document is in edit mode.
   */
  public final boolean isEditMode() {
    return editMode;
  }

  /**
   * @see #isEditMode()
   */
  final boolean isEditModeActive() {
    // Currently returns the same flag as isEditMode; setEditMode passes this value to the white
    // space manager.
    return editMode;
  }

  /**
   * @return The hyphenator to use for word wrapping.
   */
  public final Hyphenator getHyphenator() { return hyphenator; }

  /**
   * @param editMode sets the 'document is in edit mode' flag.
   */
  public void setEditMode(boolean editMode) {
    // Nothing happens when the mode does not change.
    if (this.editMode != editMode) {
      this.editMode = editMode;
      // White space handling depends on edit mode, so the manager is told before any relayout.
      whiteSpaceManager.setEditMode(isEditModeActive());

      // Before init the new mode is only stored, since the first build reads it; afterwards a
      // state-1 revalidation applies it.
      if (isInitialized()) {
        revalidate(NEED_LAYOUT);
      }
    }
  }

  public MarkerListener getMarkerListener() {
    return markerListener;
  }

  /**
   * @return The misspelled marker handler associated with this viewroot.
   */
  public final MarkerHandler getMisspelledMarkerHandler() {
    return misspelledMarkerHandler;
  }

  public void setMisspelledMarkerHandler(
    MarkerHandler handler) {

    // The old handler is always removed, even when it is null or when the new one is the same
    // object.
    markerListener.removeHandler(misspelledMarkerHandler);
    this.misspelledMarkerHandler = handler;

    // When not yet initialized the new handler is only stored and not registered here.
    if ((misspelledMarkerHandler != null) && initialized) {
      markerListener.addHandler(misspelledMarkerHandler);
    }
  }

  /**
   * @return Whether or not to process misspelled markers while rendering the text.
   */
  public final boolean isEnableMisspelledMarker() {
    return enableMisspelledMarker;
  }

  public void setEnableMisspelledMarker(boolean enable) {
    // Repaints only on a real change; no layout is needed for this flag.
    if (enableMisspelledMarker != enable) {
      enableMisspelledMarker = enable;
      repaint();
    }
  }

  /**
   * @return Whether or not to process overlay text markers while rendering the text.
   */
  public final boolean isEnableOverlayText() {
    return enableOverlayText;
  }

  public void setEnableOverlayText(boolean enable) {
    if (enableOverlayText != enable) {
      enableOverlayText = enable;
      // Overlay text affects layout, so the boxes of the document node are invalidated with state
      // 2 and validated; refresh does nothing before init.
      this.refresh(node, 2);
    }
  }

  /**
   * This is just a debug feature to show the table cell grid.
   */
  public final BooleanProperty getShowTableGrid() {
    return showTableGrid;
  }

  public final BooleanProperty getShowPDFPageBoxes() {
    return showPDFPageBoxes;
  }

  /**
   * The string to paint as error indicator for problematic target-text listeners. Default is the empty string.
   */
  public StringProperty getTargetTextErrorString() {
    return targetTextErrorString;
  }

  /**
   * @return the property that contains current font size multiplier.
   */
  public final FloatProperty getFontSizeMultiplier() {
    return fontSizeMultiplier;
  }

  /**
   * @return the property that contains the normal line height coefficient.
   */
  public final FloatProperty getLineHeightNormalValue() {
    return lineHeightNormalValue;
  }

  /**
   * Sets the page size multiplier
   * @param multiplier The page size multiplier.
   */
  public void setPageSizeMultiplier(float multiplier) {
    // No range check is made; the value is stored and a state-2 refresh follows, which only acts
    // once initialized.
    pageSizeMultiplier = multiplier;
    refresh(2);
  }

  public float getPageSizeMultiplier() {
    return pageSizeMultiplier;
  }

  public float determinePageSizeMultiplier() {
    // Returns 1.0 unless the root is initialized, in paged media, and its first page's computed
    // style has the "-ro-scale-content" property.
    float found = 1.0f;

    if (isInitialized() && pagedMedia) {
      // check if the first page has a '-ro-scale-content' property
      CSSValueImpl value = (CSSValueImpl) getFirstChild()
        .getComputedStyle().getPropertyCSSValueSimple("-ro-scale-content");
      if (value != null) {
        if (value.isLengthOrPercentage()) {
          // A length or percentage is inverted and clamped to 0.01 to 10: a value of 50 gives
          // 50/100 = 0.5, then 1/0.5 = 2; 200 gives 0.5; 0 gives an infinite quotient, clamped to
          // 10.
          found = Math.min(Math.max(1.0f / (value.getFloatValue(CSSPrimitiveValue.CSS_PERCENTAGE) / 100.0f), 0.01f), 10.0f);
        } else if (value.isString()) {
          String sValue = value.getStringValue();
          if (sValue != null) {
            // Only the string "auto", compared case-insensitively, triggers the overflow
            // measurement; any other string leaves 1.0.
            if (sValue.equalsIgnoreCase("auto")) {
              // check if content overflows paper
              found = computeAutoPageSizeMultiplier();
            }
          }
        }
      }
    }
    return found;
  }

  private float computeAutoPageSizeMultiplier() {
    // Starts at 1.0 and only grows, so the result is never below 1.
    float toFit = 1.0f;
    final Rectangle r2 = new Rectangle();
    Rectangle pageBounds;
    Rectangle contentBounds;
    BoxView pageBox = getFirstChild();
    // Every page is visited and the largest overflow factor over all pages wins.
    while (pageBox != null) {
      BoxView rootBox = ((PageBox) pageBox).getRootBox();
      pageBox.computeAbsolutePosition();
      pageBounds = ((ComputedStyle) pageBox).getOuterBounds();

      // check overflow from root, needed for inline/block nodes
      r2.setBounds(0, 0, 0, 0);
      ((ComputedStyle) rootBox).unionOverflow(r2);
      // This local contentBounds hides the field of the same name; the root's own content bounds
      // are not touched. r2 is reset to empty before each page so one page's overflow does not
      // carry into the next.
      contentBounds = r2;

      // Each factor is the content's far edge measured from the page origin, divided by the page
      // size: page x 0, width 600 and content maxX 900 give 1.5.
      float factor_x = (float) ((contentBounds.getMaxX() - pageBounds.getX()) / pageBounds.getWidth());
      float factor_y = (float) ((contentBounds.getMaxY() - pageBounds.getY()) / pageBounds.getHeight());
      toFit = factor_x > toFit ? factor_x : toFit;
      toFit = factor_y > toFit ? factor_y : toFit;

      pageBox = pageBox.getNextSibling();
    }

    return toFit;
  }

  public Log getLog() {
    return log;
  }

  public void logException(Throwable t) {
    // The full stack trace is written at finer level, and the throwable is not rethrown.
    final StringWriter writer = new StringWriter();
    t.printStackTrace(new PrintWriter(writer));
    log.finer(writer.toString());
  }

  /**
   * Use this method to initialize a viewroot with the given document.
   *
   * @param styleEngine the CSS-styled reference document to use
   */
  public void init(StyleEngine styleEngine) {
    // setCSSStyledDocument ignores calls while initialized, so the old tree is released first so
    // that the new document is accepted.
    if (initialized) {
      release();
    }
    setCSSStyledDocument(styleEngine);

    init();
  }

  /**
   * Initializes the viewroot with the current document.
   */
  public void init() {
    // init on an initialized root first tears the old tree down, so calling it twice rebuilds
    // rather than stacking trees.
    if (initialized) {
      release();
    }
    // Without a document node, for example after release, nothing is built.
    if (node != null) {
      // The window of an HTML document shows this view, so scripts and <canvas> find it.
      if (node instanceof DocumentView && ((DocumentView) node).getDefaultView() instanceof WindowImpl) {
        ((WindowImpl) ((DocumentView) node).getDefaultView()).setViewRoot(this);
      }
      hyphenator.init();
      boxModifiedListeners.prepare();

      if (colorBarPainterData != null) {
        colorBarPainterData.reset();
      }

      // With auto updating off the build is only recorded in rebuildPending; unlock then calls
      // validate, which does nothing until auto updating is back on and the root is initialized.
      if (!isAutoUpdatingEnabled()) {
        rebuildPending = true;
        unlock();
      } else {
        // Build errors are logged rather than thrown, and finishLayoutAttempt always runs to
        // validate and repaint unless the build was aborted.
        try {
          buildViewTree();
        } catch (Exception e) {
          logException(e);
        } finally {
          finishLayoutAttempt();
        }
      }
    }
  }

  private void buildViewTree() {
    // The progress monitor sees four steps: 0 before creation, 1 after creation, 2 after
    // revalidation and 3 after the first layout.
    getLog().finest("Building ViewTree");
    if (progressMonitor != null) {
      progressMonitor.setProgress(0, 3);
    }
    // The abort flag and pass counter are reset so an earlier abort does not cancel this build.
    aborted = false;
    layoutPassCounter = 0;
    // The media type is read once here and kept in pagedMedia until the next build.
    pagedMedia = isPagedMedia();

    // Installing document listeners asserts that none are installed yet, and the scope managers
    // and target text manager are prepared before any box is created.
    installDocumentListeners();
    for (int i = 0; i < scopeManagerList.size(); i++) {
      ((ScopeManager) scopeManagerList.get(i))
        .init();
    }
    targetTextManager.prepare();

    assert boxListManager.isEmpty();

    // A failed creation is logged and the build goes on with whatever part of the tree was
    // created.
    try {
      createViewTree();
    } catch (ViewException e) {
      logException(e);
    }
    // allow cancelling the init process
    if (isAborted()) {
      // Returning early on abort leaves initialized false, so validate, paint and the lookups
      // treat the root as not built.
      return;
    }

    if (progressMonitor != null) {
      progressMonitor.setProgress(1, 3);
    }

    // Each later step is followed by an abort check so a cancelled build stops between stages.
    revalidateLayout();
    if (isAborted()) {
      return;
    }

    if (progressMonitor != null) {
      progressMonitor.setProgress(2, 3);
    }
    relayout();
    if (isAborted()) {
      return;
    }

    if (progressMonitor != null) {
      progressMonitor.setProgress(3, 3);
    }

    // Set only after all three stages finished without abort.
    initialized = true;
  }

  /**
   * Dispose all subtrees that represent the view tree and release the document.
   */
  public void release() {
    // Releases the view tree first, which clears initialized, then the helpers and the document
    // references.
    releaseViewTree();
    for (int i = 0; i < scopeManagerList.size(); i++) {
      ((ScopeManager) scopeManagerList.get(i))
        .release();
    }
    targetTextManager.release();
    markerListener.release();
    hyphenator.release();
    fontMatcher.release();
    boxModifiedListeners.release();
    // Auto updating is switched back on, so a root left in the off state by an unfinished sequence
    // starts fresh.
    autoUpdating = true;

    styleEngine = null;
    imageCache.clear();
    clipportRectangle = null;

    contentBounds.setBounds(0, 0, 0, 0);

    lastRequestedWidth = 0; // force relayout on the next occurrence

    currentEvent = null;
    viewCharSequence = null;

    viewRootFormatter = null;
    if (node instanceof DocumentView && ((DocumentView) node).getDefaultView() instanceof WindowImpl
        && ((WindowImpl) ((DocumentView) node).getDefaultView()).getViewRoot() == this) {
      ((WindowImpl) ((DocumentView) node).getDefaultView()).setViewRoot(null);
    }
    // With node null a later init() does nothing until a new document is set.
    node = null;
  }

  private void releaseViewTree() {
    // initialized is cleared first so that validate, repaint and lookups stop acting on the tree
    // being torn down.
    initialized = false;
    rebuildPending = false;
    // The next build installs the document listeners again.
    uninstallDocumentListeners();
    // Removing the root's cached layout data and then its children; removeWithTwins disables scope
    // manager updates while the children are removed.
    clearLayoutCache();
    removeWithTwins();
    clearBoxModifiedState();
    boxListManager.clear();
    assert boxListManager.isEmpty();
    pendingPaints.clear();
    floatCache.clear();
    floatsInDocument = 0;
    pendingLayoutStates = null;
    repaintRectangle = null;
    currentLayoutedChild = null;

    pendingBlockBoxes = null;
    boxViewCache.clear();
  }

  /**
   * Share view root permanent settings with another one.
   *
   * @param vr             the viewroot to share all common properties and formatters with.
   * @param shareAllCaches indicates whether to use the same object for maps and caches, if <code>true</code> the property map and image
   *                       cache will be used by reference. If <code>false</code>, they will be copied.
   */
  public void shareViewRootProperties(ViewRoot vr,
                                      boolean shareAllCaches) {
    getLog().setLogger(vr.getLog().getLogger());
    // Resolution changes here fire PixelSizeListener, so the cached one-core-pixel value and
    // layout follow the source root.
    getCssPixelResolution().setValue(
      vr.getCssPixelResolutionValue());
    getOutputDeviceResolution().setValue(
      vr.getOutputDeviceResolutionValue());

    // The render context object itself is passed on, not a copy; setFontRenderContext only acts
    // when it differs by identity.
    setFontRenderContext(vr.getFontRenderContext());
    setAnimateImages(vr.animateImages);

    getFontSizeMultiplier().copyFrom(vr.
      getFontSizeMultiplier());
    getLineHeightNormalValue().copyFrom(vr.getLineHeightNormalValue());
    getPixelAlignWords().setBooleanValue(vr.getPixelAlignWords().
                                         getBooleanValue());

    setPagedUpdate(vr.isPageUpdating());

    // With shared caches both roots see the same property map and image cache objects, so a change
    // in one shows in the other.
    if (shareAllCaches) {
      this.properties = vr.properties;
      this.imageCache = vr.imageCache;
    } else {
      // Otherwise the map is copied entry by entry, so later puts or removals in one root do not
      // affect the other, while the values themselves remain the same objects.
      this.properties = new HashMap(vr.properties);
      setSynchronousImageLoading(vr.getImageCache().isSynchronousLoading());
      this.imageCache.copyFrom(vr.imageCache);
    }

    // The line break iterator, bidi processor, hyphenation provider and URL manager are the same
    // instances as in the source root. setFontMapper also triggers a refresh, which only acts once
    // initialized.
    setFontMapper(vr.getFontMatcher().getFontMapper());
    setLineBreakIterator(vr.getLineBreakIterator());
    setBidiProcessor(vr.getBidiProcessor());
    getHyphenator().setHyphenationEngine(vr.getHyphenator().getHyphenationEngine());
    getHyphenator().setHyphenateMode(vr.getHyphenator().getHyphenateMode());

    setUrlManager(vr.getURLManager());
  }

  /**
   * @return true if and only if the initial layout pass is finished.
   */
  public final boolean isInitialized() {
    return initialized;
  }

  public final boolean isInLayout() {
    return inLayout;
  }

  /**
   * Locking does nothing; a lock and unlock pair therefore amounts to a validate at the end.
   */
  public final void lock() {
  }

  public final void unlock() {
    try {
      // Validation errors are logged so that callers of unlock never see them.
      validate();
    } catch (Throwable t) {
      logException(t);
    }
  }

  /**
   * @return <code>true</code> if and only if the document should be aborted as soon as possible.
   */
  public final boolean isAborted() {
    return aborted;
  }

  /**
   * Abort the loading/building of the document as soon as possible.
   */
  public void abort() {
    // Only sets the flag; buildViewTree, rebuildViewTree and the layout loop check it, and only
    // buildViewTree clears it again.
    aborted = true;
  }

  /**
   * @return an exception, if occurred that made the view building fail before it could complete.
   */
  public TerminatingException getTerminatingException() {
    return terminatingException;
  }

  /**
   * Set the exception that makes the view building fail before it could complete. Only the first occurred exception will be remembered.
   *
   * @param exception the exception that has occurred.
   */
  public void setTerminatingException(
    TerminatingException exception) {
    // Only the first exception is kept; later ones are ignored and do not log.
    if (terminatingException == null) {
      terminatingException = exception;
      log.finer(exception.toString());
      abort();
    }
  }

  public CSSStyleDeclaration getComputedStyle(Element element,
                                          String pseudoClass) {
    return styleEngine.getComputedStyle(element, pseudoClass);
  }

  public DocumentView getDocument() {
    if (styleEngine != null) {
      return styleEngine.getDocument();
    } else {
      return null;
    }
  }

  /**
   * Counts up the number of layout passes that this document has performed yet.
   *
   * @return the current layout pass that is being processed.
   */
  int nextLayoutPass() {
    // Pre-increment: the first call after a reset returns 1.
    return ++layoutPassCounter;
  }

  /**
   * Associate a property with a name in the current document. These properties can be shared with other view roots using
   * {@link #shareViewRootProperties(ViewRoot, boolean)}.
   *
   * @param name  name of the custom property to set
   * @param value value of the custom property.
   */
  public void setProperty(String name, Object value) {
    // Null names are ignored here and by getProperty and removeProperty; null values are stored.
    if (name != null) {
      properties.put(name, value);
    }
  }

  public Object getProperty(String name) {
    if (name != null) {
      return properties.get(name);
    } else {
      return null;
    }
  }

  public void removeProperty(String name) {
    if (name != null) {
      properties.remove(name);
    }
  }

  /**
   * Sets the render context hints. This has a major impact on the font metrics.
   *
   * @param fontRenderContext A FontRenderContext object
   */
  public final void setFontRenderContext(FontRenderContext fontRenderContext) {
    // Compared by identity, so an equal but distinct context still triggers a full relayout.
    if (fontRenderContext != this.fontRenderContext) {
      this.fontRenderContext = fontRenderContext;
      if (textToolkit != null) {
        textToolkit.setFontRenderContext(fontRenderContext);
      }
      // Font metrics change, so the whole subtree is marked with state 2 before validating.
      setLayoutStateInSubtree(NEED_STYLE);
      validate();
    }
  }

  /**
   * @return the fontRenderContext to use for font metric applications.
   */
  public final FontRenderContext getFontRenderContext() {
    return fontRenderContext;
  }

  /**
   * @return true, if the currently installed media is a paged one.
   */
  public boolean isPagedMedia() {
    // Reads the style engine's current media on every call, while the pagedMedia field keeps the
    // value from the last build.
    return styleEngine.isPagedMedia();
  }

  /**
   * Set the formatter to use for the children of the view root in paged media.
   *
   * @param formatter the formatter to use or null, in case the default formatter should be used.
   */
  public void setViewRootFormatter(IntrinsicSize formatter) {
    viewRootFormatter = formatter;
  }

  /**
   * Set the formatter to use for the children of the view root in paged media and install the given media acceptor.
   *
   * @param formatter the formatter to use or null, in case the default formatter should be used.
   * @param ma        the new media acceptor to use after installing the new formatter.
   */
  public void setViewRootFormatter(IntrinsicSize formatter,
                                   MediaAcceptor ma) {

    // The formatter is stored first so the relayout caused by a media change already uses it.
    viewRootFormatter = formatter;

    // Scope manager updates are disabled while the media acceptor changes and restored afterwards,
    // by index in scopeManagerList.
    boolean[] oldAutoUpdateScopeManager = saveAndDisableScopeUpdates(false);

    // A new acceptor is handed to the style engine; with the same acceptor the root is only
    // invalidated with state 1 so the new formatter is applied.
    if (styleEngine.getMediaAcceptor() != ma) {
      styleEngine.setMediaAcceptor(ma);
    } else {
      invalidate(NEED_LAYOUT);
    }

    for (int i = 0; i < oldAutoUpdateScopeManager.length; i++) {
      ((ScopeManager) scopeManagerList.get(i))
        .setAutoUpdateEnabled(oldAutoUpdateScopeManager[i]);
    }
  }

  /**
   * @return the formatter to use for the children of the view root in paged media; if <code>null</code>, the default formatter is used.
   */
  public IntrinsicSize getViewRootFormatter() {
    return viewRootFormatter;
  }

  public ProgressMonitor getProgressMonitor() {
    return progressMonitor;
  }

  public void setProgressMonitor(
    ProgressMonitor monitor) {
    this.progressMonitor = monitor;
  }

  public FontMatcher getFontMatcher() {
    return fontMatcher;
  }

  /**
   * The font mapper is responsible to provide instances of the physical java.awt.Fonts.
   */
  public void setFontMapper(FontMapper mapper) {
    fontMatcher.setFontMapper(mapper);
    refresh(2);
  }

  /**
   * @return The box that is currently being laid out as child of this view root.
   */
  public final ComputedStyle getCurrentLayoutedChild() {
    return currentLayoutedChild;
  }

  /**
   * Peek the {@link LayoutBox} that is currently being laid out.
   */
  private final LayoutBox peekLayoutContainer() {
    // Returns null when no layout container is on the stack.
    return layoutStack.isEmpty() ? null : (LayoutBox) layoutStack.peek();
  }

  /**
   * Check if a given undividable container currently is being laid out from ViewRoot's point of view.
   *
   * @param column the container to check.
   * @return true if and only if the container is actually being laid out.
   */
  final boolean isCurrentLayouted(UndividableContainer column) {
    // Column boxes are compared with the top of the layout stack, page boxes with the current
    // top-level child; any other container, or null, gives false.
    if (column != null) {
      if (column.isColumnBox()) {
        return (peekLayoutContainer() == column);
      } else if (column.isPageBox()) {
        return (getCurrentLayoutedChild() == column);
      }
    }
    return false;
  }

  /**
   * Obtain the currently laid out container that is not dividable.
   *
   * @param kind of the undividable container to retrieve: 1 for the page, 2 for the column.
   * @return the container that is currently being laid out, or null.
   */
  public final UndividableContainer getCurrentLayoutedUndividableContainer(short kind) {
    UndividableContainer candidate = null;

    // For kind 1 the current child counts only if it is an undividable container box; any kind
    // other than 1 or 2 yields null.
    switch (kind) {
      case 1:
        final BoxView current = getCurrentLayoutedChild();
        if ((current != null) && current.isUndividableContainerBox()) {
          candidate = (UndividableContainer) current;
        }
        break;
      case 2:
        candidate = peekLayoutContainer();
        break;
      default:
        break;
    }
    return candidate;
  }

  public final BoxGroup getBoxGroup(Object key) {
    return boxListManager.getBoxGroup(key);
  }

  public final BoxListManager getBoxListManager() {
    return boxListManager;
  }

  /**
   * Reset all bubble levels to zero.
   */
  void resetBubbleLevels() {
    // Only boxes whose level is not already 0 are changed and told through onBubbleLevelChanged.
    if (hasBubbles()) {
      ArrayList content = boxFilter.getBoxes();
      for (int i = 0, n = content.size(); i < n; i++) {
        final BlockBox box = (BlockBox) content.get(i);
        if (box.bubbleData.bubbleLevel != 0) {
          box.bubbleData.bubbleLevel = 0;
          box.onBubbleLevelChanged();
        }
      }
    }
  }

  /**
   * Calculate the vertical difference of all box views that hold a bubble-up content. This method is only to be used during a layout
   * cycle.
   */
  void resolveBubbles() {
    // Each bubble box is pushed below the box before it in sorted order, one neighbouring pair at
    // a time.
    if (hasBubbles()) {
      List content = (List) boxFilter.getBoxes();
      final int bubbleEntriesCount = content.size();
      if (bubbleEntriesCount > 0) {
        // Sorting by page, vertical position and tree order runs only when the list is out of
        // order, so a stable list costs only the check.
        if (!ListUtils.isSorted(content, boxComparator)) {
          Collections.sort(content, boxComparator);
        }
        BlockBox top = (BlockBox) content.get(0);
        PageBox topPage = null;
        PageBox lowerPage = null;
        // In continuous media topPage and lowerPage both stay null, so the page test below never
        // resets a level.
        if (pagedMedia) {
          topPage = top.getPageBox();
        }
        for (int i = 1; i < bubbleEntriesCount; i++) {
          BlockBox lower = (BlockBox) content.get(i);
          BlockBox.BubbleData bubbleData = lower.bubbleData;
          if (pagedMedia) {
            lowerPage = lower.getPageBox();
          }
          // A box that starts a new page gets level 0, since it has no box above it on its page.
          if (pagedMedia && (topPage != lowerPage)) {
            bubbleData.setBubbleLevel(0);
          } else {
            Rectangle upperPos = top.getLayoutBounds();
            Rectangle lowerPos = lower.getLayoutBounds();
            // The lower box must start one pixel below the upper box's bottom: upper y 100 and
            // height 40 end at 140; lower y 130 gives deltaY 140 - 130 + 1 = 11, added to its
            // level.
            int deltaY = upperPos.y + upperPos.height - lowerPos.y + 1;
            // When the level changed in paged media and the moved box now ends below its page's
            // border box, a state-1 layout is queued for it for the next pass.
            if (bubbleData.setBubbleLevel(bubbleData.bubbleLevel + deltaY) && pagedMedia) {
              Rectangle movedPos = lower.getLayoutBounds();
              Rectangle pageBounds = lowerPage.getBorderBounds();
              if ((movedPos.y + movedPos.height) > (pageBounds.y + pageBounds.height)) {
                recordLayoutState(lower, NEED_LAYOUT);
              }
            }
          }
          // The chain always advances, so each box is compared with its direct predecessor, even
          // one whose level was just reset.
          top = lower;
          topPage = lowerPage;
        }
      }
    }
  }

  public final boolean hasBubbles() {
    // True when the bubble filter holds at least one box.
    return !boxFilter.isEmpty();
  }

  public ViewRoot createViewTree() throws ViewException {
    // The whole tree starts in state 2 and the pass counter restarts.
    setLayoutState(NEED_STYLE);
    layoutPassCounter = 0;

    // The view factory builds the box subtree for the document element, and it becomes the root's
    // first child.
    appendChild(viewFactory.createView(this,
      ((Document) node).getDocumentElement(), null));
    if (firstChild instanceof ComputedStyle) {
      ((ComputedStyle) firstChild).restructure();
    }

    if (firstChild != null) { // we've added at least one box
      // Blocks the factory left under non-block parents are lifted before paging or layout looks
      // at the tree.
      flushPendingBlocks();
      if (pagedMedia) {
        PageBox pageBox = new PageBox(this);
        try {
          // In paged media the created top-level box is moved into a new page box, and that page
          // becomes the root's child.
          pageBox.appendChild(firstChild);
          pageBox.finishPage();
          appendChild(pageBox);
        } catch (ViewException e) {
          logException(e);
        }
      }
      // The character sequence indexes boxes of the old tree, so it is reset after a rebuild.
      if (viewCharSequence != null) {
        viewCharSequence.reset();
      }
    }
    return this;
  }

  /**
   * Add a block box that still needs to be moved below a block formatter.
   */
  protected void addBlockToPending(BoxView container) {
    // Only block boxes may be queued; the list is created on first use.
    assert container.isBlock();

    if (pendingBlockBoxes == null) {
      pendingBlockBoxes = new LinkedList();
    }
    pendingBlockBoxes.add(container);
  }

  /**
   * Move the pending blocks up until their parent is a block formatter.
   */
  protected void flushPendingBlocks() {

    while ((pendingBlockBoxes != null) && !(pendingBlockBoxes.isEmpty())) {
      // Boxes are taken from the end, so the last box queued is lifted first.
      BoxView currentlyInstalled = (BoxView) pendingBlockBoxes
        .removeLast();

      assert !currentlyInstalled.isViewRoot();

      ComputedStyle parent = (ComputedStyle) currentlyInstalled.parent;
      // Each lift moves the box up one level; this repeats until its parent's formatter is a block
      // formatter, and the box never becomes a direct child of the root.
      while (!parent.formatter.isBlockFormatter()) {
        ContainerUtils.liftToParentLevel(currentlyInstalled);
        assert !currentlyInstalled.parent.isViewRoot();
        parent = (ComputedStyle) currentlyInstalled.parent;
      }
    }
  }

  /**
   * Rebuild the view tree this instance manages. The old view tree will be replaced.
   */
  public void rebuildViewTree() {
    lock();
    // With auto updating off the rebuild is deferred; a later setAutoUpdate(true) calls validate,
    // which sees rebuildPending and rebuilds.
    if (!isAutoUpdatingEnabled()) {
      rebuildPending = true;
      unlock();
    } else {
      try {

        // After an abort, rebuild requests do nothing; only init clears the abort flag. The
        // finally block still runs on this early return.
        if (isAborted()) {
          return;
        }

        // The old tree is released completely before the new build, so nothing from it survives.
        releaseViewTree();
        buildViewTree();

        if (isAborted()) {
          return;
        }

      } catch (Exception e) {
        logException(e);
      } finally {
        // Runs on success, failure and early return alike.
        finishLayoutAttempt();
      }
    }
  }

  /**
   * Unlock and repaint this document, unless it was aborted.
   */
  private void finishLayoutAttempt() {
    // Validation runs even after an abort, but the repaint is skipped.
    unlock();
    if (isAborted()) {
      return;
    }
    repaint();
  }

  /**
   * Rebuild the view tree, if initialized.
   */
  public void refresh() {
    // Before initialization this is a no-op.
    if (initialized) {
      this.rebuildViewTree();
    }
  }

  /**
   * The root is always at index 0, at the origin, and its absolute position never needs computing.
   */
  public int getIndex() {
    return 0;
  }

  boolean isLayoutRoot() {
    return true;
  }

  public void computeAbsolutePosition() {
  }

  /**
   * Before initialization no point is inside; after it, a point counts if it is within the content
   * bounds or within the viewport.
   */
  public boolean contains(int x, int y) {
    return initialized && (contentBounds.contains(x, y) || viewport != null && viewport.contains(x, y));
  }

  public boolean intersects(int x, int y, int w, int h) {
    return initialized && (contentBounds.intersects(x, y, w, h) || viewport != null && viewport.intersects(x, y, w, h));
  }

  void installDocumentListeners() {
    // The listener constructors register themselves on the document, so the document node must
    // already be set.
    assert styleChangeListener == null && sequenceListener == null;
    sequenceListener = new SequenceListener();
    styleChangeListener = new StyleChangeListener2();
    contentChangeListener = new ContentChangeListener();
  }

  void uninstallDocumentListeners() {
    // Both listeners are created together, so testing one of them is enough.
    if (styleChangeListener != null) {
      sequenceListener.unregister();
      sequenceListener = null;
      styleChangeListener.unregister();
      styleChangeListener = null;
      contentChangeListener.unregister();
      contentChangeListener = null;
    }
  }

  public final ViewFactory getViewFactory() {
    return viewFactory;
  }

  public final AbstractFormatterSelector getFormatterFactory() {
    return formatterFactory;
  }

  public final URLManager getURLManager() {
    return urlManager;
  }

  public void setUrlManager(URLManager urlManager) {
    this.urlManager = urlManager;
  }

  /**
   * The URL manager opens the streams of the URLs the view loads (same as setUrlManager).
   */
  public void setURLStreamHandler(URLManager urlManager) {
    setUrlManager(urlManager);
  }

  public URLManager getURLStreamHandler() {
    return getURLManager();
  }

  /**
   * The font render context text is painted with (the one it is measured with).
   */
  public final FontRenderContext getPaintFontRenderContext() {
    return getFontRenderContext();
  }

  public final TextToolkit getTextToolkit() {
    if (textToolkit == null) {
      textToolkit = new TextToolkit(this);
      textToolkit.setFontRenderContext(getFontRenderContext());
    }
    return textToolkit;
  }

  public final TextFactory getTextFactory() {
    return textFactory;
  }

  public void setTextFactory(TextFactory textFactory) {
    this.textFactory = textFactory != null ? textFactory : new TextFactory();
  }

  /**
   * The factory of the border shapes this view paints (printing asks for split rectangles).
   */
  public final ShapeFactory getShapeFactory() {
    return shapeFactory;
  }

  public final CaretToolkit getCaretToolkit() {
    return caretToolkit;
  }

  public final NodeMap getNodeMap() {
    return nodeMap;
  }

  /**
   * With font fallback, text boxes whose characters the CSS font cannot show use a font that can
   * (see TextFormatter.loadFont); the view is laid out again.
   */
  public void setFontFallbackEnabled(boolean enabled) {
    if (enabled != fontFallbackEnabled) {
      fontFallbackEnabled = enabled;
      revalidate(NEED_STYLE);
    }
  }

  public final boolean isFontFallbackEnabled() {
    return fontFallbackEnabled;
  }

  /**
   * The images loaded for this view by URL (canvas images, repository previews).
   */
  public final ImagePool getImagePool() {
    return imagePool;
  }

  public final WhiteSpaceManager getWhiteSpaceManager() {
    return whiteSpaceManager;
  }

  public final StyleEngine getCSSStyledDocument() {
    return styleEngine;
  }

  public void setCSSStyledDocument(StyleEngine styleEngine) {
    // Ignored while initialized; init(StyleEngine) releases first so the new document takes
    // effect.
    if (!initialized) {
      this.styleEngine = styleEngine;
      whiteSpaceManager.setDocument(styleEngine);
      // The document node the boxes are built from is the style engine's document.
      node = (NodeImpl) this.styleEngine.getDocument();
    }
  }

  public final ImageCache getImageCache() {
    return imageCache;
  }

  public final int getCssPixelResolutionValue() {
    return cssPixelResolution.getValue();
  }

  public final IntProperty getCssPixelResolution() {
    return cssPixelResolution;
  }

  public final int getOutputDeviceResolutionValue() {
    return outputDeviceResolution.getValue();
  }

  public final IntProperty getOutputDeviceResolution() {
    return outputDeviceResolution;
  }

  public final float getPixelConversionFactor() {
    // The cast to float happens before the division, so 300 over 96 gives 3.125 rather than 3.
    return (float) outputDeviceResolution.getValue() / getCssPixelResolutionValue();
  }

  public final float getCorePixel(float value) {
    // getCorePixel multiplies by the factor and getCssPixel divides by it: 10 CSS pixels at factor
    // 3.125 are 31.25 core pixels.
    return value * getPixelConversionFactor();
  }

  public final float getCssPixel(float value) {
    return value / getPixelConversionFactor();
  }

  public int getOneCorePixel() {
    return oneCorePixel;
  }

  public Point getCorePoint(Point point) {
    // Null in gives null out; each coordinate is rounded on its own with Math.round into a new
    // object.
    return point != null ? new Point(Math.round(getCorePixel(point.x)), Math.round(getCorePixel(point.y))) : null;
  }

  public Point getCssPoint(Point point) {
    return point != null ? new Point(Math.round(getCssPixel(point.x)), Math.round(getCssPixel(point.y))) : null;
  }

  public Dimension getCoreDimension(Dimension dimension) {
    return dimension != null
      ? new Dimension(Math.round(getCorePixel(dimension.width)), Math.round(getCorePixel(dimension.height)))
      : null;
  }

  public Dimension getCssDimension(Dimension dimension) {
    return dimension != null
      ? new Dimension(Math.round(getCssPixel(dimension.width)), Math.round(getCssPixel(dimension.height)))
      : null;
  }

  public Rectangle getCoreRectangle(Rectangle rectangle) {
    // Position and size are rounded separately, so the right edge can move: at factor 1.5, x 1 and
    // width 1 become 2 and 2, ending at 4, while the exact edge 2 × 1.5 = 3.
    return rectangle != null
      ? new Rectangle(Math.round(getCorePixel(rectangle.x)), Math.round(getCorePixel(rectangle.y)),
      Math.round(getCorePixel(rectangle.width)), Math.round(getCorePixel(rectangle.height))) : null;
  }

  public Rectangle getCssRectangle(Rectangle rectangle) {
    return rectangle != null
      ? new Rectangle(Math.round(getCssPixel(rectangle.x)), Math.round(getCssPixel(rectangle.y)),
      Math.round(getCssPixel(rectangle.width)), Math.round(getCssPixel(rectangle.height))) : null;
  }

  public Dimension getSize() {
    // Validates first so a pending layout is applied before measuring; before initialization the
    // size is 0 by 0.
    if (initialized) {
      validate();
      return contentBounds.getSize();
    }
    return new Dimension(0, 0);
  }

  public ViewCharacterIterator getViewCharacterIterator() {
    return new ViewCharacterIterator(getViewCharSequence());
  }

  public void paint(Graphics2D graphics) {
    // Only continuous media is painted here; paged media uses paintPage.
    if (isInitialized() && isAutoUpdatingEnabled() && !pagedMedia) {
      // A dirty layout is redone first, unless a layout is already running.
      if (getLayoutState() >= NEED_LAYOUT && viewRoot.canRelayout()) {
        relayout();
      }
      // The string painter uses this root's render context during painting only and is reset to
      // null afterwards.
      if (stringPainter != null && stringPainter.isEnabled()) {
        stringPainter.setFontRenderContext(fontRenderContext);
      }
      revalidateManager.fireRevalidate();
      // Painting uses a copy of the graphics so clip changes do not reach the caller.
      Graphics2D g = (Graphics2D) graphics.create();
      // bodyBox is only set for the time of this paint, so the canvas background and box painting
      // can tell which box owns it.
      bodyBox = findBodyBox((ComputedStyle) firstChild);
      // The clip bounds are recorded before any box paints so boxes can read the visible region.
      updateClipport(g);
      paintBodyBackground(g);
      // pendingPaints is cleared before the tree paint; whatever is in it afterwards was queued
      // while painting and is drawn after the tree, with bubble boxes last and on top.
      pendingPaints.clear();
      firstChild.paint(g);
      paintPendingPaints(g, (ComputedStyle) null);
      paintBubbles(g, null);
      pendingPaints.clear();
      g.dispose();
      // The body box reference and the painter's render context do not outlive this paint.
      bodyBox = null;
      if (stringPainter != null) {
        stringPainter.setFontRenderContext(null);
      }
    }
  }

  public void paintPage(int pageIndex, Graphics2D graphics) {
    // Only paged media is painted here; an index with no page paints nothing.
    if (isInitialized() && isAutoUpdatingEnabled() && pagedMedia) {
      if (getLayoutState() >= NEED_LAYOUT && viewRoot.canRelayout()) {
        relayout();
      }
      PageBox page = getPage(pageIndex);
      if (page != null) {
        revalidateManager.fireRevalidate();
        if (stringPainter != null && stringPainter.isEnabled()) {
          stringPainter.setFontRenderContext(fontRenderContext);
        }
        // Content is clipped to the page clip and overlays to the overlay clip, each on its own
        // graphics copy.
        Graphics2D g = (Graphics2D) graphics.create();
        // The recorded clip is cleared before each clip so updateClipport takes the new bounds
        // rather than mixing in the old ones.
        clipportRectangle = null;
        clip(g, page.getPageClip());
        pendingPaints.clear();
        page.paint(g);
        paintPendingPaints(g, page);
        paintBubbles(g, page);
        pendingPaints.clear();
        g.dispose();
        // Overlays and tags are painted after the page content, clipped to the overlay area.
        Graphics2D overlay = (Graphics2D) graphics.create();
        clipportRectangle = null;
        clip(overlay, page.getOverlayClip());
        page.paintOverlays(overlay, tagCreator);
        page.paintTags(overlay, tagCreator);
        overlay.dispose();
        if (stringPainter != null) {
          stringPainter.setFontRenderContext(null);
        }
      }
    }
  }

  /**
   * Finds the box whose background is used for the canvas: the root box, or its "body" child for an "html" root without id.
   */
  private ComputedStyle findBodyBox(ComputedStyle box) {
    ComputedStyle root;
    // Leading children without a node are skipped until the first box built for a node is found.
    for (root = box; root != null && root.node == null; root = (ComputedStyle) root.nextSibling) {
    }
    if (root != null) {
      // A root with an id, with a pseudo-element, or not named "html" (case-insensitively)
      // supplies the canvas background itself.
      if (TextUtils.isNotEmpty(root.id()) || root.getPseudoElement() != null
          || !root.node.getNodeName().equalsIgnoreCase("html")) {
        return root;
      }
      // For a plain "html" root the first child named "body" is used; if there is none, no canvas
      // background is painted.
      for (ComputedStyle child = (ComputedStyle) root.firstChild; child != null; child = (ComputedStyle) child.nextSibling) {
        if (child.node != null && child.node.getNodeName().equalsIgnoreCase("body")) {
          return child;
        }
      }
    }
    return null;
  }

  private void paintBodyBackground(Graphics2D g) {
    assert !isPagedMedia();
    // Nothing is painted when findBodyBox found no box.
    if (bodyBox != null) {
      bodyBox.paintCanvasBackground(g, bodyBox.getBackgroundColor(), bodyBox.getBackgroundImage());
    }
  }

  private void paintBubbles(Graphics2D g, ComputedStyle page) {
    if (hasBubbles()) {
      paintBoxesOnPage(g, page, (List) boxFilter.getBoxes());
    }
  }

  private void paintPendingPaints(Graphics2D g, ComputedStyle page) {
    paintBoxesOnPage(g, page, pendingPaints);
  }

  private void paintBoxesOnPage(Graphics2D g, ComputedStyle page, List boxes) {
    // The list size is read on every step of the loop.
    for (int i = 0; i < boxes.size(); i++) {
      ComputedStyle box = (ComputedStyle) boxes.get(i);
      // In continuous media page is null, which selects the boxes whose getPageBox returns null.
      if (box.getPageBox() == page) {
        box.paint(g);
      }
    }
  }

  Rectangle getLayoutArea() {
    return layoutBounds;
  }

  public BoxView getContainingBlockBox() {
    // The root has no containing block; callers must not ask for it.
    throw new IllegalStateException("ViewRoot is the root and as such it can't have a box as CB.");
  }

  public Rectangle getContent() {
    // Validates first, then returns a copy so callers cannot change the root's content bounds.
    validate();
    return new Rectangle(contentBounds);
  }

  public Edge getPaddingEdge() {
    return null;
  }

  public Edge getBorderEdge() {
    return null;
  }

  public Edge getMarginEdge() {
    return null;
  }

  public boolean isAnonymous() {
    return false;
  }

  final boolean isSplittable() {
    return false;
  }

  final boolean isCollapsible() {
    return false;
  }

  public short getBoxViewType() {
    return 0;
  }

  ComputedCSSStyleDeclaration getParentStyle() {
    return ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
  }

  public int getHeight() {
    return contentBounds.height;
  }

  public int getWidth() {
    return contentBounds.width;
  }

  public int getX() {
    return 0;
  }

  public int getY() {
    return 0;
  }

  public int computeMinWidth(int width) {
    // Delegates to the first child, which must exist.
    return firstChild.computeMinWidth(width);
  }

  public int computeMaxWidth(int width) {
    // Passes the current content width, after validation through getSize, rather than the given
    // width.
    return firstChild.computeMaxWidth(getSize().width);
  }

  int getLayoutHeight() {
    return getHeight();
  }

  int getLayoutWidth() {
    return getWidth();
  }

  public void setCanvasSize(Dimension canvasSize) {
    // Compares by value; repaints only when the size really changes.
    if (!ObjectUtils.equals(canvasSize, this.canvasSize)) {
      this.canvasSize = canvasSize;
      repaint();
    }
  }

  public Dimension getCanvasSize() {
    return canvasSize;
  }

  public final Rectangle getCanvasRectangle() {
    // Without a canvas size the content size is used.
    if (canvasSize != null) {
      canvasRectangle.setSize(canvasSize.width, canvasSize.height);
    } else {
      canvasRectangle.setSize(getWidth(), getHeight());
    }
    return canvasRectangle;
  }

  public void setViewport(Rectangle viewport) {
    // Stores the given object itself; no repaint is started.
    if (!ObjectUtils.equals(viewport, this.viewport)) {
      this.viewport = viewport;
    }
  }

  public Rectangle getViewport() {
    return viewport;
  }

  public void setLayoutSize(Dimension layoutSize) {
    if (!ObjectUtils.equals(layoutSize, this.layoutSize)) {
      this.layoutSize = layoutSize;
      // A null size gives layout bounds of 0 by 0, and relayout then uses width 0.
      if (this.layoutSize != null) {
        layoutBounds.setSize(this.layoutSize.width, this.layoutSize.height);
      } else {
        layoutBounds.setSize(0, 0);
      }
    }
  }

  public Dimension getLayoutSize() {
    return layoutSize;
  }

  public final Rectangle getClipportRectangle() {
    return clipportRectangle;
  }

  final void updateClipport(Graphics2D g) {
    // getClipBounds gives null when the graphics has no clip, and clipportRectangle then becomes
    // null.
    clipportRectangle = g.getClipBounds();
  }

  void clip(Graphics2D g, Shape shape) {
    assert shape != null;
    // The shape is intersected with the current clip, and the recorded clip bounds are refreshed.
    g.clip(shape);
    updateClipport(g);
  }

  /**
   * @return the union of the viewport and the current clip area, or the viewport if either is missing.
   */
  final Rectangle getVisibleArea() {
    // With both areas present the shared unionRect is returned; otherwise the viewport, which may
    // be null.
    Rectangle clipport = getClipportRectangle();
    if (clipport != null && viewport != null) {
      // The union is the smallest rectangle covering both the viewport and the clip.
      Rectangle2D.union(viewport, clipport, unionRect);
      if (unionRect.height < viewport.height || unionRect.height < clipport.height) {
        assert false;
        unionRect.height = 2147473647;
      }
      return unionRect;
    }
    return viewport;
  }

  public int getLastRequestedWidth() {
    return lastRequestedWidth;
  }

  public void updateBoxStyle() {
  }

  public void relayout() {
    // Revalidation always runs first so relayout sees up-to-date boxes.
    revalidateLayout();
    // Paged media always passes width 0 and continuous media passes the layout size width.
    if (pagedMedia) {
      relayout(0);
    } else {
      relayout(layoutSize != null ? layoutSize.width : 0);
    }
  }

  public void relayout(int width) {
    relayout(width, 0);
  }

  public void relayout(int width, int height) {
    layout(0, 0, width, height);
  }

  void layout(int x, int y, int width, int height) {
    // Runs only when the layout state is 1 or higher or the width changed, and never for negative
    // widths: state 0, last width 800 and a request for 800 do nothing, while a request for 1024
    // lays out.
    if ((getLayoutState() >= NEED_LAYOUT || this.lastRequestedWidth != width) && width >= 0) {
      int oldWidth = contentBounds.width;
      int oldHeight = contentBounds.height;
      this.lastRequestedWidth = width;
      // The layout cache is only cleared when a tree was already laid out, not during the first
      // build.
      if (isInitialized()) {
        clearLayoutCache();
      }
      // States requested during the first pass are queued and applied before the next pass.
      assert recordingStates;
      // Bubble levels restart from zero so resolveBubbles computes them afresh.
      resetBubbleLevels();
      layoutPass(x, y, width, height);
      // Unless this root is wrapped, the total-pages counter is set to the number of top-level
      // children, which in paged media is the page count.
      CounterManager manager = (CounterManager) scopeManagers.get("Counter");
      if (manager != null && getViewRootWrapper() == null) {
        int totalPagesCounter = manager.getTotalPagesCounter();
        int numberOfChildNodes = getNumberOfChildNodes();
        if (numberOfChildNodes != totalPagesCounter) {
          manager.setTotalPagesCounter(numberOfChildNodes);
        }
      }
      // up to three more passes while states are still invalid
      for (int pass = 2; pass >= 0 && (getLayoutState() >= NEED_LAYOUT || hasPendingLayoutStates()); pass--) {
        // At most three more passes follow, counting pass 2, 1 and 0, while the root is still
        // invalid or states are queued. Recording is off during them so newly requested states are
        // dropped, and the loop ends after at most four passes in total.
        recordingStates = false;
        try {
          layoutPass(x, y, width, height);
        } finally {
          recordingStates = true;
        }
      }
      // After layout the box lists are cleared and the modified-box state is flushed before the
      // root change is announced.
      boxListManager.clear();
      clearBoxModifiedState();
      notifyRootChanged();
      // Size listeners are told only when the content width or height actually changed.
      if (oldWidth != contentBounds.width || oldHeight != contentBounds.height) {
        fireSizeChanged();
      }
    }
  }

  private final void layoutPass(int x, int y, int width, int height) {
    // Queued states are applied before inLayout is set, since applyPendingLayoutStates must not
    // run during layout.
    applyPendingLayoutStates();
    inLayout = true;
    try {
      // Pages are cut anew in every pass, so the content of the pages cut last goes back to the
      // first page first.
      if (pagedMedia) {
        ContainerUtils.mergePages(this);
      }
      // The root is in state 1 while children are laid out.
      setLayoutState(NEED_LAYOUT);
      // The formatter decides where each top-level child is placed and collects the overall size.
      IntrinsicSize formatter = getActiveFormatter();
      // The requested width is stored before the children run, so they see it as the root width
      // during layout.
      contentBounds.width = width;
      this.currentLayoutedChild = (ComputedStyle) firstChild;
      // Each pass starts with empty formatter totals.
      formatter.validate2();
      while (this.currentLayoutedChild != null && !isAborted()) {
        this.currentLayoutedChild.layout(x + formatter.getTop(), y + formatter.getLeft(), width, height);
        // Pages with no root box and no content after layout are disposed of and never passed to
        // the formatter.
        if (skipPageBox(this.currentLayoutedChild)) {
          BoxView skipped = this.currentLayoutedChild;
          this.currentLayoutedChild = (ComputedStyle) this.currentLayoutedChild.getNextSibling();
          skipped.dispose();
          continue;
        }
        // Only children that were kept add their size to the formatter.
        formatter.setOffset(this.currentLayoutedChild.getWidth(), this.currentLayoutedChild.getHeight());
        this.currentLayoutedChild = (ComputedStyle) this.currentLayoutedChild.getNextSibling();
      }
      // The state is set to 0 and inLayout cleared before finishLayout and bubble resolution, and
      // the state is set to 0 again after them.
      setOwnLayoutState(NORMAL);
      inLayout = false;
      finishLayout();
      // Bubble resolution may queue states; during recorded passes they drive the extra passes in
      // layout().
      resolveBubbles();
      // The size from the formatter is measured from the given origin, x plus width and y plus
      // height.
      contentBounds.width = x + formatter.getRight();
      contentBounds.height = y + formatter.getBottom();
      setOwnLayoutState(NORMAL);
      // Continuous media widens this size with the union of the children's bounds; paged media
      // computes page bounds instead.
      if (!pagedMedia) {
        computeContentBounds(contentBounds);
      } else {
        computePageBounds();
      }
    } catch (Throwable t) {
      // Any failure is logged and marks the tree for a full rebuild on the next validate.
      logException(t);
      rebuildPending = true;
    } finally {
      inLayout = false;
    }
  }

  final boolean canRelayout() {
    // Relayout is refused while a layout is running.
    return !inLayout;
  }

  private void computeContentBounds(Rectangle rectangle) {
    // Each child's bounds are merged into the rectangle.
    for (ComputedStyle child = (ComputedStyle) firstChild; child != null; child = (ComputedStyle) child.getNextSibling()) {
      child.unionBounds(rectangle);
    }
    // Negative origins are cut off: x -20 and width 500 become x 0 and width 480, so content left
    // of or above the origin does not count.
    if (rectangle.x < 0) {
      rectangle.width += rectangle.x;
      rectangle.x = 0;
    }
    if (rectangle.y < 0) {
      rectangle.height += rectangle.y;
      rectangle.y = 0;
    }
  }

  private IntrinsicSize getActiveFormatter() {
    // The custom formatter applies only in paged media; continuous media always uses the default.
    if (viewRootFormatter != null && pagedMedia) {
      return viewRootFormatter;
    }
    return defaultFormatter;
  }

  public void mouseDown(int x, int y, int clickCount, short button, boolean ctrlKey, boolean altKey, boolean shiftKey,
                        boolean metaKey) {
    // The target is the box at the point; press, release and click events carry no related box.
    fireMouseEvent("mousedown", x, y, clickCount, button, ctrlKey, altKey, shiftKey, metaKey);
  }

  public void mouseUp(int x, int y, int clickCount, short button, boolean ctrlKey, boolean altKey, boolean shiftKey,
                      boolean metaKey) {
    fireMouseEvent("mouseup", x, y, clickCount, button, ctrlKey, altKey, shiftKey, metaKey);
  }

  public void mouseClicked(int x, int y, int clickCount, short button, boolean ctrlKey, boolean altKey, boolean shiftKey,
                           boolean metaKey) {
    fireMouseEvent("click", x, y, clickCount, button, ctrlKey, altKey, shiftKey, metaKey);
  }

  public void mouseMoved(int x, int y, int clickCount, short button, boolean ctrlKey, boolean altKey, boolean shiftKey,
                         boolean metaKey) {
    // Order on a move: "mouseout" from the previous box, then "mousemove" on the box under the
    // pointer, then "mouseover" when it differs from the previous box.
    BoxView box = findBoxViewNode(x, y);
    if (hoveredBox != null) {
      fireMouseOut(box, x, y, clickCount, button, ctrlKey, altKey, shiftKey, metaKey);
    }
    dispatchMouseEvent(box, null, "mousemove", x, y, clickCount, button, ctrlKey, altKey, shiftKey, metaKey);
    // With no box under the pointer the hovered box is left unchanged.
    if (box != null) {
      updateHoveredBox(box, x, y, clickCount, button, ctrlKey, altKey, shiftKey, metaKey);
    }
  }

  public void mouseEntered(int x, int y, int clickCount, short button, boolean ctrlKey, boolean altKey, boolean shiftKey,
                           boolean metaKey) {
    updateHoveredBox(findBoxViewNode(x, y), x, y, clickCount, button, ctrlKey, altKey, shiftKey, metaKey);
  }

  private void updateHoveredBox(BoxView box, int x, int y, int clickCount, short button, boolean ctrlKey, boolean altKey,
                                boolean shiftKey, boolean metaKey) {
    // "mouseover" goes to the new box with the previous box as related box, and only when the box
    // changes.
    if (isInitialized() && this.hoveredBox != box) {
      dispatchMouseEvent(box, this.hoveredBox, "mouseover", x, y, clickCount, button, ctrlKey, altKey, shiftKey, metaKey);
      this.hoveredBox = box;
    }
  }

  public void mouseExited(int x, int y, int clickCount, short button, boolean ctrlKey, boolean altKey, boolean shiftKey,
                          boolean metaKey) {
    // Leaving sends "mouseout" with no related box and forgets the hovered box.
    fireMouseOut((BoxView) null, x, y, clickCount, button, ctrlKey, altKey, shiftKey, metaKey);
    hoveredBox = null;
  }

  private void fireMouseOut(BoxView box, int x, int y, int clickCount, short button, boolean ctrlKey, boolean altKey,
                            boolean shiftKey, boolean metaKey) {
    // "mouseout" targets the old hovered box, with the new box as related box, and only when the
    // two differ.
    if (isInitialized() && hoveredBox != box) {
      dispatchMouseEvent(hoveredBox, box, "mouseout", x, y, clickCount, button, ctrlKey, altKey, shiftKey, metaKey);
    }
  }

  private void fireMouseEvent(String type, int x, int y, int clickCount, short button, boolean ctrlKey, boolean altKey,
                              boolean shiftKey, boolean metaKey) {
    dispatchMouseEvent(findBoxViewNode(x, y), null, type, x, y, clickCount, button, ctrlKey, altKey, shiftKey, metaKey);
  }

  public void dispatchMouseEvent(BoxView box, BoxView relatedBox, String type, int x, int y, int clickCount, short button,
                                 boolean ctrlKey, boolean altKey, boolean shiftKey, boolean metaKey) {
    // No mouse events are sent before the tree is built.
    if (!isInitialized()) {
      return;
    }
    Node target;
    // A miss falls back to the root as box and the document as event target.
    if (box == null) {
      box = viewRoot;
      target = (Node) getDocument();
    } else {
      target = box.getNodeOrAnonymousNode();
    }
    if (target != null) {
      // The event is created by the document node; it bubbles, cannot be cancelled, uses
      // clickCount as detail, screen position 0,0 and client position x,y, and carries both boxes
      // as its last arguments.
      MouseEventImpl event = (MouseEventImpl) ((DocumentEvent) node).createEvent("MouseEvent");
      // Errors thrown during dispatch are logged, not rethrown.
      event.initMouseEvent(type, true, false, this, clickCount, 0, 0, x, y, ctrlKey, altKey, shiftKey, metaKey, button, box,
        relatedBox);
      try {
        ((EventTarget) target).dispatchEvent(event);
      } catch (Exception e) {
        logException(e);
      }
    }
  }

  public boolean keyDown(String keyIdentifier, int keyLocation, String modifiers) {
    return fireKeyEvent("keydown", keyIdentifier, keyLocation, modifiers);
  }

  public boolean keyUp(String keyIdentifier, int keyLocation, String modifiers) {
    return fireKeyEvent("keyup", keyIdentifier, keyLocation, modifiers);
  }

  private boolean fireKeyEvent(String type, String keyIdentifier, int keyLocation, String modifiers) {
    // Key events always target the document itself, bubble, and can be cancelled.
    DocumentEvent document = (DocumentEvent) getDocument();
    KeyboardEventImpl event = (KeyboardEventImpl) document.createEvent("KeyboardEvent");
    event.initKeyboardEvent(type, true, true, this, keyIdentifier, keyLocation, modifiers);
    try {
      ((EventTarget) document).dispatchEvent(event);
    } catch (Exception e) {
      logException(e);
    }
    // The event's preventDefault flag after dispatch is returned to the caller.
    return event.preventDefault;
  }

  public boolean textInput(String data, BoundaryPoint boundary) {
    // A null boundary, or a boundary without a node, sends nothing and returns false.
    if (boundary == null) {
      return false;
    }
    Node target = boundary.getContainer();
    if (target != null) {
      // The event is created by the document node but dispatched to the boundary's node.
      TextEventImpl event = (TextEventImpl) ((DocumentEvent) node).createEvent("TextEvent");
      event.initTextEvent("textInput", true, true, this, data, boundary);
      try {
        ((EventTarget) target).dispatchEvent(event);
      } catch (Exception e) {
        logException(e);
      }
      return event.preventDefault;
    }
    return false;
  }

  public void focusGained() {
  }

  public void focusLost() {
  }

  public BoxViewBoundary getCaretForIndex(int index) {
    // Negative indexes give null.
    if (index < 0) {
      return null;
    }
    // The sequence is asked for the caret one position back: index 5 asks getCaret(4), and index 0
    // asks getCaret(-1). The cast requires the default sequence implementation.
    return ((DefaultViewCharSequence) getViewCharSequence()).getCaret(index - 1);
  }

  public BoxViewBoundary getCaretForBoundary(Boundary boundary) {
    if (boundary == null) {
      return null;
    }
    // The boundary is turned into a sequence index and back into a caret.
    BoxViewBoundary caret = getCaretForIndex(getViewCharSequence().indexOf(boundary));
    // If the caller passed a box boundary, an equal caret is replaced by the caller's own object;
    // otherwise the new caret takes over its affinity.
    if (caret != null && boundary instanceof BoxViewBoundary) {
      BoxViewBoundary original = (BoxViewBoundary) boundary;
      if (caret.equals(boundary)) {
        caret = original;
      } else {
        caret.setAffinity(original.getAffinity());
      }
    }
    return caret;
  }

  public BoxViewBoundary getBoxViewBoundary(int x, int y) {
    return getBoxViewBoundary(this, x, y);
  }

  public BoxViewBoundary getBoxViewBoundary(BoxView box, int x, int y) {
    // A direct hit is tried first: the root asks the formatter of the box found at the point,
    // while any other box answers for itself.
    if (box != null && (box.isViewRoot() || box.contains(x, y))) {
      BoxViewBoundary boundary = null;
      if (box != this) {
        boundary = box.getBoxViewBoundary(x, y);
      } else {
        BoxView hit = findFormattingBox(x, y);
        if (hit != null) {
          boundary = hit.getFormatter().getBoundary(x, y);
        }
      }
      if (boundary != null) {
        return boundary;
      }
    }
    // Without a direct hit, the boundary closest to the point among all top-level children is
    // chosen, so a click outside all boxes still yields a caret; with no children the result is
    // null.
    ComputedStyle child = (ComputedStyle) firstChild;
    if (child != null) {
      BoxViewBoundary closest = null;
      do {
        closest = BoxViewBoundary.closest(closest, child.getBoxViewBoundary(x, y), x, y);
        child = (ComputedStyle) child.nextSibling;
      } while (child != null);
      return closest;
    }
    return null;
  }

  public BoxFormatter getFormatter() {
    // The root has no formatter of its own, which is why getBoxViewBoundary looks up a formatting
    // box at the point.
    return null;
  }

  public boolean isAbsolutePositioned() {
    return false;
  }

  public boolean isReplacedElement() {
    return false;
  }

  public boolean isNormalFlow() {
    return false;
  }

  public int getBaseline() {
    return -1;
  }

  public short getFloatType(boolean flag) {
    return 0;
  }

  public boolean isFirstChildOnPage() {
    return true;
  }

  public boolean isFirstNormalFlowChild() {
    return true;
  }

  public boolean isLastNormalFlowChild() {
    return true;
  }

  public boolean isLastNormalFlowChildOnSplitContainer() {
    return true;
  }

  public void addRepaintListener(ViewRootEventListener listener) {
    repaintListeners.add(listener);
  }

  public void removeRepaintLister(ViewRootEventListener listener) {
    repaintListeners.remove(listener);
  }

  public void notifyRepaintListener() {
    // Repaint notices are held back during layout, before init, and when no area or listener is
    // present.
    if (this.repaintRectangle != null && !inLayout && isInitialized() && !repaintListeners.isEmpty()) {
      if (this.repaintRectangle != null) {
        Rectangle rectangle = this.repaintRectangle;
        // The area is cleared before the listeners run, so a repaint requested from a listener
        // starts a new area.
        this.repaintRectangle = null;
        assert rectangle != null;
        Object[] listeners = repaintListeners.toArray();
        for (int i = 0; i < listeners.length; i++) {
          ((ViewRootEventListener) listeners[i]).onRepaintRegion(rectangle);
        }
      }
    }
  }

  private void fireSizeChanged() {
    // Size changes go to the same listener list as repaint requests.
    if (!repaintListeners.isEmpty()) {
      Object[] listeners = repaintListeners.toArray();
      for (int i = 0; i < listeners.length; i++) {
        ((ViewRootEventListener) listeners[i]).onLayoutChanged();
      }
    }
  }

  public void repaint() {
    // Repaint and markForRepaint without an argument cover the whole viewport.
    repaint(viewport);
  }

  public void repaint(Rectangle rectangle) {
    markForRepaint(rectangle);
    notifyRepaintListener();
  }

  public void markForRepaint() {
    markForRepaint(viewport);
  }

  public void markForRepaint(Rectangle rectangle) {
    // Requests during layout or before init are dropped, not queued, as are null rectangles.
    if (initialized && !inLayout) {
      if (rectangle == null) {
        return;
      }
      // The first request copies the given rectangle; later ones grow the area with Rectangle.add
      // until the listeners take it.
      if (repaintRectangle == null) {
        repaintRectangle = new Rectangle(rectangle);
      } else {
        repaintRectangle.add(rectangle);
      }
    }
  }

  private final boolean isAutoUpdatingEnabled() {
    return autoUpdating;
  }

  public final boolean isAutoUpdating() {
    return autoUpdating;
  }

  public boolean setAutoUpdate(boolean autoUpdating) {
    // Returns the old value; switching on validates at once, so a deferred rebuild or relayout
    // runs now.
    boolean old = this.autoUpdating;
    if (this.autoUpdating != autoUpdating) {
      this.autoUpdating = autoUpdating;
      if (this.autoUpdating) {
        validate();
      }
    }
    return old;
  }

  public boolean isPageUpdating() {
    return pagedUpdate;
  }

  public boolean setPagedUpdate(boolean pagedUpdate) {
    boolean old = this.pagedUpdate;
    // Only stores the flag and returns the old value.
    this.pagedUpdate = pagedUpdate;
    return old;
  }

  public void invalidate(short state) {
    // During layout the state is queued, subject to recordingStates; otherwise it is applied at
    // once.
    if (inLayout) {
      recordLayoutState(this, state);
    } else {
      applyLayoutState(state);
    }
  }

  void applyLayoutState(short state) {
    // State 2 marks the whole subtree as well as the root.
    if (state == NEED_STYLE) {
      setLayoutStateInSubtree(NEED_STYLE);
    }
    setLayoutState(state);
  }

  public void validate() {
    // Does nothing before init or while auto updating is off; a pending rebuild takes priority
    // over relayout.
    if (isInitialized() && isAutoUpdatingEnabled()) {
      if (rebuildPending) {
        rebuildViewTree();
      } else {
        validateInternal();
      }
    }
  }

  /**
   * Builds the boxes of the elements whose style changed again, each from its parent box; an
   * element inside another one that changed is covered by that one, and one that left the
   * document is dropped.
   */
  private void rebuildPendingRestyles() {
    while (!pendingRestyles.isEmpty()) {
      final Iterator iterator = pendingRestyles.iterator();
      final Node changed = (Node) iterator.next();
      iterator.remove();
      if (!DomUtils.isDescendantOf(changed, node)) {
        continue;
      }
      boolean covered = false;
      for (Node ancestor = changed.getParentNode(); ancestor != null && !covered; ancestor = ancestor.getParentNode()) {
        covered = pendingRestyles.contains(ancestor);
      }
      if (!covered) {
        final List boxes = findBoxViewNodes(changed);
        if (boxes != null && !boxes.isEmpty()) {
          revalidateNodes(changed, boxes);
        } else if (changed.getParentNode() != null && changed.getParentNode() != node) {
          // an element without boxes (it was hidden, or is new): its parent's boxes are rebuilt
          pendingRestyles.add(changed.getParentNode());
        } else {
          rebuildPending = true;
        }
      }
    }
  }

  public void validateInternal() {
    // Calls from inside layout are logged and ignored, and nested calls during a validation are
    // ignored.
    if (!inLayout) {
      if (!validating) {
        if (rebuildPending) {
          rebuildViewTree();
        } else {
          validating = true;
          try {
            rebuildPendingRestyles();
            // Queued states are applied first so the switch below sees the latest root state.
            applyPendingLayoutStates();
            // State 1 relays out and repaints; state 2 revalidates, relays out and repaints; state
            // 0 does nothing.
            switch (getLayoutState()) {
              case NEED_LAYOUT:
                relayout();
                repaint();
                break;
              case NEED_STYLE:
                revalidateLayout();
                relayout();
                repaint();
                break;
              default:
                break;
            }
          } finally {
            validating = false;
          }
        }
      }
    } else {
      log.finer("Invalid validation call from inside layout...");
    }
  }

  /**
   * Queues a layout state for the given box while recording, to be applied before the next layout pass.
   */
  void recordLayoutState(BoxView box, short state) {
    // The target state must be higher than the box's current state, except for the root itself.
    assert box.getLayoutState() < state || box.isViewRoot();
    // Outside recording, as in the extra passes of layout(), requests are dropped.
    if (recordingStates) {
      Short current;
      if (pendingLayoutStates == null) {
        // Weak keys let disposed boxes drop out of the queue without being removed by hand.
        pendingLayoutStates = new WeakHashMap();
        current = null;
      } else {
        current = (Short) pendingLayoutStates.get(box);
      }
      // A stored state is replaced only by a higher one: stored 1 and a request of 2 gives 2, while
      // stored 2 and a request of 1 stays 2. The boxed value comes from LAYOUT_STATES, so the
      // state must be a valid index there.
      if (current == null || current.shortValue() < state) {
        pendingLayoutStates.put(box, LAYOUT_STATES[state]);
      }
    }
  }

  final boolean hasPendingLayoutStates() {
    // True only when the map exists and holds at least one entry.
    return pendingLayoutStates != null && !pendingLayoutStates.isEmpty();
  }

  void applyPendingLayoutStates() {
    // Must not run during layout; layoutPass calls it before setting inLayout.
    assert !inLayout;
    if (hasPendingLayoutStates()) {
      for (Map.Entry entry : (Set<Map.Entry>) pendingLayoutStates.entrySet()) {
        BoxView box = (BoxView) entry.getKey();
        short state = (Short) entry.getValue();
        // A queued state is applied only if the box is still below it and still attached to a
        // root.
        if (box.getLayoutState() < state && box.viewRoot != null) {
          box.applyLayoutState(state);
        }
      }
      // The whole queue is cleared afterwards, including entries that were skipped.
      pendingLayoutStates.clear();
    }
  }

  public final void addBoxModifiedListener(BoxModifiedListener listener) {
    boxModifiedListeners.addBoxModifiedListener(listener);
  }

  public final void removeBoxModifiedListener(BoxModifiedListener listener) {
    boxModifiedListeners.removeBoxModifiedListener(listener);
  }

  public final void addViewEventListener(int type, ViewEventListener listener) {
    boxModifiedListeners.addViewEventListener(type, listener);
  }

  public final void removeViewEventListener(int type, ViewEventListener listener) {
    boxModifiedListeners.removeViewEventListener(type, listener);
  }

  public final void addViewEventListener(int type, ViewEventListener listener, BoxView box) {
    boxModifiedListeners.addViewEventListener(type, listener, box);
  }

  public final void removeViewEventListener(int type, ViewEventListener listener, BoxView box) {
    boxModifiedListeners.removeViewEventListener(type, listener, box);
  }

  final void notifyBoxAdded(BoxView box) {
    // These notifications are forwarded to the box-modified listeners as they arrive.
    boxModifiedListeners.boxAdded(box);
  }

  final void notifyBoxChanged(BoxView box) {
    boxModifiedListeners.boxChanged(box);
  }

  final void notifyBoxMoved(BoxView box) {
    boxModifiedListeners.boxMoved(box);
  }

  final void notifyBoxRemoved(BoxView box) {
    // A removed box is also taken out of the box list manager before the listeners are told.
    viewRoot.getBoxListManager().removeBox(box);
    boxModifiedListeners.boxRemoved(box);
  }

  private final void clearLayoutCache() {
    // Announces the root itself as removed to the box-modified listeners.
    boxModifiedListeners.boxRemoved(this);
  }

  private final void clearBoxModifiedState() {
    // Flushes the modified-box state that the listeners have gathered.
    boxModifiedListeners.flush();
  }

  private final void notifyRootChanged() {
    // Announces the root itself as changed once a layout is complete.
    boxModifiedListeners.boxChanged(this);
  }

  public final FloatCache getFloatCache() {
    return floatCache;
  }

  public final int getFloatsInDocument() {
    return floatsInDocument;
  }

  public final boolean hasFloats() {
    // True while the float counter is above zero.
    return floatsInDocument > 0;
  }

  /**
   * Refresh the whole document with the given refresh type.
   *
   * @param type the kind of refresh to perform.
   */
  public void refresh(int type) {
    // Refreshes starting from the document node.
    refresh(node, type);
  }

  public void refresh(Node node, int type) {
    // Does nothing before init; otherwise validation always follows the chosen action.
    if (isInitialized()) {
      switch (type) {
        // Type 0 restyles the node through the style engine.
        case 0:
          styleEngine.restyle(node);
          break;
        // Type 2 marks the node's boxes with state 2 only; type 3 marks them and their subtrees
        // with state 1.
        case 2:
          invalidateNodes(node, NEED_STYLE, false);
          break;
        case 3:
          invalidateNodes(node, NEED_LAYOUT, true);
          break;
        // Type 4 changes nothing and only validates.
        case 4:
          break;
        // Any other type removes the node's boxes and relays out from their common parent.
        default:
          invalidateNode(node);
          break;
      }
      // Whatever was invalidated is laid out here, subject to the auto-update check in validate.
      validate();
    }
  }

  /**
   * Invalidate all boxes that are found to be containing <code>node</code>.
   *
   * @param state   the layout state that the boxes are set to.
   * @param subtree if true, the state is also set in the subtrees of the found boxes.
   */
  void invalidateNodes(Node node, short state, boolean subtree) {
    // A node without boxes is ignored.
    List views = findBoxViewNodes(node);
    if ((views != null) && !views.isEmpty()) {
      // Boxes are visited from the last to the first.
      for (int i = views.size() - 1; i >= 0; i--) {
        BoxView display = (BoxView) views.get(i);
        // With the subtree flag the state is set in each box's whole subtree before the box itself
        // is invalidated.
        if (subtree) {
          display.setLayoutStateInSubtree(state);
        }
        display.invalidate(state);
      }
    }
  }

  /**
   * Revalidate all boxes that are found to be containing the given node.
   */
  private void invalidateNode(Node node) {
    // The lookup result may be null, which revalidateNodes ignores.
    revalidateNodes(node, findBoxViewNodes(node));
  }

  /**
   * Remove the given boxes and relayout from their common parent, or rebuild the view tree if there is none.
   */
  private void revalidateNodes(Node node, List boxes) {
    // Nothing happens for null or empty box lists.
    if ((boxes != null) && !boxes.isEmpty()) {

      BoxView commonParent = null;

      // find the common parent of all boxes which are going to be invalidated
      for (int i = boxes.size() - 1; i >= 0; i--) {
        BoxView display = (BoxView) boxes.get(i);
        BoxView parent = display.getParent();
        // The parent that compares lowest among all boxes' parents is kept as the place to relay
        // out from.
        if ((commonParent == null) || (commonParent.compareTo(parent) > 0)) {
          commonParent = parent;
        }
        // Each box except the root is removed together with its twins before the relayout.
        if (!display.isViewRoot() && (display.getParent() != null)) {
          display.removeWithTwins();
        }
      }

      // If that parent is the root, or none was found, the whole tree is rebuilt instead.
      if ((commonParent != null) && !commonParent.isViewRoot()) {
        try {
          ((ComputedStyle) commonParent).relayoutFrom(node);
        } catch (ViewException e) {
          logException(e);
        }
      } else {
        // rebuildViewTree is subject to the same auto-update and abort rules as any other rebuild.
        rebuildViewTree();
      }

    }
  }

  private List ensureBoxViewCache() {
    // The cache is a list indexed by tree depth, each entry a map from node to its list of boxes;
    // it is filled lazily on the first lookup after it was cleared.
    if (!isInitialized()) {
      return null;
    }
    // An empty cache is rebuilt from the whole tree at once.
    if (boxViewCache.isEmpty()) {
      addBoxViewCache(boxViewCache);
    }
    return boxViewCache;
  }

  /**
   * @return the first box that was created for <code>node</code>, or <code>null</code>.
   */
  public BoxView findBoxViewNode(Node node) {
    if ((node != null) && isInitialized()) {
      List nodes = findBoxViewNodes(node);
      // The first box of the node, or null when it has none.
      return (nodes != null) ? (BoxView) nodes.get(0) : null;
    }
    return null;
  }

  /**
   * @return all boxes that were created for <code>node</code>, or <code>null</code>.
   */
  public List findBoxViewNodes(Node node) {
    // The node's depth in the document selects the cache level to search.
    if ((node != null) && isInitialized()) {
      return findBoxViewNodesAt(node, DomUtils.depth(node));
    }
    return null;
  }

  /**
   * Performs the lookup for the boxes of a node at the given tree depth. Character data falls back to the text boxes of its parent
   * that host it.
   */
  List findBoxViewNodesAt(Node node, int depth) {
    // Makes sure the per-depth cache is filled before it is read.
    ensureBoxViewCache();
    List result = getCachedBoxViews(node, depth);
    if (result != null) {
      return result;
    }
    // Character data often has no box of its own, so its parent's boxes one level up are searched
    // instead.
    if (NodeUtils.isCharacterData(node)) {
      List owners = getCachedBoxViews(node.getParentNode(),
        depth - 1);

      if (owners != null) {
        // The parent's list is copied so filtering does not change the cached list.
        result = new ArrayList(owners);

        for (Iterator it = result.iterator(); it.hasNext(); ) {
          ComputedStyle owner = (ComputedStyle) it.next();

          // Only boxes whose text formatter shows exactly this node are kept.
          if (owner.formatter.isTextFormatter()) {
            if (node == ((TextFormatter) owner.formatter).getNode()) {
              continue;
            }
          }
          it.remove();
        }
        // An empty result becomes null so callers only ever check for null.
        return (result.size() > 0) ? result : null;
      }
    }

    return null;
  }

  private List getCachedBoxViews(Node node, int depth) {
    // A negative depth or a depth beyond the filled levels gives null.
    if ((node != null) && (depth >= 0) && (boxViewCache.size() > depth)) {
      Map nodes = (Map) boxViewCache.get(depth);
      if (nodes != null) {
        Object objOwner = nodes.get(node);
        if (objOwner != null) {
          return (List) objOwner;
        }
      }
    }
    return null;
  }

  public BoxView findBoxViewNode(int x, int y) {
    // Uses the inherited point lookup; see mouse handling for its callers.
    return super.findBoxViewNode(x, y);
  }

  /**
   * @param x x coordinate of the point to query
   * @param y y coordinate of the point to query
   * @return all box views that contain the given point, or <code>null</code>.
   */
  public List findBoxViewNodes(int x, int y) {
    List result = null;
    // Every box is tested in iterateNextBoxViewNode order, the root first, so the cost grows with
    // the tree size.
    for (BoxView box = this;
         box != null; box = box.iterateNextBoxViewNode()) {
      if (box.contains(x, y)) {
        if (result == null) {
          result = new ArrayList();
        }
        result.add(box);
      }
    }
    return result;
  }

  /**
   * Collect all boxes that intersect the given bounds.
   *
   * @param x      x coordinate of the bounds to query
   * @param y      y coordinate of the bounds to query
   * @param w      width of the bounds to query
   * @param h      height of the bounds to query
   * @param result a collection of box view nodes to collect to. If this is null, a new list is created when needed.
   * @return the collection of boxes intersecting the given bounds, or <code>null</code>.
   */
  public Collection findBoxViewNodes(int x, int y, int w, int h,
                                     Collection result) {
    // Results are added to the caller's collection when one is given; a new list is created only
    // on the first hit.
    lock();
    try {
      // The walk covers the whole tree starting at the root.
      for (BoxView box = this;
           box != null; box = box.iterateNextBoxViewNode()) {
        if (box.intersects(x, y, w, h)) {
          if (result == null) {
            result = new ArrayList();
          }
          result.add(box);
        }
      }
    } catch (Throwable t) {
      // A failure is logged and whatever was collected so far is returned; unlock then validates.
      logException(t);
    } finally {
      unlock();
    }
    return result;
  }

  public Collection findBoxViewNodes(int x, int y, int w,
                                     int h) {
    return findBoxViewNodes(x, y, w, h, null);
  }

  void onBoxRemoved(boolean removedFromTree, BoxView parent) {
    // Any removal drops the whole node cache and the float cache; both are rebuilt on the next
    // use.
    boxViewCache.clear();
    floatCache.clear();
  }

  public short getCSSNumericalStringValue(String value) {
    return 0;
  }

  public int getId() {
    return 0;
  }

  ComputedStyle getSelectedBox() {
    return null;
  }

  public int getPageCount() {
    // Paged media counts the top-level children; continuous media counts one page once built and
    // none before.
    if (pagedMedia) {
      return getNumberOfChildNodes();
    } else {
      return isInitialized() ? 1 : 0;
    }
  }

  protected List getLayoutList(short updateStructure) {
    return null;
  }

  public PageBox getPage(int index) {
    // A linear walk over the pages; an index that is negative or past the end, or continuous
    // media, gives null.
    if (pagedMedia) {
      BoxView child = getFirstChild();

      int currentIndex = 0;
      while (child != null) {
        if (currentIndex == index) {
          return (PageBox) child;
        }
        child = child.getNextSibling();
        currentIndex++;
      }
    }
    return null;
  }

  public final int getTotalPages() {
    // Reads the counter manager's total-pages value, which layout keeps equal to the page count;
    // with no counter manager it is 0.
    int result = 0;
    CounterManager counterManager = (CounterManager) scopeManagers
      .get("Counter");
    if (counterManager != null) {
      result = counterManager.getTotalPagesCounter();
    }
    return result;
  }

  public void addPaintListener(PaintListener listener) {
    // Null listeners are ignored, and the list is created on first use.
    if (listener != null) {
      if (paintListeners == null) {
        paintListeners = new ListenerList();
      }
      paintListeners.add(listener);
      // Listeners that need a box group are also registered with the paint listener group.
      if (listener.requiresBoxGroup()) {
        ((PaintListenerGroup) getBoxGroup(PaintListenerGroup.KEY)).addPaintListener(listener);
      }
    }
  }

  public void removePaintListener(PaintListener listener) {
    // Removal mirrors addition, including the group registration.
    if (listener != null) {
      if (paintListeners != null) {
        paintListeners.remove(listener);
      }
      if (listener.requiresBoxGroup()) {
        ((PaintListenerGroup) getBoxGroup(PaintListenerGroup.KEY)).removePaintListener(listener);
      }
    }
  }

  public final ListenerList getPaintListers() {
    return paintListeners;
  }

  void paintListenersBackward(ComputedStyle backwardBox, Graphics2D g) {
    // Listeners are called through the shared callbacks, which catch and log their errors.
    if (paintListeners != null) {
      paintListeners.fire(backwardBox, g, paintBackwardCallback);
    }
  }

  void paintListenersForward(ComputedStyle forwardBox, Graphics2D g) {
    if (paintListeners != null) {
      paintListeners.fire(forwardBox, g, paintForwardCallback);
    }
  }

  public final BoxPainter getBoxPainter() {
    return boxPainter;
  }

  public void setBoxPainter(BoxPainter boxPainter) {
    this.boxPainter = boxPainter;
  }

  public final StringPainter getStringPainter() {
    return stringPainter;
  }

  public final BreakIterator getLineBreakIterator() {
    // Created on first use; shareViewRootProperties passes the same instance to other roots.
    if (lineBreakIterator == null) {
      lineBreakIterator = BreakIterator.getLineInstance();
    }
    return lineBreakIterator;
  }

  public void setLineBreakIterator(BreakIterator it) {
    this.lineBreakIterator = it;
  }

  /**
   * Get the processor that is used for bidi text rendering.
   */
  public BidiProcessor getBidiProcessor() {
    return bidiProcessor;
  }

  /**
   * Set the processor to use for bidi text rendering.
   */
  public void setBidiProcessor(BidiProcessor bidiProcessor) {
    this.bidiProcessor = bidiProcessor;
  }

  /**
   * Get the page number and the bounds of each box view for a particular node.
   *
   * @param get the node to look up.
   */
  public ArrayList getViewInfo(Node get) {
    // Each box of the node gives one entry with its page number, which is 1 in continuous media.
    List boxes = viewRoot.findBoxViewNodes(get);
    if (boxes != null) {
      ArrayList result = new ArrayList();

      // Slot order: 0 padding, 1 border, 2 margin, 3 content and 4 left empty; computeTextRects
      // fills the same slots except margin.
      Rectangle[] entry = new Rectangle[5];
      // The page number stays 1 unless paged media supplies the box's page number.
      int pageNumber = 1;
      for (ComputedStyle box : (List<ComputedStyle>) boxes) {
        if (viewRoot.pagedMedia) {
          pageNumber = box.getPageBox().getPageNumber();
        }

        // All five slots are refilled for each box before its ViewInfo is created.
        entry[2] = box.getMarginBounds();
        entry[1] = box.getBorderBounds();
        entry[0] = box.getPaddingBounds();
        entry[3] = box.getContentBounds();
        entry[4] = null;

        result.add(new ViewInfo(entry, pageNumber));
      }
      return result;
    } else {
      return null;
    }
  }

  public ArrayList getViewInfoForText(int start,
                                      int end) {
    // Reversed bounds are swapped: 10 and 4 become 4 and 10.
    if (start > end) {
      int i = start;
      start = end;
      end = i;
    }

    // A range over the view's character sequence is turned into text rectangles.
    ViewCharSequence sequence = getViewCharSequence();
    return viewRoot.getRangeRects(sequence.createRange(
      start,
      end));

  }

  private ArrayList findTextBoxes(CharacterData data,
                                  int start, int end) {
    // Null when the node has no boxes; otherwise the rectangles of all its boxes in box order.
    List nodes = viewRoot.findBoxViewNodes(data);
    if (nodes == null) {
      return null;
    }
    ArrayList ret = new ArrayList();
    for (int j = 0; j < nodes.size(); j++) {
      ArrayList nodeRects = getTextRectsForBox((ComputedStyle) nodes.get(j), start, end);
      if (nodeRects != null) {
        ret.addAll(nodeRects);
      }
    }
    return ret;
  }

  private ArrayList getRangeRects(Range arg_range) {
    // The range is updated first so its containers and offsets are current.
    RangeImpl range = (RangeImpl) arg_range;
    // Rectangles for all text nodes in the range are collected in document order.
    range.update();

    ArrayList rects = new ArrayList();
    Node sc = range.getStartContainer();
    Node ec = range.getEndContainer();

    ArrayList list;
    // A range within one text node uses both of its offsets directly.
    if (sc.equals(ec) && NodeUtils.isCharacterData(ec)) {
      list = findTextBoxes((CharacterData) sc, range.getStartOffset(), range.getEndOffset());
      if (list != null) {
        rects.addAll(list);
      }
    } else {
      // Otherwise every text node in the range is visited.
      ArrayList nodes = RangeUtils.getTextNodes(range);
      Object currentNode = null;

      int size;
      if ((nodes != null) && ((size = nodes.size()) > 0)) {

        for (int i = 0; i < size; i++) {

          currentNode = nodes.get(i);

          // The start node is covered from the start offset to its end, and the end node from 0 to
          // the end offset; text nodes in between are covered fully.
          if (i == 0 && sc.equals(currentNode)) {
            list = findTextBoxes((CharacterData) currentNode, range.getStartOffset(), ((CharacterData) currentNode).getLength());
          } else if (i == nodes.size() - 1 && ec.equals(currentNode)) {
            list = findTextBoxes((CharacterData) currentNode, 0, range.getEndOffset());
          } else {
            list = findTextBoxes((CharacterData) currentNode, 0, ((CharacterData) currentNode).getLength());
          }

          if (list != null) {
            rects.addAll(list);
          }

          list = null;
          currentNode = null;
        }
      }
    }

    return rects;
  }

  private ArrayList getTextRectsForBox(ComputedStyle box,
                                       int start, int end) {
    ArrayList ret = new ArrayList();
    // The page number is 1 in continuous media.
    int pageNo = 1;
    if (viewRoot.pagedMedia) {
      pageNo = box.getPageBox().getPageNumber();
    }
    // Only boxes with a text formatter produce rectangles; others give an empty list.
    BoxFormatter formatter = box.getFormatter();
    if (formatter.isTextFormatter()) {
      String pattern = ((TextFormatter) formatter).getText();
      // Document offsets are mapped to positions in the formatter's text before measuring.
      int found = ((TextFormatter) formatter).mapOffset(start);
      int end2 = ((TextFormatter) formatter).mapOffset(end);

      // An invalid mapping, a reversed span, or a span past the text's end gives an empty list.
      if (found < 0 || found > end2 || pattern.length() < end2) {
        return ret;
      }
      TextNode textNode = ((TextFormatter) formatter).getTextNode();
      // Unwrapped text is measured as a whole; wrapped text is measured per line.
      if (!textNode.hasLines()) {
        Rectangle[] rects = computeTextRects(textNode, found, end2, formatter);
        ret.add(new ViewInfo(rects, pageNo));
      } else {
        for (TextLine line = textNode.getFirstLine(); line != null; line = line.getNextLine()) {
          int start2 = line.getStartOffset();
          int end3 = (start2 + line.getText().length());
          // A line contributes only if it holds the whole mapped span, and offsets are then made
          // relative to that line: span 5 to 9 on a line starting at 4 becomes 1 to 5.
          if (found >= start2 && end2 <= end3) {
            Rectangle[] rects = computeTextRects(line, found - start2, end2 - start2, formatter);
            ret.add(new ViewInfo(rects, pageNo));
          }
        }
      }
    }
    return ret;
  }

  private Rectangle[] computeTextRects(TextSegment lineBox, int start, int end, BoxFormatter formatter) {
    // Slot 2 (margin) is left null.
    Rectangle[] rects = new Rectangle[5];
    String text = lineBox.getText();

    Rectangle R4 = lineBox.getAbsoluteBounds();
    // The span's left edge is offset by the width of the text before it, and its width is the
    // width of the spanned text: a prefix 14 pixels wide on a line at x 100 starts the rectangles
    // at x 114.
    int width = formatter.getStringWidth(text.substring(0, start)),
        width2 = formatter.getStringWidth(text.substring(start, end));

    // The line rectangle's top is the line top plus the absolute top of the block's box, whose
    // position is computed first.
    BoxView root = lineBox.getLineBox().getBlock().getView();
    root.computeAbsolutePosition();
    // Only the block's absolute y is used; the x values come from the segment's own bounds.
    int y = root.getAbsoluteBounds().y;

    // line rectangle
    rects[4] = new Rectangle(R4.x + width, lineBox.getLineTop() + y, width2, (int) Math.ceil(lineBox.getLineMetrics().getHeight()));
    // bounds rectangle
    rects[1] = new Rectangle(R4.x + width, R4.y, width2, R4.height);
    // content area
    Rectangle R2 = lineBox.getContentBounds();
    rects[3] = new Rectangle(R2.x + width, R2.y, width2, R2.height);
    // padding area
    Rectangle R1 = lineBox.getPaddingBounds();
    rects[0] = new Rectangle(R1.x + width, R1.y, width2, R1.height);
    return rects;
  }

  /**
   * Dummy method, does nothing for the view root.
   */
  public void setGroups(HashSet groups) {
  }

  /**
   * Dummy method.
   */
  public HashSet getGroups() {
    return null;
  }

  public CounterManager getCounterManager() {
    // Null when the "Counter" manager has been removed.
    return (CounterManager) scopeManagers
      .get("Counter");
  }

  public NamedStringManager getNamedStringManager() {
    return (NamedStringManager) scopeManagers.get("NamedString");
  }

  public ScopeManager getScopeManager(String type) {
    return (ScopeManager) scopeManagers.get(type);
  }

  public final TargetTextManager getTargetTextManager() {
    return targetTextManager;
  }

  public InnerXHTMLReplacedElement getViewRootWrapper() {
    return viewRootWrapper;
  }

  /**
   * Get the tag creator that was set for this view root.
   */
  public TagCreator getTagCreator() {
    return tagCreator;
  }

  /**
   * Set the tag creator, which is used when painting the pages.
   */
  public void setTagCreator(TagCreator creator) {
    tagCreator = creator;
  }

  public ColorBarPainterData getColorBarPainterData() {
    // A color-bar mode other than "all" means no data is provided.
    if (boxPainter.isColorBarModeSet() && (boxPainter.getColorBarMode() != BoxPainter.COLOR_BAR_MODE_ALL)) {
      return null;
    }

    // Created on first use and recomputed whenever it reports itself invalid; init resets it.
    if (colorBarPainterData == null) {
      colorBarPainterData = new ColorBarPainterData(this);
    }
    if (!colorBarPainterData.isValid()) {
      colorBarPainterData.compute();
    }

    return colorBarPainterData;
  }

  /**
   * Check whether a page box is to be skipped during layout.
   *
   * @param container the child of the view root to check. Checked against paged medium only.
   * @return true, if <code>container</code> is a page without root box and without content, false in all other cases.
   */
  private boolean skipPageBox(BoxView container) {
    // Called after the page was laid out, so its content check reflects that layout.
    if (pagedMedia &&
        container.isPageBox()) {
      PageBox pageBox = (PageBox) container;

      if (pageBox.getRootBox() == null) {
        if (!ContainerUtils.hasContent(pageBox)) {
          return true;
        }
      }
    }
    return false;
  }

  void removeWithTwins() {
    // Scope managers would otherwise react to each removed box; their updates are paused during
    // the removal.
    boolean[] oldAutoUpdateScopeManager = saveAndDisableScopeUpdates(false);

    // Removes all of the root's children and their twins through the inherited removal.
    super.removeWithTwins();

    // Each manager gets its saved flag back and is then released, in list order.
    for (int j = 0; j < oldAutoUpdateScopeManager.length; j++) {
      ScopeManager sm = (ScopeManager) scopeManagerList.get(j);
      sm.setAutoUpdateEnabled(oldAutoUpdateScopeManager[j]);
      sm.release();
    }

    // Target text data from the removed tree is released as well.
    targetTextManager.release();
  }

  public void addScopeManager(String type, ScopeManager manager) {
    // Registering a type again replaces the old manager in both structures, and the new one goes
    // to the end of the list.
    ScopeManager oldManager = (ScopeManager) scopeManagers.put(type, manager);
    if (oldManager != null) {
      scopeManagerList.remove(oldManager);
    }
    scopeManagerList.add(manager);
  }

  public void removeScopeManager(String type) {
    // Unknown types are ignored.
    ScopeManager oldManager = (ScopeManager) scopeManagers.remove(type);
    if (oldManager != null) {
      scopeManagerList.remove(oldManager);
    }
  }

  private boolean[] saveAndDisableScopeUpdates(boolean updateViewTree) {
    // The returned flags are indexed like scopeManagerList, and callers restore them by the same
    // index.
    boolean[] oldAutoUpdateScopeManager = new boolean[scopeManagerList.size()];
    for (int j = 0; j < oldAutoUpdateScopeManager.length; j++) {
      ScopeManager manager = (ScopeManager) scopeManagerList.get(j);
      oldAutoUpdateScopeManager[j] = manager.isAutoUpdateEnabled();
      manager.setAutoUpdateEnabled(false);
    }
    return oldAutoUpdateScopeManager;
  }

  public final List getStyleRanges() {
    return styleRanges;
  }

  /**
   * Converts CSS color text and resolves the context colors editor modules register.
   */
  public final CSSColorConverter getColorConverter() {
    return colorConverter;
  }

  public final StyleRangeManager getStyleRangeManager() {
    return styleRangeManager;
  }

  public final RevalidateManager getRevalidateManager() {
    return revalidateManager;
  }

  public final TreeStructureManager getTreeStructureManager() {
    if (treeStructureManager == null) {
      treeStructureManager = new TreeStructureManager();
    }
    return treeStructureManager;
  }

  /**
   * A new box of this root: it is reported as added after the next layout.
   */
  final void addBox(BoxView box) {
    notifyBoxAdded(box);
  }

  /**
   * A box was linked into the tree or unlinked from it.
   */
  final void boxAttachmentChanged(boolean attached, BoxView box) {
    if (attached) {
      getTreeStructureManager().boxAdded(box);
      boxListManager.boxAdded(box);
    } else {
      getTreeStructureManager().boxRemoved(box);
    }
    onBoxRemoved(!attached, box.getParent());
  }

  final void registerBox(BoxView box) {
    notifyBoxAdded(box);
  }

  final void unregisterBox(BoxView box) {
    notifyBoxRemoved(box);
    // a box leaving the tree releases what its formatter holds (a form control leaves the canvas)
    if (box != this) {
      box.disposeBox();
    }
  }

  /**
   * The layout of the box changed: the text of the view is built again and the box is reported
   * as changed after the layout.
   */
  final void invalidateBox(BoxView box) {
    if (viewCharSequence != null) {
      viewCharSequence.invalidate();
    }
    if (box != this) {
      notifyBoxChanged(box);
    }
  }

  final boolean isLayoutedContainer(UndividableContainer container) {
    return container != null && (container == currentLayoutedChild || layoutStack.contains(container));
  }

  /**
   * Fills the cache of boxes by node depth and node.
   */
  private void addBoxViewCache(List cache) {
    collectBoxesByDepth(cache);
  }

  /**
   * Sets the state of the root alone, without its subtree.
   */
  private void setOwnLayoutState(short state) {
    updateLayoutState(state);
  }

  /**
   * Gives all boxes their absolute positions once the layout pass is over.
   */
  private void finishLayout() {
    for (BoxView child = firstChild; child != null; child = child.nextSibling) {
      child.computeAbsolutePositionInSubtree();
    }
  }

  /**
   * In paged media the content bounds are the bounds of all pages.
   */
  private void computePageBounds() {
    for (BoxView child = firstChild; child != null; child = child.nextSibling) {
      contentBounds.add(child.getBorderRectangle());
    }
  }

  /**
   * The box at the point whose formatter answers for points: the deepest box there that lays out
   * lines, text or a replaced element, else the deepest block there.
   */
  private BoxView findFormattingBox(int x, int y) {
    BoxView box = findBoxViewNode(x, y);
    BoxView block = null;
    for (BoxView b = box; b != null && !b.isViewRoot(); b = b.getParent()) {
      BoxFormatter formatter = b.getFormatter();
      if (formatter != null && (formatter.isInlineFormatter() && !b.isInline() || formatter.isTextFormatter()
                                || formatter.isReplacedElementFormatter())) {
        return b;
      }
      if (block == null && b.isBlock()) {
        block = b;
      }
    }
    return block;
  }

  public Rectangle getBorderRectangle() {
    return new Rectangle(contentBounds);
  }

  boolean hasAnonymousContent() {
    return false;
  }

  boolean canHoldInlines() {
    return false;
  }

  ComputedCSSStyleDeclaration computeComputedStyle() {
    return getParentStyle();
  }

  int computeMinHeight() {
    return getHeight();
  }

  int computeMaxHeight() {
    return getHeight();
  }

  boolean requiresAbsolutePositionUpdate() {
    return false;
  }

  /**
   * Any change of the root is painted in full.
   */
  void invalidateState(short state) {
    markForRepaint();
  }

  void disposeBox() {
    release();
  }

  void clearCachedLayout() {
    boxViewCache.clear();
  }

  void setBounds(int x, int y, int width, int height) {
    layout(x, y, width, height);
  }

  final class RepaintListener
    implements StringPropertyListener {

    public void propertyChanged(StringPropertyChange change) {
      // A changed target-text error string only needs a repaint.
      repaint();
    }
  }

  final class RevalidateListener
    implements FloatPropertyListener {

    public void propertyChanged(FloatPropertyChange change) {
      // Font size and line height multipliers change text metrics, so a state-2 revalidation
      // follows.
      revalidate(NEED_STYLE);
    }
  }

  final class PixelSizeListener
    implements IntPropertyListener {

    public void propertyChanged(IntPropertyChange change) {
      // The cached core pixel is recomputed before revalidating: at output 192 and CSS 96 it is 2,
      // and at output 48 and CSS 96 the factor 0.5 truncates to 0 and is raised to 1.
      oneCorePixel = Math.max(1,
        (int) getCorePixel(1.0f));
      revalidate(NEED_STYLE);
    }
  }

  final class RepaintPropertyListener
    implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent event) {
      repaint();
    }
  }

  final class RevalidatePropertyListener
    implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent event) {
      // Word pixel alignment changes positions only, so a state-1 revalidation follows.
      revalidate(NEED_LAYOUT);
    }
  }

  static final class GroupedBoxFilter
    extends BoxGroupFilter {

    public GroupedBoxFilter(ViewRoot root) {
      super(root);
    }

    public boolean accepts(BoxView iterate) {
      // Accepts grouped boxes other than the root.
      return !iterate.isViewRoot() && ((ComputedStyle) iterate).isGrouped();
    }
  }

  static final class BubbleBoxFilter
    extends BoxGroupFilter {

    public BubbleBoxFilter(ViewRoot root) {
      super(root);
    }

    public boolean accepts(BoxView iterate) {
      // Accepts boxes other than the root that have a bubble; the root's boxFilter uses this.
      return !iterate.isViewRoot() && ((ComputedStyle) iterate)
        .hasBubble();
    }
  }

  private final class PaintListenerForward
    implements ListenerList.Callback {

    public void invoke(Object listener, Object box, Object g) {
      // A failing listener is logged here, so invoke never throws and the remaining listeners
      // still run.
      try {
        ((PaintListener) listener).paintForward((ComputedStyle) box,
          (Graphics2D) g);
      } catch (Throwable t) {
        logException(t);
      }
    }
  }

  private final class PaintListenerBackward
    implements ListenerList.Callback {

    public void invoke(Object listener, Object box, Object g) {
      // Same error handling as the forward callback.
      try {
        ((PaintListener) listener).paintBackward((ComputedStyle) box,
          (Graphics2D) g);
      } catch (Throwable t) {
        logException(t);
      }
    }
  }

  /**
   * Places all children at the origin and reports the maximum child width and height.
   */
  private static class MaxSizeFormatter
    implements IntrinsicSize {

    /**
     * The totals are the running maximum width and height of the children added since the last
     * reset.
     */
    private int width = 0;
    private int height = 0;

    public void validate2() {
      width = 0;
      height = 0;
    }

    /**
     * Children 800 by 1000 and 600 by 1200 give 800 by 1200, since all of them are placed at the
     * origin.
     */
    public void setOffset(int w, int h) {
      width = Math.max(width, w);
      height = Math.max(height, h);
    }

    public int getTop() {
      return 0;
    }

    public int getLeft() {
      return 0;
    }

    public int getRight() {
      return width;
    }

    public int getBottom() {
      return height;
    }
  }

  /**
   * Disables auto updating while a sequence operation runs on the document.
   */
  private class SequenceListener implements SequenceOperationListener {
    /**
     * Registers itself with the document's sequence manager, so the document must be a sequenced
     * document.
     */
    public SequenceListener() {
      ((SequencedDocument) node).getSequenceManager().addListener(this);
    }

    final void unregister() {
      ((SequencedDocument) node).getSequenceManager().removeListener(this);
    }

    public void sequenceStarted() {
      // Updates are paused while a sequence runs so each step does not trigger layout.
      setAutoUpdate(false);
    }

    public void sequenceFinished() {
      // Switching back on validates, so the changes of the whole sequence are laid out in one go.
      setAutoUpdate(true);
    }
  }

  /**
   * Rebuilds the view tree when the document signals a style change for this view.
   */
  private class StyleChangeListener2 implements EventListener {
    public StyleChangeListener2() {
      // Listens on the document node for "CSSStyleChanged" without capture.
      node.addEventListener("CSSStyleChanged", this, false);
    }

    void unregister() {
      node.removeEventListener("CSSStyleChanged", this, false);
    }

    public void handleEvent(Event evt) {
      try {
        // The event in currentEvent is consumed once and cleared instead of causing a rebuild.
        if (currentEvent == evt) {
          currentEvent = null;
        } else if ((evt.getTarget() == node) && (((UIEvent) evt).getView() == styleEngine)) {
          rebuildViewTree();
        } else if ((evt.getTarget() instanceof Element) && (((UIEvent) evt).getView() == styleEngine)) {
          // The style engine reports every edit (text, inserted or removed nodes, attributes) as a
          // style change of the nearest affected element; its boxes are built again at the next
          // validation.
          pendingRestyles.add(evt.getTarget());
          validate();
        }
      } catch (Throwable t) {
        logException(t);
      }
    }
  }

  /**
   * Edits of the document content (inserted or removed nodes, changed text) rebuild the boxes of
   * the element around the change at the next validation; changes of style arrive through
   * StyleChangeListener2.
   */
  private class ContentChangeListener implements EventListener {
    private final String[] types = { "DOMNodeInserted", ValidatingDocument.DOM_NODE_IS_REMOVED,
      "DOMCharacterDataModified" };

    ContentChangeListener() {
      for (int i = 0; i < types.length; i++) {
        node.addEventListener(types[i], this, false);
      }
    }

    void unregister() {
      for (int i = 0; i < types.length; i++) {
        node.removeEventListener(types[i], this, false);
      }
    }

    public void handleEvent(Event evt) {
      try {
        // An inserted or changed node stands in its parent; for a removal the event goes to the
        // parent the node was removed from.
        Node changed = (Node) evt.getTarget();
        if (!ValidatingDocument.DOM_NODE_IS_REMOVED.equals(evt.getType())) {
          changed = changed.getParentNode();
        }
        while (changed != null && changed.getNodeType() != Node.ELEMENT_NODE) {
          changed = changed.getParentNode();
        }
        if (changed != null) {
          pendingRestyles.add(changed);
          validate();
        }
      } catch (Throwable t) {
        logException(t);
      }
    }
  }

  /**
   * Orders boxes by page, then by their vertical position, then by tree order.
   */
  class BoxComparator
    implements Comparator {

    public int compare(Object o1, Object o2) {
      ComputedStyle box1 = (ComputedStyle) o1;
      ComputedStyle box2 = (ComputedStyle) o2;

      assert box1.hasBubble();
      assert box2.hasBubble();

      // In paged media boxes on different pages are ordered by their pages.
      if (pagedMedia) {
        PageBox page1 = box1.getPageBox();
        PageBox page2 = box2.getPageBox();
        if (page1 != page2) {
          assert (page1 != null) && (page2 != null);
          return page1.compareTo(page2);
        }
      }

      // On the same page the top of the border box decides: y 100 with a top border of 2 gives 98,
      // y 98 with no border also gives 98.
      int diff = (box1.getLayoutBounds().y -
                  box1.getBorderInsets().top) -
                 (box2.getLayoutBounds().y -
                  box2.getBorderInsets().top);
      // Ties fall back to the boxes' own comparison, which gives a fixed total order for sorting.
      return (diff != 0) ? diff : box1.compareTo(box2);
    }
  }

}
