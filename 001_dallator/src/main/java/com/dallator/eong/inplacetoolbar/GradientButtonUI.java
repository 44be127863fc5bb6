/*
 * Swing button look that paints toolbar buttons as rounded rectangles. Pressed or selected buttons
 * get a light-gray-to-white gradient with a black outline, rolled-over buttons get a white fill
 * with a gray outline, and no focus marker is drawn. Swing obtains a fresh instance per button
 * through the static createUI factory.
 */
package com.dallator.eong.inplacetoolbar;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

public class GradientButtonUI extends BasicButtonUI
{
	private Stroke stroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[] { 2.0f }, 0.0f);
	/**
	 * The gradient runs diagonally from gray at the top-left to white at (22,22); beyond that
	 * point the color stays white.
	 */
	private GradientPaint gradient = new GradientPaint(0.0f, 0.0f, Color.LIGHT_GRAY, 22.0f, 22.0f, Color.WHITE);
	private int arcSize = 6;
	private int offset = 1;

	public static ComponentUI createUI(JComponent c)
	{
		return new GradientButtonUI();
	}

	@Override
	protected void paintButtonPressed(Graphics g, AbstractButton b)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
		Dimension d = b.getSize();
		// With content-area filling turned off, a pressed button gets no background.
		if (b.isContentAreaFilled()) {
			g2.setPaint(gradient);
			// Width and height are reduced by one so the outline stays inside the component
			// bounds.
			g2.fillRoundRect(0, 0, d.width - 1, d.height - 1, arcSize, arcSize);
			g2.setColor(Color.BLACK);
			g2.drawRoundRect(0, 0, d.width - 1, d.height - 1, arcSize, arcSize);
		}
	}

	@Override
	protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect, Rectangle iconRect)
	{

	}

	@Override
	protected void paintIcon(Graphics g, JComponent c, Rectangle iconRect)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
		AbstractButton b = (AbstractButton) c;
		Dimension d = b.getSize();


		ButtonModel model = b.getModel();
		Icon btnIcon = b.getIcon();
		// Icon-less buttons return before any selected or rollover background is painted.
		if (btnIcon == null)
			return;

		Icon tmpIcon = null;
		// The selected background is painted here rather than in paintButtonPressed, so toggle
		// buttons show their state while not pressed.
		if (model.isSelected()) {
			g2.setPaint(gradient);
			g2.fillRoundRect(0, 0, d.width - 1, d.height - 1, arcSize, arcSize);
			g2.setColor(Color.BLACK);
			g2.drawRoundRect(0, 0, d.width - 1, d.height - 1, arcSize, arcSize);
		}

		if (!model.isEnabled()) {
			// A disabled selected button falls back to the plain disabled icon when it has no
			// disabled-selected icon.
			if (model.isSelected()) {
				tmpIcon = b.getDisabledSelectedIcon();
			}
			if (tmpIcon == null) {
				tmpIcon = b.getDisabledIcon();
			}
		}
		else if (model.isPressed() && model.isArmed()) {
			tmpIcon = b.getPressedIcon();
			if (tmpIcon != null) {
				// With a dedicated pressed icon the shift offset is cleared, so the pressed branch
				// below draws it unshifted.
				clearTextShiftOffset();
			}
		}
		else if (b.isRolloverEnabled() && model.isRollover()) {
			g.setColor(Color.WHITE);
			g.fillRoundRect(0, 0, d.width - 1, d.height - 1, arcSize, arcSize);
			g.setColor(Color.LIGHT_GRAY);
			g.drawRoundRect(0, 0, d.width - 1, d.height - 1, arcSize, arcSize);
		}
		if (tmpIcon != null) {
			btnIcon = tmpIcon;
		}
		// A pressed icon without a replacement is nudged by the shift offset to look pushed in.
		if (model.isPressed() && model.isArmed()) {
			btnIcon.paintIcon(c, g,
							iconRect.x + getTextShiftOffset(),
							iconRect.y + getTextShiftOffset());
		}
		else {
			btnIcon.paintIcon(c, g, iconRect.x, iconRect.y);
		}
	}

}
