/*
 * Splits selected table cells into the number of rows and columns given in a JSON action command.
 */
package com.dallator.eong.dialog;

import com.dallator.edf.xhtml.XHTMLEditorKit;

import java.awt.event.ActionEvent;

import org.json.JSONArray;
import org.json.JSONException;

public class SplitCellsActionExt extends XHTMLEditorKit.SplitCellsAction {

    public SplitCellsActionExt(String name, XHTMLEditorKit editorKit, String data) {
	super(name, editorKit, data);
	setEnabled(false);
    }

    @Override
    public void getDataForSplit(ActionEvent e) {

	int rows = 1;
	int columns = 1;

	try 
	{
	    // Expects an array such as [2,3]. If parsing fails, the values read so far stay and the
	    // rest keep their default of 1.
	    JSONArray array = new JSONArray(e.getActionCommand());
	    rows = array.getInt(0);
	    columns = array.getInt(1);
	} catch (JSONException exception) 
	{
	    exception.printStackTrace();
	}
	splitCells(rows, columns, false);
    }
}
