/*
 * Connects JSON-driven image and object editing to the editor kit. installActions registers four
 * actions: two insert a new img or object element, and two edit the img or object at the caret.
 * Each action parses its action command as a JSON object and hands it to an operation. The
 * operation maps each known key onto one of the shared trait handlers, or onto param children and
 * inner content for objects. The JSON builders run the other way: they read the target element
 * through the same handlers and return JSON that uses the same keys. Because the trait handlers
 * are created in installActions and rebound to a target on each call, installActions must run
 * before any property is read or written.
 */
package com.dallator.edf.baseeditor.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.baseeditor.CaretContentUtils;
import com.dallator.edf.baseeditor.BaseEditor;
import com.dallator.edf.baseeditor.EditorSettings;
import com.dallator.edf.baseeditor.modules.traits.TraitEditOperation;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.NodeFormatProvider;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.edf.util.LengthTraitHandler;
import com.dallator.edf.util.LengthTraitHandler.LengthTraitValue;
import com.dallator.edf.util.StringTraitHandler;
import com.dallator.edf.util.StringTraitHandler.StringTraitValue;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.sourceloader.XMLSerializer;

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
 * The nested classes are inner, non-static classes, so each one reaches the editor kit, the
 * settings, the document manager and the trait handlers of the module instance that created it.
 */
public class InsertionsModule {
	
	/**
	 * Each action-name constant is passed to its action both as the action name and as the command
	 * name.
	 */
	public static final String insertObjectAction = "insert-object";
	
	public static final String insertImageAction = "insert-image";
	
	public static final String imagePropertiesAction = "image-properties";
	
	public static final String objectPropertiesAction = "object-properties";
	
	/**
	 * The JSON keys are read by the property operations and written by the JSON builders; each
	 * length key may be paired with a unit key of the same prefix.
	 */
	public static final String imageWidthKey = "imageWidth";
	
	public static final String imageWidthUnitKey = "imageWidthUnit";
	
	public static final String imageHeightKey = "imageHeight";
	
	public static final String imageHeightUnitKey = "imageHeightUnit";
	
	public static final String imageBorderWidthKey = "imageBorderWidth";
	
	public static final String imageBorderWidthUnitKey = "imageBorderWidthUnit";
	
	public static final String imageAltKey = "imageAlt";
	
	public static final String imageSourceKey = "imageSource";
	
	/**
	 * Read only by ImagePropertiesOperation: when it is present and true, the imageSource value
	 * goes through CaretContentUtils.toDataUri before it is stored.
	 */
	private static final String base64Key = "base64";
	
	public static final String objectWidthKey = "objectWidth";
	
	public static final String objectWidthUnitKey = "objectWidthUnit";
	
	public static final String objectHeightKey = "objectHeight";
	
	public static final String objectHeightUnitKey = "objectHeightUnit";
	
	public static final String objectDataKey = "objectData";
	
	public static final String objectTypeKey = "objectType";
	
	public static final String objectNameKey = "objectName";
	
	public static final String objectClassKey = "objectClass";
	
	public static final String objectAlignmentKey = "objectAlignment";
	
	public static final String objectVerticalAlignmentKey = "objectVerticalAlignment";
	
	/**
	 * Unlike the other object keys, this one carries the serialized inner content of the object
	 * element, not an attribute value.
	 */
	public static final String objectAltKey = "objectAlt";
	
	public static final String objectCodeBaseKey = "objectCodeBase";
	
	/**
	 * Maps to a nested JSON object whose string keys and values become the name and value
	 * attributes of param child elements.
	 */
	public static final String objectParamsKey = "objectParams";
	
	private XMLEditorKit editorKit = null;
	
	private BaseEditor documentManager = null;
	
	private EditorSettings config = null;
	
	/**
	 * All trait handlers stay null until initTraitHandlers runs; the builders call setElements on
	 * these shared instances, so each build rebinds them to the current caret target.
	 */
	private LengthTraitHandler imageWidthTrait = null;
	
	private LengthTraitHandler imageHeightTrait = null;
	
	private LengthTraitHandler imageBorderTrait = null;
	
	private StringTraitHandler imageAltTrait = null;
	
	private StringTraitHandler imageSourceTrait = null;
	
	private LengthTraitHandler objectWidthTrait = null;
	
	private LengthTraitHandler objectHeightTrait = null;
	
	private StringTraitHandler objectDataTrait = null;
	
	private StringTraitHandler objectTypeTrait = null;
	
	private StringTraitHandler objectNameTrait = null;
	
	private StringTraitHandler objectClassTrait = null;
	
	private StringTraitHandler objectAlignTrait = null;
	
	private StringTraitHandler objectVerticalAlignTrait = null;
	
	private StringTraitHandler objectCodeBaseTrait = null;
	
	/**
	 * Only stores the collaborators; no actions or trait handlers exist until installActions is
	 * called.
	 */
	public InsertionsModule(XMLEditorKit editorKit, EditorSettings config, BaseEditor documentManager) {
		this.editorKit = editorKit;
		this.config = config;
		this.documentManager = documentManager;
	}
	
