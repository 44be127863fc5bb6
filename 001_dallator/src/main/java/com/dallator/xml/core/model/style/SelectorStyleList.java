/*
 * Gathers selectors, possibly from several rules, into one list that serves as a CSS object for
 * element style lookup only. getStyle walks the selectors in order and folds each selector's
 * owning rule into one accumulating style. Rule listing, page styles and applyStyleRule all throw
 * UnsupportedOperationException.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSObject;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.parser.SelectorListImpl;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.util.Map;

import org.w3c.css.sac.Selector;
import org.w3c.dom.Element;

/**
* A selector list that acts as a CSS object.
* <p>
* Styles are determined from the style rules its selectors belong to.
* <p>
*
*/
public class SelectorStyleList extends SelectorListImpl implements CSSObject {

    //*************************************************************************************************
    // Construction
    //*************************************************************************************************

    public SelectorStyleList(){
        super();
    }

     /**
      * Copies the selector references of another list into the new list, sharing the selector
      * objects themselves; the argument must be non-null.
      */
     public SelectorStyleList( SelectorStyleList selectorList){
        selectors.addAll( selectorList.selectors );
    }

    //*************************************************************************************************
    // Methods
    //*************************************************************************************************

     public final void clearSelectors(){
        selectors.clear();
    }

    public final void add( Selector selector ){
        selectors.add( selector );
    }

    public final void addSelectors( SelectorStyleList selectorList ){
        if( selectorList != null )
            selectors.addAll( selectorList.selectors );
    }

    public final void removeSelectors( SelectorStyleList selectorList ){
        // Removes every selector equal to one in the other list, duplicates included; a null list
        // is ignored.
        if( selectorList != null )
            selectors.removeAll( selectorList.selectors );
    }

    protected void applyStyleRule(CSSStyleRuleImpl rule) {
        throw new UnsupportedOperationException();
    }

    public ComputedCSSStyleDeclaration getStyle(ComputedCSSStyleDeclaration dst,
                                                Element current,
                                                PseudoClassCombination pcc,
                                                CSSConfiguration cfg,
                                                MediaAcceptor acceptor,
                                                String language) {
        // Each item must be an ExtendedSimpleSelector. The style from each selector's parent rule
        // is passed on as dst to the next call, in list order. With no selectors the given dst,
        // possibly null, comes back unchanged.
        int length = getLength();
        for (int i = 0; i < length; i++) {
            ExtendedSimpleSelector selector = (
                                                    ExtendedSimpleSelector) item(i);
            dst = CSSStyleRuleImpl.determineStyleFromStyleRule(dst, current, pcc,
                    selector.getSelectorList().getParentStyleRule(), selector, cfg, language);
        }
        return dst;
    }

    public CSSNonOMRuleListImpl getApplyingRules(CSSNonOMRuleListImpl dst, CSSConfiguration cfg, MediaAcceptor acceptor) {
        throw new UnsupportedOperationException();
    }

    public Map getPageStyles(Map dst, CSSConfiguration cfg, MediaAcceptor acceptor) {
        throw new UnsupportedOperationException();
    }
}
