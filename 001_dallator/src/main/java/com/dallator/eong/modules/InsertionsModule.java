/*
 * Registers four editor-kit actions that insert img and object elements and edit their attributes,
 * and reads the attributes of a selected img or object back out as JSON. The actions take their
 * input as a JSON object string in the action command; an inserter or properties editor turns the
 * JSON keys into writes through shared LengthAttribute and StringAttribute fields. The readers
 * bind those same fields to the current selection and report each attribute's value under the same
 * keys the editors accept, so reader output can be fed back into an action. The fields are created
 * by initAttributes, which registerActions calls, so registerActions must run before any action
 * fires or any properties are read.
 */
package com.dallator.eong.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.attributes.LengthAttribute;
import com.dallator.edf.attributes.StringAttribute;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.DocumentRootEditOp;
import com.dallator.edf.editop.EditFilter;
import com.dallator.edf.editop.ElementEdit;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.StyleFormat;
import com.dallator.eong.Editor;
import com.dallator.eong.modules.editors.AttributeEditor;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.dom.DomRanges;
import com.dallator.util.dom.DomUtils;
import com.dallator.xml.serialization.NodeSerializer;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This Module provides object as well as image insertion and property
 * editing.
 */
public class InsertionsModule {

	/* action IDs */
	public static final String INSERT_OBJECT_ACTION = "insert-object";
	/**
	 * Action names; registerActions passes each one both as the action name and as the element
	 * name argument of its action.
	 */
	public static final String INSERT_IMAGE_ACTION = "insert-image";
	public static final String IMAGE_PROPERTIES_ACTION = "image-properties";
	public static final String OBJECT_PROPERTIES_ACTION = "object-properties";

	/* image keys */
	public static final String IMAGE_WIDTH_KEY = "imageWidth";
	/**
	 * JSON keys for image properties, used both when reading (ImagePropertiesReader) and when
	 * applying (ImagePropertiesEditor); a length is applied only when both its value key and its
	 * unit key are present.
	 */
	public static final String IMAGE_WIDTH_UNIT_KEY = "imageWidthUnit";
	public static final String IMAGE_HEIGHT_KEY = "imageHeight";
	public static final String IMAGE_HEIGHT_UNIT_KEY = "imageHeightUnit";
	public static final String IMAGE_BORDER_WIDTH_KEY = "imageBorderWidth";
	public static final String IMAGE_BORDER_WIDTH_UNIT_KEY = "imageBorderWidthUnit";
	public static final String IMAGE_ALT_KEY = "imageAlt";
	public static final String IMAGE_SOURCE_KEY = "imageSource";

	/* object keys */
	public static final String OBJECT_WIDTH_KEY = "objectWidth";
	/**
	 * JSON keys for object properties; OBJECT_ALT_KEY and OBJECT_PARAMS_KEY have no attribute
	 * field behind them and are mapped to the object's child markup and its param children
	 * instead.
	 */
	public static final String OBJECT_WIDTH_UNIT_KEY = "objectWidthUnit";
	public static final String OBJECT_HEIGHT_KEY = "objectHeight";
	public static final String OBJECT_HEIGHT_UNIT_KEY = "objectHeightUnit";
	public static final String OBJECT_DATA_KEY = "objectData";
	public static final String OBJECT_TYPE_KEY = "objectType";
	public static final String OBJECT_NAME_KEY = "objectName";
	public static final String OBJECT_CLASS_KEY = "objectClass";
	public static final String OBJECT_ALIGNMENT_KEY = "objectAlignment";
	public static final String OBJECT_VERTICAL_ALIGNMENT_KEY = "objectVerticalAlignment";
	public static final String OBJECT_ALT_KEY = "objectAlt";
	public static final String OBJECT_CODEBASE_KEY = "objectCodeBase";
	public static final String OBJECT_PARAMS_KEY = "objectParams";

	/**
	 * the XMLEditorKit instance
	 */
	private XMLEditorKit kit = null;

	/**
	 * the Editor instance
	 */
	private Editor editor = null;

	/**
	 * Attribute fields stay null until initAttributes runs; readers and editors dereference them
	 * without checks, so they must not be used before registerActions.
	 */
	private LengthAttribute imageWidthField = null;
	private LengthAttribute imageHeightField = null;
	private LengthAttribute imageBorderWidthField = null;

	private StringAttribute imageAltField = null;
	private StringAttribute imageSourceField = null;

	/**
	 * Separate instances from the image fields even where attribute names match, so binding one to
	 * an object selection does not disturb the image fields.
	 */
	private LengthAttribute objectWidthField = null;
	private LengthAttribute objectHeightField = null;

	private StringAttribute objectDataField = null;
	private StringAttribute objectTypeField = null;
	private StringAttribute objectNameField = null;
	private StringAttribute objectClassField = null;
	private StringAttribute objectAlignmentField = null;
	private StringAttribute objectVerticalAlignmentField = null;
	private StringAttribute objectCodeBaseField = null;