	/**
	 * Each action builds its own operation instance in its constructor, so one operation object is
	 * reused for every run of that action.
	 */
	public void installActions() {
		//image
		this.editorKit.putAction(new InsertImageAction(insertImageAction, false, this.editorKit, insertImageAction));
		//object
		this.editorKit.putAction(new InsertObjectAction(insertObjectAction, false, this.editorKit, insertObjectAction));
		//utility
		this.editorKit.putAction(new ImagePropertiesAction(imagePropertiesAction, false, this.editorKit, imagePropertiesAction));
		this.editorKit.putAction(new ObjectPropertiesAction(objectPropertiesAction, false, this.editorKit, objectPropertiesAction));
		
		// Trait handlers are created only here, so installActions must run before
		// getImageProperties, getObjectProperties or any action that edits properties.
		this.initTraitHandlers();
	}
	
	/**
	 * Builds fourteen trait handlers that all share one formatter and one format provider. Most
	 * handlers are named by a plain attribute string; the two object alignment handlers take
	 * descriptors instead.
	 */
	private void initTraitHandlers() {
		//common formatting
		String[] hAlignValues = { "left", "right", "center" };
		// Pairs the align attribute with its three permitted values for objectAlignTrait.
		AttributeFormatDescriptor hAlignAttr = new AttributeFormatDescriptor(null, "align", hAlignValues);
		StyleFormatDescriptor hAlignStyle = new StyleFormatDescriptor(null, "text-align", hAlignValues);

		String[] vAlignValues = { "top", "middle", "bottom" };
		// Both the valign attribute descriptor and the vertical-align style descriptor go to
		// objectVerticalAlignTrait.
		AttributeFormatDescriptor vAlignAttr = new AttributeFormatDescriptor(null, "valign", vAlignValues);
		StyleFormatDescriptor vAlignStyle = new StyleFormatDescriptor(null, "vertical-align", vAlignValues);;
		
		// These single instances are handed to every image and object handler below, so a change
		// to them affects all fourteen.
		ElementFormattingOperation defaultFormatter = new ElementFormattingOperation(this.editorKit);
		NodeFormatProvider defaultFormatProvider = new NodeFormatProvider();
		
		//image
		this.imageWidthTrait = new LengthTraitHandler(this.editorKit, "width", null, LengthTraitHandler.TYPE_UNKNOWN);
		this.imageHeightTrait = new LengthTraitHandler(this.editorKit, "height", null, LengthTraitHandler.TYPE_UNKNOWN);
		this.imageBorderTrait = new LengthTraitHandler(this.editorKit, "border", null, LengthTraitHandler.TYPE_UNKNOWN);
		this.imageAltTrait = new StringTraitHandler(this.editorKit, "alt", null, StringTraitHandler.TYPE_UNKNOWN);
		this.imageSourceTrait = new StringTraitHandler(this.editorKit, "src", null, StringTraitHandler.TYPE_UNKNOWN);
		
		this.imageWidthTrait.setFormatting(defaultFormatter);
		this.imageHeightTrait.setFormatting(defaultFormatter);
		this.imageBorderTrait.setFormatting(defaultFormatter);
		this.imageAltTrait.setFormatting(defaultFormatter);
		this.imageSourceTrait.setFormatting(defaultFormatter);
		
		this.imageWidthTrait.setFormatProvider(defaultFormatProvider);
		this.imageHeightTrait.setFormatProvider(defaultFormatProvider);
		this.imageBorderTrait.setFormatProvider(defaultFormatProvider);
		this.imageAltTrait.setFormatProvider(defaultFormatProvider);
		this.imageSourceTrait.setFormatProvider(defaultFormatProvider);
		
		// Only the length traits round their values; the string traits keep the default from the
		// constructor.
		this.imageWidthTrait.setValueSetMethod(LengthTraitHandler.SET_ROUNDED_VALUE);
		this.imageHeightTrait.setValueSetMethod(LengthTraitHandler.SET_ROUNDED_VALUE);
		this.imageBorderTrait.setValueSetMethod(LengthTraitHandler.SET_ROUNDED_VALUE);
		
		//object
		this.objectWidthTrait = new LengthTraitHandler(this.editorKit, "width", null, LengthTraitHandler.TYPE_UNKNOWN);
		this.objectHeightTrait = new LengthTraitHandler(this.editorKit, "height", null, LengthTraitHandler.TYPE_UNKNOWN);
		this.objectDataTrait = new StringTraitHandler(this.editorKit, "data", null, StringTraitHandler.TYPE_UNKNOWN);
		this.objectTypeTrait = new StringTraitHandler(this.editorKit, "type", null, StringTraitHandler.TYPE_UNKNOWN);
		this.objectNameTrait = new StringTraitHandler(this.editorKit, "name", null, StringTraitHandler.TYPE_UNKNOWN);
		this.objectClassTrait = new StringTraitHandler(this.editorKit, "class", null, StringTraitHandler.TYPE_UNKNOWN);
		// Only the attribute descriptor is supplied here; the style slot is null, unlike the
		// vertical-alignment trait below.
		this.objectAlignTrait = new StringTraitHandler(this.editorKit, hAlignAttr, null, StringTraitHandler.TYPE_UNKNOWN);
		this.objectVerticalAlignTrait = new StringTraitHandler(this.editorKit, vAlignAttr, vAlignStyle, StringTraitHandler.TYPE_UNKNOWN);
		this.objectCodeBaseTrait = new StringTraitHandler(this.editorKit, "codebase", null, StringTraitHandler.TYPE_UNKNOWN);
		
		this.objectWidthTrait.setFormatProvider(defaultFormatProvider);
		this.objectHeightTrait.setFormatProvider(defaultFormatProvider);
		this.objectDataTrait.setFormatProvider(defaultFormatProvider);
		this.objectTypeTrait.setFormatProvider(defaultFormatProvider);
		this.objectNameTrait.setFormatProvider(defaultFormatProvider);
		this.objectClassTrait.setFormatProvider(defaultFormatProvider);
		this.objectAlignTrait.setFormatProvider(defaultFormatProvider);
		this.objectVerticalAlignTrait.setFormatProvider(defaultFormatProvider);
		this.objectCodeBaseTrait.setFormatProvider(defaultFormatProvider);
		
		this.objectWidthTrait.setFormatting(defaultFormatter);
		this.objectHeightTrait.setFormatting(defaultFormatter);
		this.objectDataTrait.setFormatting(defaultFormatter);
		this.objectTypeTrait.setFormatting(defaultFormatter);
		this.objectNameTrait.setFormatting(defaultFormatter);
		this.objectClassTrait.setFormatting(defaultFormatter);
		this.objectAlignTrait.setFormatting(defaultFormatter);
		this.objectVerticalAlignTrait.setFormatting(defaultFormatter);
		this.objectCodeBaseTrait.setFormatting(defaultFormatter);
		
		// Rounding applies only to the two length traits; the seven string traits keep their
		// constructor default.
		this.objectWidthTrait.setValueSetMethod(LengthTraitHandler.SET_ROUNDED_VALUE);
		this.objectHeightTrait.setValueSetMethod(LengthTraitHandler.SET_ROUNDED_VALUE);
	}
	
