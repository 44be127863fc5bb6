/*
 * Wraps a Graphics2D and, once a FontRenderContext has been set, routes all four drawString
 * overloads through a TextRenderer that is given that context before each call. Without a context,
 * every call goes to the GraphicsWrapper behavior. The context and the renderer's mode are the
 * only state that create copies to a new wrapper.
 */
package com.dallator.util.textdraw;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.text.AttributedCharacterIterator;

/**
 * Graphics subclass that allows custom text/attributed string renderers to be
 * used for draw operations.
 * 
 *
 */

public class FontAwareGraphics extends GraphicsWrapper
{
	/**
	 * Font render context, set by the owner of this graphic.
	 */
	private FontRenderContext fontRenderContext;
	
	/**
	 * Renderer used to draw the strings if fontRenderContext is not null.
	 */
	private TextRenderer fontSettings;

	public FontAwareGraphics(Graphics2D graphics)
	{
		super(graphics);
		
		// Each instance owns its own renderer; copies made by create get a new one with the same
		// mode.
		fontSettings = new TextRenderer();
	}

	public TextRenderer getFontSettings()
	{
		return fontSettings;
	}

	public void setFontRenderContext(FontRenderContext fontRenderContext)
	{
		this.fontRenderContext = fontRenderContext;
	}

	public FontRenderContext getFontRenderContext()
	{
		return fontRenderContext;
	}
	
	/**
	 * Returns a copy of this Graphics2D.
	 */
	@Override
	public Graphics create()
	{
		// The wrapped graphics is copied too, so changes on the copy do not reach this instance's
		// underlying graphics.
		FontAwareGraphics g2d = new FontAwareGraphics((Graphics2D)getGraphics().create());
		g2d.setFontRenderContext(fontRenderContext);
		g2d.getFontSettings().setMode(getFontSettings().getMode());
		
		return g2d;
	}
	
	/**
	 * Renders attributed text using the custom font settings if a font
	 * render context is set.
	 */
	@Override
	public void drawString(AttributedCharacterIterator iterator, float x, float y)
	{
		if (fontRenderContext != null)
		{
			// The context is set again before each draw, because it can change through
			// setFontRenderContext between calls.
			fontSettings.setFontRenderContext(fontRenderContext);
			fontSettings.drawAttributedString(getGraphics(), iterator, x, y);
		}
		else
		{
			// No context is set, so drawing is left to the wrapped graphics unchanged.
			super.drawString(iterator, x, y);
		}
	}

	/**
	 * Renders attributed text using the custom font settings if a font
	 * render context is set.
	 */
	@Override
	public void drawString(AttributedCharacterIterator iterator, int x, int y)
	{
		if (fontRenderContext != null)
		{
			fontSettings.setFontRenderContext(fontRenderContext);
			fontSettings.drawAttributedString(getGraphics(), iterator, x, y);
		}
		else
		{
			super.drawString(iterator, x, y);
		}
	}
	
	/**
	 * Renders text using the custom font settings.
	 */
	@Override
	public void drawString(String str, float x, float y)
	{
		if (fontRenderContext != null)
		{
			fontSettings.setFontRenderContext(fontRenderContext);
			fontSettings.drawString(getGraphics(), str, x, y);
		}
		else
		{
			super.drawString(str, x, y);
		}
	}

	/**
	 * Renders text using the custom font settings.
	 */
	@Override
	public void drawString(String str, int x, int y)
	{
		if (fontRenderContext != null)
		{
			fontSettings.setFontRenderContext(fontRenderContext);
			fontSettings.drawString(getGraphics(), str, x, y);
		}
		else
		{
			super.drawString(str, x, y);
		}
	}

}
