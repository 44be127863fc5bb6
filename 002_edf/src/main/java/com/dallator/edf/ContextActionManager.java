/*
 * Computes context actions for document positions from the CSS properties "-ro-contextaction-add"
 * and "-ro-contextaction-remove". CSS files passed to addStyleSheet are parsed and kept. While the
 * manager is plugged into a kit, they are installed as user-agent style sheets on that kit's
 * styled document, and unPlug removes them. For one position, the computed values of both
 * properties are gathered from its container node and every ancestor, and the removals are
 * subtracted from the additions. For a range, the per-node results are intersected and the common
 * ancestor's actions are added.
 */
package com.dallator.edf;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeToolkit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleSheet;

public class ContextActionManager {
    public static final String STRING_CONTEXTACTION_ADD = "-ro-contextaction-add";
    public static final String STRING_CONTEXTACTION_REMOVE = "-ro-contextaction-remove";
    /**
     * The order matches ADD_INDEX and REMOVE_INDEX, which index the value sets built from this
     * array.
     */
    private static final String actionProperties[] = {STRING_CONTEXTACTION_ADD, STRING_CONTEXTACTION_REMOVE};
    private static final int ADD_INDEX = 0;
    private static final int REMOVE_INDEX = 1;

    private ArrayList styleSheets = null; // of CSSStyleSheet
    private XMLEditorKit editorKit = null;
    
    public ContextActionManager() {
        styleSheets = new ArrayList();
    }

