package com.dallator.edf.styletemplates;

import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSNamespaceRuleImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.events.StyleChangeListener;
import com.dallator.util.css.StyleRuleSelection;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.util.ArrayList;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * Extension to the StyleTemplateProviderImpl that
 * takes care about observing style sheet lists and
 * updating the StyleTemplates after an observed style
 * sheet list has been modified.
 */
class DynamicStyleTemplateProvider extends StyleTemplateProviderImpl {
	
	protected ArrayList observedStyleTemplateList = null;
	
	/** The selection of style rules that form the list of observed rules. */
	private StyleRuleSelection observedSelection;
	
	/** List of StyleChangeListeners that listen for changes of the observed rules. */
	private ArrayList observers;

	/** StyleTemplateManager that owns this provider */
	private StyleTemplateManager manager;
	
	/**
	 * By default only custom and author sheets are observed; the other origins are read once as
	 * static sheets.
	 */
	private boolean observeCustomSheets = true;
	private boolean observeUserAgentSheets = false;
	private boolean observeUserSheets = false;
	private boolean observeAuthorSheets = true;
	private boolean observeUserImportantSheets = false;

	/**
	 * Constructor.
	 * 
	 * @param manager StyleTemplateManager that owns this provider
	 */
	DynamicStyleTemplateProvider(StyleTemplateManager manager) {
		observedStyleTemplateList = new ArrayList();
		observers = new ArrayList();
		
		this.manager = manager;
		
		observedSelection = new StyleRuleSelection();
		// Only rules declaring -ro-style-template are selected as observed rules.
		observedSelection.setPropertyName("-ro-style-template");
	}
	
	
	public void init(CSSStyledDocument sdoc, StyleTemplateTools tool, boolean processStaticSheets) {
		// Observed resources are always dropped first, so init can be called again without piling
		// up listeners.
		release(processStaticSheets);
		if (sdoc != null) {
			// Static sheets are rebuilt only on request; a reload after a style change keeps the
			// static templates.
			if (processStaticSheets) initStaticSheets(sdoc, tool);
			initObservedSheets(sdoc, tool);
		}
	}

		/**
	 * Creates a CSSStyleSheetList of all static style sheets 
	 * and collects StyleTemplates from the rules of those
	 * style sheets. Here static means sheets that are 
	 * <b>not</b> observed.
	 * 
	 * @param sdoc the document containing the style sheets
	 * @param tool the StyleTemplateTools object to be used
	 * for rule resolving and such.
	 */
	private void initStaticSheets(CSSStyledDocument sdoc, StyleTemplateTools tool) {
		CSSStyleSheetListImpl staticSheets = new CSSStyleSheetListImpl();

		// A sheet group goes to the static list only when it is in use and not observed;
		// initObservedSheets takes the remaining groups.
		if (useCustomSheets && customList != null && customList.getLength() > 0) {
			if (!observeCustomSheets) {
				staticSheets.add(customList);
			}
		}

		if (useUserAgentSheets) {
			StyleSheetList sheets = sdoc.getUserAgentStylesheets();
			if ( sheets != null && sheets.getLength() > 0) {
				if (!observeUserAgentSheets) staticSheets.add(sheets);
			}
		}

		if (useUserSheets) {
			StyleSheetList sheets = sdoc.getUserStylesheets();
			if (sheets != null && sheets.getLength() > 0) {
				if (!observeUserSheets) staticSheets.add(sheets);
			}
		}

		if (useAuthorSheets) {
			StyleSheetList sheets = sdoc.getAuthorStyleSheets();
			if (sheets != null && sheets.getLength() > 0) {
				if (!observeAuthorSheets) staticSheets.add(sheets);
			}
		}

		if (useUserImportantSheets) {
			StyleSheetList sheets = sdoc.getUserImportantStylesheets();
			if (sheets != null && sheets.getLength() > 0) {
				if (!observeUserImportantSheets) staticSheets.add(sheets);
			}
		}
		selection.selectFromStyleSheetList(staticSheets);
		initStyleTemplates(selection, styleTemplateList, sdoc, tool);
	}