	/**
	 * Returns null when the caret target is not an img element, or when no trait yields a value.
	 * Needs installActions to have run, because the builder reads the trait fields.
	 */
	public JSONObject getImageProperties() {
		ImageJsonBuilder builder = new ImageJsonBuilder();
		return builder.buildImageJson();
	}
	
	/**
	 * Same contract as getImageProperties, but for an object element at the caret.
	 */
	public JSONObject getObjectProperties() {
		ObjectJsonBuilder builder = new ObjectJsonBuilder();
		return builder.buildObjectJson();
	}
	
	// dispatches
	public class InsertImageAction extends InsertionAction {
		
		/**
		 * Holds the parsed JSON only while one actionPerformedImpl call runs; the finally block
		 * clears it, whether the call succeeds or throws.
		 */
		private JSONObject properties = null;
		
		/**
		 * Created once per action in the constructor and reused, so each call resets its recorder
		 * and JSON before perform.
		 */
		private ImageInsertionOperation imageInserter = null;
		
		public InsertImageAction(String name, boolean guiElement, XMLEditorKit editorKit, String commandName) {
			super(name, guiElement, editorKit, commandName);
			this.imageInserter = new ImageInsertionOperation(editorKit);
		}
		
		/**
		 * Parses the action command as JSON. If parsing fails, the JSONException is printed and
		 * nothing is inserted. The recorder is set before setJson and perform, so the new element
		 * and the attribute edits that follow both use the recorder chosen by
		 * setRecorderByChangeToolkit.
		 */
		@Override
		protected void actionPerformedImpl(ActionEvent evt) {
			try {
				// Example: the command {"imageSource":"a.png","imageWidth":100} inserts an img,
				// then sets src to a.png and width to 100 with the default unit px.
				this.properties = new JSONObject(evt.getActionCommand());
				this.imageInserter.setRecorderByChangeToolkit();
				this.imageInserter.setJson(this.properties);
				this.imageInserter.perform();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				this.properties = null;
			}
		}
	}
	
	/**
	 * Follows the same flow as InsertImageAction, but the object operation also applies param
	 * children and inner content from the JSON.
	 */
	public class InsertObjectAction extends InsertionAction {
		
		private JSONObject properties = null;
		
		private ObjectInsertionOperation objectInserter = null;
		
		public InsertObjectAction(String name, boolean guiElement, XMLEditorKit editorKit, String commandName) {
			super(name, guiElement, editorKit, commandName);
			this.objectInserter = new ObjectInsertionOperation(editorKit);
		}
		
		@Override
		protected void actionPerformedImpl(ActionEvent evt) {
			try {
				this.properties = new JSONObject(evt.getActionCommand());
				this.objectInserter.setRecorderByChangeToolkit();
				this.objectInserter.setJson(this.properties);
				this.objectInserter.perform();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				this.properties = null;
			}
		}
	}
	
	/**
	 * Edits an existing img element at the caret rather than inserting one.
	 */
	public class ImagePropertiesAction extends DefaultXMLAction {

