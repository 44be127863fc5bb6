/*
 * A Swing component that shows an XML document and lets the user edit it. A ViewRoot lays out,
 * paints and hit-tests the styled DOM, and a Caret holds the selection. The component converts
 * between its own zoomed pixels and the view root's core units using zoom and the view root's
 * CSS-pixel conversion. init(container) builds the StyleEngine, picks a page formatter from
 * pageMode and installs the key, mouse and paging handlers; close() undoes this in reverse, and
 * the state field records the steps. Viewport and resize listeners turn the visible area into a
 * layout size, and the view root's listener reacts to relayout by reapplying zoom mode and page
 * count.
 */
package com.dallator.edf;

import com.dallator.css.MediaAcceptor;
import com.dallator.edf.accessibility.ActionHelper;
import com.dallator.edf.accessibility.EditableTextHelper;
import com.dallator.edf.accessibility.TextHelper;
import com.dallator.edf.autocorrect.AutoCorrectEngine;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener2;
import com.dallator.edf.caret.SelectionDescriptor;
import com.dallator.edf.caret.SelectionManager;
import com.dallator.edf.changes.ChangeListStyleRange;
import com.dallator.edf.comments.CommentListStyleRange;
import com.dallator.edf.spellcheck.SpellCheckEngine;
import com.dallator.edf.spellcheck.SpellChecker;
import com.dallator.edf.tooltip.JXHTMLToolTip;
import com.dallator.edf.tooltip.ToolTipHandlerList;
import com.dallator.edf.transfer.XMLTransferHandler;
import com.dallator.util.GroupMap;
import com.dallator.util.ListenerList;
import com.dallator.util.LocaleConverter;
import com.dallator.util.Log;
import com.dallator.util.ObjectUtils;
import com.dallator.util.beans.PropertyBinding;
import com.dallator.util.bidi.BidiProcessor;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.scale.ScaleSteps;
import com.dallator.util.scale.ScaleStepsBuilder;
import com.dallator.util.swing.ComponentScroller;
import com.dallator.util.swing.KeyStrokeFactory;
import com.dallator.util.swing.ScrollableComponent;
import com.dallator.util.textdraw.GuiUtils;
import com.dallator.util.textdraw.TextTransferable;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.core.model.dom.ValidatingDocument;
import com.dallator.xml.core.model.dom.events.NodeEvent;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.core.model.style.StyleEngine;
import com.dallator.xml.core.model.style.StyleMode;
import com.dallator.xml.core.view.css.Boundary;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewBoundary;
import com.dallator.xml.core.view.css.IntrinsicSize;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.ViewRootEventListener;
import com.dallator.xml.core.view.css.hyphenation.HyphenationEngine;
import com.dallator.xml.core.view.css.pixel.BasePixelRatio;
import com.dallator.xml.core.view.css.text.ViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharacterIterator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.print.Pageable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TooManyListenersException;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleAction;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleEditableText;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.accessibility.AccessibleText;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;

import org.w3c.dom.Node;

/**
 * Nearly every setter works the same way: clamp the value, compare it with the stored value, store
 * it, push it to viewRoot, repaint and fire a property change under the matching *_PROPERTY_NAME
 * key. Any Throwable raised while updating the view is logged through log and swallowed, so the
 * new field value is kept and the event still fires.
 */
