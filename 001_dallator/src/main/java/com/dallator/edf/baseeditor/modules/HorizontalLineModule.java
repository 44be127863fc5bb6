/*
 * Adds horizontal rules to the edited XML document and changes their width, height and border
 * width. installActions registers an insert action and a properties action with the editor kit,
 * then builds three length handlers that both kinds of edit share. The insert action creates an hr
 * element, inserts it, and applies any sizes given in the JSON action command. The properties
 * action applies the same sizes to the hr under the caret. The handlers exist only after
 * installActions runs, so that call must come before either action is performed.
 */
package com.dallator.edf.baseeditor.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.baseeditor.CaretContentUtils;
import com.dallator.edf.baseeditor.locale.LocaleStrings;
import com.dallator.edf.baseeditor.modules.traits.TraitEditOperation;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.util.LengthTraitHandler;

import java.awt.event.ActionEvent;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Module containing functionality for creating and editing horizontal lines.
 */
public class HorizontalLineModule
{
	//constants
	// action names
	public static final String insertActionName = "insert-horizontal-line";
	public static final String propertiesActionName = "horizontal-line-properties";

	// json keys
	public static final String widthKey = "hrWidth";
	/**
	 * Each size arrives as a pair of keys, one for the value and one for its unit, and a size is
	 * applied only when both keys are present.
	 */
	public static final String widthUnitKey = "hrWidthUnit";
	public static final String heightKey = "hrHeight";
	public static final String heightUnitKey = "hrHeightUnit";
	public static final String borderWidthKey = "hrBorderWidth";
	public static final String borderWidthUnitKey = "hrBorderWidthUnit";

	// variables
	XMLEditorKit editorKit = null;
	LocaleStrings resources = null;
	private String pendingText = "";

	/**
	 * These are set by configureHandlers and stay null until installActions runs. Both kinds of
	 * operation reuse them, so one configuration serves every insert and properties edit.
	 */
	private LengthTraitHandler widthHandler = null;
	private LengthTraitHandler heightHandler = null;
	private LengthTraitHandler borderWidthHandler = null;

	/**
	 * Creates a new horizontal line module for the given edit toolkit.
	 * @param theKit The edit toolkit.
	 * @param theStrings The resources needed by this module.
	 */
	public HorizontalLineModule(XMLEditorKit theKit, LocaleStrings theStrings) {
		editorKit = theKit;
		resources = theStrings;
	}

	/**
	 * Registers the editing actions needed by this module with the edit toolkit.
	 */
	public void installActions() {
		editorKit.putAction(new InsertHorizontalLineAction(insertActionName, editorKit, resources.getLocaleCode("L_INSERT_HORIZONTAL_LINE")));
		// The properties action uses its own action name as its display name, while the insert
		// action takes a localized one.
		editorKit.putAction(new HorizontalLinePropertiesAction(propertiesActionName, editorKit, propertiesActionName));

		configureHandlers();
	}

	//INTERNAL
	private void configureHandlers() {
		// One formatting operation is shared by all three handlers, so their trait changes go
		// through the same formatter.
		ElementFormattingOperation formatEdit = new ElementFormattingOperation(editorKit);

		// Each handler targets one trait, either width, height or border-width. All three are
		// built the same way and differ only in that trait name.
		widthHandler = new LengthTraitHandler(editorKit, null, "width", LengthTraitHandler.TYPE_UNKNOWN);
		heightHandler = new LengthTraitHandler(editorKit, null, "height", LengthTraitHandler.TYPE_UNKNOWN);
		borderWidthHandler = new LengthTraitHandler(editorKit, null, "border-width", LengthTraitHandler.TYPE_UNKNOWN);

		widthHandler.setFormatting(formatEdit);
		heightHandler.setFormatting(formatEdit);
		borderWidthHandler.setFormatting(formatEdit);

		widthHandler.setValueSetMethod(LengthTraitHandler.SET_ROUNDED_VALUE);
		heightHandler.setValueSetMethod(LengthTraitHandler.SET_ROUNDED_VALUE);
		borderWidthHandler.setValueSetMethod(LengthTraitHandler.SET_ROUNDED_VALUE);
	}

	public class InsertHorizontalLineAction extends InsertionAction
	{
		private JSONObject actionJson = null;
		private HorizontalLineInsertionOperation insertOperation = null;

		public InsertHorizontalLineAction(String actionName, XMLEditorKit theKit , String displayName) {
			super(actionName, true, theKit, displayName);
			insertOperation = new HorizontalLineInsertionOperation(theKit);
		}