		private JSONObject properties = null;
		
		private ImagePropertiesOperation propertiesOperation = null;
		
		public ImagePropertiesAction(String name, boolean guiElement, XMLEditorKit editorKit, String commandName) {
			super(name, guiElement, editorKit, commandName, 39);
			this.propertiesOperation = new ImagePropertiesOperation(InsertionsModule.this.editorKit);
		}
		
		@Override
		protected void actionPerformedImpl(ActionEvent evt) {
			// If the caret target is not an img element, the method returns before the command is
			// parsed, so nothing is changed.
			Node targetNode = CaretContentUtils.getTargetNode(InsertionsModule.this.editorKit);
			if (targetNode.getNodeName().equals("img") == false) {
				return;
			}
			// Wraps the single target in an element list; setElements must precede perform because
			// the trait setters in doEdit act on that list.
			Set<Node> nodes = new HashSet<Node>();
			nodes.add(targetNode);
			DefaultElementList elements = new DefaultElementList(nodes, null);
			try {
				this.properties = new JSONObject(evt.getActionCommand());
				this.propertiesOperation.setElements(elements);
				this.propertiesOperation.setJson(this.properties);
				this.propertiesOperation.perform();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				this.properties = null;
			}
		}
	}
	
	/**
	 * Same flow as ImagePropertiesAction, restricted to an object element at the caret.
	 */
	public class ObjectPropertiesAction extends DefaultXMLAction {

		private JSONObject properties = null;
		
		private ObjectPropertiesOperation propertiesOperation = null;
		
		public ObjectPropertiesAction(String name, boolean guiElement, XMLEditorKit editorKit, String commandName) {
			super(name, guiElement, editorKit, commandName, 39);
			this.propertiesOperation = new ObjectPropertiesOperation(InsertionsModule.this.editorKit);
		}
		
		@Override
		protected void actionPerformedImpl(ActionEvent evt) {
			// If the caret target is not an object element, the method returns before parsing the
			// command.
			Node targetNode = CaretContentUtils.getTargetNode(InsertionsModule.this.editorKit);
			if (targetNode.getNodeName().equals("object") == false) {
				return;
			}
			Set<Node> nodes = new HashSet<Node>();
			nodes.add(targetNode);
			DefaultElementList elements = new DefaultElementList(nodes, null);
			try {
				this.properties = new JSONObject(evt.getActionCommand());
				this.propertiesOperation.setElements(elements);
				this.propertiesOperation.setJson(this.properties);
				this.propertiesOperation.perform();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				this.properties = null;
			}
		}
	}
	
	// json operation
	public class ImagePropertiesOperation extends TraitEditOperation {
		
		public ImagePropertiesOperation(XMLEditorKit editorKit) {
			super(editorKit);
		}
		
