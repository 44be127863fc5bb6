/*
 * Base edit operation that writes trait values (a length, a string or a colour) through a trait
 * handler. The handler is aimed at the stored ElementList, or, when none is set, it gathers
 * elements by type itself. performEditOperation runs doEdit, which is empty here, so subclasses
 * make the set*Trait calls there, likely reading from the JSONObject given to setJson. The literal
 * value "null" clears the trait.
 */
package com.dallator.edf.baseeditor.modules.traits;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.util.ColorTraitHandler;
import com.dallator.edf.util.LengthTraitHandler;
import com.dallator.edf.util.StringTraitHandler;

import org.json.JSONObject;

public class TraitEditOperation extends EditOperation {
    public JSONObject json = null;
    private ElementList elements = null;
    /**
     * Sentinel values that make the length and string setters do nothing. The colour setter skips
     * only UNDEFINED_VALUE.
     */
    public final String UNDEFINED_VALUE = "undefined";
    public final String NOT_APPLICABLE_VALUE = "n.a.";

    private XMLEditorKit editorKit;


    public TraitEditOperation(XMLEditorKit editorKit) {
        super(editorKit);
        this.editorKit = editorKit;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return this.json;
    }


    public void  setElements(ElementList elements) {
        this.elements = elements;
    }

    public ElementList getElements() {
        return this.elements;
    }


    @Override
    public void performEditOperation() {
        doEdit();
    }

    public void doEdit() {
        // Hook for subclasses; does nothing by default.
    }

    public void setLengthTrait(String value, String unit) {
        setLengthTrait(value, unit, null);
    }

    /**
     * value must be non-null, since equals is called on it. For example, "12.5" with unit "pt"
     * calls setValue(12.5f, "pt"). "abc" is only logged at the finer level, after the handler has
     * already been given its elements.
     */
    public void setLengthTrait(String value, String unit, LengthTraitHandler traitHandler) {
        // the handler works on the stored elements, or on all elements of its type if none are set
        if( !value.equals(UNDEFINED_VALUE) && !value.equals(NOT_APPLICABLE_VALUE)) {
            // if elements are null we assume all allowed element types that this action handles
            if (this.elements == null) {

                traitHandler.updateElementsByType();

            } else {
                traitHandler.setElements(this.elements);
            }
            // The text "null", not a null reference, clears the length trait.
            if(value.equals("null")) {
                traitHandler.setValue(null);
            } else {
                try {
                    float limit = Float.parseFloat(value);
                    traitHandler.setValue(limit, unit);
                } catch (NumberFormatException ex) {
                    editorKit.getLog().finer(ex.toString());
                }
            }

        }

    }


    public void setStringTrait(String value) {
        setStringTrait(value, (StringTraitHandler) null);
    }

    public void setStringTrait(String value, StringTraitHandler traitHandler) {

        if( !value.equals(UNDEFINED_VALUE) && !value.equals(NOT_APPLICABLE_VALUE)) {
            // if elements are null we assume all allowed element types that this action handles
            if (this.elements == null) {

                traitHandler.updateElementsByType();

            } else {
                traitHandler.setElements(this.elements);
            }
            // The string "null" clears the trait; any other text is stored as given.
            if(value.equals("null")) {
                traitHandler.setValue((String)null);
            } else {
                traitHandler.setValue(value);
            }

        }

    }

    public void setColorTrait(String value) {
        setColorTrait(value, (ColorTraitHandler) null);
    }

    public void setColorTrait(String value, ColorTraitHandler traitHandler) {

        // Unlike the length and string setters, "n.a." is not filtered here, so it reaches the
        // handler as a colour value.
        if( !value.equals(UNDEFINED_VALUE)) {
            // if elements are null we assume all allowed element types that this action handles
            if (this.elements == null) {

                traitHandler.updateElementsByType();

            } else {
                traitHandler.setElements(this.elements);
            }
            if(value.equals("null")) {
                traitHandler.setValue((String)null);
            } else {
                traitHandler.setValue(value);
            }

        }

    }

}