	/**
	 * constructor with XMLEditorKit and and an instance of the Editor class
	 * 
	 * @param kit
	 * @param editor
	 */
	public InsertionsModule(XMLEditorKit kit, Editor editor) {
		super();
		// kit backs the attribute fields and element creation; editor supplies the current
		// selection, the document manager and the output configuration.
		this.kit = kit;
		this.editor = editor;
	}

	/**
	 * add actions to the XMLEditorKit
	 */
	public void registerActions() {
		kit.putAction(new InsertImageAction(INSERT_IMAGE_ACTION, false, kit, INSERT_IMAGE_ACTION));
		kit.putAction(new InsertObjectAction(INSERT_OBJECT_ACTION, false, kit, INSERT_OBJECT_ACTION));
		kit.putAction(new ImagePropertiesAction(IMAGE_PROPERTIES_ACTION, false, kit, IMAGE_PROPERTIES_ACTION));
		kit.putAction(new ObjectPropertiesAction(OBJECT_PROPERTIES_ACTION, false, kit, OBJECT_PROPERTIES_ACTION));
		// Called after the actions are put; this is enough because the action constructors never
		// touch the attribute fields, which are needed only when an action fires.
		initAttributes();
	}

	/**
	 * Builds every image and object attribute field and wires them all to one shared edit
	 * operation and one shared edit filter.
	 */
	private void initAttributes() {

		// Allowed horizontal values, used for the align attribute descriptor and the text-align
		// style format alike.
		String[] valuesArray = new String[] { "left", "right", "center" };
		AttributeFormatDescriptor formatDesc = new AttributeFormatDescriptor(null, "align", valuesArray);
		StyleFormat styleFormat = new StyleFormat(null, "text-align", valuesArray);
		String[] vvaluesArray = new String[] { "top", "middle", "bottom" };
		// Vertical counterpart: allowed values for the valign attribute and the vertical-align
		// style property.
		AttributeFormatDescriptor vformatDesc = new AttributeFormatDescriptor(null, "valign", vvaluesArray);
		StyleFormat vstyleFormat = new StyleFormat(null, "vertical-align", vvaluesArray);

		// A single DocumentRootEditOp and a single EditFilter are shared by all fourteen fields,
		// five image and nine object, so every attribute write goes through the same operation and
		// filter.
		final DocumentRootEditOp imageEditXOP = new DocumentRootEditOp(kit);
		final EditFilter imageEditFilter = new EditFilter();

		// Image fields are identified by their plain attribute names: width, height, border, alt
		// and src.
		imageWidthField = new LengthAttribute(kit, "width", null, (short) 0);
		imageHeightField = new LengthAttribute(kit, "height", null, (short) 0);
		imageBorderWidthField = new LengthAttribute(kit, "border", null, (short) 0);
		imageAltField = new StringAttribute(kit, "alt", null, (short) 0);
		imageSourceField = new StringAttribute(kit, "src", null, (short) 0);

		imageWidthField.addEditOperation(imageEditXOP);
		imageHeightField.addEditOperation(imageEditXOP);
		imageBorderWidthField.addEditOperation(imageEditXOP);
		imageAltField.addEditOperation(imageEditXOP);
		imageSourceField.addEditOperation(imageEditXOP);

		imageWidthField.addEditFilter(imageEditFilter);
		imageHeightField.addEditFilter(imageEditFilter);
		imageBorderWidthField.addEditFilter(imageEditFilter);
		imageAltField.addEditFilter(imageEditFilter);
		imageSourceField.addEditFilter(imageEditFilter);

		// Only the length-based fields get a length mode; string fields have none to set.
		imageWidthField.setLengthMode((short) 1);
		imageHeightField.setLengthMode((short) 1);
		imageBorderWidthField.setLengthMode((short) 1);

		objectWidthField = new LengthAttribute(kit, "width", null, (short) 0);
		objectHeightField = new LengthAttribute(kit, "height", null, (short) 0);
		objectDataField = new StringAttribute(kit, "data", null, (short) 0);
		objectTypeField = new StringAttribute(kit, "type", null, (short) 0);
		objectNameField = new StringAttribute(kit, "name", null, (short) 0);
		objectClassField = new StringAttribute(kit, "class", null, (short) 0);

		// The alignment fields are built from format descriptors instead of plain names, so their
		// attribute name and allowed values come from formatDesc and vformatDesc; only the
		// vertical one also receives a style format.
		objectAlignmentField = new StringAttribute(kit, formatDesc, null, (short) 0);
		objectVerticalAlignmentField = new StringAttribute(kit, vformatDesc, vstyleFormat,
				(short) 0);
		objectCodeBaseField = new StringAttribute(kit, "codebase", null, (short) 0);

		objectWidthField.addEditFilter(imageEditFilter);
		objectHeightField.addEditFilter(imageEditFilter);
		objectDataField.addEditFilter(imageEditFilter);
		objectTypeField.addEditFilter(imageEditFilter);
		objectNameField.addEditFilter(imageEditFilter);
		objectClassField.addEditFilter(imageEditFilter);
		objectAlignmentField.addEditFilter(imageEditFilter);
		objectVerticalAlignmentField.addEditFilter(imageEditFilter);
		objectCodeBaseField.addEditFilter(imageEditFilter);

		objectWidthField.addEditOperation(imageEditXOP);
		objectHeightField.addEditOperation(imageEditXOP);
		objectDataField.addEditOperation(imageEditXOP);
		objectTypeField.addEditOperation(imageEditXOP);
		objectNameField.addEditOperation(imageEditXOP);
		objectClassField.addEditOperation(imageEditXOP);
		objectAlignmentField.addEditOperation(imageEditXOP);
		objectVerticalAlignmentField.addEditOperation(imageEditXOP);
		objectCodeBaseField.addEditOperation(imageEditXOP);

		objectWidthField.setLengthMode((short) 1);
		objectHeightField.setLengthMode((short) 1);
	}

