/*
 * Inserts "hr" elements and changes their width, height and border width from JSON action
 * commands. Both actions hand the parsed JSON to an AttributeEditor subclass whose applyProperties
 * writes each value-and-unit pair through a LengthAttribute held by the module. Insertion first
 * creates and applies the element, then points the element list at it so the same property step
 * can follow. registerActions must run before either action fires, because it also creates the
 * three LengthAttribute objects that the states read.
 */
package com.dallator.eong.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.css.LengthAttribute;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.DocumentRootEditOp;
import com.dallator.edf.editop.ElementEdit;
import com.dallator.eong.Editor;
import com.dallator.eong.localization.LocalizedStrings;
import com.dallator.eong.modules.attributes.AttributeEditor;

import java.awt.event.ActionEvent;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HorizontalLineModule {
	XMLEditorKit editorKit = null;
    LocalizedStrings resources = null;
    Editor editor = null;
    
    private String pendingText = "";

    public static final String INSERT_ACTION = "insert-horizontal-line";
    public static final String PROPERTIES_ACTION = "horizontal-line-properties";
    
    /**
     * JSON keys for the action commands; a value is applied only when its matching unit key is
     * also present.
     */
    public static final String HR_WIDTH = "hrWidth";
    public static final String HR_WIDTH_UNIT = "hrWidthUnit";
    public static final String HR_HEIGHT = "hrHeight";
    public static final String HR_HEIGHT_UNIT = "hrHeightUnit";
    public static final String HR_BORDER_WIDTH = "hrBorderWidth";
    public static final String HR_BORDER_WIDTH_UNIT = "hrBorderWidthUnit";
    

    /**
     * These stay null until createLengthProperties runs, and both states share them.
     */
    private LengthAttribute widthProperty = null;
    private LengthAttribute heightProperty = null;
    private LengthAttribute borderWidthProperty = null;
    
    public HorizontalLineModule(XMLEditorKit editorKit,
                           LocalizedStrings resources, Editor editor) {
        this.editorKit = editorKit;
        this.resources = resources;
        this.editor = editor;
    }
    
    public void registerActions(){
        editorKit.putAction(new InsertHorizontalLineAction(INSERT_ACTION,
        		editorKit, resources
                        .getString("L_INSERT_HORIZONTAL_LINE")));
        

        
        editorKit.putAction(new HorizontalLinePropertiesAction(PROPERTIES_ACTION,
        		editorKit, PROPERTIES_ACTION));
        
        createLengthProperties();
    }
    
	/**
	 * All three attributes share one DocumentRootEditOp and the same value type.
	 */
	private void createLengthProperties(){
    	DocumentRootEditOp dre = new DocumentRootEditOp(editorKit);
    	
    	widthProperty = new LengthAttribute(editorKit, null, "width", (short) 0);
    	heightProperty = new LengthAttribute(editorKit, null, "height", (short) 0);
    	borderWidthProperty = new LengthAttribute(editorKit, null, "border-width", (short) 0);
    	
		widthProperty.setEditOp(dre);
		heightProperty.setEditOp(dre);
		borderWidthProperty.setEditOp(dre);
		
		widthProperty.setValueType((short) 1);
		heightProperty.setValueType((short) 1);
		borderWidthProperty.setValueType((short) 1);
		
    }

    public class HorizontalLinePropertiesAction extends DefaultXMLAction {

    	private JSONObject actionJson = null;
    	private HorizontalLinePropertiesState propertiesState = null;
        public HorizontalLinePropertiesAction(String eventName, XMLEditorKit editorKit, String tooltipName) {
            super(eventName, true, editorKit, tooltipName, 39);
            propertiesState = new HorizontalLinePropertiesState(editorKit);
        }

        @Override
		protected void actionPerformedImpl(ActionEvent e) {
            Node currentNode = editor.getAPIWrapper().getLegacyToolkit().getCurrentNode();

        	// Only acts when the current node is an "hr"; otherwise the action does nothing.
        	if (currentNode.getNodeName().equals("hr")){
        		HashSet<Node> elementToAlter = new HashSet<Node>();
        		elementToAlter.add(currentNode);

        		DefaultElementList currentElementList = new DefaultElementList(elementToAlter, null);

        		try{
        			// A command that is not valid JSON is printed and leaves the element
        			// unchanged.
        			actionJson = new JSONObject(e.getActionCommand());
        			
        			propertiesState.setElements(currentElementList);
        			propertiesState.setProperties(actionJson);
        			propertiesState.execute();

        		} catch (JSONException jsone){
        			jsone.printStackTrace();
        		} finally{
        			// Cleared in finally so that no JSON carries over into the next invocation.
        			actionJson = null;

        		}


        	}


        }
    }
    
    public class HorizontalLineInsertState extends HorizontalLinePropertiesState{
    	
    	public HorizontalLineInsertState(XMLEditorKit editorKit) {
			super(editorKit);
		}
    	
    	/**
    	 * The order matters: insertion sets the element list that applyProperties then targets.
    	 */
    	@Override
    	public void performEdit(){
    		insertHorizontalLine();
    		applyProperties();
    	}
    	
    	private void insertHorizontalLine(){
    		Document doc = getEditorKit().getDocument();

    		// The document element is passed as the creation context; a null result means no
    		// element is inserted or selected.
    		Element hrElement = getEditorKit().createElement(doc.getDocumentElement(), "hr");

    		if (hrElement != null){

        		ElementEdit elementEdit = new ElementEdit(getEditorKit());

        		elementEdit.setElement(hrElement);

        		elementEdit.setDescription("Horizontal Line Insertion");

        		elementEdit.apply();


        		// configure element pointer
        		HashSet<Node> elementToAlter = new HashSet<Node>();
        		elementToAlter.add(hrElement);

        		// Points the inherited element list at the new element only.
        		setElements(new DefaultElementList(elementToAlter, null));

    		}

    	}
    }
    
    public class HorizontalLinePropertiesState extends AttributeEditor{

		public HorizontalLinePropertiesState(XMLEditorKit editorKit) {
			super(editorKit);
		}

		@Override
		public void applyProperties() {
			try{
        		if (properties != null && properties.length() > 0){
        			if (properties.has(HR_WIDTH) && properties.has(HR_WIDTH_UNIT)){
        				applyLength(properties.getString(HR_WIDTH), properties.getString(HR_WIDTH_UNIT), widthProperty);
        			}

        			if (properties.has(HR_BORDER_WIDTH) && properties.has(HR_BORDER_WIDTH_UNIT)){
        				applyLength(properties.getString(HR_BORDER_WIDTH), properties.getString(HR_BORDER_WIDTH_UNIT), borderWidthProperty);
        			}

        			if (properties.has(HR_HEIGHT) && properties.has(HR_HEIGHT_UNIT)){
        				applyLength(properties.getString(HR_HEIGHT), properties.getString(HR_HEIGHT_UNIT), heightProperty);
        			}

        		}
        	} catch (JSONException jsonE){
        		jsonE.printStackTrace();
        	}
		}
    }
    
    public class InsertHorizontalLineAction extends InsertionAction{
    	private JSONObject actionJson = null;
    	private HorizontalLineInsertState insertState = null;
    	public InsertHorizontalLineAction(String eventName, XMLEditorKit editorKit, String tooltipName){
    		super(eventName, true, editorKit, tooltipName);
    		insertState = new HorizontalLineInsertState(editorKit);
    	}

		@Override
		protected void actionPerformedImpl(ActionEvent e) {
			try{
				// A null or empty command leaves actionJson null, so a line is still inserted,
				// with no properties applied.
				if ((e.getActionCommand() != null) && !e.getActionCommand().equals("")){
					this.actionJson = new JSONObject(e.getActionCommand());
				}

				insertState.setProperties(actionJson);
				insertState.execute();

			} catch (JSONException jsone){
				jsone.printStackTrace();
			} finally{
				actionJson = null;
			}
		}
    }
    
    
    
    
    

}
