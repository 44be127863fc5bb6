package com.dallator.edf.swing;

import com.dallator.util.Log;
import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.util.awt.ActionListenerSupport;
import com.dallator.util.awt.AutoscrollSupport;
import com.dallator.util.awt.Painter;
import com.dallator.util.awt.StringListLayout;
import com.dallator.util.swing.JComponentExt;
import com.dallator.util.swing.PageScroller;
import com.dallator.util.swing.PageScrollerListener;
import com.dallator.util.swing.PageScrollerStartEvent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.dnd.Autoscroll;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A component to display a set of characters that may be been stored in an array
 * of characters.
 *
 * Supports autoscroll.
 *
 */
public class JCharacterPanel extends JComponentExt implements Scrollable, Autoscroll {

    /**
     * Identifies a change to the visibleColumnCount property.
     */
    public static final String VISIBLE_COLUMN_COUNT_PROPERTY_NAME = "visibleColumnCount";

    /**
     * The default value for the visibleColumnCount Property.
     *
     * @see #setVisibleColumnCount(int)
     * @see #getVisibleColumnCount()
     */
    public static final int VISIBLE_COLUMN_COUNT_DEFAULT_VALUE = 16;

    /**
     * Identifies a change to the visibleRowCount property.
     */
    public static final String VISIBLE_ROW_COUNT_PROPERTY_NAME = "visibleRowCount";

    /**
     * The default value for the visibleRowCount Property.
     *
     * @see #setVisibleRowCount(int)
     * @see #getVisibleRowCount()
     */
    public static final int VISIBLE_ROW_COUNT_DEFAULT_VALUE = 6;

    /**
     * Identifies a change to the cellSize property.
     */
    public static final String CELL_SIZE_PROPERTY_NAME = "cellSize";

    /**
     * The default value for the cellSize Property.
     *
     * @see #setCellSize(int)
     * @see #getCellSize()
     */
    public static final int CELL_SIZE_DEFAULT_VALUE = 32;

    /**
     * Identifies a change to the cellSizeMode property.
     */
    public static final String CELL_SIZE_MODE_PROPERTY_NAME = "cellSizeMode";

    /**
     * Manages the size of character cells by user input.
     *
     * @see #setCellSizeMode(int)
     * @see #getCellSizeMode()
     */
    public static final int CELL_SIZE_MODE_USER_DEFINED = 0;

    /**
     * Manages the size of character cells so that the preffered number of columns is displayed.
     *
     * @see #setCellSizeMode(int)
     * @see #getCellSizeMode()
     */
    public static final int CELL_SIZE_MODE_FIX_COLUMNS = 1;

    /**
     * The default value for the cellSizeMode Property.
     *
     * @see #setCellSizeMode(int)
     * @see #getCellSizeMode()
     */
    public static final int CELL_SIZE_MODE_DEFAULT_VALUE = CELL_SIZE_MODE_USER_DEFINED;

    /**
     * Identifies a change to the cellSizeRefColumns property.
     */
    public static final String CELL_SIZE_REF_COLUMNS_PROPERTY_NAME = "cellSizeRefColumns";

    /**
     * The default value for the cellSizeRefColumns Property.
     *
     * @see #setCellSizeRefColumns(int)
     * @see #getCellSizeRefColumns()
     */
    public static final int CELL_SIZE_REF_COLUMNS_DEFAULT_VALUE = 16;

    /**
     * Identifies a change to the gridSize property.
     */
    public static final String GRID_SIZE_PROPERTY_NAME = "gridSize";

    /**
     * The default value for the gridSize Property.
     *
     * @see #setGridSize(int)
     * @see #getGridSize()
     */
    public static final int GRID_SIZE_DEFAULT_VALUE = 1;

    /**
     * Identifies a change to the font property.
     */
    public static final String FONT_PROPERTY_NAME = "font";

    /**
     * Identifies a change to the characters property.
     */
    public static final String CHARACTERS_PROPERTY_NAME = "characters";

    /**
     * Identifies a change to the selectedIndex property.
     */
    public static final String SELECTED_INDEX_PROPERTY_NAME = "selectedIndex";

    /**
     * The amount of columns being displayed.
     *
     * @see #setVisibleColumnCount(int)
     * @see #getVisibleColumnCount()
     */
    private int visibleColumnCount = VISIBLE_COLUMN_COUNT_DEFAULT_VALUE;

    /**
     * The amount of rows being displayed.
     *
     * @see #setVisibleRowCount(int)
     * @see #getVisibleRowCount()
     */
    private int visibleRowCount = VISIBLE_ROW_COUNT_DEFAULT_VALUE;

    /**
     * The size of every character.
     *
     * @see #setCellSize(int)
     * @see #getCellSize()
     */
    private int cellSize = CELL_SIZE_DEFAULT_VALUE;

    /**
     * The mode to determine the current size of characters.
     *
     * @see #setCellSizeMode(int)
     * @see #getCellSizeMode()
     */
    private int cellSizeMode = CELL_SIZE_MODE_DEFAULT_VALUE;

    /**
     * The columns count to use for a fixed size mode of cells.
     *
     * @see #setCellSizeMode(int)
     * @see #getCellSizeMode()
     */
    private int cellSizeRefColumns = CELL_SIZE_REF_COLUMNS_DEFAULT_VALUE;

    /**
     * The size of the grid between cells.
     *
     * @see #setGridSize(int)
     * @see #getGridSize()
     */
    private int gridSize = GRID_SIZE_DEFAULT_VALUE;

    /**
     * The font set for this panel.
     *
     * @see #setFont(Font)
     * @see #getFont()
     */
    private Font panelFont;

    /**
     * The font to use for painting.
     *
     * @see #setFont(Font)
     * @see #getFont()
     */
    Font usedFont;

    /**
     * The characters as an array of chars.
     *
     * @see #setCharacters(char[])
     * @see #getCharacters()
     */
    private char[] characters;

    /**
     * The selected character index or <code>-1</code> if no character is selected.
     *
     * @see #setSelectedIndex(int, boolean)
     * @see #getSelectedIndex()
     */
    int selectedIndex = -1;

    /**
     * The magic x index to track the locked x while up/down/page up/down navigation happens in a jagged column area.
     */
    int magicIndex = -1;

    /**
     * The width of the Layout to use.
     */
    private int layoutWidth;

    /**
     * The number of columns.
     *
     * @see #getColumns()
     */
    private int columns;

    /**
     * The number of rows.
     *
     * @see #getRows()
     */
    private int rows;

    /**
     * Internal flag to tell wether cells are layouted with {@link #usedFont}.
     *
     * @see #invalidateCells()
     */
    private boolean cellsLaidOut;

    /**
     * The string list layout used to paint the characters.
     */
    final StringListLayout stringListLayout = new StringListLayoutExt();

    /**
     * The log to log exceptions to.
     *
     * @see #getLog()
     */
    private final Log log = new Log();

    /**
     * The listener support being notified of User actions.
     *
     * @see #setAction(Action)
     * @see #getAction()
     * @see #addActionListener(ActionListener)
     * @see #removeActionListener(ActionListener)
     */
    ActionListenerSupport actionListenerSupport;

    /**
     * The support for autoscrolling.
     *
     * @see #setAutoscrolls(boolean)
     * @see #getAutoscrolls()
     */
    private final AutoscrollSupport autoscrollSupport = new AutoscrollSupport(this);

    /**
     * The page scroller that handles all paging through the table.
     */
    final PageScroller pageScroller = new PageScroller(this);

    /**
     * Internal flag to tell wether internal events occured.
     *
     * @see #setCellSize(int)
     * @see #setLayoutWidth(int)
     */
    boolean isInternalChange;

    /**
     * Listener that handles size changes of this component to layout the table.
     *
     * @see #CELL_SIZE_MODE_FIX_COLUMNS
     */
    PanelSizeListener panelSizeListener = new PanelSizeListener();