	/**
	 * A new reader is created on every call; the result reflects the current selection and is null
	 * when that selection is not an img or yields no values.
	 */
	public JSONObject getImageProperties() {
		ImagePropertiesReader propReader = new ImagePropertiesReader(editor);

		return propReader.getProperties();
	}

	/**
	 * Same pattern for object elements; null unless the selection is an object with at least one
	 * reportable value.
	 */
	public JSONObject getObjectProperties() {
		ObjectPropertiesReader propReader = new ObjectPropertiesReader(editor);

		return propReader.readObjectAttributes();
	}

	/**
	 * Inserts a new img element from JSON properties carried in the action command.
	 */
	public class InsertImageAction extends InsertionAction {

			/**
			 * Holds the parsed JSON only for the duration of one invocation; the finally block
			 * always clears it.
			 */
			private JSONObject pendingJson = null;
			/**
			 * The Image inserter instance
			 */
			private ImageInserter imageInserter = null;

			public InsertImageAction(String name, boolean isDebug,
					XMLEditorKit kit, String elementName) {
				super(name, isDebug, kit, elementName);
				// One inserter per action, reused across invocations; each call's setProperties
				// replaces the previous call's properties.
				imageInserter = new ImageInserter(kit);
			}

			@Override
			protected void actionPerformedImpl(ActionEvent e) {
				try {
					
					// The action command must be a JSON object string; a parse failure throws
					// before execute, so it is printed and nothing is inserted.
					pendingJson = new JSONObject(e.getActionCommand());
					imageInserter.setProperties(pendingJson);
					imageInserter.execute();
					
				} catch (JSONException ex) {
					ex.printStackTrace();
				} finally {
					
					pendingJson = null;
				}
			}
		}

	/**
	 * Inserts a new img, then reuses the inherited ImagePropertiesEditor.applyAttributes to write
	 * the JSON properties onto it.
	 */
	public class ImageInserter extends ImagePropertiesEditor {

		public ImageInserter(XMLEditorKit kit) {
			super(kit);
		}

		@Override
		public void performEdit() {
			// Order matters: createImageElement points the target list at the new element before
			// applyAttributes writes to the targets; if createElement returns null the target list
			// is left unchanged.
			createImageElement();
			applyAttributes();
		}

		/**
		 * Creates an img element and makes it the element the attributes are
		 * applied to.
		 */
		private void createImageElement() {

			
			// The document element is handed to createElement as its context; ElementEdit.apply
			// performs the insertion.
			Document doc = getEditorKit().getDocument();
			Element rootElement = doc.getDocumentElement();
			Element newElement = getEditorKit().createElement(rootElement, "img");

			if (newElement != null) {
				ElementEdit ee = new ElementEdit(getEditorKit());

				ee.setElement(newElement);
				ee.setPresentationName("Image Insertion");

				// Requests that the newly inserted element be selected once the edit is applied.
				ee.setSelectAfterEdit(true);
				ee.apply();
				
				// A one-element set, so applyAttributes affects only the element just inserted.
				Set<Node> elementsSet = new HashSet<Node>();
				elementsSet.add(newElement);
				
				setTargetElements(new DefaultElementList(elementsSet, null));
				
				
				

			}
		}

	}

	/**
	 * Reads src, alt, width, height and border from the selected img into a JSON object keyed by
	 * the IMAGE_ constants.
	 */
	public class ImagePropertiesReader {

			private Editor editor = null;
			/**
			 * Sentinel stored in place of a value whose attribute is undefined;
			 * ObjectPropertiesEditor.setObjectAlt skips the same string for alt text.
			 */
			private String undefinedValue = "undefined";

			/**
			 * Private constructor; instances come only from getImageProperties.
			 */
			private ImagePropertiesReader(Editor editor) {
				super();
				this.editor = editor;
			}