	/**
	 * Analogous to initStaticSheets, for the observed sheets.
	 * 
	 * @see com.dallator.edf.styletemplates.DynamicStyleTemplateProvider#initStaticSheets(CSSStyledDocument, StyleTemplateTools)
	 */
	private void initObservedSheets(CSSStyledDocument sdoc, StyleTemplateTools tool) {
		CSSStyleSheetListImpl observedSheets = new CSSStyleSheetListImpl();

		if (useCustomSheets && customList != null && customList.getLength() > 0) {
			if (observeCustomSheets) {
				observedSheets.add(customList);
				
				StyleChangeObserver observer = new StyleChangeObserver();
				observer.register(customList);
				observers.add(observer);
			}
		}

		if (useUserAgentSheets) {
			CSSStyleSheetListImpl sheets = sdoc.getUserAgentStylesheets();
			// Unlike the custom list, observed origin lists are added even when empty, so rules
			// added later are seen.
			if (sheets != null && observeUserAgentSheets) {
				observedSheets.add(sheets);

				StyleChangeObserver observer = new StyleChangeObserver();
				observer.register(sheets);
				observers.add(observer);
			}
		}

		if (useUserSheets) {
			CSSStyleSheetListImpl sheets = sdoc.getUserStylesheets();
			if (sheets != null && observeUserSheets) {
				observedSheets.add(sheets);

				StyleChangeObserver observer = new StyleChangeObserver();
				observer.register(sheets);
				observers.add(observer);
			}

		}

		if (useAuthorSheets) {
			CSSStyleSheetListImpl sheets = sdoc.getAuthorStyleSheets();
			if (sheets != null && observeAuthorSheets) {
				observedSheets.add(sheets);

				StyleChangeObserver observer = new StyleChangeObserver();
				observer.register(sheets);
				observers.add(observer);
			}
		}

		if (useUserImportantSheets) {
			CSSStyleSheetListImpl sheets = sdoc.getUserImportantStylesheets();
			if (sheets != null && observeUserImportantSheets) {
				observedSheets.add(sheets);
				
				StyleChangeObserver observer = new StyleChangeObserver();
				observer.register(sheets);
				observers.add(observer);
			}
		}
		observedSelection.selectFromStyleSheetList(observedSheets);
		initStyleTemplates(observedSelection, observedStyleTemplateList, sdoc, tool);
	}


	/**
	 * Releases this provider. Resources related to observed
	 * styles are always removed, static ones only if
	 * <code>static_release_too</code> is true.
	 */
	public void release(boolean static_release_too) {
		releaseObservedSheets();
		if (static_release_too) releaseStaticSheets();
	}


	private void releaseStaticSheets() {
		// Releasing the superclass clears the static selection and template list.
		super.release(true);
	}
	
	
	private void releaseObservedSheets() {
		// Every observer is unregistered before the list is cleared; otherwise the sheet lists
		// would keep calling into this provider.
		for (int i = 0; i < observers.size(); i++) {
			((StyleChangeObserver)observers.get(i)).unregister();
		}
		observers.clear();
		observedStyleTemplateList.clear();
		observedSelection.unselect();
	}
	
	
	/**
	 * This provider merges a static and observed 
	 * StyleTemplateList.
	 */
	public ArrayList getStyleTemplates() {
		// A new list is returned each time, static templates first, then observed ones.
		ArrayList result = new ArrayList();
		result.addAll(styleTemplateList);
		result.addAll(observedStyleTemplateList);
		return result;
	}
	
	
	public boolean isObservationFeatureProvided() {return true;}
	public boolean isObserveCustomSheets() {return observeCustomSheets;};
	public boolean isObserveUserAgentSheets() {return observeUserAgentSheets;};
	public boolean isObserveUserSheets() {return observeUserSheets;};
	public boolean isObserveAuthorSheets() {return observeAuthorSheets;};
	public boolean isObserveUserImportantSheets() {return observeUserImportantSheets;};

