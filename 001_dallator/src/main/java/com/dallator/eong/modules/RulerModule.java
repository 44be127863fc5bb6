/*
 * Tracks the horizontal layout around the caret and sends it to a client script function as one
 * JSON object. It records the margins, width and x offset of the block box that
 * getCaretContainingBlock returns, and of that box's page box (paged mode) or continuous box. It
 * also records the page mode, the zoom and the horizontal scroll. attach registers a document
 * listener whose view callbacks add and remove the caret, property, scroll-bar and style-sheet
 * listeners. Each of those listeners refreshes only its part of the state and pushes the whole
 * state when something changed. The margin setters forward edits to the inherited margin editor.
 */
package com.dallator.eong.modules;

import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.events.StyleChangeListener;
import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.edf.DocumentListener;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.baseeditor.modules.MarginEditor;
import com.dallator.edf.baseeditor.modules.PageLayoutEditor;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.eong.javascript.JavaScriptManager;
import com.dallator.util.css.CSSToolkit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * Sends information about the documents margins, page width and more to the client.
 * Used to display a ruler in the GUI.
 */
public class RulerModule extends MarginEditor {

	/**
	 * Metrics of the caret's own block; updateMetrics writes here only when the measured box is
	 * neither a page box nor a continuous box.
	 */
	private LayoutMetrics blockMetrics = new LayoutMetrics();

	/**
	 * Metrics of the page box in paged mode, or of the continuous box otherwise; both modes share
	 * this one instance, so switching mode overwrites the earlier values.
	 */
	private LayoutMetrics pageMetrics = new LayoutMetrics();

	/**
	 * True whenever the component's page mode is anything other than continuous; it decides which
	 * enclosing box is measured and which box block offsets are relative to.
	 */
	private boolean pagedMode;

	/**
	 * Factor applied to pixel widths and offsets; set to 1.0 by initState and clearState, then
	 * replaced by the component's zoom on update.
	 */
	private float zoomLevel;

	/**
	 * Last horizontal scroll bar value, sent to the client as is, without zoom or unit conversion.
	 */
	private int scrollOffset;

	/**
	 * Start boundary point of the caret block last seen by CaretTracker; null until the first
	 * caret update and after the view closes.
	 */
	private BoundaryPoint caretPoint;

	private LifecycleListener lifecycleListener;

	private PageModeListener pageModeListener;

	private ZoomListener zoomListener;

	private ScrollListener scrollListener;

	private CaretTracker caretTracker;

	private StyleListener styleListener;

	private JavaScriptManager scriptManager;

	/**
	 * A CSSPrimitiveValue unit type, centimetres by default; margins, widths and block offsets are
	 * converted into it.
	 */
	private short unit = CSSPrimitiveValue.CSS_CM;

	/**
	 * Creates a new ruler module for the specified editor kit using the specified scriptManager.
	 *
	 * @param editorKit     the editor kit to associate with this module
	 * @param pageLayout    the page layout module of the editor
	 * @param scriptManager the scriptManager used to send the ruler state to the client
	 */
	public RulerModule(XMLEditorKit editorKit, PageLayoutEditor pageLayout, JavaScriptManager scriptManager) {
		super(editorKit, pageLayout);

		this.scriptManager = scriptManager;

		// Each listener is created once so that the same instance can later be removed from the
		// object it was added to.
		lifecycleListener = new LifecycleListener();
		caretTracker = new CaretTracker();
		styleListener = new StyleListener();
		pageModeListener = new PageModeListener();
		zoomListener = new ZoomListener();
		scrollListener = new ScrollListener();
	}

	/**
	 * Sets the left margin of the paragraphs at the caret (a CSS length).
	 */
	public void setUsedBlockMarginLeft(String value) {
		setMarginLeft(value);
	}

	/**
	 * Right-margin counterpart of setUsedBlockMarginLeft, routed through the inherited
	 * setMarginRight.
	 */
	public void setUsedBlockMarginRight(String value) {
		setMarginRight(value);
	}

	/**
	 * Sets the left margin of the pages (a CSS length).
	 */
	public void setPageMarginLeft(String value) {
		setMarginLeftStyle(value);
	}

