/*
 * Lays out and paints a replaced element with fixed intrinsic dimensions, by default a 16 by 16
 * box drawn as a two-tone frame. Subclasses override the intrinsic size and the doLayout,
 * doUpdateStyle, doComputeAbsolute and paintContent hooks, which the final or overriding wrappers
 * call with their exceptions caught. measureChildren takes the width from the CSS width, or from
 * the CSS height and the intrinsic ratio, or from the intrinsic width. paint clips and translates
 * to the rectangle picked by getOrigin and scales intrinsic units to the box size before
 * paintContent runs, then notifies the view root's paint listeners.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.util.ListenerList;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.w3c.dom.Element;

public class PlaceholderFormatter extends BoxFormatter
{
    /**
     * Values returned by getOrigin; they choose whether getOriginRectangle, and so the clip and
     * translation in paint, use the content, padding or border rectangle of the view.
     */
    public static final int ORIGIN_CONTENT = 0;
    public static final int ORIGIN_PADDING = 1;
    public static final int ORIGIN_BORDER = 2;

    /**
     * Text color read from the computed "color" property in updateListItemMarker; it stays null
     * until that has run, and getColor returns it only when the view root has no override color.
     */
    private Color colorValue = null;
   /**
     *
     * @param style the style of the formatted box
     */
    public PlaceholderFormatter( ComputedStyle style )
    {
        super( style );
    }

    /**
     * Returns the intrinsic height converted to core pixels and rounded up
     */
    final int getIntrinsicHeightInCore()
    {
        // For example a converted value of 16.2 becomes 17, so the result is not smaller than the
        // converted size.
        return ( int ) Math.ceil( view.viewRoot.getCorePixel( getIntrinsicHeight() ) );
    }

    /**
     * Returns the intrinsic width converted to core pixels and rounded up
     */
    final int getIntrinsicWidthInCore()
    {
        return ( ( int ) Math.ceil( view.viewRoot.getCorePixel( getIntrinsicWidth() ) ) );
    }

    /**
     * Determines whether the replaced element has an intrinsic height or not. The default implementation
     * returns true, always.
     *
     * @return boolean
     */
    public boolean hasIntrinsicHeight()
    {
        return true;
    }

    /**
     * Determines whether the replaced element has an intrinsic width or not. The default implementation
     * returns true, always.
     *
     * @return boolean
     */
    public boolean hasIntrinsicWidth()
    {
        return true;
    }

    /**
     * Determines whether the replaced element has an intrinsic ratio or not.
     *
     * @return boolean
     */
    public boolean hasIntrinsicRatio()
    {
        // With the defaults both are true, so a ratio exists; a subclass that reports no intrinsic
        // width or no intrinsic height has no ratio.
        return hasIntrinsicWidth() && hasIntrinsicHeight();
    }

    /**
     * Returns the coordinate origin.
     *
     * @return int
     */
    public int getOrigin()
    {
        return ORIGIN_CONTENT;
    }

    /**
     * Returns whether to skip clipping. The default implementation returns false, always. Subclasses should
     * overwrite this method to return true if clipping should not be done while a layout element is painted.
     *
     * @return boolean
     */
    protected boolean isClippingSkipped()
    {
        return false;
    }

    /**
     * Returns the intrinsic height. The default value
     * is 16. Subclasses should overwrite this method to return correct or useful values.
     *
     * @return int
     */
    public int getIntrinsicHeight()
    {
        return 16;
    }

    /**
     * Returns the intrinsic width. The default value
     * is 16. Subclasses should overwrite this method to return correct or useful values.
     *
     * @return int
     */
    public int getIntrinsicWidth()
    {
        return 16;
    }

    /**
     * Takes the intrinsic ratio from the getIntrinsicWidth() and getIntrinsicHeight() method calls.
     *
     * @return float
     */
    public float getIntrinsicRatio()
    {
        // A zero height is replaced by infinity, so the division gives 0 instead of infinity or
        // NaN; the default 16 by 16 gives 1.0, and 32 by 16 gives 2.0.
        float h = getIntrinsicHeight();

        if ( h == 0.0f )
        {
            h = Float.POSITIVE_INFINITY;
        }

        return ( getIntrinsicWidth() / h );
    }

    /**
     * Returns the background color of the view.
     *
     * @return Color
     */
    public Color getBackgroundColor()
    {
        return view.backgroundColor;
    }

    /**
     * Return the font scaled to CSS pixels.
     *
     * @return Font
     */
    public Font getCSSFont()
    {
        final Font a_font = getFont();

        return a_font.deriveFont( getView().getViewRoot().getCssPixel( a_font.getSize2D() ) );
    }

    public Color getColor()
    {
        // A non-null override color from the view root wins over the element's own color.
        final Color overrideColor = view.viewRoot.getOverrideColor();

        return overrideColor != null ? overrideColor : colorValue;
    }


    public final String getPropertyValue( String propertyName )
    {
        NonOMProperty property = ( NonOMProperty ) getComputedStyle().getPropertyDeclarationSimple( propertyName );

        return property != null ? property.getValue().getStringValue() : "";
    }

    public final ComputedCSSStyleDeclaration getComputedStyle()
    {
        return view.getComputedStyle();
    }

    public final Element getDOMElement()
    {
        return ( Element ) view.getNode();
    }

    /**
     * layout calls this with the container size and discards any exception it throws; the base
     * does nothing.
     */
    public void doLayout( int containerWidth, int containerHeight )
    {
    }

    /**
     * Both restyle and relayout only ask the view to revalidate; the level passed is the only
     * difference between them.
     */
    public void restyle()
    {
        view.revalidate( NEED_STYLE );
    }

    public void relayout()
    {
        view.revalidate( NEED_LAYOUT );
    }

    public void setHeight( int h )
    {
        // Writes the content bounds directly, converting to core pixels and rounding up, so a
        // converted 20.1 stores 21.
        contentBounds.height = ( int ) Math.ceil( view.viewRoot.getCorePixel( h ) );
    }

    public void setWidth( int w )
    {
        contentBounds.width = ( int ) Math.ceil( view.viewRoot.getCorePixel( w ) );
    }

    public void repaint()
    {
        view.repaint();
    }

    public void doUpdateStyle()
    {
    }

    public void doComputeAbsolute()
    {
    }

    /**
     * Draws a one pixel frame of the given size: gray along the top and left, silver along the
     * bottom and right. The silver strokes come second, so they cover the top-right and
     * bottom-left corner pixels; for 16 by 16 the frame lies on rows and columns 0 and 15.
     */
    public static void paintPlaceholder( Graphics2D g, int width, int height, BoxView box )
    {
        g.setColor( box.getViewRoot().getBoxPainter().getColorTable().getColor( "gray" ) );
        g.fillRect( 0, 0, width, 1 );
        g.fillRect( 0, 0, 1, height );

        g.setColor( box.getViewRoot().getBoxPainter().getColorTable().getColor( "silver" ) );
        g.fillRect( 0, height - 1, width, 1 );
        g.fillRect( width - 1, 0, 1, height );
    }

    public void paintContent( Graphics2D g )
    {
        // Draws in intrinsic units; paint has already scaled the graphics so the intrinsic size
        // fills the box.
        paintPlaceholder( g, getIntrinsicWidth(), getIntrinsicHeight(), view );
    }

    /**
     * Calculate the width that will result if the given height was used for the View
     *
     * @param height a float.
     * @return an int.
     */
    public int calculateWidthFromHeight( float height )
    {
        // With a ratio of 2.0 a height of 50 gives a width of 100; a zero ratio gives 0.
        return Math.round( height * getIntrinsicRatio() );
    }

    /**
     * Calculate the height that will result if the given width was used for the View
     *
     * @param width a float.
     * @return an int.
     */
    public int calculateHeightFromWidth( float width )
    {
        // A zero ratio becomes infinity so the division gives 0 instead of infinity; with ratio
        // 2.0 a width of 100 gives a height of 50.
        float r = getIntrinsicRatio();
        if( r == 0f )
        {
            r = Float.POSITIVE_INFINITY;
        }
        return Math.round( width / r );
    }

    void measureChildren( int[] widths, int direction, int undefined )
    {
        int result = view.cssWidth.resolve( ( float ) direction );

        // For an auto width, a fixed height gives the width through the intrinsic ratio, and an
        // auto height falls back to the intrinsic width in core pixels; any other height keeps the
        // resolved value.
        if( view.cssWidth.isAuto() )
        {
            if( view.cssHeight.isFixed() )
            {
                result = calculateWidthFromHeight( view.cssHeight.value );
            }
            if( view.cssHeight.isAuto() )
            {
                result = getIntrinsicWidthInCore();
            }
        }
        // All three entries of widths get the same value, so the array needs room for at least
        // three.
        widths[ 0 ] = result;
        widths[ 1 ] = result;
        widths[ 2 ] = result;
    }

    final void updateListItemMarker()
    {
        super.updateListItemMarker();

        // The color is read before the subclass hook runs, so doUpdateStyle already sees it
        // through getColor.
        colorValue = view.getColorProperty( "color" );

        // Exceptions from the subclass hook are ignored, so the style update itself always
        // finishes.
        try
        {
            doUpdateStyle();
        }
        catch( Exception ex )
        {
            /*empty*/
        }
    }


    public final void layout( int cw, int ch )
    {
        try
        {
            doLayout( cw, ch );
        }
        catch( Exception ex )
        {
            /*empty*/
        }
    }

    public void computeAbsolutePosition()
    {
        // The superclass work runs first; any Throwable from the hook is printed rather than
        // passed on.
        super.computeAbsolutePosition();

        try
        {
            doComputeAbsolute();

        }
        catch( Throwable e )
        {
            e.printStackTrace();
        }
    }

    public Rectangle getOriginRectangle()
    {
        // An origin value other than the three constants falls through the default label to the
        // content rectangle.
        switch( getOrigin() )
        {
            default:
            case ORIGIN_CONTENT:
                return getView().getContentRectangle();

            case ORIGIN_PADDING:
                return getView().getPaddingRectangle();

            case ORIGIN_BORDER:
                return getView().getBorderRectangle();
        }
    }

    public final void paint( Graphics2D g )
    {
        // Neither painting nor any paint listener happens for an invisible view or when needsPaint
        // rejects the origin rectangle.
        if ( !view.isVisible() )
            return;

        final Rectangle rec = getOriginRectangle();

        if ( view.needsPaint( rec ) )
        {
            // Clip, translation, scale and color go onto a copy, so the caller's graphics and the
            // paint listeners below keep the original state; the copy is disposed in the finally
            // block.
            final Graphics2D gg = ( Graphics2D ) g.create();

            if( !isClippingSkipped() )
            {
                gg.clipRect( rec.x, rec.y, rec.width, rec.height );

                if ( view.clipping.isActive() )
                    gg.clip( view.clipping.getShape() );
            }

            gg.translate( rec.x, rec.y );

            int iw = getIntrinsicWidth();
            int ih = getIntrinsicHeight();

            // Scales intrinsic units to the box size: an intrinsic 16 by 16 drawn into a 32 by 48
            // box gets factors 2 and 3. A zero intrinsic dimension skips scaling and avoids
            // dividing by zero.
            if ( iw != 0 && ih != 0 )
                gg.scale( getWidth() / ( double ) iw, getHeight() / ( double ) ih );

            gg.setColor( getColor() );

            // Any Throwable from paintContent is dropped, so the listeners below are still
            // notified.
            try
            {
                paintContent( gg );
            }
            catch( Throwable ex )
            {
                /*empty*/
            }
            finally
            { gg.dispose(); }

            // Notify the registered paint listeners.
            try
            {
                if ( view != null )
                {
                    final ListenerList list = view.viewRoot.paintListeners;

                    // Listeners are called from the end of the list to the start, each with the
                    // caller's untransformed graphics; a failure is logged and stops the remaining
                    // listeners.
                    for ( int i = list != null ? list.size() - 1 : -1; i >= 0; --i )
                    { ( ( PaintListener ) list.get( i ) ).paintForward( view, g ); }
                }
            }
            catch( Throwable ex )
            {
                getView().viewRoot.logException( ex );
            }
        }
    }

    final boolean isFormattable()
    {
        return false;
    }

    /**
     * Returns the baseline position which equals the bottom point of
     * this replaced element's content area.
     *
     * @return the baseline position as distance of the bounds top edge.
     */
    public int getBaseline()
    {
        // A view 40 high with a bottom edge total of 6 has its baseline at 34.
        return view.getHeight() - view.edges.bottom.total;
    }

    public final boolean isReplacedElementFormatter()
    {
        return true;
    }

    public BoxFormatter cloneFormatter( ComputedStyle forStyle )
    {
        // Instantiates the runtime class, so a subclass is cloned as itself; that class needs a
        // public constructor taking a ComputedStyle.
        final String name = this.getClass().getName();

        try
        {
            forStyle.formatter =
            ( BoxFormatter ) Class.forName( name ).
            getConstructor( new Class[]{ComputedStyle.class} ).
            newInstance( new Object[]{forStyle} );
        }
        catch( Exception ex1 )
        {
            // On failure the error is logged and forStyle.formatter keeps its previous value,
            // which is returned.
            view.logException( ex1 );
            view.viewRoot.getLog().finer( "cloning formatter: additional " + " exception info: \r\n" + "\treplacedElementFormatter: " + name );
        }

        return forStyle.formatter;
    }

    public void fireMouseMoveEvent( int absoluteX, int absoluteY, int detail, short button, boolean altKey,
                                    boolean ctrlKey, boolean shiftKey, boolean metaKey )
    {
        dispatchMouseEvent( "mousemove", absoluteX, absoluteY, detail, button, altKey, ctrlKey, shiftKey, metaKey );
    }

    public void
    fireMouseOverEvent( int absoluteX, int absoluteY, int detail, short button, boolean altKey, boolean ctrlKey, boolean shiftKey, boolean metaKey )
    {
        dispatchMouseEvent( "mouseover", absoluteX, absoluteY, detail, button, altKey, ctrlKey, shiftKey, metaKey );
    }

    public void
    fireMouseOutEvent( int absoluteX, int absoluteY, int detail, short button, boolean altKey, boolean ctrlKey, boolean shiftKey, boolean metaKey )
    {
        dispatchMouseEvent( "mouseout", absoluteX, absoluteY, detail, button, altKey, ctrlKey, shiftKey, metaKey );
    }

    public void fireMouseDownEvent( int absoluteX,
                                    int absoluteY,
                                    int detail,
                                    short button,
                                    boolean altKey,
                                    boolean ctrlKey,
                                    boolean shiftKey,
                                    boolean metaKey )
    {
        dispatchMouseEvent( "mousedown", absoluteX, absoluteY, detail, button, altKey, ctrlKey, shiftKey, metaKey );
    }

    public void fireMouseUpEvent( int absoluteX, int absoluteY, int detail, short button, boolean altKey,
                                  boolean ctrlKey,
                                  boolean shiftKey,
                                  boolean metaKey )
    {
        dispatchMouseEvent( "mouseup", absoluteX, absoluteY, detail, button, altKey, ctrlKey, shiftKey, metaKey );
    }

    public void fireMouseClickEvent( int absoluteX,
                                     int absoluteY,
                                     int detail,
                                     short button,
                                     boolean altKey,
                                     boolean ctrlKey,
                                     boolean shiftKey,
                                     boolean metaKey )
    {
        dispatchMouseEvent( "click", absoluteX, absoluteY, detail, button, altKey, ctrlKey, shiftKey, metaKey );
    }

    private void dispatchMouseEvent( final String eventType, final int absoluteX, final int absoluteY,
                                     final int detail,
                                     final short button,
                                     final boolean altKey,
                                     final boolean ctrlKey,
                                     final boolean shiftKey,
                                     final boolean metaKey )
    {
        // Dispatch is skipped when there is no view or no view root; the fire methods differ only
        // in the DOM event type they pass.
        final BoxView boxView = getView();

        if ( boxView != null )
        {
            final ViewRoot viewRoot = boxView.getViewRoot();

            if ( viewRoot != null )
            {viewRoot.dispatchMouseEvent( boxView, null, eventType, absoluteX, absoluteY, detail, button, altKey, ctrlKey, shiftKey, metaKey );}
        }
    }
}
