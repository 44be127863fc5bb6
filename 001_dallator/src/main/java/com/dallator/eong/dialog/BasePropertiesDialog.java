/*
 * Provides a base Swing dialog whose subclasses supply a content panel and get a localized OK and
 * Cancel row beneath it. A subclass builds its window by overriding createContentPanel and then
 * calling layoutComponents. showDialog shows the dialog and reports whether OK was pressed. The
 * two button listeners set the shared accepted flag, call the onAccept or onCancel hook, and
 * dispose the window.
 */
package com.dallator.eong.dialog;

import com.dallator.eong.Editor;
import com.dallator.util.awt.AWTToolkit;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * A dialog box for editing object properties. The class maintains an
 * OK and Cancel button.
 */
public class BasePropertiesDialog
		extends JDialog
{

	private Editor editor;

	private JButton okButton = new JButton("OK");
	private JButton cancelButton = new JButton("Cancel");
	/**
	 * Pixel gap below the main panel's content and above the button row. It is read only inside
	 * layoutComponents, so setButtonSpacing must be called before that method to have any effect.
	 */
	private int buttonSpacing = 4;
	/**
	 * Set to true only by the OK listener and reset to false by showDialog, so pressing Cancel or
	 * closing the window leaves it false.
	 */
	boolean accepted;
	
	public BasePropertiesDialog(Frame owner, boolean modal, Editor editor)
	{
		super(owner, modal);
		this.editor = editor;
		configureWindow();
	}

	public BasePropertiesDialog(Dialog owner, boolean modal, Editor editor)
	{
		super(owner, modal);
		this.editor = editor;
		configureWindow();
	}

	private void configureWindow()
	{
		// Closing through the window frame disposes the dialog without running either listener, so
		// onCancel is not called in that case.
		setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
		setResizable(false);
	}

	public Editor getEditor()
	{
		return editor;
	}

	/**
	 * Lays out the component returned by <code>createContentPanel()</code>,
	 * if any, and adds an OK and a Cancel button.
	 */
	protected void layoutComponents()
	{

		{
			JPanel mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.setBorder(new EmptyBorder(4, 4, buttonSpacing, 4));
			getContentPane().add(mainPanel);

			JPanel contentPanel = createContentPanel();
			if (contentPanel != null)
			{
				mainPanel.add(contentPanel, BorderLayout.CENTER);
			}

			{
				JPanel buttonContainerPanel = new JPanel();
				buttonContainerPanel.setLayout(new FlowLayout(FlowLayout.CENTER,
						4, 0));
				buttonContainerPanel.setBorder(new EmptyBorder(buttonSpacing, 0,
						0, 0));
				mainPanel.add(buttonContainerPanel, BorderLayout.SOUTH);

				{
					JPanel buttonPanel = new JPanel();
					buttonPanel.setLayout(new GridLayout(1, 2, 4, 0));
					buttonContainerPanel.add(buttonPanel);

					okButton.addActionListener(new OkListener());
					// Replaces the "OK" text from the field initializer with the editor's
					// localized label, so setOkButtonText only lasts when it is called after
					// layoutComponents.
					okButton.setText(editor.getLocaleCode().getLocaleCode(
							"L_OK_BUTTON"));
					buttonPanel.add(okButton);
					// Making OK the root pane's default button lets the Enter key trigger
					// OkListener.
					getRootPane().setDefaultButton(okButton);

					cancelButton.setText(editor.getLocaleCode().getLocaleCode(
							"L_CANCEL_BUTTON"));
					cancelButton.addActionListener(new CancelListener());
					buttonPanel.add(cancelButton);
				}
			}
		}

		AWTToolkit.center(this);
	}

	/**
	 * Hook for subclasses. The null default leaves the centre of the main panel empty, so only the
	 * button row is laid out.
	 */
	protected JPanel createContentPanel()
	{
		return null;
	}

	public void setButtonSpacing(int spacing)
	{
		buttonSpacing = spacing;
	}

	public JButton getOkButton()
	{
		return okButton;
	}

	public void setOkButtonText(String newText)
	{
		okButton.setText(newText);
	}

	public JButton getCancelButton()
	{
		return cancelButton;
	}

	public void setCancelButtonText(String newText)
	{
		cancelButton.setText(newText);
	}

	public boolean showDialog()
	{
		accepted = false;
		// For a modal dialog, setVisible(true) blocks until the window is disposed, so accepted
		// already holds the outcome when it is read.
		setVisible(true);
		return accepted;
	}

	protected void onAccept()
	{
	}

	protected void onCancel()
	{
	}

	final class OkListener
			implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			// accepted is set before onAccept runs, so a hook that reads it already sees true.
			accepted = true;
			onAccept();
			dispose();
		}
	}

	final class CancelListener
			implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			onCancel();
			dispose();
		}
	}
	
	public static Border getTitledBorder(String str)
	  {
	  // Wraps a titled border with 3 pixels of inner padding on the left, bottom and right, and
	  // none on top.
	  return new CompoundBorder(new TitledBorder(str), new EmptyBorder(0, 3, 3, 3));
	  }

}