	/**
	 * Right-margin counterpart of setPageMarginLeft, routed through the inherited
	 * setMarginRightStyle.
	 */
	public void setPageMarginRight(String value) {
		setMarginRightStyle(value);
	}

	/**
	 * Only later computations use the new unit; stored metrics keep the old unit until an update
	 * recomputes them, and the changed numbers then count as updates and get pushed.
	 */
	public void setUnit(String unitToSet) {
		this.unit = CSSToolkit.getUnitShort(unitToSet);
	}

	/**
	 * Registers listener on startup.
	 */
	public void attach() {
		// The document listener re-adds the listeners after every view initialization, and
		// addListeners also runs at once so the ruler is filled without waiting for one.
		editorKit.getComponent().addDocumentListener(lifecycleListener);
		addListeners();
	}

	/**
	 * initState must run before updateState: with zoom at 1.0 and metrics at zero, updateState
	 * measures and stores the current values. The result is always pushed once at the end.
	 */
	private void addListeners() {
		initState();
		editorKit.getCaret().addCaretListener(caretTracker);

		JXMLComponent xmlComponent = editorKit.getComponent();
		xmlComponent.addPropertyChangeListener("zoom", zoomListener);
		xmlComponent.addPropertyChangeListener("pageMode", pageModeListener);
		xmlComponent.getScrollPane().getHorizontalScrollBar().addAdjustmentListener(scrollListener);

		xmlComponent.getStyledDocument().getUserAgentStylesheets().addStyleChangeListener(styleListener);
		xmlComponent.getStyledDocument().getUserStylesheets().addStyleChangeListener(styleListener);
		xmlComponent.getStyledDocument().getAuthorStyleSheets().addStyleChangeListener(styleListener);
		((CSSStyleSheetListImpl)xmlComponent.getDocument().getEmbeddedStyleSheets()).addStyleChangeListener(styleListener);
		xmlComponent.getStyledDocument().getUserImportantStylesheets().addStyleChangeListener(styleListener);

		updateState();
		pushRuler();
	}

	/**
	 * Only the document listener is removed here; the other listeners are removed by
	 * preViewClosing. A null component raises a RuntimeException instead of silently skipping the
	 * removal.
	 */
	public void detach() {
		JXMLComponent xmlComponent = editorKit.getComponent();
		if (xmlComponent != null) {
			xmlComponent.removeDocumentListener(lifecycleListener);
		} else {
			throw new RuntimeException("JXMLComponent is null on close, DocumentListener could not be removed.");
		}
	}

	/**
	 * Mirrors addListeners with the same listener instances, including the same cast of the
	 * embedded style sheet list, so each registration is undone.
	 */
	private void removeListeners() {
		editorKit.getCaret().removeCaretListener(caretTracker);
		JXMLComponent component = editorKit.getComponent();
		component.removePropertyChangeListener("zoom", zoomListener);
		component.removePropertyChangeListener("pageMode", pageModeListener);
		component.getScrollPane().getHorizontalScrollBar().removeAdjustmentListener(scrollListener);

		component.getStyledDocument().getUserAgentStylesheets().removeStyleChangeListener(styleListener);
		component.getStyledDocument().getUserStylesheets().removeStyleChangeListener(styleListener);
		component.getStyledDocument().getAuthorStyleSheets().removeStyleChangeListener(styleListener);
		((CSSStyleSheetListImpl) component.getDocument().getEmbeddedStyleSheets()).removeStyleChangeListener(styleListener);
		component.getStyledDocument().getUserImportantStylesheets().removeStyleChangeListener(styleListener);
	}

	/**
	 * Unlike initState, this also forgets the caret point, so after reopening the first caret
	 * update counts as a move.
	 */
	private void clearState() {
		caretPoint = null;
		blockMetrics.reset();
		pageMetrics.reset();
		scrollOffset = 0;
		zoomLevel = 1.0F;
	}

	/**
	 * Each of the four updates is stored in a variable before the results are combined, so every
	 * step runs even when an earlier one already reported a change.
	 */
	private boolean updateState() {
		BoxView caretBox = getCaretContainingBlock();

		// Page mode and zoom are read before the metrics, because computeOffsetX and
		// updateMetricsForView choose page or continuous box from the mode, and width and offsets
		// are scaled by the zoom.
		boolean pageModeChanged = updatePageMode();
		boolean zoomUpdated = updateZoom();
		boolean metricsUpdated = updateMetricsForView(caretBox);
		boolean scrollUpdated = updateScroll();

		return pageModeChanged || metricsUpdated || zoomUpdated || scrollUpdated;
	}

