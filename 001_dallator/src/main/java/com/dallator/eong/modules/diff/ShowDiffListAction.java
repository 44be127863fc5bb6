/*
 * Action that shows a DiffListDialog built from the editor and the diff manager that the inherited
 * DiffAction provides; the stored editor is used only as the dialog's first argument.
 */
package com.dallator.eong.modules.diff;

import com.dallator.edf.diffmodule.compare.DiffManager;
import com.dallator.edf.diffmodule.compare.DiffToolkit;
import com.dallator.eong.Editor;
import com.dallator.eong.dialog.DiffListDialog;

import java.awt.event.ActionEvent;

public class ShowDiffListAction extends DiffToolkit.DiffAction {

	private Editor editor;

	public ShowDiffListAction(String name, boolean showAlways, String categoryName, DiffToolkit diffToolkit, Editor editor) {
		super(name, showAlways, diffToolkit, categoryName);
		this.editor = editor;
	}

	/**
	 * Does nothing when no diff manager is available, so the dialog is never shown without one.
	 */
	@Override
	protected void actionPerformedImpl(ActionEvent e) {
		DiffManager diffManager = getDiffManager();
		if (diffManager != null) {
			new DiffListDialog(editor, true, diffManager).setVisible(true);
		}
	}

}