    /**
     * The viewport this component is shown in or
     * <code>null</code> if this component is not shown in a viewport.
     *
     * @see #panelSizeListener
     * @see #viewportChangedListener
     */
    JViewport viewport;

    /**
     * The listener registered at the {@link #viewport} or <code>null</code>
     * if this component is not shown in a viewport.
     *
     * @see #viewport
     */
    ViewportChangedListener viewportChangedListener;

    /**
     * The foreground color of a selected character.
     *
     * @see #updateColors()
     * @see #selectionBackground
     */
    Color selectionForeground;

    /**
     * The background color of a selected character.
     *
     * @see #updateColors()
     * @see #selectionForeground
     */
    private Color selectionBackground;

    /**
     * The color of the gridlines.
     *
     * @see #updateColors()
     */
    private Color gridColor;

    /**
     * The border used to paint a focus rectangle.
     *
     * @see #paintComponent(Graphics)
     */
    private Border focusBorder;

    /**
     * Creates a new JCharacterPanel.
     */
    public JCharacterPanel() {
        updateColors();
        setOpaque(true);
        setDoubleBuffered(true);
        setFocusable(true);
        setRedispatchMouseWheelEvents(true);

        addKeyListener(new PanelKeyListener());
        addMouseListener(new PanelMouseListener());
        addMouseMotionListener(new PanelMouseMotionListener());
        addMouseWheelListener(new PanelMouseWheelListener());
        addFocusListener(new PanelFocusListener());
        addComponentListener(this.panelSizeListener);
        addPropertyChangeListener("viewport", new ViewportPropertyListener());

        this.autoscrollSupport.setAutoscrollInsets(new Insets(10, 10, 10, 10));
        this.autoscrollSupport.addPropertyChangeListener(new PropertyDelegator());
        this.pageScroller.setAnimated(false);
        this.pageScroller.addPageScrollerListener(new PanelPageScrollerListener());
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    //////////// Listener

    public final Log getLog() {
        return this.log;
    }

    //////////// ActionListener

    /**
     * Sets the <code>Action</code> for the <code>actionListener</code>
     * to <code>a</code>.  If <code>a</code> is <code>null</code> and no
     * listener support has been created yet, nothing happens.
     *
     * @see Action
     */
    public void setAction(Action a) {
        // Check if actionListener has ever been assigned.
        if (a != null || this.actionListenerSupport != null) {
            // The support is created lazily; a null action with no support does nothing, so no
            // support is allocated just to clear it.
            if (this.actionListenerSupport == null) {
                this.actionListenerSupport = new ActionListenerSupport();
            }
            this.actionListenerSupport.setAction(a);
        }
    }

    /**
     * Returns the currently set <code>Action</code> for this
     * <code>JCharacterPanel</code>.
     *
     * @return the <code>Action</code> for the <code>JCharacterPanel</code>,
     *         or <code>null</code>
     * @see Action
     */
    public Action getAction() {
        if (this.actionListenerSupport != null) {
            return this.actionListenerSupport.getAction();
        }
        return null;
    }

    /**
     * Adds <code>l</code> as an <code>ActionListener</code>.
     *
     * @see #getAction
     */
    public void addActionListener(ActionListener l) {
        if (l != null) {
            if (this.actionListenerSupport == null) {
                this.actionListenerSupport = new ActionListenerSupport();
            }
            this.actionListenerSupport.addActionListener(l);
        }
    }

    /**
     * Removes the <code>ActionListener</code> <code>l</code> from the
     * list of registered action listeners.
     *
     * @see #addActionListener(ActionListener)
     */
    public void removeActionListener(ActionListener l) {
        if (this.actionListenerSupport != null) {
            this.actionListenerSupport.removeActionListener(l);
        }
    }

    //////////// Table Layout

    /**
     * Sets the preffered amount of columns being displayed.
     *
     * @param columnCount The preffered amount of columns being displayed.
     *
     * @see #VISIBLE_COLUMN_COUNT_PROPERTY_NAME
     * @see #getVisibleColumnCount()
     */
    public void setVisibleColumnCount(final int columnCount) {
        // At least one visible column is kept, so the preferred viewport width never goes
        // negative.
        final int newColumnCount = Math.max(1, columnCount);

        if (newColumnCount != this.visibleColumnCount) {
            final int oldColumnCount = this.visibleColumnCount;

            this.visibleColumnCount = newColumnCount;

            invalidate();
            revalidate();
            repaint();

            firePropertyChange(VISIBLE_COLUMN_COUNT_PROPERTY_NAME, oldColumnCount, newColumnCount);
        }
    }

    /**
     * Returns the preffered amount of columns being displayed.
     *
     * @return The preffered amount of columns being displayed.
     *
     * @see #setVisibleColumnCount(int)
     */
    public int getVisibleColumnCount() {
        return this.visibleColumnCount;
    }

    /**
     * Sets the preffered amount of rows being displayed.
     *
     * @param rowCount The preffered amount of rows being displayed.
     *
     * @see #VISIBLE_ROW_COUNT_PROPERTY_NAME
     * @see #getVisibleRowCount()
     */
    public void setVisibleRowCount(final int rowCount) {
        // At least one visible row is kept, so the preferred viewport height never goes negative.
        final int newRowCount = Math.max(1, rowCount);

        if (newRowCount != this.visibleRowCount) {
            final int oldRowCount = this.visibleRowCount;

            this.visibleRowCount = newRowCount;

            invalidate();
            revalidate();
            repaint();

            firePropertyChange(VISIBLE_ROW_COUNT_PROPERTY_NAME, oldRowCount, newRowCount);
        }
    }

    /**
     * Returns the preffered amount of rows being displayed.
     *
     * @return The preffered amount of rows being displayed.
     *
     * @see #setVisibleRowCount(int)
     */
    public int getVisibleRowCount() {
        return this.visibleRowCount;
    }

    /**
     * Sets the size of every character being displayed.
     *
     * @param cellSize The size of every character being displayed.
     *
     * @see #CELL_SIZE_PROPERTY_NAME
     * @see #getCellSize()
     */
    public void setCellSize(final int cellSize) {
        // The cell size is always kept within 20 to 80 pixels.
        final int newCellSize = Math.min(Math.max(20, cellSize), 80);

        if (newCellSize != this.cellSize) {
            final int oldCellSize = this.cellSize;

            this.cellSize = newCellSize;

            this.usedFont = createCellFont();

            // Only a user-driven size change re-derives the reference column count from the
            // current width; e.g. width 527, grid 1, cell 40 gives 528 / 41 = 12 columns. The
            // result is raised to at least 8 by setCellSizeRefColumns.
            if (!this.isInternalChange && (this.layoutWidth > 0)) {
                setCellSizeRefColumns((this.layoutWidth + this.gridSize) / (this.cellSize + this.gridSize));
            }

            invalidateCells();
            updateTableSize();
            invalidate();
            revalidate();
            repaint();

            firePropertyChange(CELL_SIZE_PROPERTY_NAME, oldCellSize, newCellSize);
        }
    }

    /**
     * Returns the size of every character being displayed.<br>
     * The character size is the same inside every column and row.
     *
     * @return The size of every character being displayed.
     *
     * @see #setCellSize(int)
     */
    public int getCellSize() {
        return this.cellSize;
    }

    /**
     * Sets the mode to determine the current size of characters.
     *
     * @param cellSizeMode The mode to determine the current size of characters.
     *
     * @see #CELL_SIZE_MODE_PROPERTY_NAME
     * @see #getCellSizeMode()
     */
    public void setCellSizeMode(final int cellSizeMode) {
        if (cellSizeMode != this.cellSizeMode) {
            final int oldCellSizeMode = this.cellSizeMode;

            this.cellSizeMode = cellSizeMode;

            firePropertyChange(CELL_SIZE_MODE_PROPERTY_NAME, oldCellSizeMode, cellSizeMode);
        }
    }

    /**
     * Returns the mode to determine the current size of characters.
     *
     * @return The mode to determine the current size of characters.
     *
     * @see #setCellSizeMode(int)
     */
    public int getCellSizeMode() {
        return this.cellSizeMode;
    }

    /**
     * Sets the columns count to use for a fixed size mode of cells.
     *
     * @param refColumns The columns count to use for a fixed size mode of cells.
     *
     * @see #CELL_SIZE_REF_COLUMNS_PROPERTY_NAME
     * @see #getCellSizeRefColumns()
     */
    public void setCellSizeRefColumns(final int refColumns) {
        // The reference column count never drops below 8, so an oversized cell in a narrow panel
        // still results in at least 8 reference columns.
        final int newRefColumns = Math.max(8, refColumns);

        if (newRefColumns != this.cellSizeRefColumns) {
            final int oldRefColumns = this.cellSizeRefColumns;

            this.cellSizeRefColumns = newRefColumns;

            firePropertyChange(CELL_SIZE_REF_COLUMNS_PROPERTY_NAME, oldRefColumns, newRefColumns);
        }
    }

    /**
     * Returns the columns count to use for a fixed size mode of cells.
     *
     * @return The columns count to use for a fixed size mode of cells.
     *
     * @see #setCellSizeRefColumns(int)
     */
    public int getCellSizeRefColumns() {
        return this.cellSizeRefColumns;
    }

    /**
     * Sets the size of the grid between character being displayed.<br>
     * The grid size is the same inside every column and row.
     *
     * @param gridSize The size of the grid between character being displayed.
     *
     * @see #GRID_SIZE_PROPERTY_NAME
     * @see #getGridSize()
     */
    public void setGridSize(final int gridSize) {
        // The grid size is always kept within 1 to 255.
        final int newGridSize = Math.min(Math.max(1, gridSize), 255);

        if (newGridSize != this.gridSize) {
            final int oldGridSize = this.gridSize;

            this.gridSize = newGridSize;

            invalidateCells();
            updateTableSize();
            invalidate();
            revalidate();
            repaint();

            firePropertyChange(GRID_SIZE_PROPERTY_NAME, oldGridSize, newGridSize);
        }
    }

    /**
     * Returns the size of the grid between characters being displayed.
     *
     * @return The size of the grid between characters being displayed.
     *
     * @see #setGridSize(int)
     */
    public int getGridSize() {
        return this.gridSize;
    }

    //////////// Characters

    /**
     * Sets the font of every character being displayed.
     *
     * @param font The font of every character being displayed.
     *
     * @see #FONT_PROPERTY_NAME
     * @see #getFont()
     */
    public void setFont(final Font font) {
        // The comparison is by value, so setting an equal font does not clear the selection or
        // fire an event; a change from or to null does.
        if (!SystemToolkit.objectEquals(font, this.panelFont)) {
            final Font oldPanelFont = this.panelFont;

            this.panelFont = font;
            this.usedFont = createCellFont();

            invalidateCells();
            // A new font can change which characters are displayable, so the old selection may no
            // longer be valid.
            clearSelectedIndex();
            invalidate();
            revalidate();
            repaint();

            firePropertyChange(FONT_PROPERTY_NAME, oldPanelFont, font);
        }
    }

    /**
     * Returns the font being used to display {@link #getCharacters()}.
     *
     * @return The font being used to display {@link #getCharacters()}.
     *
     * @see #setFont(Font)
     */
    public Font getFont() {
        return this.panelFont;
    }

    /**
     * Creates the derived font using the current {@link #cellSize} and {@link #panelFont}.
     *
     * @return The derived <code>Font</code> instance to be used for painting.
     */
    private Font createCellFont() {
        // Integer division happens before the float cast, so the point size is truncated; e.g.
        // cell size 32 gives 64 / 3 = 21, not 21.33. Cell size 20 gives 13 and 80 gives 53.
        return (this.panelFont != null) ? this.panelFont.deriveFont((float) (cellSize * 2 / 3)) : null;
    }

    /**
     * Returns wether the current font can display the given character.
     * <br>Note that <i>char</i> <code>\0</code> will display nothing.
     *
     * @return <code>true</code> if the given character can be displayed.
     *
     * @see #usedFont
     */
    private boolean canDisplayCharacter(final char character) {
        // Character 0 is rejected outright because getCharacter returns 0 for an invalid index, so
        // an out-of-range index is never selectable.
        return (this.usedFont != null) && (character != 0) && this.usedFont.canDisplay(character);
    }

    /**
     * Sets the characters being displayed.
     *
     * @param characters The characters being displayed.
     *
     * @see #CHARACTERS_PROPERTY_NAME
     * @see #getCharacters()
     */
    public void setCharacters(final char[] characters) {
        // The change check uses reference identity, so passing the same array after changing its
        // contents fires nothing and keeps the old layout. A new array with equal contents still
        // clears the selection.
        if (characters != this.characters) {
            final char[] oldCharacters = this.characters;

            this.characters = characters;

            invalidateCells();
            updateTableSize();
            // The selection is cleared after the table size is updated, so the -1 index is applied
            // against the new row and column counts.
            clearSelectedIndex();
            invalidate();
            revalidate();
            repaint();

            firePropertyChange(CHARACTERS_PROPERTY_NAME, oldCharacters, characters);
        }
    }

    /**
     * Returns the characters being displayed.
     *
     * @return The characters being displayed.
     *
     * @see #setCharacters(char[])
     */
    public char[] getCharacters() {
        return this.characters;
    }

    /**
     * Returns the character at the given index.
     *
     * @param index The character index to get.
     *
     * @return The character at the given index or <code>\0</code> when the given character index
     * does not point to a character inside the {@link #getCharacters()} table.
     *
     * @see #isValidCharIndex(int)
     * @see #getCharacters()
     */
    public char getCharacter(final int index) {
        return isValidCharIndex(index) ? this.characters[index] : 0;
    }

    /**
     * Returns the first index where the given character can be found
     *
     * @param character The character to search for.
     *
     * @return The index of this character or <code>-1</code> if it is not found.
     */
    public int getCharacterIndex(final char character) {
        int index = -1;

        if (this.characters != null) {
            final int charCount = this.characters.length;

            for (int i = 0; i < charCount; i++) {
                if (this.characters[i] == character) {
                    index = i;
                    break;
                }

            }
        }

        return index;
    }

    /**
     * Returns wether the given character index points to a character inside the {@link #getCharacters()} table.
     *
     * @param index The character index to check.
     *
     * @return <code>true</code> if the given character index points to a character inside the {@link #getCharacters()} table;<br>
     * <code>false</code> else.
     *
     * @see #getCharacters()
     */
    public boolean isValidCharIndex(final int index) {
        return (this.characters != null) && (index >= 0) && (index < this.characters.length);
    }

    /**
     * Selects the character at the given (0-based) index.<br>
     * <br>If the given character index is not selectable it wil not be set.
     * <br>Wether the given index will be scrolled to the visible window depends on the given <code>scroll</code> flag.
     *
     * @param index  The character index to select.
     * @param scroll Wether to scroll the component so that the character at the given index
     * is visible.
     *
     * @see #isValidCharIndex(int)
     * @see #getCharacter(int)
     * @see #canDisplayCharacter(char)
     * @see #getCharacters()
     * @see #SELECTED_INDEX_PROPERTY_NAME
     */
    public void setSelectedIndex(final int index, final boolean scroll) {
        setSelectedIndex(index, true, scroll);
    }

    /**
     * Selects the character at the given (0-based) index.<br>
     * <br>If the given character index is not selectable it wil not be set.
     * <br>Wether the given index will be scrolled to the visible window depends on the given <code>scroll</code> flag.
     * <br>Wether the {@link #magicIndex} should be set repeat movements depends on the given <code>saveMagic</code> flag.
     *
     * @param index     The character index to select.
     * @param saveMagic Wether the new selected Index should be stored inside the {@link #magicIndex}.
     * @param scroll    Wether to scroll the component so that the character at the given index
     * is visible.
     *
     * @see #setSelectedIndex(int, boolean)
     * @see #isValidCharIndex(int)
     * @see #getCharacter(int)
     * @see #canDisplayCharacter(char)
     * @see #getCharacters()
     * @see #SELECTED_INDEX_PROPERTY_NAME
     * @see #magicIndex
     */
    void setSelectedIndex(final int index, final boolean saveMagic, final boolean scroll) {
        // An unchanged index fires no event and no scroll. An index that is not selectable is
        // ignored silently, so the old selection stays.
        if (index != this.selectedIndex) {
            if (isSelectableIndex(index)) {
                final int oldIndex = this.selectedIndex;

                this.selectedIndex = index;

                if (saveMagic) {
                    this.magicIndex = index;
                }

                repaint();

                // The event is fired after repaint is requested and before scrolling, so listeners
                // see the new index while the view may not have moved yet.
                firePropertyChange(SELECTED_INDEX_PROPERTY_NAME, oldIndex, index);

                if (scroll) {
                    scrollToViewport();
                }
            }
        }
    }

    /**
     * Selects the first character matching the given one.<br>
     * <br>If the given character is not selectable it wil not be set.
     * <br>Wether the given character index will be scrolled to the visible window depends on the given <code>scroll</code> flag.
     * <br>Keeps its internal magic index up to date like the user had selected it.
     *
     * @param character The character to select.
     * @param scroll    Wether to scroll the component so that the character at the given index
     * is visible.
     */
    public void setSelectedChar(final char character, final boolean scroll) {
        final int index = getCharacterIndex(character);
        if (index != -1) {
            setSelectedIndex(index, scroll);
        }
    }

    /**
     * Returns wether the character at the given index is selectable.<br>
     *
     * @param index the character index of which to check
     *
     * @return <code>true</code> if the character at the given index is selectable.<br>
     * <code>false</code> else.
     *
     * @see #isValidCharIndex(int)
     * @see #getCharacter(int)
     * @see #canDisplayCharacter(char)
     * @see #getCharacters()
     */
    private boolean isSelectableIndex(final int index) {
        boolean selectable;

        if (this.characters != null) {
            // Index -1 is always accepted so the selection can be cleared, even when no characters
            // are set.
            selectable = (index == -1) || canDisplayCharacter(getCharacter(index));
        }
        else {
            selectable = (index == -1);
        }

        return selectable;
    }

    /**
     * Returns the character index which represents the selected character.
     *
     * @return The character index which represents the selected character.
     *
     * @see #setSelectedIndex(int, boolean)
     */
    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Deselects any characters.
     *
     * @see #setSelectedIndex(int, boolean)
     */
    public void clearSelectedIndex() {
        setSelectedIndex(-1, false);
    }

    /**
     * Returns the character which represents the selected character.
     *
     * @return The character which represents the selected character.
     *
     * @see #getSelectedIndex()
     * @see #getCharacter(int)
     */
    public char getSelectedChar() {
        return getCharacter(getSelectedIndex());
    }

    /**
     * Returns the string which represents the selected character.
     *
     * @return The string which represents the selected character.
     *
     * @see #getSelectedIndex()
     */
    public String getSelectedString() {
        final char character = getSelectedChar();
        // Character 0 stands for no selection, so an empty string is returned instead of a string
        // with a NUL character.
        return (character != 0) ? "" + character : "";
    }

    /**
     * Returns an absolute {@link Point} representing the center of the selected character or <code>null</code>.
     *
     * @return An absolute {@link Point} representing the center of the selected character or <code>null</code>.
     */
    final Point getSelectedCharPosition() {
        // Get the current position
        Point position = null;
        Rectangle cellRect = getCellRect(getSelectedIndex());
        if (cellRect != null) {
            position = new Point(cellRect.x + (cellRect.width / 2), cellRect.y + (cellRect.height / 2));
        }
        return position;
    }

    /**
     * Scrolls the view so that the character (0-based) index is inside the viewport.
     *
     * @see #getSelectedIndex()
     * @see #getCellRect(int)
     */
    public void scrollToViewport() {
        final Rectangle rect = getCellRect(getSelectedIndex());

        if (rect != null) {
            scrollRectToVisible(rect);
        }
    }

    /**
     * Returns an table index for the given column and row.
     *
     * @param row    The row to get the character index for.
     * @param column The column to get the character index for.
     *
     * @return An table index for the given column and row or <code>-1</code>
     * if either column or row does not exist or the index does not exist.
     *
     * @see #isValidCharIndex(int)
     */
    public int getCharIndex(final int row, final int column) {
        int index;

        if ((row >= 0) && (row < this.rows) && (column >= 0) && (column < this.columns)) {
            // Row-major order: index = row * columns + column; e.g. row 2, column 3 with 16
            // columns gives 35. Cells past the end of a short last row return -1.
            index = row * this.columns + column;

            if (!isValidCharIndex(index)) {
                index = -1;
            }
        }
        else {
            index = -1;
        }

        return index;
    }

    /**
     * Returns the character index for the cell at the given (positive absolute) coordinates.
     *
     * @param x The absolute x coordinate inside this component to get the cell index for.
     * @param y The absolute y coordinate inside this component to get the cell index for.
     *
     * @return The character index for the cell at the given (positive absolute) coordinates.
     */
    public int getCharIndexAt(final int x, final int y) {
        // Add half gridSize and reuse division by (charSize + gridSize) to realize round
        final int column = (x + (this.gridSize / 2)) / (this.cellSize + this.gridSize);
        final int row = (y + (this.gridSize / 2)) / (this.cellSize + this.gridSize);
        return getCharIndex(row, column);
    }

    /**
     * Returns a row index for the given table index.
     *
     * @param index The table index to get the row index for.
     *
     * @return A row index for the given table index or <code>-1</code> if index is invalid.
     *
     * @see #isValidCharIndex(int)
     */
    public int getRowForIndex(final int index) {
        int row = -1;
        if (isValidCharIndex(index)) {
            row = index / this.columns;
        }
        return row;
    }

    /**
     * Returns a column index for the given table index.
     *
     * @param index The table index to get the column index for.
     *
     * @return A column index for the given table index or <code>-1</code> if index is invalid.
     *
     * @see #isValidCharIndex(int)
     */
    public int getColumnForIndex(final int index) {
        int column = -1;
        if (isValidCharIndex(index)) {
            column = index % this.columns;
        }
        return column;
    }

    /**
     * Returns the cell bounds for the table index
     *
     * @param index The table index to get the cell bounds for.
     *
     * @return The cell bounds.
     *
     * @see #getCellRect(int, int)
     * @see #getRowForIndex(int)
     * @see #getColumnForIndex(int)
     */
    final Rectangle getCellRect(final int index) {
        // An invalid index gives row and column -1, so this returns null; callers test for null
        // before using the rectangle.
        return getCellRect(getRowForIndex(index), getColumnForIndex(index));
    }

    /**
     * Returns the cell bounds for the given row/column.
     *
     * @param row    The row index inside the table to get the bounds for.
     * @param column The column index inside the table to get the bounds for.
     *
     * @return The cell bounds.
     */
    final Rectangle getCellRect(final int row, final int column) {
        return ((row >= 0) && (row < this.rows) && (column >= 0) && (column < this.columns))
                ? new Rectangle(column * (this.cellSize + this.gridSize), row * (this.cellSize + this.gridSize), this.cellSize, this.cellSize)
                : null;
    }

    /**
     * Returns the first selectable character index or -1.
     *
     * @return The first selectable character index or -1.
     */
    public int getFirstSelectableIndex() {
        int firstSelectableIndex = -1;

        if ((this.characters != null) && (this.usedFont != null)) {
            final int charCount = this.characters.length;

            for (int i = 0; i < charCount; i++) {
                if (canDisplayCharacter(this.characters[i])) {
                    firstSelectableIndex = i;
                    break;
                }
            }
        }

        return firstSelectableIndex;
    }

    /**
     * Returns the last selectable character index or -1.
     *
     * @return The last selectable character index or -1.
     */
    public int getLastSelectableIndex() {
        int lastSelectableIndex = -1;

        if ((this.characters != null) && (this.usedFont != null)) {
            for (int i = this.characters.length - 1; i >= 0; i--) {
                if (canDisplayCharacter(this.characters[i])) {
                    lastSelectableIndex = i;
                    break;
                }
            }
        }

        return lastSelectableIndex;
    }

    /**
     * Delivers the nearest horizontal index which can be displayed.
     *
     * @param index     The character index to start search from.
     * @param toTheLeft Wether to search to the left of the given character index.
     *
     * @return The next character index which can be displayed or <code>-1</code>.
     *
     * @see #getNearestVerticalIndex(int, boolean, boolean)
     */
    int getNearestHorizontalIndex(final int index, final boolean toTheLeft) {
        int selectableIndex = -1;

        if (isValidCharIndex(index)) {
            // Get the current position
            int row = getRowForIndex(index);
            int col = getColumnForIndex(index);

            // Search left
            if (toTheLeft) {
                for (int column = col - 1; column >= 0; column--) {
                    final int searchIndex = getCharIndex(row, column);
                    if (canDisplayCharacter(getCharacter(searchIndex))) {
                        selectableIndex = searchIndex;
                        break;
                    }

                }
            }
            else {
                // Search right
                for (int column = col + 1; column < this.columns; column++) {
                    final int searchIndex = getCharIndex(row, column);
                    if (canDisplayCharacter(getCharacter(searchIndex))) {
                        selectableIndex = searchIndex;
                        break;
                    }

                }
            }
        }

        return selectableIndex;
    }

    /**
     * Delivers the nearest vertical index which can be displayed.
     *
     * @param index  The character index to start search from.
     * @param above  The flag to tell wether to search over or below
     *               the given character index.
     * @param toEdge The flag to tell wether to search from the far edge of the table
     *               towards the row of the given character index.
     *
     * @return The next character index which can be displayed or <code>-1</code>.
     *
     * @see #getNearestHorizontalIndex(int, boolean)
     * @see #getNearestIndexOfRow(int, int)
     */
    int getNearestVerticalIndex(final int index, final boolean above, final boolean toEdge) {
        int selectableIndex = -1;

        if (isValidCharIndex(index)) {
            // Get the current position
            int row = getRowForIndex(index);
            // The column comes from magicIndex, not from the current index, so repeated up and
            // down moves through short rows return to the column where vertical movement began.
            // Horizontal moves and clicks reset magicIndex; vertical moves pass saveMagic = false
            // so it stays. If magicIndex is -1, col is -1, getCharIndex returns -1 for the target
            // and only the rightward search can find a cell.
            int col = getColumnForIndex(this.magicIndex);
            int start, end, inc;

            // Search over
            if (above) {
                // With toEdge the search runs from the top row down towards the current row,
                // excluding it, so the first hit is the selectable cell farthest from the current
                // row.
                start = toEdge ? 0 : (row - 1);
                end = toEdge ? row : -1;
                inc = toEdge ? 1 : -1;

                // Search over or from the top edge
                for (int searchRow = start; searchRow != end; searchRow += inc) {
                    final int searchIndex = getNearestIndexOfRow(searchRow, col);
                    if (searchIndex != -1) {
                        selectableIndex = searchIndex;
                        break;
                    }

                }
            }
            else {
                // Search below
                start = toEdge ? (this.rows - 1) : (row + 1);
                end = toEdge ? row : this.rows;
                inc = toEdge ? -1 : 1;
                // Search below or from the bottom edge
                for (int searchRow = start; searchRow != end; searchRow += inc) {
                    final int searchIndex = getNearestIndexOfRow(searchRow, col);
                    if (searchIndex != -1) {
                        selectableIndex = searchIndex;
                        break;
                    }

                }
            }
        }

        return selectableIndex;

    }

    /**
     * Returns the nearest character/glyph index to the given data character index.
     * <br>Subclasses may map the given index to a proper index
     * for display according to their own model.
     *
     * @param dataIndex The index of the character to return the display index for.
     *
     * @return The index of the character to be displayed.
     */
    int getNearestIndex(final int dataIndex) {
        return dataIndex;
    }

    /**
     * Returns the nearest selectable index in the target row by searching
     * to the left and to the right of the given column; on equal distance
     * the left one wins.
     *
     * @param row The row of which to fetch the nearest char index.
     * @param col The column of which to fetch the nearest char index.
     *
     * @return The nearest char index in the given row or <code>-1</code>.
     *
     * @see #getCharIndex(int, int)
     */
    int getNearestIndexOfRow(final int row, final int col) {
        final int selectableIndex; // The selectable index of the given row.

        // Try to get the target index.
        final int targetIndex = getCharIndex(row, col);

        // We found the desired index.
        if (canDisplayCharacter(getCharacter(targetIndex))) {
            selectableIndex = targetIndex;
        }
        else {
            int leftIndex = -1;
            int rightIndex = -1;

            // Search left
            for (int column = col - 1; column >= 0; column--) {
                final int searchIndex = getCharIndex(row, column);

                if (canDisplayCharacter(getCharacter(searchIndex))) {
                    leftIndex = searchIndex;
                    break;
                }
            }

            // Search right
            for (int column = col + 1; column < this.columns; column++) {
                final int searchIndex = getCharIndex(row, column);

                if (canDisplayCharacter(getCharacter(searchIndex))) {
                    rightIndex = searchIndex;
                    break;
                }
            }

            if ((leftIndex == -1) && (rightIndex == -1)) {
                selectableIndex = -1;
            }
            else if (leftIndex == -1) {
                selectableIndex = rightIndex; // Right index found
            }
            else if (rightIndex == -1) {
                selectableIndex = leftIndex; // Left index found
            }
            else {
                // On equal distance the left index wins because of the <= comparison; e.g. target
                // 5 with candidates 3 and 7 selects 3.
                selectableIndex =
                        ((targetIndex - leftIndex) <= (rightIndex - targetIndex))
                                ? leftIndex
                                : rightIndex;
            }
        }

        return selectableIndex;
    }

    //////////// AutoscrollSupport

    public void setAutoscrolls(boolean autoscrolls) {
        this.autoscrollSupport.setAutoscrolls(autoscrolls);
    }

    public boolean getAutoscrolls() {
        return this.autoscrollSupport.getAutoscrolls();
    }

    /**
     * Notification from the <code>UIManager</code> that the L&F has changed.
     * Replaces the current UI object with the latest version from the
     * UIManager.
     *
     * @see JComponent#updateUI
     */
    public void updateUI() {
        super.updateUI();
        updateColors();
    }

    //////////// Layout

    /**
     * Update all defined colors from current <code>UIManager</code>.
     */
    private void updateColors() {
        setBackground(UIManager.getColor("List.background"));
        setForeground(UIManager.getColor("List.foreground"));

        this.selectionForeground = UIManager.getColor("List.selectionForeground");
        this.selectionBackground = UIManager.getColor("List.selectionBackground");

        this.gridColor = Painter.getPainter().getGrayColor(getForeground(), 85);
        this.focusBorder = UIManager.getBorder("List.focusCellHighlightBorder");
    }

    /**
     * Returns the preferred size of this Component.<br>
     * <br>The size is determined by the current {@link #getColumns() columns} and
     * {@link #getRows() rows} count, at least one cell, and at least the size of the viewport.
     *
     * @return The preferred size of this component.
     *
     * @see #getColumns()
     * @see #getRows()
     */
    public Dimension getPreferredSize() {
        final Dimension minimumSize;

        if (isPreferredSizeSet()) {
            minimumSize = super.getPreferredSize();
        }
        else {
            final Dimension ps = new Dimension();
            final int cols = Math.max(1, this.columns);
            final int rows = Math.max(1, this.rows);

            // Here n cells need n - 1 gaps; e.g. 16 columns of 32 with grid 1 gives 512 + 15 = 527
            // pixels.
            ps.width = this.cellSize * cols + (cols - 1) * this.gridSize;
            ps.height = this.cellSize * rows + (rows - 1) * this.gridSize;

            // Fill at least the viewport if this component is shown in one
            final JViewport port = getViewport();

            // Growing to the viewport size lets the component fill the whole viewport, so
            // background and grid cover it completely.
            if (port != null) {
                ps.width = Math.max(port.getWidth(), ps.width);
                ps.height = Math.max(port.getHeight(), ps.height);
            }

            minimumSize = ps;
        }

        return minimumSize;
    }

    /**
     * Paints the component using the current {@link #getForeground() color} and {@link #getFont() font}.
     */
    public void paintComponent(final Graphics g) {
        // The layout is built here, on demand, so a series of property changes costs only one
        // layout pass.
        layoutCells();

        final Graphics2D g2d = (Graphics2D) g;
        Color oldGraphicsColor = g.getColor();

        // Draw Background
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());

        if (this.cellsLaidOut) {
            Rectangle clip = g.getClipBounds();

            if (clip == null) {
                clip = getVisibleRect();
            }

            Font oldGraphicsFont = g.getFont();
            g.setFont(this.usedFont);

            Object antiAliasingKeyValue = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, AWTToolkit.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

            Rectangle selRect = getCellRect(getSelectedIndex());
            if (selRect != null) {
                g.setColor(this.selectionBackground);
                g.fillRect(selRect.x, selRect.y, selRect.width, selRect.height);
            }

            // Draw grid
            g.setColor(this.gridColor);
            final int w = getWidth();
            final int h = getHeight();

            // Vertikal
            for (int x = this.cellSize; x < w; x += this.cellSize + this.gridSize) {
                // The rectangle passed here uses the end coordinate as a width, so the test covers
                // more than the grid line; this only means some lines outside the clip are filled.
                if (clip.intersects(x, 0d, x + this.gridSize - 1d, h - 1d)) {
                    g.fillRect(x, 0, this.gridSize, h);
                }
            }
            // Horizontal
            for (int y = this.cellSize; y < h; y += this.cellSize + this.gridSize) {
                if (clip.intersects(0d, y, w - 1d, y + this.gridSize - 1d)) {
                    g.fillRect(0, y, w, this.gridSize);
                }
            }

            // The foreground is set after the grid so the grid color does not leak into the text
            // painting.
            g2d.setColor(getForeground());
            this.stringListLayout.paint(g2d);

            // The focus border is painted last, so it is drawn over the character in the selected
            // cell.
            if ((selRect != null) && (this.focusBorder != null) && hasFocus()) {
                this.focusBorder.paintBorder(this, g2d, selRect.x, selRect.y, selRect.width, selRect.height);
            }

            // The font and antialiasing hint are restored because the Graphics object is shared
            // with later painting.
            g2d.setFont(oldGraphicsFont);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antiAliasingKeyValue);
        }