	private boolean updatePageMode() {
		boolean newPageMode = editorKit.getComponent().getPageMode() != JXMLComponent.PAGE_MODE_CONTINUOUS;
		if (pagedMode != newPageMode) {
			pagedMode = newPageMode;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Chooses the target by box kind: a page or continuous box writes pageMetrics, and any other
	 * box writes blockMetrics. Each value is compared exactly as a float and stored only if it
	 * differs. A null box, or one without a view root, changes nothing and returns false.
	 */
	private boolean updateMetrics(BoxView boxView) {
		if ((boxView != null) && (boxView.getViewRoot() != null)) {
			boolean metricsUpdated = false;
			LayoutMetrics newMetrics;
			if (isPageOrContinuous(boxView)) {
				newMetrics = pageMetrics;
			} else {
				newMetrics = blockMetrics;
			}
			float newMarginLeft = computeMarginLeft(boxView);
			if (newMarginLeft != newMetrics.getMarginLeft()) {
				newMetrics.setMarginLeft(newMarginLeft);
				metricsUpdated = true;
			}
			float newMarginRight = computeMarginRight(boxView);
			if (newMarginRight != newMetrics.getMarginRight()) {
				newMetrics.setMarginRight(newMarginRight);
				metricsUpdated = true;
			}
			float newOffsetX = computeOffsetX(boxView);
			if (newOffsetX != newMetrics.getOffsetX()) {
				newMetrics.setOffsetX(newOffsetX);
				metricsUpdated = true;
			}
			float newWidth = computeWidth(boxView);
			if (newWidth != newMetrics.getWidth()) {
				newMetrics.setWidth(newWidth);
				metricsUpdated = true;
			}

			return metricsUpdated;
		} else {
			return false;
		}
	}

	/**
	 * Margins are converted from pixels to the ruler unit without zoom, unlike width and offset.
	 */
	private float computeMarginLeft(BoxView boxView) {
		float marginLeftPx = (float) toLeftMarginPx(boxView);
		return convertToUnit(marginLeftPx);
	}

	private float computeMarginRight(BoxView boxView) {
		float marginRightPx = (float) toRightMarginPx(boxView);
		return convertToUnit(marginRightPx);
	}

	/**
	 * Trace: a block whose width is 400 pixels at zoom 1.5 gives 600, which is then converted from
	 * pixels to the ruler unit. A continuous box takes the component's width instead of its own.
	 */
	private float computeWidth(BoxView boxView) {
		float width;
		if (boxView.isContinuousBox()) {
			width = editorKit.getComponent().getWidth();
		} else {
			width = boxView.getWidth();
			width = toPixels((int) width);
		}
		// A box's width is in view units, taken to CSS pixels first; zoom is applied to the
		// pixels, which are then converted to the ruler unit.
		width = width * zoomLevel;
		width = convertToUnit(width);
		return width;
	}

	/**
	 * There are three cases: a continuous box is at 0; a page box uses its own x; any other box
	 * uses its x relative to its page box (paged) or its continuous box. Trace: a block 50 pixels
	 * into its page at zoom 2 gives 100, converted to the unit; a page box at x 200 gives 400,
	 * left in pixels.
	 */
	private float computeOffsetX(BoxView boxView) {
		float baseOffsetX;
		if (boxView.isContinuousBox()) {
			baseOffsetX = 0;
		} else if (boxView.isPageBox()) {
			baseOffsetX = boxView.getX();
			baseOffsetX = toPixels((int) baseOffsetX);
		} else {
			BoxView relativeBox;
			if (pagedMode) {
				relativeBox = boxView.getPageBox();
			} else {
				relativeBox = boxView.getContinuousBox();
			}
			baseOffsetX = boxView.getXOffsetRelativeTo(relativeBox);
			baseOffsetX = toPixels((int) baseOffsetX);
		}

		float offsetX = baseOffsetX * zoomLevel;
		// Only nested blocks are converted to the ruler unit; page and continuous offsets stay in
		// zoomed pixels, like the horizontal scroll bar value.
		if (!isPageOrContinuous(boxView)) {
			offsetX = convertToUnit(offsetX);
		}

		return offsetX;
	}

	private float convertToUnit(float valueInPx) {
		return CSSUnitConversion.convertUnit(valueInPx, CSSPrimitiveValue.CSS_PX, unit);
	}

	private boolean isPageOrContinuous(BoxView boxView) {
		return boxView != null && (boxView.isPageBox() || boxView.isContinuousBox());
	}

	/**
	 * Measures the caret block, then its page or continuous box according to pagedMode. If the
	 * caret box is itself a page or continuous box, pageMetrics is written twice and blockMetrics
	 * is left as it was.
	 */
	private boolean updateMetricsForView(BoxView caretBox) {
		boolean metricsUpdated = updateMetrics(caretBox);
		if (caretBox != null && caretBox.getViewRoot() != null) {
			if (pagedMode) {
				BoxView pageBox = caretBox.getPageBox();
				boolean pageUpdated = updateMetrics(pageBox);
				metricsUpdated = metricsUpdated || pageUpdated;
			} else {
				BoxView continuousBox = caretBox.getContinuousBox();
				boolean continuousUpdated = updateMetrics(continuousBox);
				metricsUpdated = metricsUpdated || continuousUpdated;
			}
		}
		return metricsUpdated;
	}

	/**
	 * The raw scroll bar value is stored; any difference counts as a change.
	 */
	private boolean updateScroll() {
		int newScrollOffset = editorKit.getComponent().getScrollPane().getHorizontalScrollBar().getValue();
		if (newScrollOffset != scrollOffset) {
			scrollOffset = newScrollOffset;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The zoom is read from the component, whereas ZoomListener takes it from the property event.
	 */
	private boolean updateZoom() {
		float newZoomLevel = editorKit.getComponent().getZoom();
		if (newZoomLevel != zoomLevel) {
			zoomLevel = newZoomLevel;
			return true;
		} else {
			return false;
		}
	}

	private void resetMetrics() {
		blockMetrics.reset();
		pageMetrics.reset();
	}

	/**
	 * Leaves caretPoint and pagedMode untouched, so a mode matching the stored one is not reported
	 * as a change.
	 */
	private void initState() {
		resetMetrics();

		scrollOffset = 0;
		zoomLevel = 1.0F;
	}

	/**
	 * Calls the client's toolkitInternal._updateRuler under the script manager's object name,
	 * passing a one-element array that holds the state object.
	 */
	private void pushRuler() {
		JSONArray argArray = new JSONArray();
		argArray.put(buildRulerState());
		scriptManager.call(scriptManager.getJSObjectName() + ".toolkitInternal._updateRuler", argArray);
	}

	/**
	 * Units differ by key. Margins, widths and block offset are in the ruler unit. Page offset is
	 * in zoomed pixels. The scroll bar value is raw.
	 */
	private JSONObject buildRulerState() {
		JSONObject state = new JSONObject();
		state.put("paged-mode", Boolean.valueOf(pagedMode));
		state.put("horizontal-scrollbar", Integer.valueOf(scrollOffset));
		state.put("zoom", Float.valueOf(zoomLevel));
		state.put("page-width", Float.valueOf(pageMetrics.getWidth()));
		state.put("page-offset-x", Float.valueOf(pageMetrics.getOffsetX()));
		state.put("page-margin-left", Float.valueOf(pageMetrics.getMarginLeft()));
		state.put("page-margin-right", Float.valueOf(pageMetrics.getMarginRight()));
		state.put("block-margin-left", Float.valueOf(blockMetrics.getMarginLeft()));
		state.put("block-margin-right", Float.valueOf(blockMetrics.getMarginRight()));
		state.put("block-width", Float.valueOf(blockMetrics.getWidth()));
		state.put("block-offset-x", Float.valueOf(blockMetrics.getOffsetX()));
		return state;
	}

	/**
	 * Groups four horizontal values of one box; all are zero after construction and after reset.
	 */
	private class LayoutMetrics {

		private float marginLeft;

		private float marginRight;

		private float offsetX;

		private float width;

		public LayoutMetrics() {
			reset();
		}

		public void reset() {
			setOffsetX(0);
			setWidth(0);
			setMarginLeft(0);
			setMarginRight(0);
		}

		public float getMarginLeft() {
			return marginLeft;
		}

		public void setMarginLeft(float marginLeft) {
			this.marginLeft = marginLeft;
		}

		public float getMarginRight() {
			return marginRight;
		}

		public void setMarginRight(float marginRight) {
			this.marginRight = marginRight;
		}

		public float getOffsetX() {
			return offsetX;
		}

		public void setOffsetX(float offsetX) {
			this.offsetX = offsetX;
		}

		public float getWidth() {
			return width;
		}

		public void setWidth(float width) {
			this.width = width;
		}

	}

	/**
	 * Listeners are added after the view exists and removed before it closes; state is cleared
	 * only after closing.
	 */
	private class LifecycleListener implements DocumentListener {

		@Override
		public void preViewInitialization() {
		}

		@Override
		public void afterViewInitialization() {
			addListeners();
		}

		@Override
		public void preViewClosing() {
			removeListeners();
		}

		@Override
		public void afterViewClosing() {
			clearState();
		}

	}

	/**
	 * currentView is filled by currentPoint and used within the same caretUpdate call, then
	 * cleared, so no box is kept between events.
	 */
	private class CaretTracker implements CaretListener {

		private BoxView currentView = null;

		@Override
		public void caretUpdate(CaretEvent e) {
			try {
				// Sets currentView as a side effect; a null point means there is no caret block,
				// and nothing is measured or pushed.
				BoundaryPoint newPoint = currentPoint();
				boolean updated = false;
				if (newPoint != null) {
					if (!newPoint.equals(caretPoint)) {
						caretPoint = newPoint;
						updated = updateMetricsForView(currentView);
					} else {
						// The metrics are refreshed even if the caret position didn't change.
						updated = updateMetricsForView(currentView);
					}
				}

				// Cleared on every path after measuring, so the next event always starts from a
				// freshly looked-up block.
				currentView = null;
				if (updated) {
					pushRuler();
				}
			} catch (Exception ex) {
				// Exceptions are logged instead of propagating to the caret's event source; the
				// same pattern appears in every listener below.
				editorKit.getLog().throwable(ex);
			}
		}

		private BoundaryPoint currentPoint() {
			currentView = getCaretContainingBlock();
			return currentView != null ? currentView.getStartBoundaryPoint() : null;
		}

	}

	/**
	 * A style change can move margins, width, page mode or scroll, so the full updateState runs
	 * rather than just the metrics.
	 */
	private class StyleListener implements StyleChangeListener {

		@Override
		public void styleChanged(StyleChangeEvent styleChangeEvent) {
			try {
				boolean updated = updateState();
				if (updated) {
					pushRuler();
				}
			} catch (Exception ex) {
				editorKit.getLog().throwable(ex);
			}
		}

	}

	/**
	 * Only metrics are recomputed after a mode switch, and their result is ignored: once the mode
	 * changed, the state is always pushed.
	 */
	private class PageModeListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			try {
				boolean modeChanged = updatePageMode();
				if (modeChanged) {
					updateMetricsForView(getCaretContainingBlock());
					pushRuler();
				}
			} catch (Exception ex) {
				editorKit.getLog().throwable(ex);
			}
		}

	}

	/**
	 * The new zoom comes from the event and is cast to Float; the metrics are recomputed with it
	 * and pushed whenever it differs.
	 */
	private class ZoomListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			try {
				float newZoomLevel = (Float) evt.getNewValue();
				if (newZoomLevel != zoomLevel) {
					zoomLevel = newZoomLevel;
					updateMetricsForView(getCaretContainingBlock());
					pushRuler();
				}
			} catch (Exception ex) {
				editorKit.getLog().throwable(ex);
			}
		}

	}

	/**
	 * Only the scroll offset is refreshed, since scrolling does not change the metrics, which are
	 * relative to page or continuous boxes.
	 */
	private class ScrollListener implements AdjustmentListener {

		@Override
		public void adjustmentValueChanged(AdjustmentEvent e) {
			try {
				boolean updated = updateScroll();
				if (updated) {
					pushRuler();
				}
			} catch (Exception ex) {
				editorKit.getLog().throwable(ex);
			}
		}

	}

}
