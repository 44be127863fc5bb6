package com.dallator.css.parser.selectors;

import java.io.Serializable;

import org.w3c.css.sac.CharacterDataSelector;
import org.w3c.css.sac.Selector;

/**
 * Selector holding character data.
 */
public class CharacterDataSelectorImpl
        implements CharacterDataSelector, Serializable {

    //=========================================================== Attributes ==

    /**
     * The character data of this selector.
     */
    private String  data;

    //====================================================== Public Methods ==

    public CharacterDataSelectorImpl( String  data ) {
        // The data is stored as given; null is not rejected.
        this.data = data;
    }

    @Override
    public short getSelectorType() {
        return Selector.SAC_CDATA_SECTION_NODE_SELECTOR;
    }

    /**
     * @return the data of this selector.
     */
    @Override
    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        // Returns the raw data, which may be null.
        return getData();
    }
}