			public JSONObject getProperties() {
				Node node = this.editor.getAPIWrapper().getLegacyToolkit()
						.getSelectedNode();

				// Any selected node that is not named img falls through to the final return null.
				if (node.getNodeName().equals("img")) {

					Set selectedNodes = new HashSet();
					selectedNodes.add(node);
					DefaultElementList elements = new DefaultElementList(selectedNodes,
							null);
					JSONObject jsonObj = new JSONObject();
					try {
						// Rebinds the shared field to the selection; the binding stays after
						// reading, since the same field object is used by the image editors.
						imageWidthField.setElementList(elements);
						LengthAttribute.Value widthValue = (LengthAttribute.Value) imageWidthField
								.getValue();

						// A null value leaves both keys out; an undefined value writes the
						// sentinel with no unit key, for example {"imageWidth":"undefined"}, which
						// ImagePropertiesEditor will not reapply because it requires the unit key
						// too.
						if (widthValue != null) {

							if (!widthValue.isUndefined()) {
								jsonObj.put(IMAGE_WIDTH_KEY,
										widthValue.getLength());
								jsonObj.put(IMAGE_WIDTH_UNIT_KEY,
										widthValue.getUnit());
							} else {
								jsonObj.put(IMAGE_WIDTH_KEY,
										this.undefinedValue);
							}
						}

						imageHeightField.setElementList(elements);
						LengthAttribute.Value heightValue = (LengthAttribute.Value) imageHeightField
								.getValue();

						if (heightValue != null) {

							if (!heightValue.isUndefined()) {
								jsonObj.put(IMAGE_HEIGHT_KEY,
										heightValue.getLength());
								jsonObj.put(IMAGE_HEIGHT_UNIT_KEY,
										heightValue.getUnit());
							} else {
								jsonObj.put(IMAGE_HEIGHT_KEY,
										this.undefinedValue);
							}
						}

						imageBorderWidthField.setElementList(elements);
						LengthAttribute.Value borderValue = (LengthAttribute.Value) imageBorderWidthField
								.getValue();

						if (borderValue != null) {

							if (!borderValue.isUndefined()) {
								jsonObj.put(IMAGE_BORDER_WIDTH_KEY,
										borderValue.getLength());
								jsonObj.put(IMAGE_BORDER_WIDTH_UNIT_KEY,
										borderValue.getUnit());
							} else {
								jsonObj.put(IMAGE_BORDER_WIDTH_KEY,
										this.undefinedValue);
							}
						}

						// String attributes report their text, or the sentinel when undefined.
						imageSourceField.setElementList(elements);
						StringAttribute.Value srcValue = (StringAttribute.Value) imageSourceField
								.getValue();

						if (srcValue != null) {

							if (!srcValue.isUndefined()) {
								jsonObj.put(IMAGE_SOURCE_KEY,
										srcValue.getText());
							} else {
								jsonObj.put(IMAGE_SOURCE_KEY,
										this.undefinedValue);
							}
						}

						imageAltField.setElementList(elements);
						StringAttribute.Value altValue = (StringAttribute.Value) imageAltField
								.getValue();

						if (altValue != null) {

							if (!altValue.isUndefined()) {
								jsonObj.put(IMAGE_ALT_KEY, altValue.getText());
							} else {
								jsonObj.put(IMAGE_ALT_KEY,
										this.undefinedValue);
							}
						}

						// When all five values come back null the object is empty, and null is
						// returned instead of an empty JSON object.
						if (jsonObj.length() > 0) {
							return jsonObj;
						}

					} catch (JSONException e) {
						// A JSON error is printed and control falls through to return null.
						e.printStackTrace();
					}

				}

				return null;
			}
		}

	/**
	 * Inserts a new object element from JSON properties in the action command, mirroring
	 * InsertImageAction.
	 */
	public class InsertObjectAction extends InsertionAction {


		private JSONObject pendingJson = null;
		/**
		 * The Object inserter instance
		 */
		private ObjectInserter objectInserter = null;

		public InsertObjectAction(String name, boolean isDebug,
				XMLEditorKit kit, String elementName) {
			super(name, isDebug, kit, elementName);
			// One inserter per action, reused across invocations.
			objectInserter = new ObjectInserter(kit);
		}

		@Override
		protected void actionPerformedImpl(ActionEvent e) {
			try {
				
				// A parse failure skips execute, so no object is inserted.
				pendingJson = new JSONObject(e.getActionCommand());
				objectInserter.setProperties(pendingJson);
				objectInserter.execute();
				
			} catch (JSONException ex) {
				ex.printStackTrace();
			} finally {
				
				pendingJson = null;
			}
		}

	}

	/**
	 * Inserts a new object element, then applies the JSON properties through the inherited
	 * ObjectPropertiesEditor logic.
	 */
	public class ObjectInserter extends ObjectPropertiesEditor {

		public ObjectInserter(XMLEditorKit kit) {
			super(kit);
		}

		@Override
		public void performEdit() {
			// createObjectElement must run first so the targets, and therefore setObjectAlt and
			// setObjectParams, point at the new element.
			createObjectElement();
			applyAttributes();
		}