@SuppressWarnings({"deprecation"})
public class JXMLComponent
    extends ScrollableComponent
    implements Scrollable, Autoscroll, Accessible {

  // ----------------------------------------------------- Property names

  public static final String VIEWROOT_PROPERTY_NAME = "com.dallator.edf.JXMLComponent";

  public static final String GRAPHIC_ANTIALIASING_PROPERTY_NAME = "graphicAntialiasing";
  public static final boolean GRAPHIC_ANTIALIASING_DEFAULT_VALUE = true;

  public static final String TEXT_ANTIALIASING_PROPERTY_NAME = "textAntialiasing";
  public static final boolean TEXT_ANTIALIASING_DEFAULT_VALUE = true;

  public static final String IMAGE_ANTIALIASING_PROPERTY_NAME = "imageAntialiasing";
  public static final boolean IMAGE_ANTIALIASING_DEFAULT_VALUE = true;

  public static final String FRACTIONAL_METRICS_PROPERTY_NAME = "fractionalMetrics";
  public static final boolean FRACTIONAL_METRICS_DEFAULT_VALUE = false;

  public static final String OUTPUT_DEVICE_RESOLUTION_PROPERTY_NAME = "outputDeviceResolution";
  // Both resolutions start at ObjectUtils.DEFAULT_RESOLUTION; their setters clamp a requested
  // value into the minimum and maximum that viewRoot reports for the matching property.
  public static final int OUTPUT_DEVICE_RESOLUTION_DEFAULT_VALUE = ObjectUtils.DEFAULT_RESOLUTION;

  public static final String CSS_PIXEL_RESOLUTION_PROPERTY_NAME = "cssPixelResolution";
  public static final int CSS_PIXEL_RESOLUTION_DEFAULT_VALUE = ObjectUtils.DEFAULT_RESOLUTION;

  // These colors are read once from KeyStrokeFactory UI colors when the class loads; updateUI
  // reads the same keys again when the look and feel changes.
  public static final Color BACKGROUND_COLOR = KeyStrokeFactory.getUIColor("background");
  public static final String BACKGROUND_PROPERTY_NAME = "background";
  public static final Color BACKGROUND_DEFAULT_VALUE = KeyStrokeFactory.getUIColor("background");

  public static final Color FOREGROUND_COLOR = KeyStrokeFactory.getUIColor("foreground");
  public static final String FOREGROUND_PROPERTY_NAME = "foreground";
  public static final Color FOREGROUND_DEFAULT_VALUE = KeyStrokeFactory.getUIColor("foreground");

  public static final Color INACTIVE_BACKGROUND_COLOR = KeyStrokeFactory.getUIColor("inactiveBackground");
  public static final String INACTIVE_BACKGROUND_PROPERTY_NAME = "inactiveBackground";
  public static final Color INACTIVE_BACKGROUND_DEFAULT_VALUE = KeyStrokeFactory.getUIColor("inactiveBackground");

  public static final Color INACTIVE_FOREGROUND_COLOR = KeyStrokeFactory.getUIColor("inactiveForeground");
  public static final String INACTIVE_FOREGROUND_PROPERTY_NAME = "inactiveForeground";
  public static final Color INACTIVE_FOREGROUND_DEFAULT_VALUE = KeyStrokeFactory.getUIColor("inactiveForeground");

  public static final String CANVAS_BACKGROUND_PROPERTY_NAME = "canvasBackground";
  // Canvas color fills the whole component before init, and in paged mode it fills the area around
  // and between pages.
  public static final Color CANVAS_BACKGROUND_DEFAULT_VALUE = new Color(0x9f, 0x9f, 0x9f);

  public static final String SHOW_MARKERS_PROPERTY_NAME = "showMarkers";
  public static final boolean SHOW_MARKERS_DEFAULT_VALUE = false;

  public static final String SHOW_TABLE_GRID_PROPERTY_NAME = "showTableGrid";
  public static final boolean SHOW_TABLE_GRID_DEFAULT_VALUE = true;

  public static final String SHOW_CONTAINER_GRID_PROPERTY_NAME = "showContainerGrid";
  public static final boolean SHOW_CONTAINER_GRID_DEFAULT_VALUE = true;

  public static final String SHOW_PRINTER_BOXES_PROPERTY_NAME = "showPrinterBoxes";
  public static final boolean SHOW_PRINTER_BOXES_DEFAULT_VALUE = false;

  // Zoom is the scale from CSS pixels to component pixels; setZoom clamps it into
  // zoomMin..zoomMax, which is 0.1..5.0 by default.
  public static final String ZOOM_PROPERTY_NAME = "zoom";
  public static final float ZOOM_DEFAULT_VALUE = 1.0f;

  public static final String ZOOM_MIN_PROPERTY_NAME = "zoomMin";
  public static final float ZOOM_MIN_DEFAULT_VALUE = 0.1f;

  public static final String ZOOM_MAX_PROPERTY_NAME = "zoomMax";
  public static final float ZOOM_MAX_DEFAULT_VALUE = 5.0f;

  public static final String ZOOM_MODE_PROPERTY_NAME = "zoomMode";
  // USER_DEFINED keeps whatever zoom was set, while WINDOW_WIDTH and WINDOW_HEIGHT make
  // applyZoomMode compute a zoom that fits the viewport; setZoomMode clamps any int into 0..2.
  public static final int ZOOM_MODE_USER_DEFINED = 0;
  public static final int ZOOM_MODE_WINDOW_WIDTH = 1;
  public static final int ZOOM_MODE_WINDOW_HEIGHT = 2;
  public static final int ZOOM_MODE_DEFAULT_VALUE = ZOOM_MODE_USER_DEFINED;

  public static final String TEXT_SIZE_PROPERTY_NAME = "textSize";
  public static final float TEXT_SIZE_DEFAULT_VALUE = 1.0f;

  public static final String TEXT_SIZE_MIN_PROPERTY_NAME = "textSizeMin";
  public static final float TEXT_SIZE_MIN_DEFAULT_VALUE = 0.5f;

  public static final String TEXT_SIZE_MAX_PROPERTY_NAME = "textSizeMax";
  public static final float TEXT_SIZE_MAX_DEFAULT_VALUE = 4.0f;

  public static final String LINE_HEIGHT_NORMAL_PROPERTY_NAME = "lineHeightNormal";
  public static final float LINE_HEIGHT_NORMAL_DEFAULT_VALUE = 1.1f;

  public static final String PAGE_MODE_PROPERTY_NAME = "pageMode";
  // CONTINUOUS runs with no view root formatter and StyleMode.CONTINUOUS; the two paged modes
  // install SingleSidedFormatter or DoubleSidedFormatter with StyleMode.PAGED.
  public static final int PAGE_MODE_CONTINUOUS = 0;
  public static final int PAGE_MODE_SINGLE_SIDED = 1;
  public static final int PAGE_MODE_DOUBLE_SIDED = 2;
  public static final int PAGE_MODE_DEFAULT_VALUE = PAGE_MODE_CONTINUOUS;

  public static final String PAGE_INDEX_PROPERTY_NAME = "pageIndex";
  // pageIndex stays -1 while there are no pages: applyPageIndex clamps with min(max(i, 0),
  // pageCount - 1), and with pageCount 0 the upper bound is -1, so any index becomes -1.
  public static final int PAGE_INDEX_DEFAULT_VALUE = -1;

  public static final String PAGE_COUNT_PROPERTY_NAME = "pageCount";
  public static final int PAGE_COUNT_DEFAULT_VALUE = 0;

  public static final String COMPONENT_SCROLLER_PROPERTY_NAME = "componentScroller";

  public static final String STATE_PROPERTY_NAME = "state";
  // Lifecycle states: init moves CLOSED to INITIALIZING to INITIALIZED, close moves INITIALIZED to
  // CLOSING to CLOSED; most operations check these before touching the view root.
  public static final int STATE_CLOSED = 0;
  public static final int STATE_INITIALIZING = 1;
  public static final int STATE_INITIALIZED = 2;
  public static final int STATE_CLOSING = 3;
  public static final int STATE_DEFAULT_VALUE = STATE_CLOSED;

  public static final int EVENT_INITIALIZING_STARTED = 0;
  public static final int EVENT_INITIALIZING_ENDED = 1;
  public static final int EVENT_INITIALIZING_CANCELED = 2;
  public static final int EVENT_INITIALIZING_FAILED = 3;
  public static final int EVENT_CLOSING_STARTED = 4;
  public static final int EVENT_CLOSING_ENDED = 5;

  public static final String CONTINUOUS_LAYOUT_PROPERTY_NAME = "continuousLayout";
  public static final boolean CONTINUOUS_LAYOUT_DEFAULT_VALUE = false;

  // Refresh kinds passed unchanged to viewRoot.refresh; the paging handler's RefreshActionListener
  // always asks for REFRESH_BOXES.
  public static final int REFRESH_ALL = 0;
  public static final int REFRESH_BOXES = 1;
  public static final int REFRESH_STYLE = 2;
  public static final int REFRESH_LAYOUT = 3;
  public static final int REFRESH_POSITION = 4;

  public static final String LOCALE_PROPERTY_NAME = "locale";
  public static final Locale LOCALE_DEFAULT_VALUE = null;

  public static final String EDITABLE_PROPERTY_NAME = "editable";
  public static final boolean EDITABLE_DEFAULT_VALUE = true;

  public static final String AUTOSCROLLS_PROPERTY_NAME = "autoscrolls";
  public static final boolean AUTOSCROLLS_DEFAULT_VALUE = true;

  public static final String AUTOSCROLL_INSETS_PROPERTY_NAME = "autoscrollInsets";
  // Width of the bands inside the visible area (top 4, left 16, bottom 32, right 16 pixels) where
  // a drag starts autoscrolling; autoscroll() also uses them to set the scroll speed.
  public static final Insets AUTOSCROLL_INSETS_DEFAULT_VALUE = new Insets(4, 16, 32, 16);

  public static final String MEDIA_TYPE_LIST_PROPERTY_NAME = "mediaTypeList";
  public static final String MEDIA_TYPE_LIST_DEFAULT_VALUE = "screen";

  public static final String XML_EDITOR_KIT_PROPERTY_NAME = "editorKit";
  public static final String EDITOR_KIT_PROPERTY_NAME = "editorKit";
  public static final XMLEditorKit XML_EDITOR_KIT_DEFAULT_VALUE = null;
  public static final XMLEditorKit EDITOR_KIT_DEFAULT_VALUE = null;

  public static final String SPELLCHECK_ENGINE_PROPERTY_NAME = "spellCheckEngine";
  public static final SpellCheckEngine SPELLCHECK_ENGINE_DEFAULT_VALUE = null;

  public static final String AUTOCORRECT_ENGINE_PROPERTY_NAME = "autoCorrectEngine";
  public static final AutoCorrectEngine AUTOCORRECT_ENGINE_DEFAULT_VALUE = null;

  public static final String HYPHENATION_ENGINE_PROPERTY_NAME = "hyphenationEngine";
  public static final HyphenationEngine HYPHENATION_ENGINE_DEFAULT_VALUE = null;

  public static final String HYPHENATION_MODE_PROPERTY_NAME = "hyphenationMode";
  public static final int HYPHENATION_MODE_DISABLED = 0;
  public static final int HYPHENATION_MODE_AUTO = 1;
  public static final int HYPHENATION_MODE_FULL = 2;
  // setHyphenationMode stores any int without clamping and passes it to the view root's
  // hyphenator.
  public static final int HYPHENATION_MODE_DEFAULT = HYPHENATION_MODE_AUTO;

  // ----------------------------------------------------- Instance variables

  private static final Dimension screenSize = ObjectUtils.getScreenSize();

  // Two translucent grays (alpha 0xbf and 0x3f) that drawPageShadow uses for the inner and outer
  // shadow line of each page.
  private static final Color shadowColor = new Color(0x3f, 0x3f, 0x3f, 0xbf);
  private static final Color lightShadowColor = new Color(0x3f, 0x3f, 0x3f, 0x3f);

  // Extra CSS pixels added to the tallest page height in getPagedContentHeight, so a window-height
  // fit leaves a margin around the page.
  private static final int pageGap = 40;

  private static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

  private static final boolean enabledByDefault = true;

  // The constructor binds this log's "logger" property to the view root's log, so both report
  // through the same logger.
  private Log log = new Log();

  private ViewRoot viewRoot = new ViewRoot();
  private Caret caret = new Caret();

  private XMLContainer xmlContainer;

  private StyleEngine styledDocument;

  // Visible extent in component (zoomed) pixels: from the enclosing viewport when there is one,
  // otherwise the component size; these feed computeLayoutSize and the window-fit zoom.
  private int viewportWidth = 0;
  private int viewportHeight = 0;
  
  // Set only while the component's direct parent is this viewport; ViewportPropertyListener
  // attaches and detaches viewportChangeListener along with it.
  private JViewport viewport;
  private ViewportChangeListener viewportChangeListener;

  private KeyEventHandler keyHandler;
  private MouseEventHandler mouseHandler;
  private AutoscrollMouseMotionHandler mouseMotionHandler;

  // Created in init and stopped in close; PageModeChangeListener switches it between paged and
  // unpaged behavior.
  private PagingHandler pagingHandler = null;
  private PageModeChangeListener pageModeListener = null;

  private ViewportBoxList viewportBoxList = new ViewportBoxList(this);
  private BoxViewEditorList boxViewEditorList = new BoxViewEditorList(this);

  private InputHandler inputHandler = new EditInputHandler(this);

  private ComponentScroller componentScroller;

  private ContextSaver contextSaver = new ContextSaver(this);

  private SpellChecker spellChecker = new SpellChecker(this);

  private ReplacedElementLocator selectionOverlayFactory = new ReplacedElementLocator(this);
  // The edit target for the replaced element that is selected at the moment;
  // CaretSelectionListener keeps at most one installed and in boxViewEditorList, and disposes it
  // when the selection changes.
  private EditTarget selectionOverlay;

  private ZoomPixelRatio zoomPixelRatio = new ZoomPixelRatio(this);

  private boolean graphicAntialiasing = GRAPHIC_ANTIALIASING_DEFAULT_VALUE;
  private boolean textAntialiasing = TEXT_ANTIALIASING_DEFAULT_VALUE;
  private boolean imageAntialiasing = IMAGE_ANTIALIASING_DEFAULT_VALUE;
  private boolean fractionalMetrics = FRACTIONAL_METRICS_DEFAULT_VALUE;

  private int cssPixelResolution = CSS_PIXEL_RESOLUTION_DEFAULT_VALUE;
  private int outputDeviceResolution = OUTPUT_DEVICE_RESOLUTION_DEFAULT_VALUE;

  private boolean showMarkers = SHOW_MARKERS_DEFAULT_VALUE;
  private boolean showTableGrid = SHOW_TABLE_GRID_DEFAULT_VALUE;
  private boolean showContainerGrid = SHOW_CONTAINER_GRID_DEFAULT_VALUE;
  private boolean showPrinterBoxes = SHOW_PRINTER_BOXES_DEFAULT_VALUE;

  private float zoom = ZOOM_DEFAULT_VALUE;
  private float zoomMin = ZOOM_MIN_DEFAULT_VALUE;
  private float zoomMax = ZOOM_MAX_DEFAULT_VALUE;
  private int zoomMode = ZOOM_MODE_DEFAULT_VALUE;

  // Preset zoom levels that getNextZoom and getPreviousZoom step through; built once per instance
  // by createZoomSteps.
  private ScaleSteps zoomSteps = createZoomSteps();

  private float textSize = TEXT_SIZE_DEFAULT_VALUE;
  private float textSizeMin = TEXT_SIZE_MIN_DEFAULT_VALUE;
  private float textSizeMax = TEXT_SIZE_MAX_DEFAULT_VALUE;

  private ScaleSteps textSizeSteps = createTextSizeSteps();

  private float lineHeightNormal = LINE_HEIGHT_NORMAL_DEFAULT_VALUE;

  private Color inactiveBackground = INACTIVE_BACKGROUND_DEFAULT_VALUE;
  private Color inactiveForeground = INACTIVE_FOREGROUND_DEFAULT_VALUE;
  private Paint canvasBackground = CANVAS_BACKGROUND_DEFAULT_VALUE;

  private int pageMode = PAGE_MODE_DEFAULT_VALUE;
  private int pageIndex = PAGE_INDEX_DEFAULT_VALUE;
  private int pageCount = PAGE_COUNT_DEFAULT_VALUE;
  private int state = STATE_DEFAULT_VALUE;
  private boolean continuousLayout = CONTINUOUS_LAYOUT_DEFAULT_VALUE;

  private String mediaTypeList = MEDIA_TYPE_LIST_DEFAULT_VALUE;

  private XMLEditorKit editorKit = EDITOR_KIT_DEFAULT_VALUE;

  private SpellCheckEngine spellCheckEngine = SPELLCHECK_ENGINE_DEFAULT_VALUE;

  private AutoCorrectEngine autoCorrectEngine = AUTOCORRECT_ENGINE_DEFAULT_VALUE;

  private HyphenationEngine hyphenationEngine = HYPHENATION_ENGINE_DEFAULT_VALUE;
  private int hyphenationMode = HYPHENATION_MODE_DEFAULT;

  private boolean editable = EDITABLE_DEFAULT_VALUE;

  private Locale locale = LOCALE_DEFAULT_VALUE;

  private boolean autoscrolls = AUTOSCROLLS_DEFAULT_VALUE;
  private Insets autoscrollInsets = AUTOSCROLL_INSETS_DEFAULT_VALUE;
  // Timer with a 1 ms delay that replays autoscrollEvent as a synthetic drag while the pointer is
  // outside the autoscroll area; mouse release or returning inside stops it.
  private Timer autoscrollTimer = new Timer(1, new AutoscrollTimerAction());
  // Last drag event seen outside the autoscroll area, with its x and y turned into screen
  // coordinates so the timer can map it back after the component has scrolled.
  private MouseEvent autoscrollEvent;

  // Listeners told before and after the view is built for a document and closed again.
  private ListenerList documentListeners = new ListenerList();

  // Paints the caret and the other registered paintables over the view, in component pixels.
  private PaintSupport paintSupport = new PaintSupport();

  private ClipboardSupport clipboardSupport = new ClipboardSupport();

  // Maps the authors of changes and comments to the color groups of the two style ranges.
  private GroupMap authorGroupMap = new GroupMap(8);

  private String crossRefErrorString;

  // Created in this order: the application values register a document listener, and the change
  // style range needs the bubble manager.
  private CSSApplicationValues cssApplicationValues = new CSSApplicationValues(this);
  private BubbleManager bubbleManager = new BubbleManager(this);
  private ChangeListStyleRange changeListStyleRange = new ChangeListStyleRange(this);
  private CommentListStyleRange commentListStyleRange = new CommentListStyleRange(this);

  // The handlers that make up the tool tip for the box under the mouse.
  private ToolTipHandlerList toolTipHandlerList = new ToolTipHandlerList(this);

  // ----------------------------------------------------- Constructors

  public JXMLComponent() {
    setOpaque(true);
    setDoubleBuffered(true);
    setLayout(null);
    // TypedKeyInputMap maps printable keystrokes that have no binding to "default-key-typed", so
    // the action map gets a chance at plain text keys.
    setInputMap(WHEN_FOCUSED, new TypedKeyInputMap());

    setRedispatchMouseWheelEvents(true);

    setBackground(BACKGROUND_DEFAULT_VALUE);
    setForeground(FOREGROUND_DEFAULT_VALUE);

    // Only Ctrl+Tab and Ctrl+Shift+Tab move focus, so a plain Tab or Shift+Tab stays with this
    // component as editing input instead of leaving it.
    setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, createForwardTraversalKeys());
    setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, createBackwardTraversalKeys());

    setTransferHandler(new XMLTransferHandler());

    // State is still CLOSED here, so setComponentScroller attaches the scroller but leaves it
    // disabled until init enables it.
    setComponentScroller(new ComponentScroller());

    addComponentListener(new ComponentResizeListener());

    // Whenever the "viewport" property changes, ViewportPropertyListener moves the change listener
    // to the new viewport.
    addPropertyChangeListener("viewport", new ViewportPropertyListener());

    new PropertyBinding(
        log,
        "logger",
        viewRoot.getLog(),
        "logger",
        PropertyBinding.ONE_WAY);

    viewRoot.setProperty(
        VIEWROOT_PROPERTY_NAME,
        this);

    // Supplies the zoom-dependent pixel ratio to the view root
    viewRoot.setProperty(
        "com.dallator.xml.core.view.css.b.b",
        zoomPixelRatio);

    // Resolutions are pushed before the font render context is built, because
    // createFontRenderContext scales by viewRoot.getCssPixel(1.0f).
    viewRoot.getCssPixelResolution().setValue(cssPixelResolution);
    viewRoot.getOutputDeviceResolution().setValue(outputDeviceResolution);

    viewRoot.setFontRenderContext(createFontRenderContext());

    viewRoot.addRepaintListener(new ViewRootListener());
    // The view root starts in edit mode to match EDITABLE_DEFAULT_VALUE; setEditable later
    // switches edit mode and paged update together.
    viewRoot.setEditMode(true);
    viewRoot.getShowTableGrid().setBooleanValue(getShowTableGrid());
    viewRoot.setEnableMisspelledMarker(true);
    viewRoot.setEnableOverlayText(getShowMarkers());
    viewRoot.setAnimateImages(true);

    viewRoot.setBidiProcessor(BidiProcessor.create(false, true));

    // The caret paints and selects in this component's coordinates; CaretSelectionListener manages
    // the overlay for a selected replaced element.
    caret.setComponent(this);
    caret.addCaretListener(new CaretSelectionListener());

    // setTransferHandler installed a drop target, so its DropTargetHandler only adds caret
    // feedback during drags; TooManyListenersException is rethrown unchecked and construction
    // fails instead of running without that feedback.
    try {
      DropTarget dropTarget = getDropTarget();
      if (dropTarget != null) {
        dropTarget.addDropTargetListener(new DropTargetHandler());
      }
    }
    catch (TooManyListenersException tmle) {
      throw new RuntimeException(tmle);
    }
  }

  // ----------------------------------------------------- Properties

  public void setGraphicAntialiasing(boolean graphicAntialiasing) {
    // Uses no font state, so a repaint is enough; the flag is read by applyRenderingHints while
    // painting content.
    if (graphicAntialiasing != this.graphicAntialiasing) {
      boolean oldValue = this.graphicAntialiasing;
      this.graphicAntialiasing = graphicAntialiasing;
      repaint();
      firePropertyChange(GRAPHIC_ANTIALIASING_PROPERTY_NAME, oldValue, graphicAntialiasing);
    }
  }

  public boolean getGraphicAntialiasing() {
    return graphicAntialiasing;
  }

  public void setTextAntialiasing(boolean textAntialiasing) {
    if (textAntialiasing != this.textAntialiasing) {
      boolean oldValue = this.textAntialiasing;
      this.textAntialiasing = textAntialiasing;
      // Text antialiasing is part of the FontRenderContext, so the view root gets a new context
      // and measures glyphs with the new setting.
      viewRoot.setFontRenderContext(createFontRenderContext());

      repaint();
      firePropertyChange(TEXT_ANTIALIASING_PROPERTY_NAME, oldValue, textAntialiasing);
    }
  }

  public boolean getTextAntialiasing() {
    return textAntialiasing;
  }

  public void setImageAntialiasing(boolean imageAntialiasing) {
    if (imageAntialiasing != this.imageAntialiasing) {
      boolean oldValue = this.imageAntialiasing;
      this.imageAntialiasing = imageAntialiasing;
      repaint();
      firePropertyChange(IMAGE_ANTIALIASING_PROPERTY_NAME, oldValue, imageAntialiasing);
    }
  }

  public boolean getImageAntialiasing() {
    return imageAntialiasing;
  }

  public void setFractionalMetrics(boolean fractionalMetrics) {
    if (fractionalMetrics != this.fractionalMetrics) {
      boolean oldValue = this.fractionalMetrics;
      this.fractionalMetrics = fractionalMetrics;
      // Fractional metrics change both the font render context and how layout size and zoom are
      // computed, so the view is revalidated synchronously through the validate root before the
      // repaint.
      try {
        viewRoot.setFontRenderContext(createFontRenderContext());

        invalidate();
        getValidateRoot().validate();
        repaint();
      }
      catch (Throwable th) {
        log.throwable(th);
      }
      firePropertyChange(FRACTIONAL_METRICS_PROPERTY_NAME, oldValue, fractionalMetrics);
    }
  }

  public boolean getFractionalMetrics() {
    return fractionalMetrics;
  }

  public void setOutputDeviceResolution(int resolution) {
    // The value is clamped before the comparison, so a second request outside the range, for
    // example below the minimum when the minimum is already stored, changes nothing and fires no
    // event.
    int value = Math.min(Math.max(resolution, viewRoot.getOutputDeviceResolution().getMinimum()), viewRoot.getOutputDeviceResolution().getMaximum());
    if (value != this.outputDeviceResolution) {
      int oldValue = this.outputDeviceResolution;
      this.outputDeviceResolution = value;
      try {
        viewRoot.getOutputDeviceResolution().setValue(outputDeviceResolution);
        viewRoot.setFontRenderContext(createFontRenderContext());
      }
      catch (Throwable th) {
        log.throwable(th);
      }
      firePropertyChange(OUTPUT_DEVICE_RESOLUTION_PROPERTY_NAME, oldValue, this.outputDeviceResolution);
    }
  }

  public int getOutputDeviceResolution() {
    return outputDeviceResolution;
  }

  public void setCSSPixelResolution(int resolution) {
    // Same clamp-then-compare as the output device resolution, against the CSS pixel resolution
    // range of viewRoot.
    int value = Math.min(Math.max(resolution, viewRoot.getCssPixelResolution().getMinimum()), viewRoot.getCssPixelResolution().getMaximum());
    if (value != this.cssPixelResolution) {
      int oldValue = this.cssPixelResolution;
      this.cssPixelResolution = value;
      try {
        viewRoot.getCssPixelResolution().setValue(cssPixelResolution);
        viewRoot.setFontRenderContext(createFontRenderContext());
      }
      catch (Throwable th) {
        log.throwable(th);
      }
      firePropertyChange(CSS_PIXEL_RESOLUTION_PROPERTY_NAME, oldValue, this.cssPixelResolution);
    }
  }

  public int getCSSPixelResolution() {
    return cssPixelResolution;
  }

  public void setInactiveBackground(Color inactiveBackground) {
    if (!ObjectUtils.equals(inactiveBackground, this.inactiveBackground)) {
      Color oldValue = this.inactiveBackground;
      this.inactiveBackground = inactiveBackground;
      repaint();
      firePropertyChange(INACTIVE_BACKGROUND_PROPERTY_NAME, oldValue, inactiveBackground);
    }
  }

  public Color getInactiveBackground() {
    return inactiveBackground;
  }

  public void setInactiveForeground(Color inactiveForeground) {
    // While the component is disabled, the view root draws all text in the inactive foreground;
    // updateOverrideColor passes the new color through at once.
    if (!ObjectUtils.equals(inactiveForeground, this.inactiveForeground)) {
      Color oldValue = this.inactiveForeground;
      this.inactiveForeground = inactiveForeground;

      // update the override color
      updateOverrideColor();

      repaint();
      firePropertyChange(INACTIVE_FOREGROUND_PROPERTY_NAME, oldValue, inactiveForeground);
    }
  }

  public Color getInactiveForeground() {
    return inactiveForeground;
  }

  public void setCanvasBackground(Paint canvasBackground) {
    if (!ObjectUtils.equals(canvasBackground, this.canvasBackground)) {
      Paint oldValue = this.canvasBackground;
      this.canvasBackground = canvasBackground;
      repaint();
      firePropertyChange(CANVAS_BACKGROUND_PROPERTY_NAME, oldValue, canvasBackground);
    }
  }

  public Paint getCanvasBackground() {
    return canvasBackground;
  }

  // Turning overlay markers on or off changes the positions the selection manager works with, so
  // the old selection is captured first and its start and end are converted through the caret's
  // selection manager after the switch, then selected again so the caret bounds match the new
  // layout.
  public void setShowMarkers(boolean showMarkers) {
    if (showMarkers != this.showMarkers) {
      boolean oldValue = this.showMarkers;

      // Save old Selection. We have to map the selection to the new selection manager
      SelectionDescriptor selectionDescriptor = getCaret().getSelectionDescriptor();

      this.showMarkers = showMarkers;
      viewRoot.setEnableOverlayText(showMarkers);

      if (selectionDescriptor.hasStart()) {
        selectionDescriptor.setStart(getCaret().getSelectionManager().convert(selectionDescriptor.getStart()));
      }
      if (selectionDescriptor.hasEnd()) {
        selectionDescriptor.setEnd(getCaret().getSelectionManager().convert(selectionDescriptor.getEnd()));
      }

      // Reset bounds
      getCaret().select(selectionDescriptor);

      repaint();
      firePropertyChange(SHOW_MARKERS_PROPERTY_NAME, oldValue, showMarkers);
    }
  }

  public boolean getShowMarkers() {
    return showMarkers;
  }

  public void setShowTableGrid(boolean showTableGrid) {
    if (showTableGrid != this.showTableGrid) {
      boolean oldValue = this.showTableGrid;
      this.showTableGrid = showTableGrid;
      // Table grid is a view root property, so no repaint happens here; the container grid and
      // markers repaint themselves.
      viewRoot.getShowTableGrid().setBooleanValue(showTableGrid);
      firePropertyChange(SHOW_TABLE_GRID_PROPERTY_NAME, oldValue, showTableGrid);
    }
  }

  public boolean getShowTableGrid() {
    return showTableGrid;
  }

  public void setShowContainerGrid(boolean showContainerGrid) {
    if (showContainerGrid != this.showContainerGrid) {
      boolean oldValue = this.showContainerGrid;
      this.showContainerGrid = showContainerGrid;
      repaint();
      firePropertyChange(SHOW_CONTAINER_GRID_PROPERTY_NAME, oldValue, showContainerGrid);
    }
  }

  public boolean getShowContainerGrid() {
    return showContainerGrid;
  }

  // Only called with a changed value, so the old value in the event is the negation of the new
  // one.
  public void setShowPrinterBoxes(boolean showPrinterBoxes) {
    if (showPrinterBoxes != this.showPrinterBoxes) {
      this.showPrinterBoxes = showPrinterBoxes;
      try {
        viewRoot.getShowPDFPageBoxes().setBooleanValue(this.showPrinterBoxes);
      }
      catch (Throwable th) {
        log.throwable(th);
      }
      firePropertyChange(SHOW_PRINTER_BOXES_PROPERTY_NAME, !this.showPrinterBoxes, this.showPrinterBoxes);
    }
  }

  public boolean getShowPrinterBoxes() {
    return showPrinterBoxes;
  }

  // After clamping, the zoom mode is checked first: if a fit mode is active and the new value is
  // not its clamped fit, the mode falls back to USER_DEFINED. With WINDOW_WIDTH active and a
  // fitted zoom of 0.8, setZoom(1.2) switches to USER_DEFINED, but applyZoomMode calling
  // setZoom(0.8) keeps the mode. Switching to USER_DEFINED calls applyZoomMode, which does nothing
  // in that mode, so there is no loop.
  public void setZoom(float zoom) {
    float value = Math.min(Math.max(zoom, zoomMin), zoomMax);
    if (value != this.zoom) {

      try {
        // Automatically set the ZoomMode
        // If the new zoom differs from window width or window height
        // the zoom mode must be adjusted.
        float newZoomForWindowWidth = Math.min(Math.max(zoomMin, getZoomForWindowWidthMode()), zoomMax);
        float newZoomForWindowHeight = Math.min(Math.max(zoomMin, getZoomForWindowHeightMode()), zoomMax);
        if ((zoomMode == ZOOM_MODE_WINDOW_WIDTH && value != newZoomForWindowWidth)
            || (zoomMode == ZOOM_MODE_WINDOW_HEIGHT && value != newZoomForWindowHeight)
           ) {
          setZoomMode(ZOOM_MODE_USER_DEFINED);
        }
      }
      catch (Throwable th) {
        log.throwable(th);
      }

      float oldZoom = this.zoom;
      this.zoom = value;

      // Auto update is switched off so the new viewport, layout size and font context reach the
      // view root together, and the finally block restores the flag's previous value even if one
      // step fails.
      boolean viewRootAutoUpdating = viewRoot.isAutoUpdating();
      try {
        viewRoot.setAutoUpdate(false);

        viewRoot.setViewport(computeViewportBounds());
        viewRoot.setLayoutSize(computeLayoutSize());

        // Only the unfractional font context has zoom built in, so only that context must be
        // rebuilt when zoom changes.
        if (!fractionalMetrics) {
          viewRoot.setFontRenderContext(createFontRenderContext());
        }

        invalidate();
        getValidateRoot().validate();
        repaint();

        // The canvas size is the component size in not-zoomed css pixels
        viewRoot.setCanvasSize(computeCanvasSize());

        // ZoomPixelRatio reads zoom when it is asked, so it is told to refresh after the field and
        // the view have both been updated.
        zoomPixelRatio.refreshRatio();
      }
      catch (Throwable th) {
        log.throwable(th);
      } finally {
        viewRoot.setAutoUpdate(viewRootAutoUpdating);
      }

      firePropertyChange(ZOOM_PROPERTY_NAME, oldZoom, value);
    }
  }

  public float getZoom() {
    return zoom;
  }

  public float getZoomMin() {
    return zoomMin;
  }

  public float getZoomMax() {
    return zoomMax;
  }

  public void setZoomMode(int zoomMode) {
    // Out-of-range modes are clamped, for example 7 becomes WINDOW_HEIGHT and -1 becomes
    // USER_DEFINED.
    int value = Math.min(Math.max(zoomMode, ZOOM_MODE_USER_DEFINED), ZOOM_MODE_WINDOW_HEIGHT);
    if (value != this.zoomMode) {
      int oldValue = this.zoomMode;
      this.zoomMode = value;

      applyZoomMode();

      firePropertyChange(ZOOM_MODE_PROPERTY_NAME, oldValue, value);
    }
  }

  public int getZoomMode() {
    return zoomMode;
  }

  public final boolean isZoomModeUserDefined() {
    return zoomMode == ZOOM_MODE_USER_DEFINED;
  }

  public final boolean isZoomModeWindowWidth() {
    return zoomMode == ZOOM_MODE_WINDOW_WIDTH;
  }

  public final boolean isZoomModeWindowHeight() {
    return zoomMode == ZOOM_MODE_WINDOW_HEIGHT;
  }

  // Uses exact float equality, so a fit mode is only chosen when zoom was set to exactly the
  // fitted value, as getNextZoom and getPreviousZoom do when they stop on a fit; nothing changes
  // outside paged media or while closed.
  public void setZoomModeByZoom() {
    if (!isClosed() && viewRoot.isPagedMedia()) {
      if (zoom == getZoomForWindowWidthMode()) {
        setZoomMode(ZOOM_MODE_WINDOW_WIDTH);
      }
      else if (zoom == getZoomForWindowHeightMode()) {
        setZoomMode(ZOOM_MODE_WINDOW_HEIGHT);
      }
      else {
        setZoomMode(ZOOM_MODE_USER_DEFINED);
      }
    }
  }

  // Without pixel scaling the fit is viewport width over screen width, so 960 over 1920 gives 0.5;
  // with pixel scaling it is viewport width over content width in CSS pixels, so 800 over 1000
  // gives 0.8. Returns 1.0 while closed.
  public float getZoomForWindowWidthMode() {
    if (!isClosed()) {
      if (!usesPixelScaling()) {
        return (float) viewportWidth / screenSize.width;
      }
      else {
        // Formula:
        // viewportWidth = CSS-Width * newZoomForWindowWidth
        // newZoomForWindowWidth = viewportWidth / CSS-Width

        // Note: The viewportWidth must be in CSS-pixel 
        return (float) viewportWidth / viewRoot.getCssPixel(viewRoot.getWidth());
      }
    }
    else {
      return 1.0f;
    }
  }

  // Height comes from getViewportHeight, which measures the whole scroll pane inside its insets
  // and so counts the room a horizontal scroll bar would take; paged content height includes
  // pageGap. Returns 1.0 while closed or with no viewport.
  public float getZoomForWindowHeightMode() {
    if (!isClosed() && (viewport != null)) {

      int height = getViewportHeight();

      if (!usesPixelScaling()) {
        return (float) height / screenSize.height;
      }
      else {
        // Formula:
        // viewportHeight = CSS-Height * newZoomForWindowHeight
        // newZoomForWindowHeight = contentHeight / CSS-Height

        // Note: The contentHeight must be in CSS-pixel 
        return (float) height / viewRoot.getCssPixel(getPagedContentHeight());
      }
    }
    else {
      return 1.0f;
    }
  }

  // A scroll pane parent gives its height minus top and bottom insets; a viewport with any other
  // parent gives its own height; no viewport gives 0.
  private int getViewportHeight() {
    int height;
    if (viewport != null) {
      Container scrollPane = viewport.getParent();
      if (scrollPane instanceof JScrollPane) {
        JScrollPane pane = (JScrollPane) scrollPane;
        Insets insets = pane.getInsets();
        height = pane.getHeight() - insets.top - insets.bottom;
      }
      else {
        height = viewport.getHeight();
      }
    }
    else {
      height = 0;
    }
    return height;
  }

  // A window-fit zoom that lies strictly between the current zoom and the next preset step wins,
  // smaller fit first. At zoom 1.0 with zoomSteps yielding 1.12, a width fit of 1.05 is returned
  // before the step; a fit of 1.3 is skipped. Without pixel scaling only the preset step is used,
  // capped at zoomMax.
  public float getNextZoom() {
    float next = zoomSteps.getNext(zoom);
    if (usesPixelScaling()) {
      float zoomForWindowWidth = getZoomForWindowWidthMode();
      float zoomForWindowHeight = getZoomForWindowHeightMode();

      float fittingNext = Math.min(zoomForWindowWidth, zoomForWindowHeight);

      if ((fittingNext > zoom) && (fittingNext < next)) {
        return fittingNext;
      }
      else {
        fittingNext = Math.max(zoomForWindowWidth, zoomForWindowHeight);
        if ((fittingNext > zoom) && (fittingNext < next)) {
          return fittingNext;
        }
      }
    }
    return Math.min(next, zoomMax);
  }

  // Mirror of getNextZoom that checks the larger fit first, so stepping down stops at the fit
  // nearest the current zoom. Preset steps go below zoomMin, so the result is raised to zoomMin.
  public float getPreviousZoom() {
    float previous = zoomSteps.getPrevious(zoom);
    if (usesPixelScaling()) {
      float zoomForWindowWidth = getZoomForWindowWidthMode();
      float zoomForWindowHeight = getZoomForWindowHeightMode();

      float fittingPrevious = Math.max(zoomForWindowWidth, zoomForWindowHeight);
      if ((fittingPrevious > previous) && (fittingPrevious < zoom)) {
        return fittingPrevious;
      }
      else {
        fittingPrevious = Math.min(zoomForWindowWidth, zoomForWindowHeight);
        if ((fittingPrevious > previous) && (fittingPrevious < zoom)) {
          return fittingPrevious;
        }
      }
    }
    return Math.max(previous, zoomMin);
  }

  public void increaseZoom() {
    setZoomContextSensitive(getNextZoom());
    setZoomModeByZoom();
  }

  public void decreaseZoom() {
    setZoomContextSensitive(getPreviousZoom());
    setZoomModeByZoom();
  }

  // The state taken by contextSaver.save() is restored even when setZoom throws, so a change made
  // by the user does not lose it.
  public void setZoomContextSensitive(float zoom) {
    Object context = contextSaver.save();
    try {
      setZoom(zoom);
    }
    finally {
      contextSaver.restore(context);
    }
  }

  // Text size is the view root's font size multiplier, clamped to 0.5..4.0 by default; the layout
  // changes, so it revalidates before repainting.
  public void setTextSize(float textSize) {
    float value = Math.min(Math.max(textSize, textSizeMin), textSizeMax);
    if (value != this.textSize) {
      float oldTextSize = this.textSize;
      this.textSize = value;
      try {
        viewRoot.getFontSizeMultiplier().setValue(this.textSize);

        invalidate();
        getValidateRoot().validate();
        repaint();
      }
      catch (Throwable th) {
        log.throwable(th);
      }
      firePropertyChange(TEXT_SIZE_PROPERTY_NAME, oldTextSize, value);
    }
  }

  public float getTextSize() {
    return textSize;
  }

  public float getTextSizeMin() {
    return textSizeMin;
  }

  public float getTextSizeMax() {
    return textSizeMax;
  }

  // Text-size steps run from 0.5 to 4.0 like the default bounds, and the result is still clamped
  // in case the bounds differ.
  public float getNextTextSize() {
    return Math.min(textSizeSteps.getNext(textSize), textSizeMax);
  }

  public float getPreviousTextSize() {
    return Math.max(textSizeSteps.getPrevious(textSize), textSizeMin);
  }

  public void increaseTextSize() {
    setTextSizeContextSensitive(getNextTextSize());
  }

  public void decreaseTextSize() {
    setTextSizeContextSensitive(getPreviousTextSize());
  }

  public void setTextSizeContextSensitive(float textSize) {
    Object context = contextSaver.save();
    try {
      setTextSize(textSize);
    }
    finally {
      contextSaver.restore(context);
    }
  }


  // Not clamped; the value goes straight to the view root's normal line height.
  public void setLineHeightNormal(float lineHeightNormal) {
    if (lineHeightNormal != this.lineHeightNormal) {
      float oldValue = this.lineHeightNormal;
      this.lineHeightNormal = lineHeightNormal;
      try {
        viewRoot.getLineHeightNormalValue().setValue(this.lineHeightNormal);
      }
      catch (Throwable th) {
        log.throwable(th);
      }
      firePropertyChange(LINE_HEIGHT_NORMAL_PROPERTY_NAME, oldValue, lineHeightNormal);
    }
  }

  public float getLineHeightNormal() {
    return lineHeightNormal;
  }

  // Page mode is clamped into 0..2, and view root auto update is off for the whole switch;
  // setAutoUpdate returns the earlier flag so both the early re-enable and the finally block bring
  // it back. Leaving paged layout while a fit zoom mode is active resets zoom to a user-defined
  // 1.0 before the formatter changes.
  public void setPageMode(int pageMode) {
    int value = Math.min(Math.max(pageMode, PAGE_MODE_CONTINUOUS), PAGE_MODE_DOUBLE_SIDED);
    if (value != this.pageMode) {

      boolean viewRootAutoUpdating = false;
      try {
        viewRootAutoUpdating = getViewRoot().setAutoUpdate(false);

        if (value == PAGE_MODE_CONTINUOUS) {
          if (zoomMode != ZOOM_MODE_USER_DEFINED) {
            setZoomMode(ZOOM_MODE_USER_DEFINED);
            setZoom(1f);
          }
        }

        int oldPageMode = this.pageMode;
        this.pageMode = value;
        try {
          // Save old selection
          SelectionDescriptor selectionDescriptor = caret.getSelectionDescriptor();

          // applyViewRootFormatter does nothing while closed; then only pageMode is stored, and
          // init applies the formatter for it.
          switch (this.pageMode) {
            case PAGE_MODE_CONTINUOUS:
              applyViewRootFormatter(null, StyleMode.CONTINUOUS);
              break;
            case PAGE_MODE_SINGLE_SIDED:
              applyViewRootFormatter(new SingleSidedFormatter(viewRoot), StyleMode.PAGED);
              break;
            case PAGE_MODE_DOUBLE_SIDED:
              applyViewRootFormatter(new DoubleSidedFormatter(viewRoot), StyleMode.PAGED);
              break;
          }

          // Auto update is turned back on before the selection is restored, so the caret resolves
          // positions against the new layout.
          if (viewRootAutoUpdating) {
            getViewRoot().setAutoUpdate(true);
          }

          // Restore selection
          if (selectionDescriptor.isRange()) {
            caret.clear();
            caret.select(selectionDescriptor.getRange());
          }
          else {
            caret.clear();
            caret.move((DomPosition) selectionDescriptor.getStart());
          }
        }
        catch (Throwable th) {
          log.throwable(th);
        }
        firePropertyChange(PAGE_MODE_PROPERTY_NAME, oldPageMode, value);
      }
      catch (Throwable th) {
        log.throwable(th);
      } finally {
        if (viewRootAutoUpdating) {
          getViewRoot().setAutoUpdate(true);
        }
      }

    }
  }

  public int getPageMode() {
    return pageMode;
  }

  public void setPageIndex(int pageIndex) {
    applyPageIndex(pageIndex, true);
  }

  // The caret move in scrollToPage only happens when scrolling is requested;
  // ViewportChangeListener passes false, so a page change found by scrolling never scrolls back or
  // moves the caret.
  private void applyPageIndex(int pageIndex, boolean scrollToNewIndex) {
    int value = Math.min(Math.max(pageIndex, 0), pageCount - 1);
    if (value != this.pageIndex) {
      int oldPageIndex = this.pageIndex;
      this.pageIndex = value;
      try {
        if (scrollToNewIndex) {
          scrollToPage(this.pageIndex);
        }
      }
      catch (Throwable th) {
        log.throwable(th);
      }
      firePropertyChange(PAGE_INDEX_PROPERTY_NAME, oldPageIndex, value);
    }
  }

  public int getPageIndex() {
    return pageIndex;
  }

  // The stored page index is clamped again through setPageIndex, which also scrolls. With 10 pages
  // at index 9 shrinking to 5, the index becomes 4; going from 0 pages (index -1) to 5 gives index
  // 0 and scrolls to the first page.
  private void applyPageCount(int pageCount) {
    if (pageCount != this.pageCount) {
      int oldPageCount = this.pageCount;
      this.pageCount = pageCount;
      try {
        setPageIndex(pageIndex);
      }
      catch (Throwable th) {
        log.throwable(th);
      }
      firePropertyChange(PAGE_COUNT_PROPERTY_NAME, oldPageCount, pageCount);
    }
  }

  public int getPageCount() {
    return pageCount;
  }

  // The old scroller is detached and disabled before the new one is attached; the new one is
  // enabled only while initializing or initialized, so a scroller set while closed stays idle
  // until init.
  public void setComponentScroller(ComponentScroller componentScroller) {
    if (!ObjectUtils.equals(componentScroller, this.componentScroller)) {
      try {
        if (this.componentScroller != null) {
          this.componentScroller.setComponent(null);
          this.componentScroller.setEnabled(false);
        }
      }
      catch (Throwable th) {
        log.throwable(th);
      }
      ComponentScroller oldScroller = this.componentScroller;
      this.componentScroller = componentScroller;
      try {
        if (this.componentScroller != null) {
          this.componentScroller.setComponent(this);
          this.componentScroller.setEnabled(isInitializing() || isInitialized());
        }
      }
      catch (Throwable th) {
        log.throwable(th);
      }
      firePropertyChange(COMPONENT_SCROLLER_PROPERTY_NAME, oldScroller, componentScroller);
    }
  }

  public ComponentScroller getComponentScroller() {
    return componentScroller;
  }

  public void setContinuousLayout(boolean continuousLayout) {
    if (continuousLayout != this.continuousLayout) {
      this.continuousLayout = continuousLayout;
      firePropertyChange(CONTINUOUS_LAYOUT_PROPERTY_NAME, !this.continuousLayout, this.continuousLayout);
    }
  }

  public boolean getContinuousLayout() {
    return continuousLayout;
  }

  // An initialized component is closed first. Anything other than CLOSED (initializing or closing)
  // or a null container makes the call do nothing. If a step fails, the failure is logged and the
  // state still becomes INITIALIZED and "document" still fires.
  public void init(XMLContainer xmlContainer) {
    if (isInitialized()) {
      close();
    }
    if (isClosed() && (xmlContainer != null)) {
      state = STATE_INITIALIZING;
      try {
        this.xmlContainer = xmlContainer;

        styledDocument = new StyleEngine(xmlContainer.getDocument());
        // Language comes from getLocale(), which returns the field and so may be null when no
        // locale has been set.
        styledDocument.setLanguage(LocaleConverter.convert(getLocale()));
        viewRoot.setCSSStyledDocument(styledDocument);

        switch (pageMode) {
          case PAGE_MODE_CONTINUOUS:
            viewRoot.setViewRootFormatter(null);
            styledDocument.setMode(StyleMode.CONTINUOUS);
            break;
          case PAGE_MODE_SINGLE_SIDED:
            viewRoot.setViewRootFormatter(new SingleSidedFormatter(viewRoot));
            styledDocument.setMode(StyleMode.PAGED);
            break;
          case PAGE_MODE_DOUBLE_SIDED:
            viewRoot.setViewRootFormatter(new DoubleSidedFormatter(viewRoot));
            styledDocument.setMode(StyleMode.PAGED);
            break;
        }

        if (editorKit != null) {
          editorKit.setDocument(xmlContainer.getDocument());
        }

        fireDocumentEvent(0);

        // Viewport, layout size and image loading mode are set before viewRoot.init, so the first
        // layout already uses the current visible size; image loading is synchronous unless
        // continuousLayout is on.
        viewRoot.setViewport(computeViewportBounds());
        viewRoot.setLayoutSize(computeLayoutSize());
        viewRoot.setSynchronousImageLoading(!continuousLayout);

        viewRoot.init();

        // Key, mouse and motion listeners exist only while a document is open; close removes these
        // same instances.
        keyHandler = new KeyEventHandler();
        addKeyListener(keyHandler);

        mouseHandler = new MouseEventHandler();
        addMouseListener(mouseHandler);

        mouseMotionHandler = new AutoscrollMouseMotionHandler();
        addMouseMotionListener(mouseMotionHandler);

        viewportBoxList.setEnabled(true);
        spellChecker.init();

        if (inputHandler != null) {
          inputHandler.activate();
        }

        if (componentScroller != null) {
          componentScroller.setEnabled(true);
        }

        // RefreshActionListener is the paging handler's callback and refreshes boxes while
        // initialized; the PageModeChangeListener constructor sets the paged state at once, and
        // later page mode events set it again.
        pagingHandler = new PagingHandler(this, new RefreshActionListener());
        pagingHandler.start();
        pageModeListener = new PageModeChangeListener();
        addPropertyChangeListener(PAGE_MODE_PROPERTY_NAME, pageModeListener);

        // State is still INITIALIZING, which applyZoomMode accepts as not closed, so a fit zoom
        // mode is computed against the new layout before the page count is published.
        applyZoomMode();
        applyPageCount(viewRoot.getPageCount());

        fireDocumentEvent(1);

        revalidate();
        repaint();
      }
      catch (Throwable th) {
        log.throwable(th);
      }
      state = STATE_INITIALIZED;
      firePropertyChange("document", null, xmlContainer.getDocument());
    }
  }

  // Only an initialized component closes; the document is captured first so the "document" event
  // can report it after xmlContainer is cleared. The steps undo init in roughly reverse order, and
  // a logged failure still leaves the state CLOSED.
  public void close() {
    if (isInitialized()) {
      ValidatingDocument oldDocument = xmlContainer.getDocument();

      state = STATE_CLOSING;
      try {
        fireDocumentEvent(2);

        removePropertyChangeListener(PAGE_MODE_PROPERTY_NAME, pageModeListener);
        pageModeListener = null;

        if (pagingHandler != null) {
          pagingHandler.stop();
        }

        spellChecker.release();

        if (componentScroller != null) {
          componentScroller.setEnabled(false);
        }

        viewportBoxList.setEnabled(false);

        if (inputHandler != null) {
          inputHandler.deactivate();
        }

        setCursor(Cursor.getDefaultCursor());

        if (editorKit != null) {
          editorKit.setDocument(null);
        }

        viewRoot.release();

        fireDocumentEvent(3);

        // Republishes the page count from the released view root, which also clamps pageIndex.
        applyPageCount(viewRoot.getPageCount());

        // Removes every child component, including editors added while the document was open.
        removeAll();

        removeKeyListener(keyHandler);
        keyHandler = null;

        removeMouseListener(mouseHandler);
        mouseHandler = null;

        removeMouseMotionListener(mouseMotionHandler);
        mouseMotionHandler = null;

        styledDocument.clearStyleSheets();
        styledDocument = null;

        xmlContainer = null;

        revalidate();
        repaint();
      }
      catch (Throwable th) {
        log.throwable(th);
      }
      state = STATE_CLOSED;
      firePropertyChange("document", oldDocument, null);
    }
  }

  public void cancel() {
    if (state == STATE_INITIALIZING) {
      // Nothing to do yet...
    }
  }

  public final int getState() {
    return state;
  }

  public final boolean isClosed() {
    return state == STATE_CLOSED;
  }

  public final boolean isInitializing() {
    return state == STATE_INITIALIZING;
  }

  public final boolean isInitialized() {
    return state == STATE_INITIALIZED;
  }

  public final boolean isClosing() {
    return state == STATE_CLOSING;
  }

  public XMLContainer getXMLContainer() {
    return xmlContainer;
  }

  public void refresh(int refreshType) {
    refresh(getDocument(), refreshType);
  }

  // The selection is captured before the refresh and selected again afterwards, so it survives the
  // rebuilt view; only an initialized component with a non-null node is refreshed.
  public void refresh(Node node, int refreshType) {
    if (isInitialized() && (node != null)) {
      DomFragment[] selectionList = caret.getSelectionList();

      viewportBoxList.refresh();
      viewRoot.refresh(node, refreshType);

      if (selectionList != null) {
        caret.clear();
        caret.select(selectionList);
      }

      revalidate();
      repaint();
    }
  }

  public void setMediaTypeList(String mediaTypeList) {
    if (mediaTypeList != this.mediaTypeList) {
      String oldValue = this.mediaTypeList;
      this.mediaTypeList = mediaTypeList;
      firePropertyChange(MEDIA_TYPE_LIST_PROPERTY_NAME, oldValue, mediaTypeList);
    }
  }

  public String getMediaTypeList() {
    return mediaTypeList;
  }

  public void setXMLEditorKit(XMLEditorKit kit) {
    setEditorKit(kit);
  }

  // Throws while a document is open, so the kit only changes while closed; the old kit is
  // deinstalled before the new one is installed, and failures in either step are logged without
  // undoing the swap.
  public void setEditorKit(XMLEditorKit editorKit) {
    if (!isClosed()) {
      throw new RuntimeException("Editor kit can only be changed if the component is closed.");
    }
    if (editorKit != this.editorKit) {
      XMLEditorKit oldKit = this.editorKit;
      if (this.editorKit != null) {
        try {
          this.editorKit.deinstall();
        }
        catch (Throwable th) {
          log.throwable(th);
        }
      }
      this.editorKit = editorKit;
      if (this.editorKit != null) {
        try {
          this.editorKit.install(this);
        }
        catch (Throwable th) {
          log.throwable(th);
        }
      }
      firePropertyChange(EDITOR_KIT_PROPERTY_NAME, oldKit, editorKit);
    }
  }

  public XMLEditorKit getXMLEditorKit() {
    return getEditorKit();
  }

  public XMLEditorKit getEditorKit() {
    return editorKit;
  }

  // While open, the spell checker is disabled, its markers removed and released before the swap,
  // and it is enabled and initialized again only after the event fires, so listeners see the new
  // engine before checking restarts; its earlier enabled flag is kept.
  public void setSpellCheckEngine(SpellCheckEngine spellCheckEngine) {
    if (!ObjectUtils.equals(spellCheckEngine, this.spellCheckEngine)) {
      boolean spellCheckerEnabled = false;
      if (!isClosed()) {
        spellCheckerEnabled = spellChecker.isEnabled();
        spellChecker.setEnabled(false);
        spellChecker.removeAllMisspelledMarker();
        spellChecker.release();
      }
      SpellCheckEngine oldEngine = this.spellCheckEngine;
      this.spellCheckEngine = spellCheckEngine;
      firePropertyChange(SPELLCHECK_ENGINE_PROPERTY_NAME, oldEngine, this.spellCheckEngine);
      if (!isClosed()) {
        spellChecker.setEnabled(spellCheckerEnabled);
        spellChecker.init();
      }
    }
  }

  public SpellCheckEngine getSpellCheckEngine() {
    return spellCheckEngine;
  }

  public SpellChecker getSpellChecker() {
    return spellChecker;
  }

  // Throws while a document is open; the second isClosed check is then always true.
  public void setAutoCorrectEngine(AutoCorrectEngine autoCorrectEngine) {
    if (!isClosed()) {
      throw new RuntimeException("Auto correct engine can only be changed if the component is closed.");
    }
    if (isClosed()
        && !ObjectUtils.equals(autoCorrectEngine, this.autoCorrectEngine)) {
      AutoCorrectEngine oldEngine = this.autoCorrectEngine;
      this.autoCorrectEngine = autoCorrectEngine;
      firePropertyChange(AUTOCORRECT_ENGINE_PROPERTY_NAME, oldEngine, this.autoCorrectEngine);
    }
  }

  public AutoCorrectEngine getAutoCorrectEngine() {
    return autoCorrectEngine;
  }

  // Throws while a document is open; the engine is also pushed into the view root's hyphenator,
  // and a failure there is logged while the field keeps the new engine.
  public void setHyphenationEngine(HyphenationEngine engine) {
    if (!isClosed()) {
      throw new RuntimeException("Hyphenation engine can only be changed if the component is closed.");
    }
    if (isClosed()
        && !ObjectUtils.equals(engine, this.hyphenationEngine)) {
      HyphenationEngine oldEngine = this.hyphenationEngine;
      this.hyphenationEngine = engine;
      try {
        viewRoot.getHyphenator().setEngine(hyphenationEngine);
      }
      catch (Throwable th) {
        log.throwable(th);
      }
      firePropertyChange(HYPHENATION_ENGINE_PROPERTY_NAME, oldEngine, this.hyphenationEngine);
    }
  }

  public HyphenationEngine getHyphenationEngine() {
    return hyphenationEngine;
  }

  public void setHyphenationMode(int mode) {
    if (mode != this.hyphenationMode) {
      int oldValue = this.hyphenationMode;
      this.hyphenationMode = mode;
      try {
        viewRoot.getHyphenator().setMode(hyphenationMode);
      }
      catch (Throwable th) {
        log.throwable(th);
      }
      firePropertyChange(HYPHENATION_MODE_PROPERTY_NAME, oldValue, hyphenationMode);
    }
  }

  public final int getHyphenationMode() {
    return hyphenationMode;
  }

  // The component cannot take focus until a document is initialized, whatever the inherited
  // focusable flag says.
  public boolean isFocusable() {
    return isInitialized() && super.isFocusable();
  }

  // Acts only when the enabled flag really changed: disabling clears the caret and enabling puts
  // it at the document start; then boxes are refreshed and the override color applied, so disabled
  // text uses inactiveForeground.
  public void setEnabled(boolean enabled) {
    boolean oldValue = isEnabled();

    super.setEnabled(enabled);

    if (isEnabled() != oldValue) {
      if (!isEnabled()) {
        // Caret is removed in a disabled component
        caret.clear();
      }
      else {
        // Caret is set to document start if component is enabled
        caret.moveDocumentStart();
      }
      viewportBoxList.refresh();

      // update the override color
      updateOverrideColor();

      repaint();
    }
  }

  // Null is allowed and is the default; the style engine language changes only while a document is
  // open, and init applies the stored locale otherwise.
  public void setLocale(Locale locale) {
    if (!ObjectUtils.equals(locale, this.locale)) {
      Locale oldLocale = this.locale;
      this.locale = locale;
      try {
        if (styledDocument != null) {
          styledDocument.setLanguage(LocaleConverter.convert(this.locale));
        }
      }
      catch (Throwable th) {
        log.throwable(th);
      }
      firePropertyChange(LOCALE_PROPERTY_NAME, oldLocale, locale);
    }
  }

  public Locale getLocale() {
    return locale;
  }

  // Paged update and edit mode on the view root follow the editable flag together, and the
  // viewport box list is refreshed so per-box editors match it.
  public void setEditable(boolean editable) {
    if (editable != this.editable) {
      boolean oldValue = this.editable;
      this.editable = editable;
      try {
        viewRoot.setPagedUpdate(this.editable);
        viewRoot.setEditMode(this.editable);

        viewportBoxList.refresh();

        repaint();
      }
      catch (Throwable th) {
        log.throwable(th);
      }
      firePropertyChange(EDITABLE_PROPERTY_NAME, oldValue, editable);
    }
  }

  public boolean isEditable() {
    return editable;
  }

  public void setAutoscrolls(boolean autoscrolls) {
    if (autoscrolls != this.autoscrolls) {
      boolean oldValue = this.autoscrolls;
      this.autoscrolls = autoscrolls;
      firePropertyChange(AUTOSCROLLS_PROPERTY_NAME, oldValue, autoscrolls);
    }
  }

  public boolean getAutoscrolls() {
    return autoscrolls;
  }

  // ----------------------------------------------------- Public methods

  public void cut() {
    // Cut exports with MOVE, so the transfer handler may remove the selection; it requires both
    // editable and enabled, while copy requires only enabled.
    if (isEditable() && isEnabled()) {
      TransferHandler handler = getTransferHandler();
      if (handler != null) {
        Toolkit toolkit = getToolkit();
        if (toolkit != null) {
          Clipboard clipboard = toolkit.getSystemClipboard();
          if (clipboard != null) {
            handler.exportToClipboard(this, clipboard, TransferHandler.MOVE);
          }
        }
      }
    }
  }

  public void copy() {
    if (isEnabled()) {
      TransferHandler handler = getTransferHandler();
      if (handler != null) {
        Toolkit toolkit = getToolkit();
        if (toolkit != null) {
          Clipboard clipboard = toolkit.getSystemClipboard();
          if (clipboard != null) {
            handler.exportToClipboard(this, clipboard, TransferHandler.COPY);
          }
        }
      }
    }
  }

  public void paste() {
    paste(getClipboard());
  }

  public void paste(Map map) {
    paste(getClipboard(), map);
  }

  public void paste(Clipboard clipboard) {
    paste(getClipboardContents(clipboard));
  }

  public void paste(Clipboard clipboard, Map map) {
    paste(getClipboardContents(clipboard), map);
  }

  public void paste(Transferable content) {
    paste(content, null);
  }

  // XMLTransferHandler gets the extra map through importData(component, content, map); any other
  // handler gets plain importData and the map is ignored.
  public void paste(Transferable content, Map map) {
    if (isEditable() && isEnabled()) {
      TransferHandler handler = getTransferHandler();
      if (handler instanceof XMLTransferHandler) {
        ((XMLTransferHandler) handler).importData(this, content, map);
      }
      else {
        handler.importData(this, content);
      }
    }
  }

  public void pasteString(String content, String mimeType) {
    pasteString(content, mimeType, null);
  }

  public void pasteString(String content, String mimeType, Map map) {
    paste(
        new TextTransferable(content, mimeType),
        map);
  }

  private Clipboard getClipboard() {
    Toolkit toolkit = getToolkit();
    if (toolkit != null) {
      return toolkit.getSystemClipboard();
    }
    return null;
  }

  // Returns null unless the clipboard exists and the component is editable and enabled; the wait
  // cursor is replaced by the earlier cursor even when reading fails, because the failure is
  // caught inside.
  private Transferable getClipboardContents(Clipboard clipboard) {
    Transferable content = null;
    if ((clipboard != null) && isEditable() && isEnabled()) {
      Cursor cursor = getCursor();
      setCursor(waitCursor);
      try {
        content = clipboard.getContents(null);
      }
      catch (Throwable th) {
        log.throwable(th);
      }
      setCursor(cursor);
    }
    return content;
  }


  public ArrayList getViewInfo(Node node) {
    return viewRoot.getViewInfo(node);
  }

  public ArrayList getViewInfoForText(int start, int end) {
    return viewRoot.getViewInfoForText(start, end);
  }

  // ----------------------------------------------------- UI

  public void updateUI() {
    setBackground(KeyStrokeFactory.getUIColor("background"));
    setForeground(KeyStrokeFactory.getUIColor("foreground"));

    caret.setSelectionColor(KeyStrokeFactory.getUIColor("selectionForeground"));
    caret.setSelectionBackgroundColor(KeyStrokeFactory.getUIColor("selectionBackground"));
  }

  // A preferred size set from outside wins; otherwise it is the view root's CSS size times zoom,
  // so 800 CSS pixels at zoom 1.25 gives 1000. While closed it is 0 by 0.
  public Dimension getPreferredSize() {
    if (isPreferredSizeSet()) {
      return super.getPreferredSize();
    }

    Dimension size = new Dimension();
    if (!isClosed()) {
      // Zoom-preferred size is the scaled viewroot-width/height
      size.width = Math.round(viewRoot.getCssPixel(viewRoot.getWidth()) * zoom);
      size.height = Math.round(viewRoot.getCssPixel(viewRoot.getHeight()) * zoom);
    }
    return size;
  }

  // Painting uses a copy of the graphics so the transforms and hints set here do not leak; the
  // scroller then paints on the untouched original, after the copy is disposed.
  public void paintComponent(Graphics graphics) {
    Graphics2D graphics2D = (Graphics2D) graphics.create();
    try {
      if (isInitialized()) {
        if (viewRoot.isPagedMedia()) {
          paintPages(graphics2D);
        }
        else {
          paintUnpaged(graphics2D);
        }
      }
      else {
        graphics2D.setPaint(canvasBackground);
        graphics2D.fillRect(
            0,
            0,
            getWidth(),
            getHeight());
      }
    }
    catch (Throwable th) {
      log.throwable(th);
    }
    graphics2D.dispose();

    try {
      if (componentScroller != null) {
        componentScroller.paint(graphics);
      }
    }
    catch (Throwable th) {
      log.throwable(th);
    }
  }

  // The antialiasing flag for shapes is a parameter so backgrounds, shadows and the caret can be
  // drawn without it while content uses the field; the other hints always follow their fields or
  // fixed speed settings.
  private void applyRenderingHints(Graphics2D graphics2D, boolean graphicAntialiasing) {
    // Graphic antialiasing
    if (graphicAntialiasing) {
      graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }
    else {
      graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    // Text antialiasing
    if (textAntialiasing) {
      graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }
    else {
      graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    // Image antialiasing
    if (imageAntialiasing) {
      graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }
    else {
      graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    // Fractional metrics
    if (fractionalMetrics) {
      graphics2D.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }
    else {
      graphics2D.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    }

    // Set some additional rendering hints to get a good performance
    graphics2D.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
    graphics2D.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
    graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

    // Turn on sharpness for BasicStrokes.
    graphics2D.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
  }

  // Looks the LCD constant up by reflection, so the code still runs where the field is missing;
  // any failure or null gives VALUE_TEXT_ANTIALIAS_ON.
  private Object getLcdTextHint() {
    try {
      Field field = RenderingHints.class.getField("VALUE_TEXT_ANTIALIAS_LCD_HRGB");
      if (field != null) {
        Object value = field.get(null); // OK, static fields only
        if (value != null) {
          return value;
        }
      }
    }
    catch (Throwable th) {
    }
    return RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
  }

  // Each page is drawn in three passes: background and shadow in component pixels with an identity
  // transform, and content scaled by cssPixelFactor. Page edges are snapped inward: with factor
  // 1.5, x 100 and width 595, the left edge is ceil(150) = 150 and the right is floor(1042.5) =
  // 1042, width 892.
  private void paintPages(Graphics2D graphics) {
    // Canvas background
    if (canvasBackground != null) {
      applyRenderingHints(graphics, false);
      graphics.setPaint(canvasBackground);
      graphics.fillRect(
          0,
          0,
          getWidth(),
          getHeight());
    }

    AffineTransform originalTransform = graphics.getTransform();

    // Component pixels per core unit: zoom times the CSS pixel size of one core unit.
    float cssPixelFactor = zoom * viewRoot.getCssPixel(1.0f);

    // Paint pages
    int pageCount = viewRoot.getPageCount();
    for (int i = 0; i < pageCount; i++) {

      BoxView page = viewRoot.getPage(i);
      int pageX = page.getX();
      int pageY = page.getY();
      int pageWidth = page.getWidth();
      int pageHeight = page.getHeight();

      // Snap the page bounds to whole device pixels so that the page
      // background and the page content share the same pixel boundaries.
      int pageCanvasX = (int) Math.ceil(pageX * cssPixelFactor);
      int pageCanvasY = (int) Math.ceil(pageY * cssPixelFactor);
      int pageCanvasWidth = (int) Math.floor((pageX + pageWidth) * cssPixelFactor) - pageCanvasX;
      int pageCanvasHeight = (int) Math.floor((pageY + pageHeight) * cssPixelFactor) - pageCanvasY;

      // Fill page backgrounds
      applyRenderingHints(graphics, false);
      graphics.setTransform(originalTransform);
      fillPageBackground(
          pageCanvasX,
          pageCanvasY,
          pageCanvasWidth,
          pageCanvasHeight,
          graphics);

      // Paint page content
      applyRenderingHints(graphics, graphicAntialiasing);
      graphics.setTransform(originalTransform);
      graphics.scale(cssPixelFactor, cssPixelFactor);
      viewRoot.paintPage(i, graphics);

      applyRenderingHints(graphics, false);
      graphics.setTransform(originalTransform);
      drawPageShadow(
          pageCanvasX,
          pageCanvasY,
          pageCanvasWidth,
          pageCanvasHeight,
          graphics);
    }

    // Box editors draw in the scaled core space like page content, but the caret paints in
    // component pixels, so the transform is reset before the caret is drawn.
    applyRenderingHints(graphics, graphicAntialiasing);
    graphics.setTransform(originalTransform);
    graphics.scale(cssPixelFactor, cssPixelFactor);

    boxViewEditorList.paint(graphics);

    applyRenderingHints(graphics, false);
    graphics.setTransform(originalTransform);

    paintSupport.paint(graphics);
  }

  // Disabled components show the inactive background on pages, matching the inactive foreground
  // that updateOverrideColor applies to text.
  private void fillPageBackground(int pageX, int pageY, int pageWidth, int pageHeight, Graphics2D graphics) {
    if (isEnabled()) {
      graphics.setColor(getBackground());
    }
    else {
      graphics.setColor(getInactiveBackground());
    }
    graphics.fillRect(
        pageX,
        pageY,
        pageWidth,
        pageHeight);

  }

  // Draws a dark one-pixel line just right of and below the page, a lighter one a pixel further
  // out, then a black frame. For a page at x 150 with width 892, the dark column is x 1043, the
  // light one 1044, and the frame covers x 149..1042, since drawRect spans width + 1 pixels.
  private void drawPageShadow(int pageX, int pageY, int pageWidth, int pageHeight, Graphics2D graphics) {

    graphics.setColor(shadowColor);
    graphics.fillRect(
        pageX + pageWidth + 1,
        pageY + 1,
        1,
        pageHeight + 1);
    graphics.fillRect(
        pageX + 1,
        pageY + pageHeight + 1,
        pageWidth,
        1);

    graphics.setColor(lightShadowColor);
    graphics.fillRect(
        pageX + pageWidth + 2,
        pageY + 2,
        1,
        pageHeight + 1);
    graphics.fillRect(
        pageX + 2,
        pageY + pageHeight + 2,
        pageWidth,
        1);

    graphics.setColor(Color.BLACK);
    graphics.drawRect(
        pageX - 1,
        pageY - 1,
        pageWidth + 2 - 1,
        pageHeight + 2 - 1);
  }

  // Without pages the whole component is the document background; the view root then paints once
  // in scaled space, with editors after it and the caret last in component pixels.
  private void paintUnpaged(Graphics2D graphics) {
    AffineTransform originalTransform = graphics.getTransform();
    applyRenderingHints(graphics, false);
    if (isEnabled()) {
      graphics.setColor(getBackground());
    }
    else {
      graphics.setColor(getInactiveBackground());
    }
    graphics.fillRect(
        0,
        0,
        getWidth(),
        getHeight());

    applyRenderingHints(graphics, graphicAntialiasing);
    float cssPixelFactor = zoom * viewRoot.getCssPixel(1.0f);
    graphics.scale(cssPixelFactor, cssPixelFactor);

    viewRoot.paint(graphics);

    boxViewEditorList.paint(graphics);

    applyRenderingHints(graphics, false);
    graphics.setTransform(originalTransform);

    paintSupport.paint(graphics);
  }

  // ----------------------------------------------------- Coordinates

  public Log getLog() {
    return log;
  }

  // Turns a component pixel into core units: divide by zoom, convert with getCorePixel, then
  // floor; 300 pixels at zoom 1.5 become 200 CSS pixels before the conversion. The Rectangle and
  // Point overloads change their argument in place and return it.
  public int normalize(int absolute) {
    return (int) Math.floor(viewRoot.getCorePixel(absolute / zoom));
  }

  // Divides by zoom only, with no CSS-to-core conversion; the Rectangle overload rounds each field
  // in place.
  public float removeZoom(int absolute) {
    return absolute / zoom;
  }

  public Rectangle removeZoom(Rectangle absolute) {
    if (absolute != null) {
      absolute.x = Math.round(removeZoom(absolute.x));
      absolute.y = Math.round(removeZoom(absolute.y));
      absolute.width = Math.round(removeZoom(absolute.width));
      absolute.height = Math.round(removeZoom(absolute.height));
    }
    return absolute;
  }

  public Rectangle normalize(Rectangle absolute) {
    if (absolute != null) {
      absolute.x = normalize(absolute.x);
      absolute.y = normalize(absolute.y);
      absolute.width = normalize(absolute.width);
      absolute.height = normalize(absolute.height);
    }
    return absolute;
  }

  // Only multiplies by zoom and rounds, with no core-to-CSS step; only the Point overload converts
  // through getCssPixel first, which makes it the counterpart of normalize(Point).
  public int makeAbsolute(int normalized) {
    return Math.round(normalized * zoom);
  }

  public Rectangle makeAbsolute(Rectangle normalized) {
    if (normalized != null) {
      normalized.x = makeAbsolute(normalized.x);
      normalized.y = makeAbsolute(normalized.y);
      normalized.width = makeAbsolute(normalized.width);
      normalized.height = makeAbsolute(normalized.height);
    }
    return normalized;
  }

  public Point makeAbsolute(Point normalized) {
    if (normalized != null) {
      normalized.x = makeAbsolute(Math.round(viewRoot.getCssPixel(normalized.x)));
      normalized.y = makeAbsolute(Math.round(viewRoot.getCssPixel(normalized.y)));
    }
    return normalized;
  }

  public Point normalize(Point point) {
    if (point != null) {
      point.x = normalize(point.x);
      point.y = normalize(point.y);
    }
    return point;
  }

  public ViewRoot getViewRoot() {
    return viewRoot;
  }

  public ValidatingDocument getDocument() {
    if (xmlContainer != null) {
      return xmlContainer.getDocument();
    }
    return null;
  }

  public StyleEngine getStyledDocument() {
    return styledDocument;
  }

  // Null while closed or when the container has no document.
  public UndoableEditManager getUndoableEditManager() {
    if (xmlContainer != null) {
      ValidatingDocument document = xmlContainer.getDocument();
      if (document != null) {
        return document.getUndoableEditManager();
      }
    }
    return null;
  }

  public ViewCharSequence getViewCharSequence() {
    return viewRoot.getViewCharSequence();
  }

  public ViewCharacterIterator getViewCharacterIterator() {
    return viewRoot.getViewCharacterIterator();
  }

  public Caret getCaret() {
    return caret;
  }

  public BoxViewEditorList getBoxViewEditorList() {
    return boxViewEditorList;
  }

  public ViewportBoxList getViewportBoxList() {
    return viewportBoxList;
  }

  // Document listeners are told, in init, after the kit got the document and before the view is
  // built (preViewInitialization) and once it is built; in close, before anything is released
  // and once the view is released (afterViewClosing), while the styled document is still set.
  public void addDocumentListener(DocumentListener listener) {
    if (listener != null) {
      documentListeners.add(listener);
    }
  }

  public void removeDocumentListener(DocumentListener listener) {
    documentListeners.remove(listener);
  }

  private void fireDocumentEvent(final int type) {
    Object[] listeners = documentListeners.toArray();
    for (int i = 0; i < listeners.length; i++) {
      try {
        DocumentListener listener = (DocumentListener) listeners[i];
        switch (type) {
          case 0:
            listener.preViewInitialization();
            break;
          case 1:
            listener.afterViewInitialization();
            break;
          case 2:
            listener.preViewClosing();
            break;
          default:
            listener.afterViewClosing();
            break;
        }
      }
      catch (Throwable th) {
        log.throwable(th);
      }
    }
  }

  public PaintSupport getPaintSupport() {
    return paintSupport;
  }

  public ClipboardSupport getClipboardSupport() {
    return clipboardSupport;
  }

  public CSSApplicationValues getCSSApplicationValues() {
    return cssApplicationValues;
  }

  public BubbleManager getBubbleManager() {
    return bubbleManager;
  }

  public ChangeListStyleRange getChangeListStyleRange() {
    return changeListStyleRange;
  }

  public CommentListStyleRange getCommentListStyleRange() {
    return commentListStyleRange;
  }

  public ToolTipHandlerList getToolTipHandlerList() {
    return toolTipHandlerList;
  }

  // The tool tip is built by the tool tip handlers for the box under the mouse; they register the
  // component with the tool tip manager while there are handlers.
  public String getToolTipText(MouseEvent event) {
    return toolTipHandlerList.getToolTip(event);
  }

  // Tool tips are HTML documents.
  public JToolTip createToolTip() {
    JToolTip toolTip = new JXHTMLToolTip();
    toolTip.setComponent(this);
    return toolTip;
  }

  public GroupMap getAuthorGroupMap() {
    return authorGroupMap;
  }

  // The style ranges follow the "authorGroupMap" property.
  public void setAuthorGroupMap(GroupMap authorGroupMap) {
    if (authorGroupMap != this.authorGroupMap) {
      GroupMap oldValue = this.authorGroupMap;
      this.authorGroupMap = authorGroupMap;
      firePropertyChange("authorGroupMap", oldValue, authorGroupMap);
    }
  }

  // The text shown for a cross reference whose target is missing.
  public String getCrossRefErrorString() {
    return crossRefErrorString;
  }

  public void setCrossRefErrorString(String crossRefErrorString) {
    String oldValue = this.crossRefErrorString;
    this.crossRefErrorString = crossRefErrorString;
    firePropertyChange("crossRefErrorString", oldValue, crossRefErrorString);
  }

  // Scrolls to the box of the node, if the node has one.
  public void scrollToNode(Node node) {
    if (isInitialized() && node != null) {
      scrollToBoxView(viewRoot.findBoxViewNode(node));
    }
  }

  // Puts text on the system clipboard.
  public final class ClipboardSupport {

    public void copyString(String text, String mimeType) {
      Clipboard clipboard = getClipboard();
      if (clipboard != null && text != null) {
        TextTransferable transferable = new TextTransferable(text, mimeType);
        clipboard.setContents(transferable, null);
      }
    }
  }

  // A new JXMLComponentPageable object is made on every call.
  public Pageable getPageable() {
    return new JXMLComponentPageable(this);
  }

  // Handlers are only activated or deactivated while initialized; a handler set while closed is
  // activated by init.
  public void setInputHandler(InputHandler inputHandler) {
    if (inputHandler != this.inputHandler) {
      InputHandler oldHandler = this.inputHandler;
      this.inputHandler = inputHandler;
      try {
        if (isInitialized()) {
          if (oldHandler != null) {
            oldHandler.deactivate();
          }
          if (inputHandler != null) {
            inputHandler.activate();
          }
        }
      }
      catch (Throwable th) {
        log.throwable(th);
      }
      firePropertyChange("inputHandler", oldHandler, this.inputHandler);
    }
  }

  public InputHandler getInputHandler() {
    return inputHandler;
  }

  public void scrollToPage(int pageIndex) {
    scrollToPage(pageIndex, true);
  }

  // Does nothing unless initialized with paged media and an existing page; with resetCaret the
  // caret also moves onto that page.
  public void scrollToPage(int pageIndex, boolean resetCaret) {
    if (isInitialized() && viewRoot.isPagedMedia()) {
      PageBox page = viewRoot.getPage(pageIndex);
      if (page != null) {
        scrollToBoxView(page);
        if (resetCaret) {
          caret.moveToPage(pageIndex, true, false);
        }
      }
    }
  }

  // Scrolls so that the box's top-left corner sits just inside the top-left of the viewport: the
  // corner is turned into CSS pixels, rounded up, scaled by zoom and moved back by a 10-pixel
  // border scaled by zoom. A box at y 1000 at zoom 0.5 gives 500 - 5 = 495. The rectangle has the
  // size of the viewport extent.
  public void scrollToBoxView(BoxView box) {
    if (isInitialized()) {
      if (box != null) {
        JViewport viewport = getViewport();
        if (viewport != null) {
          Rectangle location = new Rectangle(
              (int) Math.ceil(viewRoot.getCssPixel(box.getX())),
              (int) Math.ceil(viewRoot.getCssPixel(box.getY())),
              0,
              0);
          final int BORDER_WIDTH = (int) (10 * zoom);
          location.x = (int) (location.x * zoom);
          location.x -= BORDER_WIDTH;
          location.y = (int) (location.y * zoom);
          location.y -= BORDER_WIDTH;
          Dimension extentSize = viewport.getExtentSize();

          location.width = extentSize.width;
          location.height = extentSize.height;

          scrollRectToVisible(location);
        }
      }
    }
  }

  private void setViewportSize(int width, int height) {
    viewportWidth = width;
    viewportHeight = height;
  }

  // Runs only when the layout size actually changed; relayout, zoom-mode fit and validation run
  // inside a contextSaver save and restore, and failures are logged.
  private void applyLayoutSize(Dimension layoutSize) {
    try {
      if (!ObjectUtils.equals(layoutSize, viewRoot.getLayoutSize())) {
        Object context = contextSaver.save();
        try {
          viewRoot.setLayoutSize(layoutSize);
          viewRoot.relayout();
          applyZoomMode();
          invalidate();
          getValidateRoot().validate();
          repaint();
        }
        finally {
          contextSaver.restore(context);
        }
      }
    }
    catch (Throwable th) {
      log.throwable(th);
    }
  }

  // Ignored while closed; init picks the formatter from pageMode in that case.
  private void applyViewRootFormatter(IntrinsicSize formatter, MediaAcceptor mediaAcceptor) {
    if (!isClosed()) {
      viewRoot.setViewRootFormatter(formatter, mediaAcceptor);
      applyZoomMode();
      revalidate();
      repaint();
    }
  }

  // Only the two fit modes change zoom here, and setZoom keeps the fit mode because it receives
  // exactly the fit value; USER_DEFINED leaves zoom alone.
  private void applyZoomMode() {
    if (!isClosed()) {
      Object context = contextSaver.save();
      try {
        switch (zoomMode) {
          case ZOOM_MODE_WINDOW_WIDTH:
            setZoom(getZoomForWindowWidthMode());
            break;
          case ZOOM_MODE_WINDOW_HEIGHT:
            setZoom(getZoomForWindowHeightMode());
            break;
        }
      }
      finally {
        contextSaver.restore(context);
      }
    }
  }

  // Paged height is the tallest page plus pageGap converted to core units, so pages of different
  // heights fit by the largest one; continuous layout uses the view root height.
  private int getPagedContentHeight() {
    if (!isClosed() && viewRoot.isPagedMedia()) {
      int pagedHeight = 0;
      int pageCount = viewRoot.getPageCount();
      for (int i = 0; i < pageCount; i++) {
        pagedHeight = Math.max(pagedHeight, viewRoot.getPage(i).getHeight());
      }

      return pagedHeight + Math.round(viewRoot.getCorePixel((float) pageGap));
    }
    else {
      return viewRoot.getHeight();
    }
  }

  // Pixel scaling means fit zoom is measured against content size instead of screen size; it
  // applies in both paged modes and whenever fractional metrics are on.
  private boolean usesPixelScaling() {
    return (pageMode != PAGE_MODE_CONTINUOUS) || fractionalMetrics;
  }

  // Keeps the current page while its zoomed rectangle still meets the visible rectangle; otherwise
  // it searches forward from the current page, then backward, and returns the first page that
  // meets it. Each page rectangle is turned into CSS pixels and multiplied by zoom with
  // truncation.
  private int findVisiblePageIndex() {
    if (!isClosed() && viewRoot.isPagedMedia()) {
      BoxView page = viewRoot.getPage(pageIndex);
      if (page != null) {
        Rectangle actualRect = viewRoot.getCssRectangle(page.getBox());
        actualRect.x = (int) (actualRect.x * zoom);
        actualRect.y = (int) (actualRect.y * zoom);
        actualRect.width = (int) (actualRect.width * zoom);
        actualRect.height = (int) (actualRect.height * zoom);
        Rectangle viewPortRect = getViewPortRectangle();
        int numPages = viewRoot.getPageCount();
        if (!viewPortRect.intersects(actualRect)) {
          for (int i = pageIndex; i < numPages; i++) {
            BoxView tmpPage = viewRoot.getPage(i);
            Rectangle rect = viewRoot.getCssRectangle(tmpPage.getBox());
            rect.x = (int) (rect.x * zoom);
            rect.y = (int) (rect.y * zoom);
            rect.width = (int) (rect.width * zoom);
            rect.height = (int) (rect.height * zoom);
            if (viewPortRect.intersects(rect)) {
              return i;
            }
          }
          for (int i = pageIndex; i >= 0; i--) {
            BoxView tmpPage = viewRoot.getPage(i);
            Rectangle rect = viewRoot.getCssRectangle(tmpPage.getBox());
            rect.x = (int) (rect.x * zoom);
            rect.y = (int) (rect.y * zoom);
            rect.width = (int) (rect.width * zoom);
            rect.height = (int) (rect.height * zoom);
            if (viewPortRect.intersects(rect)) {
              return i;
            }
          }
        }
      }
    }
    return pageIndex;
  }

  // ----------------------------------------------------- Private methods

  private Set createForwardTraversalKeys() {
    Set traversalKeys = new HashSet();
    traversalKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.CTRL_DOWN_MASK));
    return traversalKeys;
  }

  private Set createBackwardTraversalKeys() {
    Set traversalKeys = new HashSet();
    traversalKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK));
    return traversalKeys;
  }

  // Without fractional metrics the font context has the full device scale, so at zoom 2 with one
  // CSS pixel per core unit glyphs are measured at scale 2 and match the painted size; with
  // fractional metrics no scale is applied.
  private FontRenderContext createFontRenderContext() {
    if (!fractionalMetrics) {
      // With no fractional metrics the zoom transformation is passed
      // to the font render context
      AffineTransform transform = new AffineTransform();
      float cssPixelFactor = zoom * viewRoot.getCssPixel(1.0f);
      transform.scale(cssPixelFactor, cssPixelFactor);
      return new FontRenderContext(transform, textAntialiasing, fractionalMetrics);
    }
    else {
      // If fractionalMetrics is set to true no transform is applied to the 
      // font render context
      return new FontRenderContext(null, textAntialiasing, fractionalMetrics);
    }
  }

  // Without fractional metrics the viewport is divided by zoom and the width capped at twice the
  // screen width: a 1600-pixel viewport at zoom 0.5 asks for 3200, under the 3840 cap of a 1920
  // screen. With fractional metrics the unzoomed viewport size is used.
  private Dimension computeLayoutSize() {
    if (!fractionalMetrics) {
      // Without fractional metrics the layout size is rounded to unzoomed pixels
      int width = Math.min(Math.round(viewportWidth / zoom), screenSize.width * 2);
      int height = Math.round(viewportHeight / zoom);
      return viewRoot.getCoreDimension(new Dimension(width, height));
    }
    else {
      return viewRoot.getCoreDimension(new Dimension(viewportWidth, viewportHeight));
    }
  }

  // Maps the visible rectangle into core units through normalize(Rectangle).
  private Rectangle computeViewportBounds() {
    return normalize(getViewPortRectangle());
  }

  // The size is rounded up after removing zoom and before the core conversion, so 1001 pixels at
  // zoom 2 become 501 CSS pixels and the last partial pixel is covered.
  private Dimension computeCanvasSize() {
    // The canvas size must be in not-zoomed css pixels
    int width = getWidth();
    int height = getHeight();

    int canvasWidth = Math.round(viewRoot.getCorePixel((int) Math.ceil(width / zoom)));
    int canvasHeight = Math.round(viewRoot.getCorePixel((int) Math.ceil(height / zoom)));

    return new Dimension(canvasWidth, canvasHeight);
  }

  // Null removes the override while enabled; disabled text is drawn in inactiveForeground.
  private void updateOverrideColor() {
    if (isEnabled()) {
      viewRoot.setOverrideColor(null);
    }
    else {
      viewRoot.setOverrideColor(inactiveForeground);
    }
  }

  /**
   * Returns the button index, if possible. If the input button is invalid, a -1 is returned.
   */
  static short toMouseButton(int button) {
    // BUTTON1..BUTTON3 become 0..2 for the view root's mouse methods; NOBUTTON, which motion
    // events usually report, becomes -1.
    switch (button) {
      case MouseEvent.BUTTON1:
        return 0;
      case MouseEvent.BUTTON2:
        return 1;
      case MouseEvent.BUTTON3:
        return 2;
    }
    return -1;
  }

  // Preset zoom levels run from 0.074 to 5.0, so the lowest ones lie under the default zoomMin of
  // 0.1 and getPreviousZoom raises them to it.
  private static ScaleSteps createZoomSteps() {
    ScaleStepsBuilder stepsBuilder = new ScaleStepsBuilder();
    stepsBuilder.add(0.074f);
    stepsBuilder.add(0.084f);
    stepsBuilder.add(0.096f);
    stepsBuilder.add(0.109f);
    stepsBuilder.add(0.124f);
    stepsBuilder.add(0.142f);
    stepsBuilder.add(0.161f);
    stepsBuilder.add(0.184f);
    stepsBuilder.add(0.209f);
    stepsBuilder.add(0.239f);
    stepsBuilder.add(0.272f);
    stepsBuilder.add(0.300f);
    stepsBuilder.add(0.350f);
    stepsBuilder.add(0.400f);
    stepsBuilder.add(0.450f);
    stepsBuilder.add(0.500f);
    stepsBuilder.add(0.570f);
    stepsBuilder.add(0.650f);
    stepsBuilder.add(0.750f);
    stepsBuilder.add(0.850f);
    stepsBuilder.add(1.000f);
    stepsBuilder.add(1.120f);
    stepsBuilder.add(1.250f);
    stepsBuilder.add(1.400f);
    stepsBuilder.add(1.600f);
    stepsBuilder.add(1.800f);
    stepsBuilder.add(2.000f);
    stepsBuilder.add(2.250f);
    stepsBuilder.add(2.500f);
    stepsBuilder.add(2.800f);
    stepsBuilder.add(3.100f);
    stepsBuilder.add(3.500f);
    stepsBuilder.add(4.000f);
    stepsBuilder.add(4.500f);
    stepsBuilder.add(5.000f);
    stepsBuilder.setMinimumRatio(0.01f);
    stepsBuilder.setMaximumRatio(0.5f);
    return stepsBuilder;
  }

  // Preset text sizes run from 0.5 to 4.0, the same range as the default text size bounds.
  private static ScaleSteps createTextSizeSteps() {
    ScaleStepsBuilder stepsBuilder = new ScaleStepsBuilder();
    stepsBuilder.add(0.50f);
    stepsBuilder.add(0.60f);
    stepsBuilder.add(0.70f);
    stepsBuilder.add(0.80f);
    stepsBuilder.add(0.90f);
    stepsBuilder.add(1.00f);
    stepsBuilder.add(1.10f);
    stepsBuilder.add(1.20f);
    stepsBuilder.add(1.30f);
    stepsBuilder.add(1.40f);
    stepsBuilder.add(1.50f);
    stepsBuilder.add(1.65f);
    stepsBuilder.add(1.80f);
    stepsBuilder.add(2.00f);
    stepsBuilder.add(2.25f);
    stepsBuilder.add(2.50f);
    stepsBuilder.add(2.75f);
    stepsBuilder.add(3.00f);
    stepsBuilder.add(3.25f);
    stepsBuilder.add(3.50f);
    stepsBuilder.add(3.75f);
    stepsBuilder.add(4.00f);
    stepsBuilder.setMinimumRatio(0.1f);
    stepsBuilder.setMaximumRatio(0.25f);
    return stepsBuilder;
  }

  // ----------------------------------------------------- Scrollable methods

  public boolean getScrollableTracksViewportWidth() {
    // Tracking the viewport width hides the horizontal scroll bar and stretches the component. At
    // zoom 1 or more the unzoomed content and viewport widths are compared after rounding; below 1
    // the zoomed content is compared with the viewport, so 1000 CSS pixels at zoom 0.5 give 500
    // against a 600 viewport, which tracks. Closed tracks; no viewport never tracks.
    if (viewport != null) {
      if (!isClosed()) {
        // Note: The viewportWidth must be in CSS-pixel
        //       Do not round the viewRoot-dimension!
        float wContent = viewRoot.getCssPixel(viewRoot.getWidth());
        if (zoom >= 1) {
          // Round the scaled CSS-width
          return Math.round(wContent) <= Math.round(viewportWidth / zoom);
        }
        else {
          return Math.round(wContent * zoom) <= viewportWidth;
        }
      }
      else {
        return true;
      }
    }
    else {
      return false;
    }
  }

  // Same rule as the width version, using heights.
  public boolean getScrollableTracksViewportHeight() {
    if (viewport != null) {
      if (!isClosed()) {
        // Note: The viewportHeight must be in CSS-pixel
        // Do not round the viewRoot-dimension!
        float hContent = viewRoot.getCssPixel(viewRoot.getHeight());
        if (zoom >= 1) {
          // Round the scaled CSS-height
          return Math.round(hContent) <= Math.round(viewportHeight / zoom);
        }
        else {
          return Math.round(hContent * zoom) <= viewportHeight;
        }
      }
      else {
        return true;
      }
    }
    else {
      return false;
    }
  }

  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  // A block scroll moves by the whole visible rectangle in that direction; an unknown orientation
  // gives 40.
  public int getScrollableBlockIncrement(Rectangle rectangle, int orientation, int increment) {
    switch (orientation) {
      case SwingConstants.HORIZONTAL:
        return rectangle.width;
      case SwingConstants.VERTICAL:
        return rectangle.height;
    }
    return 40;
  }

  // Unit increment is 40 pixels in both orientations.
  public int getScrollableUnitIncrement(Rectangle rectangle, int orientation, int increment) {
    return (orientation == SwingConstants.HORIZONTAL) ? 40 : 40;
  }

  // ----------------------------------------------------- Autoscroll methods

  public void setAutoscrollInsets(Insets autoscrollInsets) {
    if (!ObjectUtils.equals(autoscrollInsets, this.autoscrollInsets)) {
      Insets oldValue = this.autoscrollInsets;
      this.autoscrollInsets = autoscrollInsets;
      firePropertyChange(AUTOSCROLL_INSETS_PROPERTY_NAME, oldValue, autoscrollInsets);
    }
  }

  public Insets getAutoscrollInsets() {
    return autoscrollInsets;
  }

  // Speed grows with distance from the edge: inside an inset band the factor rises from 0 to 1,
  // and beyond the edge by 1 per ramp length, capped at 3. With width 800 and east inset 16, x 792
  // gives 8 / 16 = 0.5 and scrolls round(0.5 * 1 * 10) = 5 pixels at zoom 1; x 830 gives 1 + 30 /
  // 30 = 2, or 20 pixels.
  public void autoscroll(Point point) {
    if (point != null) {
      JViewport viewport = getViewport();
      if (viewport != null) {
        int viewportWidth = viewport.getWidth();
        int viewportHeight = viewport.getHeight();

        Point pointInViewport = SwingUtilities.convertPoint(this, point, getViewport());

        float factorX = 0;
        float factorY = 0;

        int scrollIncrementX = 10;
        int scrollIncrementY = 14;

        // Configure how fast scrolling should go when
        // cursor is at the edge of the autoscrollinsets-rectangle
        float rampUpX = 30f;
        float rampUpY = 20f;

        int maxFactor = 3;
        int maxScrollIncrement = 1;

        // find the delta for each of the four directions
        // according to how far away from the edges the point is
        int northOffset = 0;
        int southOffset = 0;
        int westOffset = 0;
        int eastOffset = 0;

        // Negative insets count as 0; a side with 0 inset still scrolls once the point leaves the
        // viewport, because delta is then at least 0 and takes the branch that does not divide by
        // the inset.
        if (autoscrollInsets != null) {
          northOffset = Math.max(autoscrollInsets.top, 0);
          southOffset = Math.max(autoscrollInsets.bottom, 0);
          westOffset = Math.max(autoscrollInsets.left, 0);
          eastOffset = Math.max(autoscrollInsets.right, 0);
        }

        if (pointInViewport.x >= (viewportWidth - eastOffset)) {
          // ...lean to the right...
          // Inside the eastOffset-Area the factor increases from 0 to 1,
          // beyond it from 1 up to maxFactor.
          float delta = pointInViewport.x - (viewportWidth - eastOffset);
          if (delta >= eastOffset) {
            factorX = 1 + (delta - eastOffset) / rampUpX;
          }
          else {
            factorX = delta / eastOffset;
          }
          factorX = Math.min(factorX, maxFactor);

        }
        else if (pointInViewport.x < westOffset) {
          // ...lean to the left...
          // Inside the westOffset-Area the factor increases from 0 to -1,
          // beyond it from -1 down to -maxFactor.
          float delta = westOffset - 1 - pointInViewport.x;
          if (delta >= westOffset) {
            factorX = 1 + (delta - westOffset) / rampUpX;
          }
          else {
            factorX = delta / westOffset;
          }
          factorX = -Math.min(factorX, maxFactor);
        }

        // The same algorithm as above for the y-Coordinate
        if (pointInViewport.y >= (viewportHeight - southOffset)) {
          // ...lean to the bottom...
          float delta = pointInViewport.y - (viewportHeight - southOffset);
          if (delta >= southOffset) {
            factorY = 1 + (delta - southOffset) / rampUpY;
          }
          else {
            factorY = delta / southOffset;
          }
          factorY = Math.min(factorY, maxFactor);
        }
        else if (pointInViewport.y < northOffset) {
          // ...lean to the top...
          float delta = northOffset - 1 - pointInViewport.y;
          if (delta >= northOffset) {
            factorY = 1 + (delta - northOffset) / rampUpY;
          }
          else {
            factorY = delta / northOffset;
          }
          factorY = -Math.min(factorY, maxFactor);
        }

        // Scroll the viewport by factor pixels with constant increment
        int x = Math.round(factorX * Math.max(zoom, maxScrollIncrement) * scrollIncrementX);
        int y = Math.round(factorY * Math.max(zoom * 0.5f, maxScrollIncrement) * scrollIncrementY);
        scroll(x, y);
      }
    }
  }

  // ----------------------------------------------------- Accessibility

  public AccessibleContext getAccessibleContext() {
    // Created lazily and cached in the inherited accessibleContext field.
    if (accessibleContext == null) {
      accessibleContext = new AccessibleJXMLComponent();
    }
    return accessibleContext;
  }

  // Exposes the document as one editable text for assistive technology, handing every call to the
  // action, text and editable-text helpers built on this component.
  public class AccessibleJXMLComponent
      extends AccessibleJComponent
      implements AccessibleAction, AccessibleText, AccessibleEditableText {

    private ActionHelper actionHelper = new ActionHelper(JXMLComponent.this);
    private TextHelper textHelper = new TextHelper(JXMLComponent.this);
    private EditableTextHelper editableTextHelper = new EditableTextHelper(JXMLComponent.this);

    /**
     * Creates a new object of the AccessibleJXMLComponent.
     */
    public AccessibleJXMLComponent() {
      super();
    }

    /**
     * Always reports MULTI_LINE, and EDITABLE only while the component is editable.
     */
    public AccessibleStateSet getAccessibleStateSet() {
      AccessibleStateSet states = super.getAccessibleStateSet();
      states.add(AccessibleState.MULTI_LINE);
      if (JXMLComponent.this.isEditable()) {
        states.add(AccessibleState.EDITABLE);
      }
      return states;
    }

    public AccessibleRole getAccessibleRole() {
      return AccessibleRole.TEXT;
    }

    public AccessibleAction getAccessibleAction() {
      return this;
    }

    public int getAccessibleActionCount() {
      return actionHelper.getCount();
    }

    public String getAccessibleActionDescription(int action) {
      return actionHelper.getDescription(action);
    }

    public boolean doAccessibleAction(int action) {
      return actionHelper.perform(action);
    }

    public AccessibleText getAccessibleText() {
      return this;
    }

    public String getAfterIndex(int part, int i) {
      return textHelper.getAfterText(part, i);
    }

    public String getAtIndex(int part, int i) {
      return textHelper.getAtText(part, i);
    }

    public String getBeforeIndex(int part, int i) {
      return textHelper.getBeforeText(part, i);
    }

    public int getCaretPosition() {
      return textHelper.getCaretPosition();
    }

    public int getCharCount() {
      return textHelper.getCharCount();
    }

    public AttributeSet getCharacterAttribute(int i) {
      return textHelper.getCharacterAttribute(i);
    }

    public Rectangle getCharacterBounds(int i) {
      return textHelper.getCharacterBounds(i);
    }

    public int getIndexAtPoint(java.awt.Point p) {
      return textHelper.getIndexAtPoint(p);
    }

    public String getSelectedText() {
      return textHelper.getSelectedText();
    }

    public int getSelectionEnd() {
      return textHelper.getSelectionEnd();
    }

    public int getSelectionStart() {
      return textHelper.getSelectionStart();
    }

    public AccessibleEditableText getAccessibleEditableText() {
      return this;
    }

    public void cut(int p1, int p2) {
      editableTextHelper.cutRange(p1, p2);
    }

    public void delete(int p1, int p2) {
      editableTextHelper.removeRange(p1, p2);
    }

    public String getTextRange(int p1, int p2) {
      return editableTextHelper.readRange(p1, p2);
    }

    public void insertTextAtIndex(int p, String s) {
      editableTextHelper.insertText(p, s);
    }

    public void paste(int p1) {
      editableTextHelper.pasteAt(p1);
    }

    public void replaceText(int p1, int p2, String s) {
      editableTextHelper.replaceRange(p1, p2, s);
    }

    public void selectText(int p1, int p2) {
      editableTextHelper.selectRange(p1, p2);
    }

    public void setAttributes(int p1, int p2, AttributeSet attribSet) {
      editableTextHelper.applyAttributes(p1, p2, attribSet);
    }

    public void setTextContents(String str) {
      editableTextHelper.replaceAllText(str);
    }
  }

  // ----------------------------------------------------- Internal classes

  final class ViewRootListener
      implements ViewRootEventListener {

    /**
     * After a relayout the component resizes, a fit zoom mode is computed again for the new
     * content size, and the page count and page index are updated.
     */
    public void onLayoutChanged() {
      try {
        revalidate();
        applyZoomMode();
        applyPageCount(viewRoot.getPageCount());
      }
      catch (Throwable th) {
        log.throwable(th);
      }
    }

    public void onRepaint() {
      repaint();
    }

    /**
     * Maps a damaged region from core units to component pixels, then rounds the origin down and
     * widens the size by the part removed, rounded up. x 10.4 with width 5.2 becomes x 10 with
     * width ceil(5.6) = 6, covering 10..16, which contains 10.4..15.6.
     */
    public void onRepaintRegion(java.awt.Rectangle r) {
      try {
        ViewRoot viewRoot = getViewRoot();
        float factor = getZoom();
        double normalizedXPos = viewRoot.getCssPixel(r.x) * factor;
        double normalizedYPos = viewRoot.getCssPixel(r.y) * factor;
        double normalizedWidthPos = viewRoot.getCssPixel(r.width) * factor;
        double normalizedHeightPos = viewRoot.getCssPixel(r.height) * factor;

        // Snap the damaged area to whole pixels, as done for pages in paintPages()
        double normalizedXPosFloored = Math.floor(normalizedXPos);
        double normalizedYPosFloored = Math.floor(normalizedYPos);
        double normalizedWidthPosCeiled = Math.ceil(normalizedWidthPos + (normalizedXPos - normalizedXPosFloored));
        double normalizedHeightPosCeiled = Math.ceil(normalizedHeightPos + (normalizedYPos - normalizedYPosFloored));

        java.awt.Rectangle repaintArea = new java.awt.Rectangle(
            (int) normalizedXPosFloored,
            (int) normalizedYPosFloored,
            (int) normalizedWidthPosCeiled,
            (int) normalizedHeightPosCeiled);
        repaint(repaintArea);
      }
      catch (Throwable th) {
        log.throwable(th);
      }
    }
  }

  final class ZoomPixelRatio
      extends BasePixelRatio {

    /**
     * Creates a new object of the ZoomPixelRatio.
     */
    public ZoomPixelRatio(JComponent component) {
      super(component);
    }

    /**
     * The ratio is zoom divided by the view root's pixel conversion factor, read on every call, so
     * it follows zoom changes at once.
     */
    public float getPixelRatio() {
      return JXMLComponent.this.getZoom() / JXMLComponent.this.getViewRoot().getPixelConversionFactor();
    }
  }

  final class RefreshActionListener
      implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      if (isInitialized()) {
        JXMLComponent.this.refresh(REFRESH_BOXES);
      }
    }
  }

  final class PageModeChangeListener
      implements PropertyChangeListener {

    /**
     * Creates a new object of the PageModeChangeListener.
     */
    public PageModeChangeListener() {
      super();
      updatePagedState();
    }

    public void propertyChange(PropertyChangeEvent e) {
      updatePagedState();
    }

    /**
     * The paging handler runs in paged mode only while the view root shows paged media; it is
     * checked when the listener is made and on every page mode change.
     */
    void updatePagedState() {
      if (pagingHandler != null) {
        if (viewRoot != null && viewRoot.isPagedMedia()) {
          pagingHandler.enablePaged();
        }
        else {
          pagingHandler.disablePaged();
        }
      }
    }
  }

  final class TypedKeyInputMap
      extends InputMap {

    /**
     * Get the action passed. If not found, then return the key action.
     */
    public Object get(KeyStroke keyStroke) {
      Object action = super.get(keyStroke);
      if (action != null) {
        return action;
      }
      return (isTypedCharacter(keyStroke) ? "default-key-typed" : null);
    }

    /**
     * Printable means above 0x20 and not DEL. A space counts only for a KEY_TYPED stroke and only
     * when the CTRL_MASK bit of GuiUtils.getCurrentModifiers() is clear; control characters never
     * count.
     */
    private boolean isTypedCharacter(KeyStroke stroke) {
      if (stroke != null) {
        char keyChar = stroke.getKeyChar();
        if (keyChar != KeyEvent.CHAR_UNDEFINED) {
          String str = String.valueOf(keyChar);
          if (str != null && str.length() > 0) {
            char ch = str.charAt(0);
            if (ch > 0x20 && ch != '\u007f' || ch == ' ' && stroke.getKeyEventType() == KeyEvent.KEY_TYPED && (GuiUtils.getCurrentModifiers() & KeyEvent.CTRL_MASK) == 0) {
              return true;
            }
          }
        }
      }
      return false;
    }
  }

  // Every mouse event is passed to the view root only while initialized, with its point divided by
  // zoom, converted to core units and floored, and with its button and modifiers; failures are
  // logged.
  class MouseEventHandler
      implements MouseListener {

    // ----------------------------------------------------- MouseListener methods

    public void mouseClicked(MouseEvent event) {
      try {
        if (isInitialized()) {
          ViewRoot viewRoot = getViewRoot();
          viewRoot.mouseClicked(
              (int) Math.floor(viewRoot.getCorePixel((event.getX() / zoom))),
              (int) Math.floor(viewRoot.getCorePixel((event.getY() / zoom))),
              event.getClickCount(),
              toMouseButton(event.getButton()),
              event.isControlDown(),
              event.isAltDown(),
              event.isShiftDown(),
              event.isMetaDown()
          );
        }
      }
      catch (Throwable th) {
        getLog().throwable(th);
      }
    }

    public void mouseEntered(MouseEvent event) {
      try {
        if (isInitialized()) {
          ViewRoot viewRoot = getViewRoot();
          viewRoot.mouseEntered(
              (int) Math.floor(viewRoot.getCorePixel(event.getX() / zoom)),
              (int) Math.floor(viewRoot.getCorePixel(event.getY() / zoom)),
              event.getClickCount(),
              toMouseButton(event.getButton()),
              event.isControlDown(),
              event.isAltDown(),
              event.isShiftDown(),
              event.isMetaDown()
          );
        }
      }
      catch (Throwable th) {
        getLog().throwable(th);
      }
    }

    public void mouseExited(MouseEvent event) {
      try {
        if (isInitialized()) {
          ViewRoot viewRoot = getViewRoot();
          viewRoot.mouseExited(
              (int) Math.floor(viewRoot.getCorePixel(event.getX() / zoom)),
              (int) Math.floor(viewRoot.getCorePixel(event.getY() / zoom)),
              event.getClickCount(),
              toMouseButton(event.getButton()),
              event.isControlDown(),
              event.isAltDown(),
              event.isShiftDown(),
              event.isMetaDown()
          );
        }
      }
      catch (Throwable th) {
        getLog().throwable(th);
      }
    }

    /**
     * Focus is requested before the state check, so a press always claims focus for the component.
     */
    public void mousePressed(MouseEvent event) {
      try {
        requestFocusInWindow();
        if (isInitialized()) {
          ViewRoot viewRoot = getViewRoot();
          viewRoot.mouseDown(
              (int) Math.floor(viewRoot.getCorePixel(event.getX() / zoom)),
              (int) Math.floor(viewRoot.getCorePixel(event.getY() / zoom)),
              event.getClickCount(),
              toMouseButton(event.getButton()),
              event.isControlDown(),
              event.isAltDown(),
              event.isShiftDown(),
              event.isMetaDown()
          );
        }
      }
      catch (Throwable th) {
        getLog().throwable(th);
      }
    }

    /**
     * Releasing the button ends any autoscroll before the release is passed on, so no synthetic
     * drag follows it.
     */
    public void mouseReleased(MouseEvent event) {
      try {
        autoscrollTimer.stop();

        if (isInitialized()) {
          ViewRoot viewRoot = getViewRoot();
          viewRoot.mouseUp(
              (int) Math.floor(viewRoot.getCorePixel(event.getX() / zoom)),
              (int) Math.floor(viewRoot.getCorePixel(event.getY() / zoom)),
              event.getClickCount(),
              toMouseButton(event.getButton()),
              event.isControlDown(),
              event.isAltDown(),
              event.isShiftDown(),
              event.isMetaDown()
          );
        }
      }
      catch (Throwable th) {
        getLog().throwable(th);
      }
    }
  }

  // Drags first update the autoscroll timer and, for synthetic timer events only, scroll; every
  // drag is then passed to the view root as a move.
  final class AutoscrollMouseMotionHandler
      implements MouseMotionListener {

    private final Rectangle visibleRect = new Rectangle();

    // ----------------------------------------------------- MouseMotionListener methods

    public void mouseDragged(MouseEvent event) {

      try {
        // autoscroll
        updateAutoscrollTarget(event);
        autoscrollIfNeeded(event);

        mouseMoved(event);
      }
      catch (Throwable th) {
        log.throwable(th);
      }
    }

    public void mouseMoved(MouseEvent event) {
      try {
        if (isInitialized()) {
          ViewRoot viewRoot = getViewRoot();

          float zoom = getZoom();

          viewRoot.mouseMoved(
              (int) Math.floor(viewRoot.getCorePixel(event.getX() / zoom)),
              (int) Math.floor(viewRoot.getCorePixel(event.getY() / zoom)),
              event.getClickCount(),
              toMouseButton(event.getButton()),
              event.isControlDown(),
              event.isAltDown(),
              event.isShiftDown(),
              event.isMetaDown()
          );
        }
      }
      catch (Throwable th) {
        getLog().throwable(th);
      }
    }

    // ----------------------------------------------------- Private methods

    private void updateAutoscrollTarget(MouseEvent e) {

      computeVisibleRect(visibleRect);

      // shrink the rect by the autoscroll insets
      Insets i = getAutoscrollInsets();
      visibleRect.x += i.left;
      visibleRect.width -= (i.left + i.right);
      visibleRect.y += i.top;
      visibleRect.height -= (i.top + i.bottom);

      // test whether we're inside the target area
      if (visibleRect.contains(e.getX(), e.getY())) {
        if (autoscrollTimer.isRunning()) {
          autoscrollTimer.stop();
          autoscrollEvent = null;
        }
      }
      else {
        Point location = getLocationOnScreen();
        autoscrollEvent = new MouseEvent(
            JXMLComponent.this,
            e.getID(),
            e.getWhen(),
            e.getModifiers(),
            e.getX() + location.x,
            e.getY() + location.y,
            e.getClickCount(),
            e.isPopupTrigger());
        if (!autoscrollTimer.isRunning()) {
          autoscrollTimer.start();
        }
      }

    }

    /**
     * Real drags never scroll here; only the timer's AutoscrollMouseEvent scrolls, and only while
     * autoscrolls is on.
     */
    private void autoscrollIfNeeded(MouseEvent e) {
      if (getAutoscrolls() && e instanceof AutoscrollMouseEvent) {
        autoscroll(e.getPoint());
      }
    }
  }

  final class AutoscrollTimerAction
      implements ActionListener {

    // ----------------------------------------------------- ActionListener methods

    public void actionPerformed(ActionEvent event) {
      try {
        if (!isShowing() || autoscrollEvent == null) {
          autoscrollTimer.stop();
          return;
        }
        Point location = getLocationOnScreen();
        AutoscrollMouseEvent e = new AutoscrollMouseEvent(
            JXMLComponent.this,
            autoscrollEvent.getID(),
            autoscrollEvent.getWhen(),
            autoscrollEvent.getModifiers(),
            autoscrollEvent.getX() - location.x,
            autoscrollEvent.getY() - location.y,
            autoscrollEvent.getClickCount(),
            autoscrollEvent.isPopupTrigger());

        // Dispatch through the superclass implementation
        JXMLComponent.super.processMouseMotionEvent(e);
      }
      catch (Throwable th) {
        log.throwable(th);
      }
    }
  }

  // Marks drags made by the timer, so autoscrollIfNeeded can tell them from real mouse motion.
  final class AutoscrollMouseEvent
      extends MouseEvent {

    /**
     * Constructs a AutoscrollMouseEvent object.
     */
    public AutoscrollMouseEvent(
        Component source,
        int id,
        long when,
        int modifiers,
        int x,
        int y,
        int clickCount,
        boolean popupTrigger) {
      super(source, id, when, modifiers, x, y, clickCount, popupTrigger);
    }
  }

  // Key presses and releases go to the view root with mapped key code, location and modifiers; the
  // event is consumed when the view root reports it handled, which keeps later key listeners from
  // handling it again.
  final class KeyEventHandler
      implements KeyListener {

    // ----------------------------------------------------- KeyListener methods

    public void keyPressed(KeyEvent event) {
      try {
        if (isInitialized()) {
          if (getViewRoot().keyDown(
              NodeEvent.keyCodeOf(event.getKeyCode()),
              NodeEvent.keyLocationOf(event.getKeyLocation()),
              NodeEvent.modifiersOf(event)) == true) {
            event.consume();
          }
        }
      }
      catch (Throwable th) {
        getLog().throwable(th);
      }
    }

    public void keyReleased(KeyEvent event) {
      try {
        if (isInitialized()) {
          if (getViewRoot().keyUp(
              NodeEvent.keyCodeOf(event.getKeyCode()),
              NodeEvent.keyLocationOf(event.getKeyLocation()),
              NodeEvent.modifiersOf(event)) == true) {
            event.consume();
          }
        }
      }
      catch (Throwable th) {
        getLog().throwable(th);
      }
    }

    /**
     * Typed characters become text input at the caret dot, except action keys and Ctrl
     * combinations, which are left to key bindings.
     */
    public void keyTyped(KeyEvent event) {
      try {
        if (isInitialized()) {
          if (!event.isActionKey() && !event.isControlDown()) {
            if (getViewRoot().textInput(String.valueOf(event.getKeyChar()), getCaret().getDot()) == true) {
              event.consume();
            }
          }
        }
      }
      catch (Throwable th) {
        getLog().throwable(th);
      }
    }
  }

  final class ViewportChangeListener
      implements ChangeListener {

    // ----------------------------------------------------- ChangeListener methods

    /**
     * Indicates that the extent of the viewport has been changed.
     */
    public void stateChanged(ChangeEvent e) {
      // The order matters: store the new extent, tell the view root its new viewport, change the
      // layout size (which may relayout and refit zoom), update the page index without scrolling
      // back, then call caret.prompt.
      try {
        Dimension size = viewport.getExtentSize();
        setViewportSize(size.width, size.height);
        viewRoot.setViewport(computeViewportBounds());
        applyLayoutSize(computeLayoutSize());
        applyPageIndex(findVisiblePageIndex(), false);
        caret.prompt();
      }
      catch (Throwable th) {
        log.throwable(th);
      }
    }
  }

  final class ViewportPropertyListener
      implements PropertyChangeListener {

    // ----------------------------------------------------- PropertyChangeListener methods

    /**
     * Indicates that a bound property has been changed.
     */
    public void propertyChange(PropertyChangeEvent e) {
      // Always detaches from the previous viewport; it attaches only when the new viewport is the
      // direct parent, but sets simple scroll mode on any non-null viewport.
      JViewport newViewportValue = (JViewport) e.getNewValue();

      if (viewport != null) {
        viewport.removeChangeListener(viewportChangeListener);
        viewportChangeListener = null;
        viewport = null;
      }

      if (newViewportValue != null && getParent() == newViewportValue) {
        viewport = newViewportValue;

        viewportChangeListener = new ViewportChangeListener();
        viewport.addChangeListener(viewportChangeListener);
      }

      if (newViewportValue != null) {
        newViewportValue.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
      }

    }
  }

  final class ComponentResizeListener
      extends ComponentAdapter {

    // ----------------------------------------------------- ComponentListener methods

    public void componentResized(ComponentEvent event) {
      // Canvas size follows every resize; only without a viewport does the component size stand in
      // for the visible extent and drive the layout size.
      try {
        viewRoot.setCanvasSize(computeCanvasSize());

        if (viewport == null) {
          setViewportSize(getWidth(), getHeight());
          viewRoot.setViewport(computeViewportBounds());
          applyLayoutSize(computeLayoutSize());
        }
      }
      catch (Throwable th) {
        log.throwable(th);
      }

    }
  }

  // Gives caret feedback during a drag: the selection is saved on enter, a dashed caret follows
  // the pointer, and the saved selection returns on exit; a drop clears the saved selection and
  // the dashed caret.
  final class DropTargetHandler
      implements DropTargetListener {

    private SelectionDescriptor savedSelection;

    // ----------------------------------------------------- DropTargetListener methods

    public void dragEnter(DropTargetDragEvent event) {
      Caret caret = getCaret();
      if (caret != null) {
        try {
          savedSelection = caret.getSelectionDescriptor();
        }
        catch (Throwable th) {
          log.throwable(th);
        }
        try {
          caret.setDashed(true);
        }
        catch (Throwable th) {
          log.throwable(th);
        }
      }
    }

    public void dragExit(DropTargetEvent event) {
      Caret caret = getCaret();
      if (caret != null) {
        try {
          caret.select(savedSelection, false);
        }
        catch (Throwable th) {
          log.throwable(th);
        }
        try {
          caret.setDashed(false);
        }
        catch (Throwable th) {
          log.throwable(th);
        }
      }
      savedSelection = null;
    }

    public void dragOver(DropTargetDragEvent event) {
      try {
        if (event != null) {
          Point pt = event.getLocation();
          if (pt != null) {
            // The pointer is mapped to core units and snapped to the nearest selection boundary;
            // the caret moves there but the saved selection stays for dragExit.
            int xPos = normalize(pt.x);
            int yPos = normalize(pt.y);
            SelectionManager selectionManager = caret.getSelectionManager();
            if (selectionManager != null) {
              BoxViewBoundary boundary = selectionManager.findBoundaryAt(xPos, yPos);
              if (boundary != null) {
                caret.select(boundary, null, null, true, false, false, false, 0);
              }
            }
          }
        }
      }
      catch (Throwable th) {
        log.throwable(th);
      }
    }

    public void dropActionChanged(DropTargetDragEvent event) {
    }

    public void drop(DropTargetDropEvent event) {
      try {
        savedSelection = null;
        Caret caret = getCaret();
        if (caret != null) {
          caret.setDashed(false);
        }
      }
      catch (Throwable th) {
        log.throwable(th);
      }
    }
  }

  final class CaretSelectionListener
      implements CaretListener2 {

    // ----------------------------------------------------- CaretListener2

    public void onCaretUpdated(CaretEvent event) {
      // Acts only when the selection changed: the old overlay is always removed and disposed, and
      // a new one is installed, refreshed and added only when the selection is a replaced element
      // that the locator finds.
      if (event.isSelectionChanged()) {
        if (selectionOverlay != null) {
          boxViewEditorList.removeEditor(selectionOverlay);
          selectionOverlay.dispose();
          selectionOverlay = null;
        }
        if (caret.hasSelection()) {
          DomFragment fragment = caret.getSelection();
          if (fragment != null) {
            EditTarget overlay = selectionOverlayFactory.findReplacedElement(fragment);
            if (overlay != null) {
              selectionOverlay = overlay;
              selectionOverlay.install();
              selectionOverlay.refresh();
              boxViewEditorList.addEditor(selectionOverlay);
            }
          }
        }
      }
    }
  }

}