		@Override
		protected void actionPerformedImpl(ActionEvent e) {
			try {
				// A null or empty command leaves actionJson null. doEdit then skips every trait,
				// so only a bare hr is inserted.
				if (e.getActionCommand() != null && !e.getActionCommand().equals("")) {
					actionJson = new JSONObject(e.getActionCommand());
				}

				// The recorder is set before perform so that the insertion and the trait edits
				// that follow are recorded.
				insertOperation.setRecorderByChangeToolkit();
				insertOperation.setJson(actionJson);
				insertOperation.perform();
			} catch (JSONException je) {
				je.printStackTrace();
			} finally {
				// Clearing in finally stops a later event with no command from reusing the
				// previous JSON.
				actionJson = null;
			}
		}
	}

	public class HorizontalLinePropertiesAction extends DefaultXMLAction
	{
		private JSONObject propertiesJson = null;
		private HorizontalLinePropertiesOperation propertiesOperation = null;

		public HorizontalLinePropertiesAction(String actionName, XMLEditorKit theKit , String displayName) {
			super(actionName, true, theKit, displayName, 39);
			propertiesOperation = new HorizontalLinePropertiesOperation(theKit);
		}

		@Override
		protected void actionPerformedImpl(ActionEvent e) {
			Node targetNode = CaretContentUtils.getTargetNode(editorKit);
			// The action does nothing unless the node at the caret is an hr.
			if (targetNode.getNodeName().equals("hr")) {
				HashSet elements = new HashSet();
				elements.add(targetNode);
				DefaultElementList teSet = new DefaultElementList(elements, null);
				try {
					// The command is parsed without checking for an empty string. An unparsable
					// command ends in the JSONException handler, so nothing is edited.
					propertiesJson = new JSONObject(e.getActionCommand());
					propertiesOperation.setElements(teSet);
					propertiesOperation.setJson(propertiesJson);
					propertiesOperation.perform();
				} catch (JSONException je) {
					je.printStackTrace();
				} finally {
					propertiesJson = null;
				}
			}
		}
	}

	public class HorizontalLinePropertiesOperation extends TraitEditOperation
	{
		public HorizontalLinePropertiesOperation(XMLEditorKit theKit) {
			super(theKit);
		}

		@Override
		public void doEdit() {
			try {
				// Sizes are applied in the order width, border width, height. For example,
				// {"hrWidth":"50","hrWidthUnit":"%"} sets only the width, because the other key
				// pairs are absent.
				if (json != null && json.length() > 0) {
					if (json.has(widthKey) && json.has(widthUnitKey)) {
						setLengthTrait(json.getString(widthKey), json.getString(widthUnitKey), widthHandler);
					}

					if (json.has(borderWidthKey) && json.has(borderWidthUnitKey)) {
						setLengthTrait(json.getString(borderWidthKey), json.getString(borderWidthUnitKey), borderWidthHandler);
					}

					if (json.has(heightKey) && json.has(heightUnitKey)) {
						setLengthTrait(json.getString(heightKey), json.getString(heightUnitKey), heightHandler);
					}
				}
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
	}

	/**
	 * Insertion extends the properties operation so that the same doEdit sizes the new element.
	 */
	public class HorizontalLineInsertionOperation extends HorizontalLinePropertiesOperation
	{
		public HorizontalLineInsertionOperation(XMLEditorKit theKit) {
			super(theKit);
		}

		/**
		 * Create the hr element and perform the rest of the editing.
		 */
		@Override
		public void performEditOperation() {
			// The hr must be inserted first, because insertHrElement is where setElements points
			// the trait edits at the new element.
			insertHrElement();
			doEdit();
		}

		private void insertHrElement() {
			Document doc = getEditorKit().getDocument();
			Element rootNode = doc.getDocumentElement();
			Element newHrElement = getEditorKit().createElement(rootNode, "hr");
			// If createElement returns null, nothing is inserted and the element list is left
			// unchanged.
			if (newHrElement != null) {
				Insertion tmpEDFAction = new Insertion(getEditorKit());
				// Passing on this operation's recorder records the insertion alongside the trait
				// edits that follow it.
				tmpEDFAction.setRecorder(getRecorder());
				tmpEDFAction.setNode(newHrElement);
				tmpEDFAction.setPresentationName("Horizontal Line Insertion");
				tmpEDFAction.performEditOperation();
				HashSet nodeList = new HashSet();
				nodeList.add(newHrElement);
				// The new hr becomes the only target element for doEdit.
				DefaultElementList set = new DefaultElementList(nodeList, null);
				setElements(set);
			}
		}
	}
}