	public void setObserveCustomSheets(boolean observe) {observeCustomSheets = observe;};
	public void setObserveUserAgentSheets(boolean observe) {observeUserAgentSheets = observe;};
	public void setObserveUserSheets(boolean observe) {observeUserSheets = observe;};
	public void setObserveAuthorSheets(boolean observe) {observeAuthorSheets = observe;};
	public void setObserveUserImportantSheets(boolean observe) {observeUserImportantSheets = observe;};

	
	//~ Inner Classes //////////////////////////////////////////////////////////

	/**
	 * StyleChangeListener that reloads all StyleTemplates if an
	 * observed style sheet list has been changed in a way that
	 * may affect the StyleTemplates.
	 */
	private class StyleChangeObserver implements StyleChangeListener {

		/** The list of observed style sheets. */
		private CSSStyleSheetListImpl observedSheets;
		
		/**
		 * Adds this StyleChangeObserver to a given CSSStyleSheetList.
		 * 
		 * @param sheetList the CSSStyleSheetList to observe
		 */
		public void register(CSSStyleSheetListImpl sheetList) {
			unregister();
			this.observedSheets = sheetList;
			sheetList.addStyleChangeListener(this);
		}
		
		/**
		 * Removes this StyleChangeObserver from a previously observed
		 * CSSStyleSheetList.
		 * If no observed sheet is found, nothing happens.
		 */
		public void unregister() {
			if (observedSheets != null) {
				observedSheets.removeStyleChangeListener(this);
				observedSheets = null;
			}
		}
		
		/**
		 * Reloads the StyleTemplates via the manager's reload-method
		 * if the change is relevant.
		 */
		public void styleChanged(StyleChangeEvent event) {
			
			// Invalid events and events without a target node are ignored without a reload.
			if (event.isValidEvent()) {
				// first test if the style change is relevant to a style template:
				final AbstractCSSNode node = event.getTargetNode();
				
				if (node != null) {
					// check for a cssom node type
					// where changes must lead to a reload of the templates:
					switch (node.getCSSOMType()) {
						// these node types never affect the templates:
						case AbstractCSSNode.NON_OM_NODE :
						// CSSOM type codes -1, 6 and 7 never trigger a reload; code 3 is a rule
						// and is checked further.
						case AbstractCSSNode.PROPERTY_NODE :
						case AbstractCSSNode.VALUE_NODE :
							return;
						
						// a rule node:
						case AbstractCSSNode.RULE_NODE : {
							final CSSRule rule = (CSSRule)node;
							final short ruleType = rule.getType();
							switch (ruleType) {
								// these types do not influence style template parsing:
								case CSSRule.UNKNOWN_RULE :
								case CSSRule.CHARSET_RULE :
								case CSSRule.MEDIA_RULE :
								case CSSRule.FONT_FACE_RULE :
									return;
								
								// used as style template if containing a -ro-style-template property:
								case CSSRule.STYLE_RULE : {
									final CSSStyleRuleImpl styleRule = (CSSStyleRuleImpl)rule;
									CSSStyleDeclarationImpl styleDeclaration = styleRule.getStyle();
									// A style rule without the template property cannot change any
									// template.
									if (styleDeclaration.getPropertyDeclarationSimple("-ro-style-template") == null) {
										return;
									}
									break;
								}
								// if the rule is a namespace rule, nothing gets influenced:
								default : {
									// Namespace rules are skipped; import and page rules and other
									// types fall through and cause a reload.
									if (rule instanceof CSSNamespaceRuleImpl) return;
									break;
								}
							}
							break;
						}
						
						// any other change leads to a reload:
						default :
							// Any other node type, such as a changed declaration or sheet, leads
							// to a reload.
							break;
					}
					
					// reload StyleTemplates now:
					manager.reloadStyleTemplates(false);
				}
			}
		}
	}
	
	
	public String toString() {
		return selection.toString() + "\n\n" + observedSelection.toString();
	}
}