		/**
		 * Creates an object element and makes it the element the attributes
		 * are applied to.
		 */
		private void createObjectElement() {

			Document doc = getEditorKit().getDocument();
			Element rootElement = doc.getDocumentElement();
			// Same creation path as the img inserter: the document element is the context, and
			// ElementEdit.apply performs the insertion and selects the result.
			Element newElement = getEditorKit().createElement(rootElement, "object");

			if (newElement != null) {
				ElementEdit ee = new ElementEdit(getEditorKit());

				ee.setElement(newElement);
				ee.setPresentationName("Object Insertion");

				ee.setSelectAfterEdit(true);
				ee.apply();
				
				Set<Node> elementsSet = new HashSet<Node>();
				elementsSet.add(newElement);
				
				setTargetElements(new DefaultElementList(elementsSet, null));
				

			}
		}

	}

	/**
	 * Edits the attributes, alt markup and params of an object element that is already selected.
	 */
	public class ObjectPropertiesAction extends DefaultXMLAction {


		private JSONObject pendingJson = null;
		private ObjectPropertiesEditor objectPropertiesEditor = null;

		public ObjectPropertiesAction(String name, boolean isDebug,
				XMLEditorKit kit, String elementName) {
			super(name, isDebug, kit, elementName, 39);
			// Uses the module's kit, not the constructor argument; registerActions passes the same
			// instance, so the two agree.
			objectPropertiesEditor = new ObjectPropertiesEditor(InsertionsModule.this.kit);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void actionPerformedImpl(ActionEvent e) {
			Node node = editor.getAPIWrapper().getLegacyToolkit().getSelectedNode();

			// When the selection is not an object, the action returns silently without parsing the
			// command.
			if (node.getNodeName().equals("object")) {
				Set selectedNodes = new HashSet();
				selectedNodes.add(node);
				DefaultElementList elements = new DefaultElementList(selectedNodes,
						null);
				try {
					
					pendingJson = new JSONObject(e.getActionCommand());
					// Targets are set before the properties and before execute, so the edit
					// applies to the selected node.
					objectPropertiesEditor.setTargetElements(elements);
					objectPropertiesEditor.setProperties(pendingJson);
					objectPropertiesEditor.execute();
					
				} catch (JSONException ex) {
					ex.printStackTrace();
				} finally {
					
					pendingJson = null;
				}
			}
		}
	}

	/**
	 * Edits the attributes of an img element that is already selected.
	 */
	public class ImagePropertiesAction extends DefaultXMLAction {


		private JSONObject pendingJson = null;
		private ImagePropertiesEditor imagePropertiesEditor = null;

		public ImagePropertiesAction(String name, boolean isDebug,
				XMLEditorKit kit, String elementName) {
			super(name, isDebug, kit, elementName, 39);
			// Uses the module's kit, not the constructor argument, like ObjectPropertiesAction.
			imagePropertiesEditor = new ImagePropertiesEditor(InsertionsModule.this.kit);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void actionPerformedImpl(ActionEvent e) {
			Node node = editor.getAPIWrapper().getLegacyToolkit().getSelectedNode();

			// When the selection is not an img, nothing is parsed or changed.
			if (node.getNodeName().equals("img")) {
				Set selectedNodes = new HashSet();
				selectedNodes.add(node);
				DefaultElementList elements = new DefaultElementList(selectedNodes,
						null);
				try {
					
					pendingJson = new JSONObject(e.getActionCommand());
					imagePropertiesEditor.setTargetElements(
							elements);
					imagePropertiesEditor.setProperties(pendingJson);
					imagePropertiesEditor.execute();
					
				} catch (JSONException ex) {
					ex.printStackTrace();
				} finally {
					
					pendingJson = null;
				}
			}
		}
	}

	/**
	 * Maps IMAGE_ keys in the inherited properties JSON onto the shared image attribute fields of
	 * the current targets.
	 */
	public class ImagePropertiesEditor extends AttributeEditor {


		public ImagePropertiesEditor(XMLEditorKit kit) {
			super(kit);

		}