        g.setColor(oldGraphicsColor);
    }

    /**
     * Called by {@link PanelSizeListener} and {@link ViewportChangedListener} to notify a layout width change.
     *
     * @param width The new layout width.
     */
    void setLayoutWidth(final int width) {
        if (width != this.layoutWidth) {
            this.layoutWidth = width;

            if (this.cellSizeMode == CELL_SIZE_MODE_FIX_COLUMNS) {
                // In fix-columns mode the cell size is chosen so that cellSizeRefColumns cells
                // plus their grid gaps fill the width; e.g. width 527, grid 1, 16 ref columns
                // gives (528 / 16) - 1 = 32. setCellSize still clamps the result to 20..80.
                setCellSize(((this.layoutWidth + this.gridSize) / this.cellSizeRefColumns) - this.gridSize);
            }

            updateTableSize();
            scrollToViewport();
        }
    }

    /**
     * Updates the current columns and row count using the current {@link #layoutWidth},
     * {@link #cellSize}, {@link #gridSize} and the amount of {@link #characters}.
     */
    private void updateTableSize() {
        // At least one column has to be disaplyed
        final int newColumns = Math.max(1, (this.layoutWidth + this.gridSize) / (this.cellSize + this.gridSize));
        // Calculate new rows count
        final int newRows = (this.characters != null) ? (int) Math.ceil((float) this.characters.length / newColumns) : 0;

        // Fire event only if something has changed
        if ((newColumns != this.columns) || (newRows != this.rows)) {
            Dimension oldSize = new Dimension(this.columns, this.rows);
            Dimension newSize = new Dimension(newColumns, newRows);

            this.rows = newRows;
            this.columns = newColumns;

            invalidateCells();
            firePropertyChange("tableSize", oldSize, newSize);
        }
    }

    /**
     * Returns the amount of columns in the character table.
     *
     * @return The number of columns.
     */
    public int getColumns() {
        return this.columns;
    }

    /**
     * Returns the amount of rows in the character table.
     *
     * @return The number of rows.
     */
    public int getRows() {
        return this.rows;
    }

    /**
     * Returns the amount of columns and rows in the character table.
     *
     * @return The number of columns as width and the number of rows as height.
     */
    public Dimension getTableSize() {
        return new Dimension(this.columns, this.rows);
    }

    /**
     * Resets the current layout.
     *
     * @see #cellsLaidOut
     * @see #stringListLayout
     */
    private void invalidateCells() {
        // Nothing happens while the cells are not laid out. The layout is rebuilt lazily by
        // layoutCells on the next paint.
        if (cellsLaidOut) {
            this.cellsLaidOut = false;
            this.stringListLayout.clearAll();
            invalidate();
            revalidate();
            repaint();
        }
    }

    /**
     * Layouts the character cells.
     *
     * @see #cellsLaidOut
     * @see #stringListLayout
     */
    private void layoutCells() {
        // Layout is skipped while the font or the characters are null, so cellsLaidOut stays false
        // and paintComponent draws only the background.
        if (!this.cellsLaidOut && (this.usedFont != null) && (this.characters != null)) {
            this.stringListLayout.clearAll();
            this.stringListLayout.setFont(this.usedFont);

            final int charCount = this.characters.length;

            for (int i = 0; i < charCount; i++) {
                // This relies on every index below the array length having a rectangle, which
                // holds because rows is rounded up in updateTableSize. Characters the font cannot
                // show are appended as null, so they keep their position in the list and string
                // index i still equals character index i, which StringListLayoutExt uses to pick
                // the selection color.
                final Rectangle cellRect = getCellRect(i);
                final char character = getCharacter(i);
                this.stringListLayout.append(cellRect.x, cellRect.y, cellRect.width, cellRect.height, this.usedFont.canDisplay(character) ? "" + character : null, 1, 1);
            }

            this.cellsLaidOut = true;
        }
    }

    //////////// Scrollable

    /**
     * Propagates the given property change event.
     */
    final void firePropertyChange(PropertyChangeEvent evt) {
        // This forwards events from the autoscroll support so listeners of this panel see its
        // property changes too.
        firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
    }

    public boolean getScrollableTracksViewportWidth() {
        boolean tracksViewportWidth;

        final JViewport port = getViewport();

        if (port != null) {
            // The panel tracks the viewport width only while at least one cell fits; narrower
            // viewports make it keep its own width and scroll horizontally.
            tracksViewportWidth = (port.getWidth() >= this.cellSize);
        }
        else {
            tracksViewportWidth = false;
        }

        return tracksViewportWidth;
    }

    /**
     * @return Always <code>false</code>.
     */
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    public Dimension getPreferredScrollableViewportSize() {
        return new Dimension(
                this.cellSize * this.visibleColumnCount + (this.visibleColumnCount - 1) * this.gridSize,
                this.cellSize * this.visibleRowCount + (this.visibleRowCount - 1) * this.gridSize);
    }

    public int getScrollableBlockIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
        int blocks;

        if (orientation == SwingConstants.HORIZONTAL) {
            // The integer division already truncates before ceil, so this rounds the visible width
            // down to whole cells; e.g. width 100 with cell plus grid 33 gives 3 * 33 = 99.
            blocks = ((int) Math.ceil(visibleRect.width / (this.cellSize + this.gridSize))) * (this.cellSize + this.gridSize);
        }
        else if (orientation == SwingConstants.VERTICAL) {
            blocks = ((int) Math.ceil(visibleRect.height / (this.cellSize + this.gridSize))) * (this.cellSize + this.gridSize);
        }
        else {
            // Orientations other than horizontal or vertical scroll by one cell.
            blocks = this.cellSize + this.gridSize;
        }

        return blocks;
    }

    public int getScrollableUnitIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
        return this.cellSize + this.gridSize;
    }

    //////////// AutoscrollSupport

    public void setAutoscrollInsets(Insets insets) {
        this.autoscrollSupport.setAutoscrollInsets(insets);
    }

    public Insets getAutoscrollInsets() {
        return this.autoscrollSupport.getAutoscrollInsets();
    }

    public void autoscroll(final Point point) {
        this.autoscrollSupport.autoscroll(point);
    }

    //////////// Inner classes

    /**
     * Handles changes of the viewport property.
     */
    final class ViewportPropertyListener implements PropertyChangeListener {
        public void propertyChange(final PropertyChangeEvent evt) {
            try {
                // When a viewport was present its change listener is detached; otherwise the
                // component size listener is removed. Exactly one of the two listeners is meant to
                // be active at a time.
                if (JCharacterPanel.this.viewport != null) {
                    JCharacterPanel.this.viewport.removeChangeListener(JCharacterPanel.this.viewportChangedListener);
                    JCharacterPanel.this.viewportChangedListener = null;
                }
                else {
                    removeComponentListener(JCharacterPanel.this.panelSizeListener);
                    JCharacterPanel.this.panelSizeListener = null;
                }

                JCharacterPanel.this.viewport = getViewport();

                if (JCharacterPanel.this.viewport != null) {
                    JCharacterPanel.this.viewportChangedListener = new ViewportChangedListener();
                    JCharacterPanel.this.viewport.addChangeListener(JCharacterPanel.this.viewportChangedListener);
                }
                else {
                    // Outside a viewport the panel's own width drives the layout.
                    JCharacterPanel.this.panelSizeListener = new PanelSizeListener();
                    addComponentListener(JCharacterPanel.this.panelSizeListener);
                }
            }
            catch (Throwable tw) {
                getLog().throwable(tw);
            }
        }
    }

    /**
     * Listens to the size of this panel to layout the table if this panel is not shown in a viewport.
     */
    final class PanelSizeListener extends ComponentAdapter {
        /**
         * Invoked when this component is resized.
         */
        public void componentResized(ComponentEvent e) {
            try {
                // isInternalChange stays true while setLayoutWidth runs, so the setCellSize call
                // it may trigger does not recompute cellSizeRefColumns from the width it was
                // derived from. The finally block resets the flag even when an exception escapes
                // the logging.
                JCharacterPanel.this.isInternalChange = true;
                try {
                    setLayoutWidth(getWidth());
                }
                catch (Throwable tw) {
                    getLog().throwable(tw);
                }
            }
            finally {
                JCharacterPanel.this.isInternalChange = false;
            }
        }
    }

    /**
     * Listens to the size of the viewport to layout the table.
     */
    final class ViewportChangedListener implements ChangeListener {
        public void stateChanged(final ChangeEvent e) {
            try {
                JCharacterPanel.this.isInternalChange = true;
                try {
                    setLayoutWidth(JCharacterPanel.this.viewport.getWidth());
                }
                catch (Throwable tw) {
                    getLog().throwable(tw);
                }
            }
            finally {
                JCharacterPanel.this.isInternalChange = false;
            }
        }
    }

    /**
     * Reacts on key events to scroll through the table.
     */
    final class PanelKeyListener extends KeyAdapter {
        @Override
        public void keyPressed(final KeyEvent evt) {
            try {
                // Events already consumed by another listener are left alone. Each handled key is
                // consumed before acting, so later listeners skip it.
                if (!evt.isConsumed()) {
                    int nextIndex;

                    switch (evt.getKeyCode()) {
                        // Enter/fire action event
                        case KeyEvent.VK_ENTER: {
                            evt.consume();
                            if (actionListenerSupport != null) {
                                // The key listener itself is passed as the event source, not the
                                // panel.
                                actionListenerSupport.fireActionEvent(this);
                            }
                            break;
                        }
                        // Page up
                        case KeyEvent.VK_PAGE_UP: {
                            evt.consume();
                            pageScroller.scroll(true);
                            break;
                        }
                        // Page down
                        case KeyEvent.VK_PAGE_DOWN: {
                            evt.consume();
                            pageScroller.scroll(false);
                            break;
                        }
                        // Right
                        case KeyEvent.VK_RIGHT: {
                            evt.consume();
                            nextIndex = getNearestHorizontalIndex(getSelectedIndex(), false);
                            if (nextIndex != -1) {
                                // Horizontal moves pass saveMagic = true through the public
                                // overload, so magicIndex takes on the new column.
                                setSelectedIndex(nextIndex, true);
                            }
                            break;
                        }
                        // Left
                        case KeyEvent.VK_LEFT: {
                            evt.consume();
                            nextIndex = getNearestHorizontalIndex(getSelectedIndex(), true);
                            if (nextIndex != -1) {
                                setSelectedIndex(nextIndex, true);
                            }
                            break;
                        }
                        // Down
                        case KeyEvent.VK_DOWN: {
                            evt.consume();
                            nextIndex = getNearestVerticalIndex(getSelectedIndex(), false, false);
                            if (nextIndex != -1) {
                                // Vertical moves keep magicIndex unchanged so the original column
                                // is remembered across rows of different length.
                                setSelectedIndex(nextIndex, false, true);
                            }
                            break;
                        }
                        // Up
                        case KeyEvent.VK_UP: {
                            evt.consume();
                            nextIndex = getNearestVerticalIndex(getSelectedIndex(), true, false);
                            if (nextIndex != -1) {
                                setSelectedIndex(nextIndex, false, true);
                            }
                            break;
                        }
                    }
                }
            }
            catch (Throwable tw) {
                getLog().throwable(tw);
            }
        }
    }

    /**
     * Reacts on mouse events.
     */
    final class PanelMouseListener extends MouseAdapter {
        @Override
        public void mousePressed(final MouseEvent evt) {
            try {
                if (!evt.isConsumed() && (evt.getButton() == MouseEvent.BUTTON1)) {
                    // Focus is requested before selection so the focus border appears on the newly
                    // selected cell.
                    requestFocusInWindow(); // Make sure we have the keyboard focus

                    int index = getCharIndexAt(evt.getX(), evt.getY());
                    // An index inside the table was pressed
                    if (index != -1) {
                        setSelectedIndex(index, true);

                        // A second click consumes the event and fires the action; the first click
                        // of the pair has already selected the cell.
                        if (evt.getClickCount() >= 2) {
                            evt.consume();
                            if (actionListenerSupport != null) {
                                actionListenerSupport.fireActionEvent(this);
                            }
                        }
                    }
                }
            }
            catch (Throwable tw) {
                getLog().throwable(tw);
            }
        }
    }

    /**
     * Reacts on mouse events.
     */
    final class PanelMouseMotionListener extends MouseMotionAdapter {
        @Override
        public void mouseDragged(final MouseEvent evt) {
            try {
                if (!evt.isConsumed() && ((evt.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0)) {
                    int index = getCharIndexAt(evt.getX(), evt.getY());
                    // An index inside the table was dragged over
                    if (index != -1) {
                        // Dragging selects without scrolling, so the view does not jump under the
                        // pointer; autoscroll handles the edges.
                        setSelectedIndex(index, false);
                    }
                }
            }
            catch (Throwable tw) {
                tw.printStackTrace();
            }
        }
    }

    /**
     * Reacts on mouse wheel events.
     */
    final class PanelMouseWheelListener implements MouseWheelListener {
        public void mouseWheelMoved(final MouseWheelEvent evt) {
            try {
                scrollByMouseWheelEvent(evt, true);
            }
            catch (Throwable tw) {
                tw.printStackTrace();
            }
        }
    }

    /**
     * Implements a focus listener to repaint when the focus changes.
     */
    final class PanelFocusListener implements FocusListener {
        public void focusGained(final FocusEvent evt) {
            repaint();
        }

        public void focusLost(final FocusEvent evt) {
            repaint();
        }
    }

    /**
     * Delegates property changed events.
     */
    final class PropertyDelegator implements PropertyChangeListener {
        public void propertyChange(final PropertyChangeEvent evt) {
            firePropertyChange(evt);
        }
    }

    final class StringListLayoutExt extends StringListLayout {
        /**
         * The actual foregrund color to be used.<br>The selected character uses the selection foreground.
         *
         * @param stringIndex        The index of the string which will be painted.
         * @param defaultForeground  The defaulht foreground color.
         *
         * @return The foreground color to be used.
         */
        protected Color getActualForeground(int stringIndex, Color defaultForeground) {
            // String indexes match character indexes because layoutCells appends one entry per
            // character in order.
            return (stringIndex == JCharacterPanel.this.selectedIndex) ? JCharacterPanel.this.selectionForeground : defaultForeground;
        }
    }

    /**
     * A class which acts as a PageScrollerListener to the {@link JCharacterPanel#pageScroller}.
     */
    final class PanelPageScrollerListener implements PageScrollerListener {
        /**
         * The flag to tell wether the position of the selected character has been saved.
         */
        private boolean scrollActive;

        /**
         * The saved x position of the selected character's center.
         *
         * @see #scrollingStart(PageScrollerStartEvent)
         * @see #scrollingEnd()
         */
        private float savedX;

        /**
         * The saved offset between the selected character's center and the top of the view.
         *
         * @see #scrollingStart(PageScrollerStartEvent)
         * @see #scrollingEnd()
         */
        private int savedYOffset;

        /**
         * Moves the selection into the visible window if the selected character lies outside of it.
         *
         * @param event The page scroller event.
         */
        public void sessionStart(final PageScrollerStartEvent event) {
            // Nothing happens without a viewport or a current selection; getSelectedCharPosition
            // returns null with no selection.
            final JViewport port = getViewport();
            final Point referencePoint = getSelectedCharPosition();
            if (!this.scrollActive && (port != null) && (referencePoint != null)) {
                final Rectangle viewRect = port.getViewRect();

                // If the selected character is not visible, select a character
                // near the edge of the visible window it lies beyond
                int visibility = viewRect.outcode(referencePoint.x, referencePoint.y);

                // A nonzero outcode means the selected cell center lies outside the view, and the
                // flags say which sides.
                if (visibility != 0) {
                    float fractionX = getEdgeFraction((visibility & Rectangle.OUT_LEFT) != 0, (visibility & Rectangle.OUT_RIGHT) != 0);
                    float fractionY = getEdgeFraction((visibility & Rectangle.OUT_TOP) != 0, (visibility & Rectangle.OUT_BOTTOM) != 0);

                    // The new selection is taken a sixth of the way in from the side where the old
                    // one lies beyond the view, or the middle on an axis where it lies inside.
                    int indexX = (int) Math.floor(viewRect.getX() + (viewRect.getWidth() * fractionX));
                    int indexY = (int) Math.floor(viewRect.getY() + (viewRect.getHeight() * fractionY));

                    int index = getCharIndexAt(indexX, indexY);
                    if (index != -1) {
                        setSelectedIndex(index, false);
                    }
                }
            }
        }

        /**
         * Notifies that the page scroller session has ended and resets the saved position.
         */
        public void sessionEnd() {
            if (this.scrollActive) {
                this.scrollActive = false;
                this.savedX = 0f;
                this.savedYOffset = 0;
            }
        }

        /**
         * Saves the position of the selected character relative to the view if it is visible.
         *
         * @param event The page scroller event.
         */
        public void scrollingStart(final PageScrollerStartEvent event) {
            final JViewport port = getViewport();
            final Point referencePoint = getSelectedCharPosition();
            if (!this.scrollActive && (port != null) && (referencePoint != null)) {
                final Rectangle viewRect = port.getViewRect();
                final Point viewPos = port.getViewPosition();

                // The position is saved only when the selected center is visible; otherwise
                // scrollActive stays false and scrollingEnd changes nothing.
                if (viewRect.contains(referencePoint)) {
                    // Remember the x position of the center of the selected cell
                    this.savedX = (float) getPoint(referencePoint).x;

                    // Remember the offset between the center of the cell to the top of the view
                    this.savedYOffset = referencePoint.y - viewPos.y;

                    this.scrollActive = true;
                }
            }
        }

        /**
         * Selects the character at the saved position relative to the new view position.
         */
        public void scrollingEnd() {
            if (this.scrollActive) {
                final JViewport port = getViewport();

                if (port != null) {
                    // Prepare the X center
                    final Point centerPoint = getPoint(new Point2D.Double(this.savedX, 0d));

                    // Prepare the Y position added by the offset to the center of the selected cell
                    final Point currentViewPos = port.getViewPosition();
                    final int viewY = currentViewPos.y + this.savedYOffset;

                    // getCharIndexAt returns -1 for a point outside the table; getNearestIndex
                    // passes -1 through unchanged here, so nothing is selected.
                    final int index = getNearestIndex(getCharIndexAt(centerPoint.x, viewY));
                    if (index != -1) {
                        setSelectedIndex(index, false);
                    }
                }
            }
        }

        /**
         * This method will be invoked when the end or begin of a sequence of blocks has been reached.<br>
         * Selects the nearest character searched from the edge given by <code>event.isUp()</code>.
         *
         * @param event The page scroller event.
         */
        public void endReached(final PageScrollerStartEvent event) {
            // toEdge is true, so the search starts at the far edge in the scroll direction and the
            // selection jumps to the outermost reachable row.
            final int index = getNearestVerticalIndex(getSelectedIndex(), event.isUp(), true);
            if (index != -1) {
                // Set index without updating the magicIndex
                setSelectedIndex(index, false, false);
            }
        }

        /**
         * Returns the edge fraction according to the given parameters.
         *
         * @param before The flag to tell if a fraction for the left or top edge should be returned.
         * @param after  The flag to tell if a fraction for the right or bottom edge should be returned.
         *
         * @return The edge fraction according to the given parameters.
         */
        private final float getEdgeFraction(boolean before, boolean after) {
            // The values are 1/6, 5/6 and 1/2 of the visible extent, so the chosen point stays
            // inside the view and away from the edge cells.
            return before ? 0.16666667F : (after ? 0.8333334F : 0.5F);
        }
    }
}
