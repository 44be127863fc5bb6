package com.dallator.edf.baseeditor;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.tables.TableToolkit;

import java.awt.event.ActionEvent;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Split cells action that reads the column and row counts from the
 * action command, given as a JSON array.
 */
public class SplitCellsActionExt extends TableToolkit.SplitCellsAction {

    public SplitCellsActionExt(String name, XMLEditorKit editorKit, String defaultText) {
        super(name, editorKit, defaultText);
        setEnabled(false);
    }

    @Override
    public void getDataForSplit(ActionEvent e) {
        // Stays 1 only when the command cannot be parsed. A parsed array missing an entry or
        // holding a non-number yields 0 through optInt.
        int colspanparam = 1;
        int rowspanparam = 1;
        try {
            JSONArray params = new JSONArray(e.getActionCommand());
            colspanparam = params.optInt(0);
            rowspanparam = params.optInt(1);
        } catch (JSONException e1) {
            // A malformed command is only printed, and the split still runs with 1 and 1.
            e1.printStackTrace();
        }
        splitCells(colspanparam, rowspanparam, false);
    }
}