		@Override
		public void applyAttributes() {

			try {

				// Null or empty properties apply nothing.
				if (properties != null && properties.length() > 0) {

					// A length is written only when both its value and its unit are supplied; a
					// lone width key is ignored.
					if (properties.has(IMAGE_WIDTH_KEY)
							&& properties
							.has(IMAGE_WIDTH_UNIT_KEY)) {
						String width = properties.getString(IMAGE_WIDTH_KEY);
						String widthUnit = properties
								.getString(IMAGE_WIDTH_UNIT_KEY);
						applyLength(width, widthUnit, imageWidthField);
					}

					if (properties.has(IMAGE_HEIGHT_KEY)
							&& properties.has(IMAGE_HEIGHT_UNIT_KEY)) {
						String height = properties.getString(IMAGE_HEIGHT_KEY);
						String heightUnit = properties
								.getString(IMAGE_HEIGHT_UNIT_KEY);
						applyLength(height, heightUnit, imageHeightField);
					}

					if (properties.has(IMAGE_BORDER_WIDTH_KEY)
							&& properties
							.has(IMAGE_BORDER_WIDTH_UNIT_KEY)) {
						String borderWidth = properties
								.getString(IMAGE_BORDER_WIDTH_KEY);
						String borderWidthUnit = properties
								.getString(IMAGE_BORDER_WIDTH_UNIT_KEY);
						applyLength(borderWidth, borderWidthUnit,
								imageBorderWidthField);
					}

					// Source and alt are applied as plain strings whenever their key is present.
					if (properties.has(IMAGE_SOURCE_KEY)) {
						String source = properties.getString(IMAGE_SOURCE_KEY);
						applyString(source, imageSourceField);
					}

					if (properties.has(IMAGE_ALT_KEY)) {
						String alt = properties.getString(IMAGE_ALT_KEY);
						applyString(alt, imageAltField);
					}
				}

			} catch (Exception e) {

				// The catch wraps the whole method, so an exception on one key skips every key
				// after it.
				e.printStackTrace();
			}

		}
	}

	/**
	 * Maps OBJECT_ keys onto the object attribute fields, then writes alt markup and param
	 * children directly into the first target element.
	 */
	public class ObjectPropertiesEditor extends AttributeEditor {


		public ObjectPropertiesEditor(XMLEditorKit kit) {
			super(kit);


		}

		@Override
		public void applyAttributes() {

			try {

				// Length keys need their unit key as well, matching the image editor.
				if (properties.has(OBJECT_WIDTH_KEY)
						&& properties.has(OBJECT_WIDTH_UNIT_KEY)) {
					String width = properties.getString(OBJECT_WIDTH_KEY);
					String widthUnit = properties.getString(OBJECT_WIDTH_UNIT_KEY);
					applyLength(width, widthUnit, objectWidthField);
				}

				if (properties.has(OBJECT_HEIGHT_KEY)
						&& properties.has(OBJECT_HEIGHT_UNIT_KEY)) {
					String height = properties.getString(OBJECT_HEIGHT_KEY);
					String heightUnit = properties.getString(OBJECT_HEIGHT_UNIT_KEY);
					applyLength(height, heightUnit, objectHeightField);
				}

				if (properties.has(OBJECT_DATA_KEY)) {
					String data = properties.getString(OBJECT_DATA_KEY);
					applyString(data, objectDataField);
				}

				if (properties.has(OBJECT_TYPE_KEY)) {
					String type = properties.getString(OBJECT_TYPE_KEY);
					applyString(type, objectTypeField);
				}

				if (properties.has(OBJECT_NAME_KEY)) {
					String name = properties.getString(OBJECT_NAME_KEY);
					applyString(name, objectNameField);
				}

				if (properties.has(OBJECT_CLASS_KEY)) {
					String className = properties.getString(OBJECT_CLASS_KEY);
					applyString(className, objectClassField);
				}

				if (properties.has(OBJECT_ALIGNMENT_KEY)) {
					String alignment = properties
							.getString(OBJECT_ALIGNMENT_KEY);
					applyString(alignment, objectAlignmentField);
				}

				if (properties.has(OBJECT_VERTICAL_ALIGNMENT_KEY)) {
					String valignment = properties
							.getString(OBJECT_VERTICAL_ALIGNMENT_KEY);
					applyString(valignment, objectVerticalAlignmentField);
				}

				if (properties.has(OBJECT_CODEBASE_KEY)) {
					String codeBase = properties.getString(OBJECT_CODEBASE_KEY);
					applyString(codeBase, objectCodeBaseField);
				}

				// Alt and params have no attribute field; they go through the helper methods
				// below, which change the object's children.
				if (properties.has(OBJECT_ALT_KEY)) {
					String alt = properties.getString(OBJECT_ALT_KEY);
					setObjectAlt(alt);
				}

				// OBJECT_PARAMS_KEY must hold a nested JSON object of name/value pairs.
				if (properties.has(OBJECT_PARAMS_KEY)) {
					setObjectParams(properties.getJSONObject(OBJECT_PARAMS_KEY));
				}

			} catch (Exception e) {

				e.printStackTrace();
			}

		}

		/**
		 * Inserts the alt text as markup into a fragment built from the first target element,
		 * using the editor's document manager.
		 */
		private void setObjectAlt(String alt) {
			Element objectElement = null;
			if (getTargetElements() != null && getTargetElements().getSize() > 0) {
				objectElement = (Element) getTargetElements().getElementAt(0);
			}

			// The "undefined" sentinel the readers produce is skipped, so round-tripped reader
			// output does not insert that literal text.
			if (!alt.equals("undefined") && objectElement != null) {
				DomFragment frag = DomFragment.fromNode(objectElement);
				InsertionsModule.this.editor.getDocumentManager().insertMarkup(alt, null, false, frag);
			}

		}