		/**
		 * Applies each key that is present, in this order: width, height, border, src, alt. A
		 * missing unit key defaults to px. A null or empty JSON object changes nothing. Any
		 * exception is printed, and edits made before the failing key stay in place.
		 */
		@Override
		public void doEdit() {
			try {
				if (this.json == null || this.json.length() <= 0) {
					return;
				}
				if (this.json.has(InsertionsModule.imageWidthKey)) {
					String unit = "px";
					if (this.json.has(InsertionsModule.imageWidthUnitKey)) {
						unit = this.json.getString(InsertionsModule.imageWidthUnitKey);
					}
					// String.valueOf accepts both numeric and string JSON values; for example 100
					// becomes "100" and 12.5 becomes "12.5".
					String width = String.valueOf(this.json.get(InsertionsModule.imageWidthKey));
					setLengthTrait(width, unit, InsertionsModule.this.imageWidthTrait);
				}
				if (this.json.has(InsertionsModule.imageHeightKey)) {
					String unit = "px";
					if (this.json.has(InsertionsModule.imageHeightUnitKey)) {
						unit = this.json.getString(InsertionsModule.imageHeightUnitKey);
					}
					String height = String.valueOf(this.json.get(InsertionsModule.imageHeightKey));
					setLengthTrait(height, unit, InsertionsModule.this.imageHeightTrait);
				}
				if (this.json.has(InsertionsModule.imageBorderWidthKey)) {
					String unit = "px";
					if (this.json.has(InsertionsModule.imageBorderWidthUnitKey)) {
						unit = this.json.getString(InsertionsModule.imageBorderWidthUnitKey);
					}
					String border = String.valueOf(this.json.get(InsertionsModule.imageBorderWidthKey));
					setLengthTrait(border, unit, InsertionsModule.this.imageBorderTrait);
				}
				if (this.json.has(InsertionsModule.imageSourceKey)) {
					// The base64 flag is consulted only when imageSource is present; when the flag
					// is absent or false, the source string is stored as given.
					if (this.json.has(InsertionsModule.base64Key) && this.json.getBoolean(InsertionsModule.base64Key) == true) {
						String dataUri = this.json.getString(InsertionsModule.imageSourceKey);
						String dataUrl = CaretContentUtils.toDataUri(dataUri);
						setStringTrait(dataUrl, InsertionsModule.this.imageSourceTrait);
					} else {
						String src = this.json.getString(InsertionsModule.imageSourceKey);
						setStringTrait(src, InsertionsModule.this.imageSourceTrait);
					}
				}
				if (this.json.has(InsertionsModule.imageAltKey)) {
					String alt = this.json.getString(InsertionsModule.imageAltKey);
					setStringTrait(alt, InsertionsModule.this.imageAltTrait);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public class ObjectPropertiesOperation extends TraitEditOperation {
		
		public ObjectPropertiesOperation(XMLEditorKit editorKit) {
			super(editorKit);
		}
		
		/**
		 * Unlike the image version, a length is applied only when both the value key and its unit
		 * key are present; there is no px default. A null json ends in the catch block, which
		 * prints the stack trace.
		 */
		@Override
		public void doEdit() {
			try {
				// Example: {"objectWidth":300,"objectWidthUnit":"px"} sets the width, while
				// {"objectWidth":300} alone leaves it unchanged.
				if (this.json.has(InsertionsModule.objectWidthKey) && this.json.has(InsertionsModule.objectWidthUnitKey)) {
					String width = String.valueOf(this.json.get(InsertionsModule.objectWidthKey));
					String unit = this.json.getString(InsertionsModule.objectWidthUnitKey);
					setLengthTrait(width, unit, InsertionsModule.this.objectWidthTrait);
				}
				if (this.json.has(InsertionsModule.objectHeightKey) && this.json.has(InsertionsModule.objectHeightUnitKey)) {
					String width = String.valueOf(this.json.get(InsertionsModule.objectHeightKey));
					String unit = this.json.getString(InsertionsModule.objectHeightUnitKey);
					setLengthTrait(width, unit, InsertionsModule.this.objectHeightTrait);
				}
				if (this.json.has(InsertionsModule.objectDataKey)) {
					String data = this.json.getString(InsertionsModule.objectDataKey);
					setStringTrait(data, InsertionsModule.this.objectDataTrait);
				}
				if (this.json.has(InsertionsModule.objectTypeKey)) {
					String type = this.json.getString(InsertionsModule.objectTypeKey);
					setStringTrait(type, InsertionsModule.this.objectTypeTrait);
				}
				if (this.json.has(InsertionsModule.objectNameKey)) {
					String n = this.json.getString(InsertionsModule.objectNameKey);
					setStringTrait(n, InsertionsModule.this.objectNameTrait);
				}
				if (this.json.has(InsertionsModule.objectClassKey)) {
					String cssClass = this.json.getString(InsertionsModule.objectClassKey);
					setStringTrait(cssClass, InsertionsModule.this.objectClassTrait);
				}
				if (this.json.has(InsertionsModule.objectAlignmentKey)) {
					String align = this.json.getString(InsertionsModule.objectAlignmentKey);
					setStringTrait(align, InsertionsModule.this.objectAlignTrait);
				}
				if (this.json.has(InsertionsModule.objectVerticalAlignmentKey)) {
					String vAlign = this.json.getString(InsertionsModule.objectVerticalAlignmentKey);
					setStringTrait(vAlign, InsertionsModule.this.objectVerticalAlignTrait);
				}
				if (this.json.has(InsertionsModule.objectCodeBaseKey)) {
					String codeBase = this.json.getString(InsertionsModule.objectCodeBaseKey);
					setStringTrait(codeBase, InsertionsModule.this.objectCodeBaseTrait);
				}
				// Alt content is applied before params. Params are then inserted as first
				// children, so they end up ahead of the replaced content.
				if (this.json.has(InsertionsModule.objectAltKey)) {
					String content = this.json.getString(InsertionsModule.objectAltKey);
					applyAltContent(content);
				}
				if (this.json.has(InsertionsModule.objectParamsKey)) {
					// getJSONObject requires the value to be a nested object; any other value
					// throws, and the resulting exception is printed by the outer catch.
					JSONObject params = this.json.getJSONObject(InsertionsModule.objectParamsKey);
					applyParams(params);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		/**
		 * Works on the first element of the list and does nothing when the JSON is null or empty
		 * or there is no element. Param children already present are left in place.
		 */
		@SuppressWarnings("unchecked")
		private void applyParams(JSONObject json) {
			Element targetNode = null;
			if (this.getElements() != null && this.getElements().getSize() > 0) {
				targetNode = (Element)this.getElements().getElementAt(0);
			}
			if (json == null || json.length() <= 0 || targetNode == null) {
				return;
			}
			try {
				Document doc = this.getEditorKit().getDocument();
				// Each new param goes in as the first child, so the document order is the reverse
				// of the iteration order; org.json does not promise any particular key order.
				Iterator<String> iterator = json.keys();
				while (iterator.hasNext()) {
					String key = iterator.next().toString();
					String value = json.getString(key);
					// Passes the document element as the creation context, as the insertion
					// operations do.
					Element param = InsertionsModule.this.editorKit.createElement(doc.getDocumentElement(), "param");
					param.setAttribute("name", key);
					param.setAttribute("value", value);
					DOMToolkit.appendFirstChild(targetNode, param);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * The literal "undefined" is the marker the builders write for undefined values; it leaves
		 * the content unchanged, as does an empty element list.
		 */
		private void applyAltContent(String content) {
			Element targetNode = null;
			if (this.getElements() != null && this.getElements().getSize() > 0) {
				targetNode = (Element)this.getElements().getElementAt(0);
			}
			if (content.equals("undefined") == false && targetNode != null) {
				// The container spans all of the target's contents, so replaceContent swaps out
				// the element's whole inner content for the given string.
				BoundaryContainer elementContainer = BoundaryContainer.fromNodeContents(targetNode);
				System.out.println("doc manager: " + InsertionsModule.this.documentManager);
				System.out.println("content: " + content);
				System.out.println("elementContainer: " + elementContainer);
				InsertionsModule.this.documentManager.replaceContent(content, null, false, elementContainer);
			}
		}
	}
	
	//operation post-insert handler
	public class ImageInsertionOperation extends ImagePropertiesOperation {
		
		public ImageInsertionOperation(XMLEditorKit editorKit) {
			super(editorKit);
		}
		
		/**
		 * Inserts the new img first, because insertImageElement replaces the element list with the
		 * new node, and doEdit's trait setters then act on that node.
		 */
		@Override
		public void performEditOperation() {
			this.insertImageElement();
			this.doEdit();
		}
		
		/**
		 * The Insertion shares this operation's recorder, so the insertion and the later attribute
		 * edits go to the same recorder. If createElement returns null, nothing is inserted and
		 * the element list keeps its previous value.
		 */
		private void insertImageElement() {
			Document doc = this.getEditorKit().getDocument();
			Element newImage = this.getEditorKit().createElement(doc.getDocumentElement(), "img");
			if (newImage != null) {
				Insertion insertion = new Insertion(this.getEditorKit());
				insertion.setRecorder(this.getRecorder());
				insertion.setNode(newImage);
				insertion.setPresentationName("Image Insertion");
				insertion.setApplyInlineFormats(true);				
				insertion.performEditOperation();
				Set<Node> nodes = new HashSet<Node>();
				nodes.add(newImage);
				this.setElements(new DefaultElementList(nodes, null));
			}
		}
	}
	
	public class ObjectInsertionOperation extends ObjectPropertiesOperation {

		public ObjectInsertionOperation(XMLEditorKit editorKit) {
			super(editorKit);
		}
		
		/**
		 * Same order as the image case: the object is inserted first, so doEdit, applyAltContent
		 * and applyParams find it as the first element of the list.
		 */
		@Override
		public void performEditOperation() {
			this.insertObjectElement();
			this.doEdit();
		}
		
		/**
		 * Mirrors insertImageElement with an object element and its own presentation name.
		 */
		private void insertObjectElement() {
			Document doc = this.getEditorKit().getDocument();
			Element newObject = this.getEditorKit().createElement(doc.getDocumentElement(), "object");
			if (newObject != null) {
				Insertion insertion = new Insertion(this.getEditorKit());
				insertion.setRecorder(this.getRecorder());
				insertion.setNode(newObject);
				insertion.setPresentationName("Object Insertion");
				insertion.setApplyInlineFormats(true);				
				insertion.performEditOperation();
				Set<Node> nodes = new HashSet<Node>();
				nodes.add(newObject);
				this.setElements(new DefaultElementList(nodes, null));
			}
		}
	}
	
	// Json build
	public class ImageJsonBuilder {
		
		/**
		 * Written in place of a value when a trait reports an undefined value.
		 */
		private String undefinedValue = "undefined";
		
		/**
		 * Each trait is rebound to the target and then read. A null result omits the key; an
		 * undefined result writes the "undefined" marker; a defined result writes the value.
		 * Lengths are written as a Float plus a separate unit string. For example, a width of 100
		 * yields imageWidth 100.0 together with imageWidthUnit.
		 */
		public JSONObject buildImageJson() {
			Node targetNode = CaretContentUtils.getTargetNode(InsertionsModule.this.editorKit);
			if (targetNode.getNodeName().equals("img") == false) {
				return null;
			}
			// build set from node
			Set<Node> nodes = new HashSet<Node>();
			nodes.add(targetNode);
			DefaultElementList elements = new DefaultElementList(nodes, null);
			// build json
			JSONObject json = new JSONObject();
			LengthTraitValue imageWidth = null;
			LengthTraitValue imageHeight = null;
			LengthTraitValue imageBorder = null;
			StringTraitValue imageAlt = null;
			StringTraitValue imageSource = null;
			// width
			InsertionsModule.this.imageWidthTrait.setElements(elements);
			imageWidth = (LengthTraitValue)InsertionsModule.this.imageWidthTrait.getValue();
			if (imageWidth != null) {
				if (imageWidth.isUndefined() == false) {
					// The unit key is written only together with a defined value, which matches
					// ImagePropertiesOperation falling back to px when no unit is given.
					json.put(InsertionsModule.imageWidthKey, Float.valueOf(imageWidth.getValue()));
					json.put(InsertionsModule.imageWidthUnitKey, imageWidth.getUnitString());
				} else {
					json.put(InsertionsModule.imageWidthKey, this.undefinedValue);
				}
			}
			// height
			InsertionsModule.this.imageHeightTrait.setElements(elements);
			imageHeight = (LengthTraitValue)InsertionsModule.this.imageHeightTrait.getValue();
			if (imageHeight != null) {
				if (imageHeight.isUndefined() == false) {
					json.put(InsertionsModule.imageHeightKey, Float.valueOf(imageHeight.getValue()));
					json.put(InsertionsModule.imageHeightUnitKey, imageHeight.getUnitString());
				} else {
					json.put(InsertionsModule.imageHeightKey, this.undefinedValue);
				}
			}
			// border
			InsertionsModule.this.imageBorderTrait.setElements(elements);
			imageBorder = (LengthTraitValue)InsertionsModule.this.imageBorderTrait.getValue();
			if (imageBorder != null) {
				if (imageBorder.isUndefined() == false) {
					json.put(InsertionsModule.imageBorderWidthKey, Float.valueOf(imageBorder.getValue()));
					json.put(InsertionsModule.imageBorderWidthUnitKey, imageBorder.getUnitString());
				} else {
					json.put(InsertionsModule.imageBorderWidthKey, this.undefinedValue);
				}
			}
			// src
			InsertionsModule.this.imageSourceTrait.setElements(elements);
			imageSource = (StringTraitValue)InsertionsModule.this.imageSourceTrait.getValue();
			if (imageSource != null) {
				if (imageSource.isUndefined() == false) {
					json.put(InsertionsModule.imageSourceKey, imageSource.getValue());
				} else {
					json.put(InsertionsModule.imageSourceKey, this.undefinedValue);
				}
			}
			// alt
			InsertionsModule.this.imageAltTrait.setElements(elements);
			imageAlt = (StringTraitValue)InsertionsModule.this.imageAltTrait.getValue();
			if (imageAlt != null) {
				if (imageAlt.isUndefined() == false) {
					json.put(InsertionsModule.imageAltKey, imageAlt.getValue());
				} else {
					json.put(InsertionsModule.imageAltKey, this.undefinedValue);
				}
			}
			// An empty result returns null, the same value returned when the target is not an img.
			return json.length() > 0 ? json : null;
		}
	}
	
	/**
	 * Reads an object element's traits, param children and inner content into JSON that uses the
	 * same keys ObjectPropertiesOperation accepts.
	 */
	public class ObjectJsonBuilder {
		
		private String undefinedValue = "undefined";
		
		/**
		 * Each trait follows the same null, undefined and defined cases as in buildImageJson.
		 * Params and alt content are then taken from a deep copy of the element.
		 */
		public JSONObject buildObjectJson() {
			Node targetNode = CaretContentUtils.getTargetNode(InsertionsModule.this.editorKit);
			if (targetNode.getNodeName().equals("object") == false) {
				return null;
			}
			// build set from node
			Set<Node> nodes = new HashSet<Node>();
			nodes.add(targetNode);
			DefaultElementList elements = new DefaultElementList(nodes, null);
			// build json
			JSONObject json = new JSONObject();
			LengthTraitValue objectWidth = null;
			LengthTraitValue objectHeight = null;
			StringTraitValue data = null;
			StringTraitValue type = null;
			StringTraitValue name = null;
			StringTraitValue cssClass = null;
			StringTraitValue align = null;
			StringTraitValue vAlign = null;
			StringTraitValue codeBase = null;
			// width
			InsertionsModule.this.objectWidthTrait.setElements(elements);
			objectWidth = (LengthTraitValue)InsertionsModule.this.objectWidthTrait.getValue();
			if (objectWidth != null) {
				if (objectWidth.isUndefined() == false) {
					json.put(InsertionsModule.objectWidthKey, Float.valueOf(objectWidth.getValue()));
					json.put(InsertionsModule.objectWidthUnitKey, objectWidth.getUnitString());
				} else {
					json.put(InsertionsModule.objectWidthKey, this.undefinedValue);
				}
			}
			// height
			InsertionsModule.this.objectHeightTrait.setElements(elements);
			objectHeight = (LengthTraitValue)InsertionsModule.this.objectHeightTrait.getValue();
			if (objectHeight != null) {
				if (objectHeight.isUndefined() == false) {
					json.put(InsertionsModule.objectHeightKey, Float.valueOf(objectHeight.getValue()));
					json.put(InsertionsModule.objectHeightUnitKey, objectHeight.getUnitString());
				} else {
					json.put(InsertionsModule.objectHeightKey, this.undefinedValue);
				}
			}
			// data
			InsertionsModule.this.objectDataTrait.setElements(elements);
			data = (StringTraitValue)InsertionsModule.this.objectDataTrait.getValue();
			if (data != null) {
				if (data.isUndefined() == false) {
					json.put(InsertionsModule.objectDataKey, data.getValue());
				} else {
					json.put(InsertionsModule.objectDataKey, this.undefinedValue);
				}
			}
			// type
			InsertionsModule.this.objectTypeTrait.setElements(elements);
			type = (StringTraitValue)InsertionsModule.this.objectTypeTrait.getValue();
			if (type != null) {
				if (type.isUndefined() == false) {
					json.put(InsertionsModule.objectTypeKey, type.getValue());
				} else {
					json.put(InsertionsModule.objectTypeKey, this.undefinedValue);
				}
			}
			// name
			InsertionsModule.this.objectNameTrait.setElements(elements);
			name = (StringTraitValue)InsertionsModule.this.objectNameTrait.getValue();
			if (name != null) {
				if (name.isUndefined() == false) {
					json.put(InsertionsModule.objectNameKey, name.getValue());
				} else {
					json.put(InsertionsModule.objectNameKey, this.undefinedValue);
				}
			}
			// cssClass
			InsertionsModule.this.objectClassTrait.setElements(elements);
			cssClass = (StringTraitValue)InsertionsModule.this.objectClassTrait.getValue();
			if (cssClass != null) {
				if (cssClass.isUndefined() == false) {
					json.put(InsertionsModule.objectClassKey, cssClass.getValue());
				} else {
					json.put(InsertionsModule.objectClassKey, this.undefinedValue);
				}
			}
			// align
			InsertionsModule.this.objectAlignTrait.setElements(elements);
			align = (StringTraitValue)InsertionsModule.this.objectAlignTrait.getValue();
			if (align != null) {
				if (align.isUndefined() == false) {
					json.put(InsertionsModule.objectAlignmentKey, align.getValue());
				} else {
					json.put(InsertionsModule.objectAlignmentKey, this.undefinedValue);
				}
			}
			// vAlign
			InsertionsModule.this.objectVerticalAlignTrait.setElements(elements);
			vAlign = (StringTraitValue)InsertionsModule.this.objectVerticalAlignTrait.getValue();
			if (vAlign != null) {
				if (vAlign.isUndefined() == false) {
					json.put(InsertionsModule.objectVerticalAlignmentKey, vAlign.getValue());
				} else {
					json.put(InsertionsModule.objectVerticalAlignmentKey, this.undefinedValue);
				}
			}
			// codeBase
			InsertionsModule.this.objectCodeBaseTrait.setElements(elements);
			codeBase = (StringTraitValue)InsertionsModule.this.objectCodeBaseTrait.getValue();
			if (codeBase != null) {
				if (codeBase.isUndefined() == false) {
					json.put(InsertionsModule.objectCodeBaseKey, codeBase.getValue());
				} else {
					json.put(InsertionsModule.objectCodeBaseKey, this.undefinedValue);
				}
			}
			
			Document doc = InsertionsModule.this.editorKit.getDocument();
			// A deep clone lets the param children be removed and the rest serialized without
			// touching the live document.
			Node nodeCopy = targetNode.cloneNode(true);
			
			// params
			NodeList nodeList = nodeCopy.getChildNodes();
			JSONObject params = new JSONObject();
			// The loop runs backwards because removeChild shrinks the live NodeList, and a
			// descending index keeps the positions still to be visited valid. With duplicate names
			// the earliest param in document order wins: for params a=1 then a=2, a=2 is read
			// first and a=1 then overwrites it.
			for (int i = nodeList.getLength() - 1; i >= 0; i--) {
				Node child = nodeList.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("param") == true && child.hasAttributes()) {
					String name_ = DOMToolkit.getAttribute(child, "name", null, true);
					String value_ = DOMToolkit.getAttribute(child, "value", null, true);
					if (name_ != null && value_ != null) {
						params.put(name_, value_);
					}
				}
				// Every param element is removed from the copy, including those lacking a name or
				// value, so none of them leaks into the alt content.
				if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("param") == true) {
					nodeCopy.removeChild(child);
				}
			}
			if (params.length() > 0) {
				json.put(InsertionsModule.objectParamsKey, params);
			}

			// alt
			if (nodeCopy != null && nodeCopy.hasChildNodes()) {
				BoundaryContainer container = BoundaryContainer.fromNodeContents(nodeCopy);
				
				Node actionNode = RangeToolkit.getNodeContentFragmentNode(container);
				
				XMLSerializer serializer = new XMLSerializer();
				// Entity references are emitted only when the config is not active; the encoding
				// comes from the document manager.
				serializer.setEntityReferences(!InsertionsModule.this.config.isActive());
				serializer.setEncoding(InsertionsModule.this.documentManager.getEncoding());
				serializer.setPrettyPrint(false);
				serializer.setXMLDeclaration(false);
				String serialized = serializer.serialize(actionNode);
				// strip the wrapping object tags, keeping only the inner content
				if (serialized.startsWith("<object")) {
					serialized = serialized.replaceFirst("<object[^>]*>", "");
				}
				if (serialized.endsWith("</object>")) {
					serialized = serialized.substring(0, serialized.length() - "</object>".length());
				}
				// The alt key is present only when children remain after param removal; when it is
				// absent, ObjectPropertiesOperation leaves the content alone.
				json.put(InsertionsModule.objectAltKey, serialized);
			}
			return json.length() > 0 ? json : null;
		}
	}
}
