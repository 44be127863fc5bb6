/*
 * Shows a modal dialog that restyles the list at the caret with a bullet style, a numbering style
 * with start and item values, or an outline template stored as a class token. The constructor
 * reads the caret's list item and its list, picks the active button group, and seeds both number
 * fields through applyStyleType; the style stored there decides which button createStyleButton
 * preselects. Selecting a button runs itemStateChanged, which feeds the button's command back into
 * the fields. OK, Enter or a double click runs applyChanges, which calls applyListStyle or
 * applyOutline and then disposes the dialog. NumberField and NumberingDocument keep numbers as
 * decimal, alphabetic or Roman text.
 */
package com.dallator.eong.dialog;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.lists.ListInsertCommand;
import com.dallator.edf.lists.ListItemUnwrapCommand;
import com.dallator.edf.lists.ListMoveCommand;
import com.dallator.eong.XHTMLEditorKitExt;
import com.dallator.eong.images.ResourceImages;
import com.dallator.util.url.ImportHandler;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.dom.DomFragment;
import com.dallator.xml.core.model.dom.ValidatingDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.css.ElementCSSInlineStyle;
import org.w3c.dom.ranges.Range;

/**
 * The dialog is its own change listener for the tab pane, its own action listener for OK and
 * Cancel, and its own item listener for every style button built by createStyleButton.
 */