		/**
		 * Adds one param element per key in paramsObj to the first target element; existing param
		 * children are left in place.
		 */
		private void setObjectParams(JSONObject paramsObj) {
			Element objectElement = null;
			if (getTargetElements() != null && getTargetElements().getSize() > 0) {
				objectElement = (Element) getTargetElements().getElementAt(0);
			}

			if (paramsObj != null && paramsObj.length() > 0 && objectElement != null) {

				try {
					Document doc = getEditorKit().getDocument();

					Iterator<?> keys = paramsObj.keys();

					while (keys.hasNext()) {

						String key = keys.next().toString();
						// Each key's value is read with getString, and a JSONException stops the
						// remaining keys.
						String value = paramsObj.getString(key);
						Element rootElement = doc.getDocumentElement();
						// Each param is created with the document element as context and then
						// filled with name and value attributes.
						Element param = InsertionsModule.this.kit.createElement(rootElement, "param");
						param.setAttribute("name", key);
						param.setAttribute("value", value);

						// Because each param is prepended, they end up before any existing
						// children and in reverse iteration order: keys a then b produce b's param
						// first, then a's.
						DomUtils.prependChild(objectElement, param);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Reads the selected object's attributes, its param children and its remaining child markup
	 * into a JSON object keyed by the OBJECT_ constants.
	 */
	public class ObjectPropertiesReader {

			private Editor editor = null;
			private String undefinedValue = "undefined";

			/**
			 * Private constructor; instances come only from getObjectProperties.
			 */
			private ObjectPropertiesReader(Editor editor) {
				super();
				this.editor = editor;
			}

			public JSONObject readObjectAttributes() {
				Node node = this.editor.getAPIWrapper().getLegacyToolkit()
						.getSelectedNode();

				// Any selected node that is not named object yields null.
				if (node.getNodeName().equals("object")) {

					Set selectedNodes = new HashSet();
					selectedNodes.add(node);
					DefaultElementList elements = new DefaultElementList(selectedNodes,
							null);
					JSONObject jsonObj = new JSONObject();
					try {

						// Each shared field is rebound to the selection before getValue, and the
						// binding remains afterwards.
						objectWidthField.setElementList(elements);
						LengthAttribute.Value widthValue = (LengthAttribute.Value) objectWidthField
								.getValue();

						// Null values leave the keys out; undefined ones write the sentinel with
						// no unit, as in ImagePropertiesReader.
						if (widthValue != null) {

							if (!widthValue.isUndefined()) {
								jsonObj.put(OBJECT_WIDTH_KEY,
										widthValue.getLength());
								jsonObj.put(OBJECT_WIDTH_UNIT_KEY,
										widthValue.getUnit());
							} else {
								jsonObj.put(OBJECT_WIDTH_KEY,
										this.undefinedValue);
							}
						}

						objectHeightField.setElementList(elements);
						LengthAttribute.Value heightValue = (LengthAttribute.Value) objectHeightField
								.getValue();

						if (heightValue != null) {

							if (!heightValue.isUndefined()) {
								jsonObj.put(OBJECT_HEIGHT_KEY,
										heightValue.getLength());
								jsonObj.put(OBJECT_HEIGHT_UNIT_KEY,
										heightValue.getUnit());
							} else {
								jsonObj.put(OBJECT_HEIGHT_KEY,
										this.undefinedValue);
							}
						}

						objectDataField.setElementList(elements);
						StringAttribute.Value sVal = (StringAttribute.Value) objectDataField
								.getValue();

						if (sVal != null) {

							if (!sVal.isUndefined()) {
								jsonObj.put(OBJECT_DATA_KEY,
										sVal.getText());
							} else {
								jsonObj.put(OBJECT_DATA_KEY,
										this.undefinedValue);
							}
						}

						objectTypeField.setElementList(elements);
						StringAttribute.Value tVal = (StringAttribute.Value) objectTypeField
								.getValue();

						if (tVal != null) {

							if (!tVal.isUndefined()) {
								jsonObj.put(OBJECT_TYPE_KEY,
										tVal.getText());
							} else {
								jsonObj.put(OBJECT_TYPE_KEY,
										this.undefinedValue);
							}
						}

						objectNameField.setElementList(elements);
						StringAttribute.Value nVal = (StringAttribute.Value) objectNameField
								.getValue();

						if (nVal != null) {

							if (!nVal.isUndefined()) {
								jsonObj.put(OBJECT_NAME_KEY,
										nVal.getText());
							} else {
								jsonObj.put(OBJECT_NAME_KEY,
										this.undefinedValue);
							}
						}

						objectClassField.setElementList(elements);
						StringAttribute.Value caVal = (StringAttribute.Value) objectClassField
								.getValue();

						if (caVal != null) {

							if (!caVal.isUndefined()) {
								jsonObj.put(OBJECT_CLASS_KEY,
										caVal.getText());
							} else {
								jsonObj.put(OBJECT_CLASS_KEY,
										this.undefinedValue);
							}
						}

						// The alignment fields are read through their descriptors, so the values
						// correspond to the align and valign attributes.
						objectAlignmentField.setElementList(elements);
						StringAttribute.Value alVal = (StringAttribute.Value) objectAlignmentField
								.getValue();

						if (alVal != null) {

							if (!alVal.isUndefined()) {
								jsonObj.put(OBJECT_ALIGNMENT_KEY,
										alVal.getText());
							} else {
								jsonObj.put(OBJECT_ALIGNMENT_KEY,
										this.undefinedValue);
							}
						}

						objectVerticalAlignmentField.setElementList(elements);
						StringAttribute.Value valVal = (StringAttribute.Value) objectVerticalAlignmentField
								.getValue();

						if (valVal != null) {

							if (!valVal.isUndefined()) {
								jsonObj.put(
										OBJECT_VERTICAL_ALIGNMENT_KEY,
										valVal.getText());
							} else {
								jsonObj.put(
										OBJECT_VERTICAL_ALIGNMENT_KEY,
										this.undefinedValue);
							}
						}

						objectCodeBaseField.setElementList(elements);
						StringAttribute.Value cbVal = (StringAttribute.Value) objectCodeBaseField
								.getValue();

						if (cbVal != null) {

							if (!cbVal.isUndefined()) {
								jsonObj.put(OBJECT_CODEBASE_KEY,
										cbVal.getText());
							} else {
								jsonObj.put(OBJECT_CODEBASE_KEY,
										this.undefinedValue);
							}
						}


						Document xmlDocument = kit.getDocument();

						//get clone of current object node, so obtained content for 'objectAlt' part will be extracted
						Node elementClone = node.cloneNode(true);

						//get nodes of cloned object node
						NodeList nodes = elementClone.getChildNodes();

						//extract all "param" nodes and put them into json field object "objectParams"
						JSONObject paramsObj = new JSONObject();
						// Walks backwards because removeChild shrinks the live child list, and
						// counting down keeps each remaining index valid; it also means that when
						// two params share a name, the one earlier in document order is put last
						// and wins.
						for (int i = nodes.getLength()-1; i >= 0; --i) {

							Node currentNode = nodes.item(i);
							// A param is recorded only when it has both a name and a value
							// attribute.
							if (currentNode.getNodeType() == Node.ELEMENT_NODE && currentNode.getNodeName().equals("param") && currentNode.hasAttributes()) {
								String paramName = DomUtils.getAttributeValue(currentNode, "name", null, true);
								String paramValue = DomUtils.getAttributeValue(currentNode, "value", null, true);
								if (paramName != null && paramValue != null) {
									paramsObj.put(paramName, paramValue);
								}
							}

							// Every param element is removed from the clone, even one skipped
							// above, so params never appear in the alt markup.
							if (currentNode.getNodeType() == Node.ELEMENT_NODE && currentNode.getNodeName().equals("param")) {
								elementClone.removeChild(currentNode);
							}
						}

						// The params key is omitted when no complete param was found.
						if (paramsObj.length() > 0) {
							jsonObj.put(OBJECT_PARAMS_KEY, paramsObj);
						}

						// Whatever children remain after param removal become the alt markup; the
						// clone is a separate node, so the document is not changed.
						if (elementClone != null && elementClone.hasChildNodes()) {

		                    DomFragment fragment = DomFragment.fromNode(elementClone);


							Node root = DomRanges.getRootNode(fragment);

		                    NodeSerializer serializer = new NodeSerializer();
		                    // Pretty printing follows the editor configuration: compact output
		                    // turns it off.
		                    serializer.setPrettyPrint(!this.editor.getEditorConfiguration().isCompactOutput());
		                    serializer.setOutputFormat(this.editor.getDocumentManager().getOutputFormat());

		                    // Without a declaration or doctype, the output is just the serialized
		                    // object element.
		                    serializer.setXmlDeclaration(false);
		                    serializer.setDoctype(false);

		                    // The serialized text still includes the object's own start and end
		                    // tags, which are stripped below.
		                    String cloneXml = serializer.serialize(root);//copy XML fragment inside object

		                    // Removes the first start tag: <object data="x"><p>Hi</p></object>
		                    // becomes <p>Hi</p></object>.
		                    if (cloneXml.startsWith("<object")) {
		                    	cloneXml = cloneXml.replaceFirst("<object[^>]*>", "");

		                    	System.out.println(cloneXml);
		                    }
		                    // Drops the closing tag, so the example ends as <p>Hi</p>.
		                    if (cloneXml.endsWith("</object>")) {
		                    	cloneXml = cloneXml.substring(0, cloneXml.length() - "</object>".length());

		                    }

		                    // This is the value ObjectPropertiesEditor passes to setObjectAlt when
		                    // it is sent back.
		                    jsonObj.put(OBJECT_ALT_KEY, cloneXml);
	                    }

						// An object with no reportable values and no children returns null rather
						// than an empty object.
						if (jsonObj.length() > 0) {
							return jsonObj;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				return null;
			}
		}

}