    public void addStyleSheet(String filePath){
        CSSOMParser parser = new CSSOMParser();
        try {
            // A file that fails to read is printed and not added. The parsed sheet is cast to
            // CSSStyleSheetImpl whenever it is installed.
            CSSStyleSheet sheet = parser.parseStyleSheet(new InputSource(filePath));
            styleSheets.add(sheet);
            if( isPlugged()){
                editorKit.getStyledDocument().addUserAgentStyleSheet((CSSStyleSheetImpl)sheet);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void removeStyleSheet(CSSStyleSheet sheet){
        // Sheets that were not added through this manager are ignored.
        if( styleSheets.contains(sheet)){
            if( isPlugged()){
                editorKit.getStyledDocument().removeUserAgentStyleSheet((CSSStyleSheetImpl)sheet);    
            }
            styleSheets.remove(sheet);
        }
    }

    public boolean isPlugged(){
        return ( editorKit != null);
    }

    /**
     * A null kit is ignored. Every stored sheet is installed on the new kit's styled document.
     */
    public void plug(XMLEditorKit kit){
        if ( kit != null){
            editorKit = kit;
            for ( int i=0; i< styleSheets.size(); i++){
                editorKit.getStyledDocument().addUserAgentStyleSheet((CSSStyleSheetImpl)styleSheets.get(i));
            }
        }
    }

    public void unPlug(){
        if ( editorKit != null){
            for ( int i=0; i< styleSheets.size(); i++){
                editorKit.getStyledDocument().removeUserAgentStyleSheet((CSSStyleSheetImpl)styleSheets.get(i));
            }
            editorKit = null;
        }
    }

    /**
     * Returns null when unplugged. The range is trimmed first, and a range covering a single node
     * is handled as a point in that node.
     */
    public HashSet getContextActions( BoundaryContainer nodes){
        if ( editorKit != null){
            trimBoundaries(nodes);
            if( nodes.isSingleNodeFragment()){
                return this.getContextActions( new BoundaryPoint( nodes.getSingleNodeFragmentNode(), 0));
            }else{
                // Every node in the range except the common ancestor takes part in the
                // intersection below.
                ArrayList containedNodes = RangeToolkit.getAllNodes(nodes);
                Node commonAncestorNode = nodes.getCommonAncestorContainer();
                containedNodes.remove(commonAncestorNode);
                HashSet actions= new HashSet();
                for( int i=0; i< containedNodes.size(); i++){
                    Node node = (Node)containedNodes.get(i);
                    HashSet nodeActions = getContextActions(new BoundaryPoint(node, 0));
                    // The first node's set seeds the result and later nodes narrow it, so the
                    // result holds only what all nodes share.
                    if( i == 0){
                        actions = nodeActions;
                    }else{
                        actions.retainAll(nodeActions);
                    }
                }
                // Example: the nodes yield {a,b} and {b,c}, giving {b}; if the common ancestor
                // yields {d}, the result is {b,d}. With no contained nodes, only the ancestor's
                // actions remain.
                actions.addAll(this.getContextActions(new BoundaryPoint(commonAncestorNode, 0)));
                return actions;
            }

        }else{
            return null;
        }
    }

    public HashSet getContextActions(BoundaryPoint point) {
        if( editorKit != null){
            HashSet[] values = getAccumulatedStyleValuesForProperties(
                    point,
                    actionProperties);
            // Example: the node adds "a,b", and its parent adds "c" and removes "b". The add set
            // is {a,b,c} and the remove set is {b}, so the result is {a,c}. Only the container
            // node is used; the offset plays no part.
            values[ADD_INDEX].removeAll( values[REMOVE_INDEX]);
            return values[ADD_INDEX];
        }else{
            return null;
        }

    }


    protected HashSet[] getAccumulatedStyleValuesForProperties(
            BoundaryPoint position, String[] propertyNames) {
        if ((position == null) || (editorKit == null)) {
            return null;
        }

        // One empty set per property name, at the same index as in propertyNames.
        HashSet[] values = new HashSet[propertyNames.length];
        for (int value = 0; value < values.length; value++) {
            values[value] = new HashSet();
        }

        return collectStyleValues(position.getContainer(), values,
                                  propertyNames);
    }

    /**
     * Adds the computed values of the given properties for the node and all its ancestors.
     */
    private HashSet[] collectStyleValues(Node node, HashSet[] values,
                                         String[] propertyNames) {

        if ((node == null) || (editorKit == null) || (values == null)) {
            return values;
        }

        for (int index = 0; index < values.length; index++) {
            values[index].addAll(getStyleValues(node, propertyNames[index]));
        }

        // Recurses up through parent nodes until getParentNode returns null, adding each level's
        // values into the same sets.
        return collectStyleValues(node.getParentNode(), values, propertyNames);
    }

    private HashSet getStyleValues(Node node, String propertyName) {
        HashSet values = new HashSet();
        String stringValues
                = editorKit.getComputedPropertyValue(node, propertyName);
        // A null or empty computed value contributes no entries.
        String[] valueArray = splitValueList(stringValues);

        if (valueArray != null) {
            for (int index = 0; index < valueArray.length; index++) {
                values.add(valueArray[index]);
            }
        }

        return values;
    }

    private String[] splitValueList(String listValue) {
        if ((listValue == null) || (listValue.length() <= 0)) {
            return null;
        }

        // Example: "x, y;" loses its spaces to become "x,y;", splits into "x" and "y;", and the
        // trailing semicolon on the last item is cut, giving ["x","y"]. Spaces inside an item are
        // removed as well.
        String simpleListValue = listValue.replaceAll(" ", "");
        String[] values = simpleListValue.split(",");

        String lastValue = values[values.length - 1];

        if (lastValue.endsWith(";")) {
            lastValue = lastValue.substring(0, lastValue.length() - 1);
            values[values.length - 1] = lastValue;
        }

        return values;
    }


    private void trimBoundaries( BoundaryContainer container){
        Node commonAncestor = container.getCommonAncestorContainer();
        BoundaryPoint bp = container.getStartBoundaryPoint();
        // Moves the start forward while it sits at the very end of a container other than the
        // common ancestor, so a range that starts at the end of a node does not count that node.
        // If the walk reaches null, the start is left unchanged.
        while( bp != null && bp.getOffset() == BoundaryPoint.getMaxOffset(bp.getContainer()) && (!bp.getContainer().equals( commonAncestor))){
            bp = bp.getNext();
        }
        if ( bp != null){
            container.setStartBoundaryPoint(bp);
        }
       bp = container.getEndBoundaryPoint();
        // Likewise moves the end backward while it sits at offset 0 of a container other than the
        // common ancestor.
        while( bp != null && bp.getOffset() == 0 && (!bp.getContainer().equals(commonAncestor))){
            bp = bp.getPrevious();
        }
        if  (bp != null){
            container.setEndBoundaryPoint(bp);
        }

    }


}