@SuppressWarnings( "serial" )
public class ListPropertiesDialog
  extends JDialog 
  implements ChangeListener, ActionListener, ItemListener
{
  // ==========================================================================
  // CONSTANTS
  // ==========================================================================

  private static final String decimalStyle = "decimal";
  /**
   * These are the numbering keywords for list-style-type. Besides serving as button commands, they
   * decide in NumberField.applyStyleType which input document the number fields switch to.
   */
  private static final String lowerRomanStyle = "lower-roman";
  private static final String upperRomanStyle = "upper-roman";
  private static final String lowerAlphaStyle = "lower-alpha";
  private static final String upperAlphaStyle = "upper-alpha";

  /**
   * These are the bullet keywords. Together with the numbering keywords, they are the only values
   * applyListStyle ever writes as list-style-type.
   */
  private static final String circleStyle = "circle";
  private static final String discStyle = "disc";
  private static final String squareStyle = "square";

  /**
   * Matches one whitespace-separated token together with its trailing whitespace, so deleting a
   * match also removes the separator. In "a b" the matches are "a " at 0 to 2 and "b" at 2 to 3.
   */
  private final Pattern tokenPattern = Pattern.compile( "\\S+(\\z|\\s+)" );

  /**
   * These are parallel arrays: image i belongs to template name i. createTemplatePanel reads them
   * three per row, so both need a length that is a multiple of three.
   */
  private final String[] templateImages = { "multilisttemplate1.gif", "multilisttemplate2.gif", "multilisttemplate3.gif", "multilisttemplate4.gif", "multilisttemplate5.gif", "multilisttemplate6.gif", };
  private final String[] templateNames = { "multilist-template1", "multilist-template2", "multilist-template3", "multilist-template4", "multilist-template5", "multilist-template6", };

  // ==========================================================================
  // MEMBERS
  // ==========================================================================

  private NumberField startField;
  /**
   * startField edits the list's start attribute, and valueField edits the caret item's value
   * attribute. startField.currentStyle also carries the chosen style into applyListStyle,
   * applyOutline and the button preselection.
   */
  private NumberField valueField;

  private XMLEditorKit editorKit;
  private ListToolkit listToolkit;
  private JXMLComponent component;
  /**
   * Fixed at construction as the list item at the caret. applyListStyle writes the value attribute
   * to this item and the start attribute to its list.
   */
  private final Node listItem;
  /**
   * Becomes true during panel building once a button has been preselected, and starts true when
   * the panel's group is not the current one. This leaves at most one button per group selected at
   * the start.
   */
  private boolean selectionApplied;

  final ButtonGroup numberGroup = new ButtonGroup();
  final ButtonGroup bulletGroup = new ButtonGroup();
  final ButtonGroup templateGroup = new ButtonGroup();

  /**
   * The group of the active tab. It decides whether applyChanges takes the list-style path or the
   * outline path, and which button array the arrow keys and the focus policy use.
   */
  ButtonGroup currentGroup = numberGroup;

  JTabbedPane tabs;
  JButton cancelButton;
  JButton okButton;

  GridBagConstraints layoutConstraints;

  /**
   * A scratch list that createStyleButton appends to while one panel is built. Each panel copies
   * it into its own button array and then clears it.
   */
  ArrayList buttonList = new ArrayList();
  Dimension buttonSize = new Dimension( 100, 108 );

  JToggleButton numberDefaultButton;
  JToggleButton bulletDefaultButton;

  JToggleButton[] templateButtons;
  JToggleButton[] bulletButtons;
  JToggleButton[] numberButtons;

  /**
   * Computed on the first selection in itemStateChanged and reused for every later one.
   */
  Color selectionColor;

  ArrayList extraList = new ArrayList();
  /**
   * When non-null, applyChanges restores the caret selection to this fragment after the edits.
   */
  DomFragment savedSelection = null;

  // ==========================================================================
  // CONSTRUCTION
  // ==========================================================================

  /**
    Constructs a new <code>ListPropertiesDialog</code> for a given 
    {@link XMLEditorKit}.
  */
  public ListPropertiesDialog( XMLEditorKit kit )
  {
    // The dialog is modal, so the caller's setVisible call returns only once the dialog is
    // disposed.
    setModal( true );
    setTitle( "List Properties Dialog" );
    setResizable( false );
    setDefaultCloseOperation ( DISPOSE_ON_CLOSE );
    editorKit = kit;
    listToolkit = kit.getListToolkit();
    component = kit.getComponent();

    layoutConstraints = new GridBagConstraints();
    layoutConstraints.insets = new Insets( 4, 4, 4, 4 );
    layoutConstraints.fill = GridBagConstraints.HORIZONTAL;

    // create a text field for setting the current selected list items value
    listItem = listToolkit.getListItemForCaret( ListToolkit.DEPTH_EDIT_ROOT );
    // The attribute is read with an empty default and goes through the decimal document's filter,
    // so non-digit characters are dropped.
    String valueText = DomUtils.getAttributeValue( listItem, "value", "", true );
    valueField = new NumberField( valueText, 8 );
    valueField.addKeyListener( keyHandler );

    // create a text field for setting the current list's start attribute
    Node listNode = listToolkit.getListForListItem( listItem );
    String startText = DomUtils.getAttributeValue( listNode, "start", "", true );
    startField = new NumberField( startText, 8 );
    startField.addKeyListener( keyHandler );

    // Passed to applyStyleType as its validated flag. Only a numbered list without a template
    // makes the fields convert their text to the list's notation; otherwise the fields only record
    // the style.
    boolean useDefault = false;
    String styleType = null;

    // A ul opens the bullet tab. Otherwise, if the outermost list reached from the caret item
    // carries a template class token, the template group is chosen and styleType becomes that
    // template name. In every other case the numbered tab is used.
    if( "ul".equals( listNode.getNodeName() ) )
    {
      currentGroup = bulletGroup;
    }
    else 
    {
      Node outermost;

      if( null != (outermost = findOutermostList( listItem )) && null != (styleType = getTemplateClass( outermost )) )
      {
        currentGroup = templateGroup;
      }
      else
      {
        currentGroup = numberGroup;
        useDefault = true;
      }
    }

    // Without a template name, the style comes from the list-style-type of the item's parent.
    // Either way it becomes startField.currentStyle, which createStyleButton compares with each
    // button's command to preselect the matching button.
    if( (null != styleType)
      || (null != (styleType = DomUtils.getStyleValue( listItem.getParentNode(), "list-style-type" ))) )
    {
      startField.applyStyleType( styleType, useDefault );
      valueField.applyStyleType( styleType, useDefault );
    }

    // The panels must be built after the fields have their style, because preselection, and the
    // itemStateChanged calls it triggers, read startField.currentStyle.
    JPanel numberingPanel = createNumberingPanel();
    JPanel bulletPanel = createBulletPanel();
    JPanel templatePanel = createTemplatePanel();

    tabs = new JTabbedPane();
    tabs.addTab( "Bulleted", bulletPanel );
    tabs.addTab( "Numbered", numberingPanel );
    tabs.addTab( "Outline", templatePanel );
    getContentPane().add( tabs, BorderLayout.CENTER );
    
    if( bulletGroup == currentGroup )
      tabs.setSelectedIndex( 0 );
    else if( numberGroup == currentGroup )
      tabs.setSelectedIndex( 1 );
    else
      tabs.setSelectedIndex( 2 );

    // Registered after the initial tab is chosen, so the setSelectedIndex calls above do not run
    // stateChanged.
    tabs.addChangeListener( this );
    tabs.addKeyListener( keyHandler );

    JPanel buttonPanel = new JPanel();
    okButton = new JButton( "OK" );
    okButton.addKeyListener( keyHandler );
    buttonPanel.add( okButton );
    cancelButton = new JButton( "Cancel" );
    cancelButton.addKeyListener( keyHandler );
    buttonPanel.add( cancelButton );
    getContentPane().add( buttonPanel, BorderLayout.SOUTH );
    
    okButton.addActionListener( this );
    cancelButton.addActionListener( this );

    pack();
    // Positioned after pack, so the centering uses the final dialog size.
    setLocationRelativeTo( kit.getComponent() );

    // The custom traversal treats the style buttons as a single stop. Tab from the tab pane goes
    // to the selected button, and Tab from a button jumps past all the other buttons.
    setFocusTraversalPolicy( new LayoutFocusTraversalPolicy()
      {
        final Component[] focusOrder =
          { tabs, cancelButton, okButton, valueField, startField };

        public Component getComponentAfter( Container cont, Component comp )
        {
          if( comp == tabs )
          {
            // Enters the button grid at its selected button rather than at the first one.
            return findSelectedToggle( true );
          }

          // Components listed in focusOrder keep the default layout order.
          for( int i = focusOrder.length - 1; 0 <= i; i-- )
          {
            if( comp == focusOrder[ i ] )
              return super.getComponentAfter( cont, comp );
          }

          // Any other component is a style button. On the numbered tab, where the fields are
          // shown, it leaves to startField; on the other tabs it leaves to OK.
          return (numberGroup != currentGroup) ? okButton : startField;
        }

        public Component getComponentBefore( Container cont, Component comp )
        {
          // Shift-Tab from startField, or from OK when the numbered fields are absent, returns to
          // the selected button. Shift-Tab from any other button returns to the tab pane, and the
          // known components use the default order.
          if( (comp != startField)
            && ((numberGroup == currentGroup) || (comp != okButton)) )
          {
            for( int i = focusOrder.length - 1; 0 <= i; i-- )
            {
              if( comp == focusOrder[ i ] )
                return super.getComponentBefore( cont, comp );
            }

            return tabs;
          }

          return findSelectedToggle( false );
        }

        private Component findSelectedToggle( boolean forward )
        {
          // Picks the button array by tab index, using numbering by default, and returns its
          // selected button. With none selected, it returns the first button when going forward
          // and the last when going backward.
          JToggleButton[] buttons = numberButtons;
          ButtonGroup group = numberGroup;

          if( tabs.getSelectedIndex() == 0 )
          {
            buttons = bulletButtons;
            group = bulletGroup;
          }
          else if( tabs.getSelectedIndex() == 2 )
          {
            buttons = templateButtons;
            group = templateGroup;
          }

          for( int i = buttons.length - 1; 0 <= i; i-- )
          {
            if( group.isSelected( buttons[ i ].getModel() ) )
              return buttons[ i ];
          }

          return forward ? buttons[ 0 ] : buttons[ buttons.length - 1 ];
        }
      });
  }

  // ==========================================================================
  // METHODS & SUPPORT
  // ==========================================================================

  private void applyListStyle()
  {
    // Rewrites the selected lists as ul or ol with the chosen keyword. The insert command sets the
    // list type, template tokens are stripped from the affected lists, and list-style-type is set
    // or removed on each parent list. On the numbered tab, the start and value attributes then
    // follow the fields. Any exception is printed and swallowed, so the dialog still closes.
    try
    {
      // get all the selected list items so we can apply changes
      String styleType = startField.currentStyle;

      // Anything outside the eight keywords, such as the empty command of a default button or a
      // template name, becomes null, which removes list-style-type below.
      if( (null == styleType) || ( !(circleStyle.equals( styleType )
          || discStyle.equals( styleType )
          || squareStyle.equals( styleType )
          || decimalStyle.equals( styleType )
          || lowerRomanStyle.equals( styleType )
          || upperRomanStyle.equals( styleType )
          || lowerAlphaStyle.equals( styleType )
          || upperAlphaStyle.equals( styleType )) ))
        styleType = null;

      // The items are gathered before the command runs; their lists are looked up afterwards
      // through collectParentLists.
      List selection = getSelectedListItems( null );

      final boolean numbered = (numberGroup == currentGroup);

      final ListInsertCommand command = new ListInsertCommand();
      command.setEditorKit( editorKit );
      command.setListableElements( editorKit.getListToolkit().getListableElements() );
      // The list type is ol only on the numbered tab; the bullet tab gives ul.
      command.setListType( XHTMLEditorKitExt.elementTypes.getElementType( numbered ? "ol" : "ul" ) );
      command.setStartOffset( 0 );
      command.setEndOffset( 0 );
      command.execute();

      Collection lists = collectParentLists( selection, null );

      // Strips every template token from the parent lists and their enclosing lists, so no outline
      // template remains on a list that has been given a plain style.
      for( Node item : (Collection<Node>)filterNumberedItems( lists ) )
        replaceClassToken( item, null );

      for( Node list : (Collection<Node>)lists )
      {
        // Each list is cast to m to reach its style declaration.
        if( null != styleType )
          ((ElementCSSInlineStyle)list).getStyle().setProperty( "list-style-type", styleType, null );
        else
          ((ElementCSSInlineStyle)list).getStyle().removeProperty( "list-style-type" );
      }

      if( numbered )
      {
        NumberField numberField = startField;
        String attrName = "start";
        Node target = listToolkit.getListForListItem( listItem );

        // first the list's start, then the item's value
        for( int i = 2; 0 < i--; )
        {
          if( null != target )
          {
            String fieldValue;
            String value;

            // An empty field, or one that parses to zero, removes the attribute. getValueText
            // always yields decimal text, so "iv" in a Roman field is stored as 4.
            if( (null == (fieldValue = numberField.getText())) || (0 >= fieldValue.length())
                || (0 >= (value = numberField.getValueText()).length()) )
            {
              // remove the property
              DomUtils.removeAttribute( target, attrName, true );
            }
            else
            {
              DomUtils.setAttribute2( target, attrName, value, true );
            }
          }

          target = listItem;
          numberField = valueField;
          attrName = "value";
        }
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  /**
   * Applies an outline template. With several selected items, it first brackets them with
   * temporary marker items moved by ListMoveCommand. It then walks up from the items through every
   * nested list, clearing start and list-style-type and renaming ul to ol, and puts the template
   * token on the topmost elements. Finally it merges adjacent same-name sibling lists between the
   * markers, and the finally block removes the markers whatever happens.
   */
  private void applyOutline()
  {
    // Holds the markers. The loops below fill only index 1, the marker after the selection, and
    // index 0, the marker before it.
    Node[] cut = new Node[ 3 ];

    try
    {
      // Gives the following edits a name in the undo manager.
      component.getUndoableEditManager().setEditName( "Outline List Change" );

      ValidatingDocument doc = (ValidatingDocument) editorKit.getDocument();

      List selection = getSelectedListItems( null );

      if( 1 < selection.size() )
      {
        ListMoveCommand moveCommand = new ListMoveCommand( editorKit );
        moveCommand.setStartOffset( 0 );
        moveCommand.setEndOffset( 0 );

        for( int i = cut.length - 1; 0 < i--; )
        {
          // insert marker items after the last and before the first selected item
          Node target = (Node)selection.get( i * (selection.size() - 1) );

          // For i of 1, the target is the last item and the marker goes at its index plus one,
          // after it. For i of 0, the target is the first item and the marker takes its index,
          // before it. With three items, i of 1 picks item 2.
          Element toCut = doc.createElement( "li" );
          toCut.appendChild( doc.createTextNode( "cut" ) );
          DomUtils.insertChildAtIndex( target.getParentNode(), (DomUtils.indexInParent( target ) + i), toCut );
          cut[ i ] = toCut;
        }

        // run the move command on each marker and keep its resulting node
        for( int i = cut.length - 1; 0 < i--; )
        {
          moveCommand.setItem( cut[ i ] );
          moveCommand.execute();
          // Later code builds the fragment between the markers from these result nodes, not from
          // the inserted elements.
          cut[ i ] = moveCommand.getResultNodes()[ 0 ];
        }

        savedSelection = null;
      }

      // Receives nodes that have no list item directly above them; by the end of the walk these
      // are the outermost lists, and they get the template token.
      Collection nonlistable = new ArrayList();
      Collection parents;

      // spider through hierarchy adjusting list numbering/bullets
      for( Collection current = selection; !(parents = collectParentLists( current, nonlistable )).isEmpty(); current = parents )
      {
        for( Node item : (Collection<Node>)parents )
        {
          clearListAttributes( item );

          String tagName = item.getNodeName();

          if( "ul".equals( tagName ) )
          {
            DomUtils.renameKeepingNamespace( item, "ol" );

            // walk this level again after the rename
            parents = current;
          }
        }
      }

      // The template name chosen through the buttons, as stored by applyStyleType.
      String matchClass = startField.currentStyle;

      for( Iterator i = nonlistable.iterator(); i.hasNext(); )
        replaceClassToken( (Node)i.next(), matchClass );

      // prune the hierarchy
      if( 1 < selection.size() )
      {
        // Records, for each list, the first child it was last unwrapped with. Meeting the same
        // pair again drops the entry, which keeps the retry loop from running forever.
        Map handled = new HashMap();
        Map mergeable;

        do
        {
          // The fragment runs from just after the first marker up to the second marker. It is
          // collected again each round because unwrapping changes the tree. An empty result
          // returns, and the finally block still removes the markers.
          if( (mergeable = findMergeableChildren( getSelectedListItems( new DomFragment( 
              cut[ 0 ].getParentNode(), DomUtils.indexInParent( cut[ 0 ] ) + 1, 
              cut[ 1 ].getParentNode(), DomUtils.indexInParent( cut[ 1 ] ) ) ) )).isEmpty() )
            return;

          for( Iterator i = mergeable.entrySet().iterator(); i.hasNext(); )
          {
            Map.Entry entry = (Map.Entry)i.next();
            Node list = (Node)entry.getKey();
            Node child;

            // Acts only if the recorded child is still the list's first child and the list is
            // still attached.
            if( ((child = list.getFirstChild()) == entry.getValue())
                && (list == child.getParentNode()) && (null != list.getParentNode()) )
            {
              // already handled with the same first child, so stop retrying it
              if( handled.get( list ) == child )
              {
                i.remove();
                continue;
              }

              handled.put( list, child );

              // The command runs on the later of the two sibling lists.
              ListItemUnwrapCommand commit = new ListItemUnwrapCommand( editorKit );
              commit.setTarget( list );
              commit.perform();
            }
          }
        }
        while( !mergeable.isEmpty() );
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
    finally
    {
      // Counts down from 2 to 0. Slot 2 stays null and is skipped, and markers that are already
      // detached are left alone.
      for( int i = cut.length; 0 < i--; )
      {
        Node item;

        if( (null != (item = cut[ i ])) && (null != item.getParentNode()) )
        {
          DomUtils.removeNode( item );
        }
      }
    }
  }

  /**
   * Collects the lists holding the given nodes, plus their nested ancestors, into an
   * insertion-ordered set. It then maps every list whose previous sibling is also in the set and
   * has the same tag name to the list's first child. Two adjacent ol elements that both hold
   * selected items give one entry, keyed by the second; lists without children are left out.
   */
  private Map findMergeableChildren( List nodes )
  {
    final LinkedHashMap result = new LinkedHashMap();

    Collection holding = new LinkedHashSet();

    collectLists( nodes, holding );

    for( Node sibling2 : (Collection<Node>)holding )
    {
      Node sibling1;
      Node child;

      if( (null != (sibling1 = sibling2.getPreviousSibling())) && holding.contains( sibling1 ) 
          && sibling1.getNodeName().equals( sibling2.getNodeName() ) 
          && (null != (child = sibling2.getFirstChild())) )
      {
        result.put( sibling2, child );
      }
    }

    return result;
  }

  /**
   * Replaces the template tokens in the class attribute with token and returns whether the
   * attribute changed. Every template token other than token is removed. If token is already
   * present it is kept and not appended again; otherwise it is appended at the end. With class
   * "foo multilist-template1" and token "multilist-template2", the result is "foo
   * multilist-template2".
   */
  private boolean replaceClassToken( Node item, String token )
  {
    // A blank token counts as null, which only removes template tokens.
    if( (null != token) && (0 >= (token = token.trim()).length()) )
      token = null;

    String cl = DomUtils.getAttributeValue( item, "class", "", false );
    String trimmed;

    if( (null != cl) && (0 < (trimmed = cl.trim()).length()) )
    {
      ArrayList ranges = null;
      Matcher matcher = tokenPattern.matcher( trimmed );
      String found;

      while( null != (found = findTemplateClass( matcher, trimmed )) )
      {
        if( found.equals( token ) )
        {
          token = null;
          continue;
        }

        if( null == ranges )
        {
          // the template class is the whole attribute
          if( (0 == matcher.start()) && (matcher.end() == trimmed.length()) )
          {
            if( null == token )
              DomUtils.removeAttribute( item, "class", false );
            else
              DomUtils.setAttribute2( item, "class", token, false );

            return true;
          }

          ranges = new ArrayList();
        }

        ranges.add( new int[] { matcher.start(), matcher.end() } );
      }

      boolean dirty = false;

      if( null != ranges )
      {
        final StringBuffer sb = new StringBuffer( trimmed );

        // Ranges are deleted from the last to the first, so the offsets of the earlier ranges stay
        // valid.
        for( int i = ranges.size(); 0 < i--; )
        {
          int[] range = (int[])ranges.remove( i );
          sb.delete( range[ 0 ], range[ 1 ] );
          dirty = true;
        }

        trimmed = sb.toString().trim();
      }

      if( null != token )
      {
        dirty = true;

        String rest;

        if( 0 < (rest = trimmed.trim()).length() )
          trimmed = rest + " " + token;
        else
          trimmed = token;
      }

      if( dirty )
        DomUtils.setAttribute2( item, "class", trimmed, false );

      return dirty;
    }

    // Without a usable class attribute, the token, if any, becomes the whole attribute.
    boolean dirty = (null != token);

    if( dirty )
      DomUtils.setAttribute2( item, "class", token, false );

    return dirty;
  }

  /**
   * Compares exactly and case-sensitively against templateNames; null gives false.
   */
  private boolean isTemplateClass( String cl )
  {
    boolean found = false;

    if( null != cl )
    {
      for( int i = templateNames.length; 0 < i--; )
      {
        if( found = cl.equals( templateNames[ i ] ) )
          break;
      }
    }

    return found;
  }

  /**
   * Advances the given matcher, so repeated calls continue after the previous match. After a hit,
   * m.start and m.end give the token's span including its trailing whitespace, which is what
   * replaceClassToken deletes.
   */
  private String findTemplateClass( Matcher m, String source )
  {
    for( String cl; m.find(); )
    {
      if( isTemplateClass( (cl = source.substring( m.start(), m.end() ).trim()) ) )
        return cl;
    }

    return null;
  }

  /**
   * Returns the first template token in the node's class attribute, or null when there is none or
   * the attribute is empty.
   */
  private String getTemplateClass( Node item )
  {
    String s = DomUtils.getAttributeValue( item, "class", "", false );

    return ( (null == s) || (0 >= s.length()) )
      ? null : findTemplateClass( tokenPattern.matcher( s ), s );
  }

  /**
   * Climbs from start through list items and the lists that directly contain them, returning the
   * last list reached. It stops early at the first ol carrying a template token, and otherwise at
   * the first list not nested directly inside a list item. It returns null when start is neither a
   * list item nor directly inside one.
   */
  private Node findOutermostList( Node start )
  {
    Node match = null;
    Node item;
    Node list;

    for( Node current = start; (null != (item = findListItemAncestor( current, true )))
        && (null != (list = listToolkit.getListForListItem( item )))
        && (list == item.getParentNode()); current = list )
    {
      match = list;

      if( "ol".equals( list.getNodeName() )
        && (null != getTemplateClass( list )) )
        break;
    }

    return match;
  }

  private Node findListItemAncestor( Node start, boolean requireInternalWrap )
  {
    // With requireInternalWrap, limit 0 allows only start and its parent to be checked. For a list
    // nested in an li the li is found; for a list inside a div the result is null. Without the
    // flag, the search climbs through all ancestors until it reaches an li or the root, and going
    // past the root returns null.
    int limit = ((requireInternalWrap) ? 0 : Integer.MAX_VALUE);

    for( Node n = start;; n = n.getParentNode() )
    {
      if( (null == n) || "li".equals( n.getNodeName() ) )
        return n;

      if( limit-- < 0 )
        return null;
    }
  }

  /**
   * Collects the given lists and the lists enclosing them, then keeps only those carrying a
   * template token.
   */
  private Collection filterNumberedItems( Collection parents )
  {
    ArrayList result = new ArrayList();

    collectLists( parents, result );

    for( Iterator i = result.iterator(); i.hasNext(); )
    {
      if( null == getTemplateClass( (Node)i.next() ) )
        i.remove();
    }

    return result;
  }

  /**
   * Adds each input node that is a list, then climbs from it through directly wrapping list items
   * to their lists. The climb stops at the first list already collected, so a shared ancestor is
   * added only once and later climbs end there.
   */
  private void collectLists( Collection input, Collection output )
  {
    for( Iterator i = input.iterator(); i.hasNext(); )
    {
      Node item;

      if( listToolkit.isList( (item = (Node)i.next()) )
          && !output.contains( item ) )
        output.add( item );

      Node ancestor;

      while( (null != (ancestor = findListItemAncestor( item, true )))
          && (null != (item = listToolkit.getListForListItem( ancestor )))
          && (item == ancestor.getParentNode()) 
          && !output.contains( item ) )
      {
        output.add( item );
      }
    }
  }

  /**
   * Returns the list that directly holds each node's list item, where that item is the node itself
   * or its parent, without duplicates and in first-seen order. Nodes with no such list go into
   * ordered when it is given, also without duplicates.
   */
  private Collection collectParentLists( Collection nodes, Collection ordered )
  {
    ArrayList result = new ArrayList();

    for( Iterator i = nodes.iterator(); i.hasNext(); )
    {
      Node item;
      Node list;
      Node ancestor;

      if( (null != (ancestor = findListItemAncestor( (item = (Node)i.next()), true )))
          && (null != (list = listToolkit.getListForListItem( ancestor )))
          && (list == ancestor.getParentNode()) )
      {
        if( !result.contains( list ) )
          result.add( list );
      }
      else if( (null != ordered) && !ordered.contains( item ) )
      {
        ordered.add( item );
      }
    }

    return result;
  }

  /**
   * Uses the given fragment, or otherwise the caret selection when there is one. If that yields no
   * list items, the list item at the caret is used instead, so the result is empty only when
   * getListItemForCaret returns null.
   */
  private List getSelectedListItems( DomFragment selection )
  {
    ArrayList result = new ArrayList();

    if( (null == selection) && component.getCaret().hasSelection() )
      selection = new DomFragment(component.getCaret().getSelection());

    Node item;

    if( ((null == selection) || collectSelectedItems( selection.toRange(), result ).isEmpty())
      && (null != (item = listToolkit.getListItemForCaret( ListToolkit.DEPTH_EDIT_ROOT ))) )
      result.add( item );

    return result;
  }

  /**
   * Returns output so the caller can test it inline.
   */
  private ArrayList collectSelectedItems( Range range, ArrayList output )
  {
    listToolkit.collectListItems( range, output );

    return output;
  }

  /**
   * Removes the start attribute and the list-style-type property. A node with an empty attribute
   * map is left as it is.
   */
  private void clearListAttributes( Node node )
  {
    NamedNodeMap attrs = node.getAttributes();

    if( attrs.getLength() != 0 )
    {
      Node prop = attrs.getNamedItem( "start" );

      if( prop != null )
        DomUtils.removeAttribute( node, prop.getNodeName(), false );

      String style = DomUtils.getStyleValue( node, "list-style-type" );

      if( (null != style) && (0 != style.length()) )
        DomUtils.removeStyleProperty( node, "list-style-type" );
    }
  }
  
  /**
   * Builds a style button, loading its image from the ResourceImages resources when no image is
   * given; a load failure is printed. Preselection applies only while selectionApplied is false:
   * the button is selected when its command equals startField.currentStyle. The first match sets
   * the flag, so later buttons stay unselected.
   */
  private JToggleButton createStyleButton( String imageName, 
                                           Image backingImage, String command, 
                                           ButtonGroup group )
  {
    if( (null == backingImage) && (null != imageName) )
    {
      try
      {
        backingImage = new ImageIcon( ImportHandler.getResource
            ( ResourceImages.class, imageName ) ).getImage();
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }
    }

    JToggleButton btn = new StyleBox( new ImageIcon( backingImage ) );

    btn.setBorder( BorderFactory.createLineBorder( Color.black ) );
    btn.setBackground( Color.white );
    btn.setBorderPainted( true );
    btn.setPreferredSize( buttonSize );
    btn.setActionCommand( command );
    btn.addKeyListener( keyHandler );
    btn.addMouseListener( mouseHandler );
    btn.addFocusListener( focusHandler );
    btn.addItemListener( this );

    // The item listener is already attached, so preselecting here also runs itemStateChanged,
    // which shades the button and reapplies the style to the fields.
    if( !selectionApplied )
      btn.setSelected( selectionApplied = command.equals( startField.currentStyle ) );

    group.add( btn );

    buttonList.add( btn );

    return btn;
  }

  private JPanel createTemplatePanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout( new GridBagLayout() );
    
    // Buttons are preselected only when the template group is current.
    selectionApplied = ( templateGroup != currentGroup );

    buttonList.clear();

    // The body also advances i, so each pass uses three entries: first 0, 1 and 2, then 3, 4 and
    // 5. The third button takes the rest of the row, giving two rows of three.
    for( int i = 0; templateImages.length > i; i++ )
    {
      layoutConstraints.gridwidth = 1;
      final JToggleButton btnTemp1 = 
        createStyleButton( templateImages[ i ], null, templateNames[ i++ ], 
            templateGroup );
      panel.add( btnTemp1, layoutConstraints );

      final JToggleButton btnTemp2 = 
        createStyleButton( templateImages[ i ], null, templateNames[ i++ ], 
            templateGroup );
      panel.add( btnTemp2, layoutConstraints );

      layoutConstraints.gridwidth = GridBagConstraints.REMAINDER;
      final JToggleButton btnTemp3 = 
        createStyleButton( templateImages[ i ], null, templateNames[ i ], 
            templateGroup );
      panel.add( btnTemp3, layoutConstraints );
    }

    templateButtons = new JToggleButton[ buttonList.size() ];
    buttonList.toArray( templateButtons );
    buttonList.clear();

    return panel;
  }

  private JPanel createBulletPanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout( new GridBagLayout() );
    
    // Preselection happens only on the current tab. If no button's command matched the stored
    // style, the default button with the empty command is selected below.
    boolean applied = ( bulletGroup == currentGroup );

    selectionApplied = !applied;

    buttonList.clear();

    // There are three buttons per row: the third takes the rest of the row, and the square button
    // starts the second row.
    layoutConstraints.gridwidth = 1;

    bulletDefaultButton = 
      createStyleButton( "oldefault.gif", null, "", bulletGroup );
    panel.add( bulletDefaultButton, layoutConstraints );

    final JToggleButton btnBullet2 = 
      createStyleButton( "ulcircle.gif", null, circleStyle, bulletGroup );
    panel.add( btnBullet2, layoutConstraints );

    layoutConstraints.gridwidth = GridBagConstraints.REMAINDER;
    final JToggleButton btnBullet3 = 
      createStyleButton( "uldisc.gif", null, discStyle, bulletGroup );
    panel.add( btnBullet3, layoutConstraints );

    layoutConstraints.gridwidth = 1;
    final JToggleButton btnBullet4 = 
      createStyleButton( "ulsquare.gif", null, squareStyle, bulletGroup );
    panel.add( btnBullet4, layoutConstraints );

    if( !selectionApplied && applied )
    {
      bulletDefaultButton.setSelected( true );
    }

    bulletButtons = new JToggleButton[ buttonList.size() ];
    buttonList.toArray( bulletButtons );
    buttonList.clear();

    return panel;
  }

  private JPanel createNumberingPanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout( new GridBagLayout() );
    JPanel buttonPanel = new JPanel();
    
    buttonPanel.setLayout( new GridBagLayout() );

    // Follows the same preselection rule as the bullet panel; the six buttons form two rows of
    // three.
    boolean applied = ( numberGroup == currentGroup );

    selectionApplied = !applied;

    buttonList.clear();

    layoutConstraints.gridwidth = 2;
    numberDefaultButton = 
      createStyleButton( "oldefault.gif", null, "", numberGroup );
    buttonPanel.add( numberDefaultButton, layoutConstraints );

    final JToggleButton btnNum2 = 
      createStyleButton( "oldecimal.gif", null, decimalStyle, numberGroup );
    buttonPanel.add( btnNum2, layoutConstraints );

    layoutConstraints.gridwidth = GridBagConstraints.REMAINDER;
    final JToggleButton btnNum3 = 
      createStyleButton( "olromanlower.gif", null, lowerRomanStyle, numberGroup );
    buttonPanel.add( btnNum3, layoutConstraints );

    layoutConstraints.gridwidth = 2;
    final JToggleButton btnNum4 = 
      createStyleButton( "olromanupper.gif", null, upperRomanStyle, numberGroup );
    buttonPanel.add( btnNum4, layoutConstraints );

    final JToggleButton btnNum5 = 
      createStyleButton( "olalphalower.gif", null, lowerAlphaStyle, numberGroup );
    buttonPanel.add( btnNum5, layoutConstraints );

    layoutConstraints.gridwidth = GridBagConstraints.REMAINDER;
    final JToggleButton btnNum6 = 
      createStyleButton( "olalphaupper.gif", null, upperAlphaStyle, numberGroup );
    buttonPanel.add( btnNum6, layoutConstraints );

    if( !selectionApplied && applied )
    {
      numberDefaultButton.setSelected( true );
    }

    numberButtons = new JToggleButton[ buttonList.size() ];
    buttonList.toArray( numberButtons );
    buttonList.clear();

    // The nested button panel is added without insets, so it adds no margin around the buttons'
    // own insets. The old insets are restored for the label, the separator and the field row.
    Insets panelInsets = layoutConstraints.insets;
    layoutConstraints.insets = new Insets( 0, 0, 0, 0 );

    panel.add( buttonPanel, layoutConstraints );
    layoutConstraints.insets = panelInsets;

    layoutConstraints.gridwidth = 1;
    panel.add( new JLabel( "List Numbering" ), layoutConstraints );
    layoutConstraints.gridwidth = GridBagConstraints.REMAINDER;
    panel.add( new JSeparator(), layoutConstraints );

    JPanel panel2 = new JPanel();
    panel2.setLayout( new FlowLayout( FlowLayout.LEFT ) );
    panel2.add( new JLabel( "Start at:" ) );
    panel2.add( startField );

    panel2.add( new JLabel( "Value of selected element:" ) );
    panel2.add( valueField );

    panel.add( panel2, layoutConstraints );

    return panel;
  }

  /**
   * Runs on a tab switch: tab 1 is numbering, tab 2 is templates, and anything else is bullets. If
   * the new group has no selection, its default button is selected; templates have none. Otherwise
   * the selected command is reapplied to both fields, converting their text only on the numbered
   * tab, and valueField's call returns the style string that is passed on to startField.
   */
  public void stateChanged( ChangeEvent e )
  {
    JToggleButton dftButton;

    switch( tabs.getSelectedIndex() )
    {
    case 1:
      dftButton = numberDefaultButton;
      currentGroup = numberGroup;
      break;
    case 2:
      dftButton = null;
      currentGroup = templateGroup;
      break;
    default:
      dftButton = bulletDefaultButton;
      currentGroup = bulletGroup;
      break;
    }

    ButtonModel selstyle = currentGroup.getSelection();

    if( selstyle == null )
    {
      if( null != dftButton )
        dftButton.getModel().setSelected( true );
    }
    else
    {
      boolean numbered = (numberGroup == currentGroup);

      startField.applyStyleType( valueField.applyStyleType
          ( selstyle.getActionCommand(), numbered ), numbered );
    }

    // Returns focus to the tab pane, from which Tab leads to the selected button.
    tabs.requestFocus();
  }

  /**
    Commits the changes
  */
  protected void applyChanges()
  {
    // Marks a boundary before the edits; a second boundary follows only when something was
    // applied.
    component.getUndoableEditManager().markBoundary();

    boolean commitMarkers = true;

    // The bullet and numbered tabs go through applyListStyle. The template tab needs a selected
    // template; otherwise nothing is written.
    if( templateGroup != currentGroup )
    {
      applyListStyle();
    }
    else if( null != templateGroup.getSelection() )
    {
      applyOutline();
    }
    else
    {
      commitMarkers = false;
    }

    if( commitMarkers )
    {
      component.getUndoableEditManager().markBoundary();

      if( null != savedSelection )
        component.getCaret().select( savedSelection );
    }
  }

  // ==========================================================================
  // INNER CLASSES
  // ==========================================================================

  private class StyleBox
    extends JToggleButton
  {
    /**
     * Null while the button is white, so the selection frame is painted only with a shading
     * colour. Color.white and Color.WHITE are the same object, so the identity test matches the
     * white passed in itemStateChanged.
     */
    Color background;

    public StyleBox( Icon icon )
    {
      super( icon );
    }

    public void paint( Graphics g )
    {
      super.paint( g );

      if( null != background )
      {
        Color saveColor = g.getColor();
        g.setColor( background );
        
        final int d = 6;

        // Draws four rectangles, inset 5, 4, 3 and 2 pixels on every side. offset drops from 6 to
        // 2 while extent drops from 13 to 5, so the rectangle at offset 5 has width getWidth()
        // minus 11 and ends 5 pixels from the right edge.
        int offset = d;
        int extent = 1 + (d * 2);

        // draw a frame of nested rectangles inside the border
        for( int count = d - 2; 0 < count--; )
        {
          offset--;
          extent -= 2;
          g.drawRect( offset, offset, getWidth() - extent, getHeight() - extent );
        }

        g.setColor( saveColor );
      }
    }

    public void setBackground( Color color )
    {
      background = (Color.WHITE == color) ? null : color;
      
      super.setBackground( color );
    }
  }
  
  /**
   * Focusing a style button selects it, so moving focus with the arrow keys or Tab also changes
   * the chosen style.
   */
  private final FocusListener focusHandler = new FocusAdapter()
    {
      public void focusGained( FocusEvent e )
      {
        Object source;
        JToggleButton button;

        if( ( (source = e.getSource()) instanceof JToggleButton )
          && !(button = (JToggleButton)source).isSelected() )
        {
          button.setSelected( true );
        }
      }
    };
  
  /**
   * Applies the selected button's command to both fields, converting their text only when the
   * button belongs to the numbering group, and shades the button. A deselected button goes back to
   * white, which removes its frame.
   */
  public void itemStateChanged( ItemEvent e ) 
  {
    // set the number or bullet style for the selected items
    JToggleButton button = (JToggleButton)e.getSource();

    if( button.isSelected() )
    {
      boolean numbered = numberGroup.isSelected( button.getModel() );

      startField.applyStyleType( valueField.applyStyleType
          ( button.getActionCommand(), numbered ), numbered );

      if( selectionColor == null )
      {
        selectionColor = UIManager.getColor( "Tree.selectionBackground" );

        // darken colours that lie close to white
        int cnum = 55 * 55 + 55 * 55 + 55 * 55;
        int csum = selectionColor.getBlue() - 0xff;
        cnum -= csum * csum;
        csum = selectionColor.getGreen() - 0xff;
        cnum -= csum * csum;
        csum = selectionColor.getRed() - 0xff;
        cnum -= csum * csum;

        // cnum starts at 3 × 55² = 9075 and loses the squared distance of each channel from 255,
        // so a positive remainder means the colour lies within 55 of white. For (230, 230, 230)
        // each channel loses 625, leaving 7200, so the colour is darkened.
        if( 0 < cnum )
        {
          selectionColor = selectionColor.darker();
        }
      }

      button.setBackground( selectionColor );
    }
    else
    {
      button.setBackground( Color.white );
    }
  }

  public void actionPerformed( ActionEvent e )
  {
    // OK applies the changes first; both OK and Cancel close the dialog.
    if( e.getSource().equals( okButton ) )
      applyChanges();

    // dispose of the dialog
    dispose();
  }
  
  /**
   * Enter from anything except the tab pane closes the dialog, applying the changes first unless
   * it came from Cancel. Escape closes without applying. On a style button, the arrow keys move
   * focus through the active button array, and focusHandler then selects the newly focused button.
   */
  private final KeyListener keyHandler = new KeyAdapter()
    {
      public void keyPressed( KeyEvent e )
      {
        final int keyCode = e.getKeyCode();
        final Object source = e.getSource();

        if( (keyCode == KeyEvent.VK_ENTER) 
            && (tabs != source) )
        {
          if( cancelButton != source )
          {
            e.consume();
            
            applyChanges();
          }

          dispose();
        }
        else
        {
          if( keyCode == KeyEvent.VK_ESCAPE )
          {
            dispose();
          }
        }

        if( source instanceof JToggleButton )
        {
          int change = 0;
          int scale = 3;

          // left/right move by one button, up/down by a row of three
          switch( e.getKeyCode() ) 
          {
          // Left and right fall through with a step of 1, while up and down keep the step of 3,
          // one row. From index 4 of six buttons, Up goes to 1 and Down goes to 7, which is out of
          // range and ignored.
          case KeyEvent.VK_LEFT:
            scale = 1;
          case KeyEvent.VK_UP:
            change = -scale;
            break;
          case KeyEvent.VK_RIGHT:
            scale = 1;
          case KeyEvent.VK_DOWN:
            change = scale;
            break;
          }

          if( 0 != change )
          {
            JToggleButton[] buttons;

            if( bulletGroup == currentGroup )
            {
              buttons = bulletButtons;
            }
            else if( numberGroup == currentGroup )
            {
              buttons = numberButtons;
            }
            else
            {
              buttons = templateButtons;
            }

            // scale is reused as the search index and ends at -1 when the source is not in the
            // array.
            for( scale = buttons.length; 0 < scale--; )
            {
              if( buttons[ scale ] == source )
                break;
            }

            if( 0 <= scale )
            {
              change += scale;

              if( (0 <= change) && (change < buttons.length) )
              {
                buttons[ change ].requestFocus();
              }
            }
          }
        }
      }
    };

  /**
   * A double click on a style button applies the changes and closes the dialog; the first click
   * has already selected the button.
   */
  private final MouseListener mouseHandler = new MouseAdapter()
    {
      public void mouseClicked( MouseEvent e )
      {
        if( 1 < e.getClickCount() )
        {
          e.consume();

          applyChanges();
          dispose();
        }
      }
    };

  /**
   * A text field for a list number that can show it in decimal, alphabetic or Roman notation by
   * swapping its document. The decimal document comes from the constructor, and the other two are
   * created on first use. currentStyle holds the last style passed to applyStyleType.
   */
  protected class NumberField
    extends JTextField
  {
    /**
     * Field initializers run after the super constructor, so this picks up the decimal document
     * passed to it.
     */
    NumberingDocument decimalDocument = (NumberingDocument) getDocument();
    NumberingDocument alphaDocument;
    NumberingDocument romanDocument;

    String currentStyle;

    protected NumberField( String value, int columns )
    {
      // Accepts digits only: the pattern marks runs of non-digits, which the document drops.
      super( new NumberingDocument( false, "[^0-9]+", null ), value, columns );
    }

    /**
     * When validated and the style changes, converts the number to the new notation: it parses the
     * text in the current document, swaps in the target document and formats the number again, so
     * "4" becomes "IV" under upper-roman. If the field already uses the target document, only the
     * letter case changes, so "IV" becomes "iv" under lower-roman. The style is recorded and
     * returned in every case.
     */
    protected String applyStyleType( String styleType, boolean validated )
    {
      if( null == styleType )
        styleType = "";

      if( validated && (currentStyle != styleType) )
      {
        String text = "";
        int current = -1;

        boolean lowercase = false;

        // lowercase is assigned only when the uppercase test fails, through short-circuit
        // evaluation.
        if( styleType.equals( upperAlphaStyle ) 
            || (lowercase = styleType.equals( lowerAlphaStyle )) )
        {
          if( alphaDocument == getDocument() )
          {
            text = getText();
          }
          else
          {
            current = parseValue();

            if( null == alphaDocument )
              alphaDocument = new NumberingDocument( false, "[^A-Za-z]+", null );

            setDocument( alphaDocument );
          }
        }
        else if( styleType.equals( upperRomanStyle )
            || (lowercase = styleType.equals( lowerRomanStyle )) )
        {
          if( romanDocument == getDocument() )
          {
            text = getText();
          }
          else
          {
            current = parseValue();

            if( null == romanDocument )
              romanDocument = new NumberingDocument( true, null, null );

            setDocument( romanDocument );
          }
        }
        else
        {
          if( decimalDocument != getDocument() )
          {
            current = parseValue();
            setDocument( decimalDocument );
          }
        }

        // current stays -1 when the document was not swapped; in that case only the case of
        // existing alphabetic or Roman text is adjusted.
        if( 0 <= current )
          formatValue( current, lowercase );
        else if( (0 < text.length()) && (decimalDocument != getDocument()) )
        {
          text = ((lowercase) ? text.toLowerCase() : text.toUpperCase());
          setText( text );
        }
      }

      return currentStyle = styleType;
    }

    /**
     * Parses the text in the notation of the current document. Any failure, and any negative
     * result such as parseRoman's -1, gives 0.
     */
    public int parseValue()
    {
      int value = 0;
      String text = getText().trim();

      try
      {
        if( alphaDocument == getDocument() )
        {
          value = parseAlpha( text );
        }
        else if( romanDocument == getDocument() )
        {
          value = parseRoman( text );
        }
        else
        {
          value = Integer.parseInt( text );
        }
      }
      catch( Exception e )
      {
        // not an error
      }

      if( value < 0 )
        value = 0;

      return value;
    }

    public String formatValue( int value, boolean lowercase )
    {
      String text = null;

      // Zero or less clears the field. The letter case comes from the argument or, failing that,
      // from currentStyle.
      if( 0 >= value )
      {
        text = "";
      }
      else if( alphaDocument == getDocument() )
      {
        text = formatAlpha( value, (lowercase || lowerAlphaStyle.equals( currentStyle )) ).toString();
      }
      else if( romanDocument == getDocument() )
      {
        text = formatRoman( value, (lowercase || lowerRomanStyle.equals( currentStyle )) ).toString();
      }
      else
      {
        text = Integer.toString( value );
      }

      setText( text );

      return text;
    }

    /**
     * Uses bijective base 26: value is decremented before each letter, so 1 is A, 26 is Z and 27
     * is AA. For 28, the decrement to 27 gives B and leaves 1; the next decrement to 0 gives A, so
     * the result is AB.
     */
    private StringBuffer formatAlpha( int value, boolean lowerCase )
    {
      final StringBuffer result = new StringBuffer();
      int offset = (lowerCase) ? 97 : 65;

      while( 0 < value-- )
      {
        char c = (char)(offset + (value % 26));

        result.insert( 0, c );

        value /= 26;
      }

      return result;
    }

    /**
     * The inverse of formatAlpha, read from the last character with place values 1, 26 and 676, so
     * "AB" is 2 + 1 × 26 = 28. Characters above Z are shifted down by 32, which folds lowercase.
     * Anything outside A to Z then throws, and parseValue turns that into 0.
     */
    private int parseAlpha( CharSequence c )
    {
      int value = 0;

      for( int i = c.length() - 1, base = 1, v; 0 <= i; i--, base *= 26 )
      {
        if( 'Z' < (v = (int)c.charAt( i )) )
          v -= 32;

        if( (v < 'A') || ('Z' < v) )
          throw new NumberFormatException();

        value += ((v - 'A') + 1) * base;
      }

      return value;
    }

    private StringBuffer formatRoman( int value, boolean lowerCase )
    {
      return NumberingDocument.formatRomanNumeral( value, lowerCase );
    }

    private int parseRoman( CharSequence c )
    {
      return NumberingDocument.parseRomanNumeral( c );
    }

    /**
     * Returns the decimal text of the parsed value, empty for zero: "c" in the Roman field gives
     * "100", and "AB" in the alphabetic field gives "28".
     */
    public String getValueText()
    {
      int value = parseValue();

      return (0 == value) ? "" : Integer.toString( value );
    }
  }

  /**
   * A plain document whose insertString drops every run matching allowedPattern, which describes
   * the characters not allowed. In Roman mode, an insertion is kept only if the whole resulting
   * text parses as a positive Roman numeral; otherwise it is silently discarded.
   */
  protected static class NumberingDocument 
    extends PlainDocument
  {
    /**
     * Set once, so a document never switches between modes.
     */
    final boolean romanMode;
    final Pattern allowedPattern;

  // ==========================================================================
  // CONSTANTS
  // ==========================================================================

  static final char[][] romanDigits =  { { 'I','X','C','M', }, { 'V','L','D', '!' } };

  // ==========================================================================
  // CONSTRUCTION
  // ==========================================================================

  protected NumberingDocument( boolean isRomanMode, String allowablePattern, Boolean dummy )
  {
    romanMode = isRomanMode;

    // Roman mode uses its own pattern, which marks runs of anything but the seven Roman letters in
    // either case, and ignores allowablePattern.
    if( romanMode )
      allowedPattern = Pattern.compile( "[^CDLMVXIcdlmvxi]+" );
    else
      allowedPattern = Pattern.compile( allowablePattern );
  }

  // ==========================================================================
  // METHODS & SUPPORT
  // ==========================================================================

  public void insertString( int offset, String str, AttributeSet a )
  {
    boolean valid = false;

    try
    {
      // Splitting on the disallowed runs leaves the allowed pieces: with "[^0-9]+", "1a2" gives
      // "1" and "2".
      CharSequence[] args = allowedPattern.split( str );

      if( romanMode )
      {
        int limit = args.length;

        if( 0 < limit )
        {
          StringBuffer temp = new StringBuffer();

          for( int i = 0; limit > i; i++ )
            temp.append( args[ i ] );

          // The filtered text replaces str only when something was dropped.
          if( str.length() > temp.length() )
            str = temp.toString();

          String left = getText( 0, getLength() );

          temp.insert( 0, left.substring( 0, offset ) );

          // The candidate is the existing text with the filtered insertion placed at offset. After
          // "X", inserting "I" at 1 gives "XI", which is 11 and is kept; "XIIII" gives -1 and is
          // dropped.
          valid = ( 0 < parseRomanNumeral( temp.append( left.substring( offset ) ) ) );

          if( valid )
            super.insertString( offset, str, a );
        }
      }
      else
      {
        // Pieces are inserted last-first at the same offset, so each lands before the previous one
        // and they end up in their original order: inserting "2" and then "1" gives "12".
        for( int i = args.length - 1; 0 <= i; i-- )
        {
          super.insertString( offset, (String)args[ i ], a );
          valid = true;
        }
      }
    }
    catch( BadLocationException e )
    {
      e.printStackTrace();
    }
  }

  /**
   * Writes one decimal place at a time, from thousands to units. A 9 becomes a one-letter and the
   * next higher one-letter; a 4 becomes a one-letter and its five-letter; other digits become an
   * optional five-letter followed by up to three one-letters. romanDigits holds I, X, C and M in
   * row 0 and V, L and D in row 1. 1994 gives M, CM, XC and IV, that is MCMXCIV. Adding 32 to each
   * letter gives lowercase, and zero or less gives empty text.
   */
  protected static StringBuffer formatRomanNumeral( int value, boolean lowercase )
  {
    StringBuffer result = new StringBuffer();

    if( 0 < value )
    {
      int v, p = 1000;

      int letterBase = (lowercase) ? 32 : 0;

      for( int i = 3; 0 <= i; i-- )
      {
        if( 0 < (v = value/p) )
        {
          if( 9 == v )
          {
            result.append( (char)(letterBase + romanDigits[ 0 ][ i ]) ).append( (char)(letterBase + romanDigits[ 0 ][ i + 1 ]) );
          }
          else if( 4 == v )
          {
            result.append( (char)(letterBase + romanDigits[ 0 ][ i ]) ).append( (char)(letterBase + romanDigits[ 1 ][ i ]) );
          }
          else
          {
            if( 5 <= v )
            {
              result.append( (char)(letterBase + romanDigits[ 1 ][ i ]) );
              v -= 5;
            }

            while( 0 < v-- )
              result.append( (char)(letterBase + romanDigits[ 0 ][ i ]) );
          }
        }

        value = value % p;

        p /= 10;
      }
    }

    return result;
  }

  protected static int parseRomanNumeral( CharSequence c )
  {
    int value = 0;
    int pos = 0;
    int p = 1000;
    int l = c.length();
    int v, repeat;

    for( int i = 3; pos < l; i--, p /= 10 )
    {
      // characters left over after the units digit
      if( 0 > i )
      {
        value = -1;
        break;
      }

      boolean dx = (3 > i) && ((romanDigits[ 1 ][ i ] == (v = c.charAt( pos )))
          || (romanDigits[ 1 ][ i ] == v - 32));

      if( dx )
      {
        value += (5 * p);
        pos++;
      }

      for( repeat = 0; (pos < l) && ((romanDigits[ 0 ][ i ] == (v = c.charAt( pos )))
          || (romanDigits[ 0 ][ i ] == v - 32)); repeat++ )
      {
        value += p;
        pos++;
      }

      // Four or more equal one-letters in a place, as in IIII, are rejected.
      if( 3 < repeat )
      {
        value = -1;
        break;
      }

      // The one-letter has already been counted once, so adding 8 × p or 3 × p makes the place 9 ×
      // p or 4 × p: IX is 1 + 8 and IV is 1 + 3.
      if( !dx && ((1 == repeat) && (3 > i) && (pos < l)) )
      {
        if( 'Z' < (v = c.charAt( pos )) )
          v -= 32;

        if( v == romanDigits[ 0 ][ i + 1 ] )
        {
          value += (8 * p);
          pos++;
        }
        else if( v == romanDigits[ 1 ][ i ] )
        {
          value += (3 * p);
          pos++;
        }
      }
    }

    return value;
  }
  }
}
