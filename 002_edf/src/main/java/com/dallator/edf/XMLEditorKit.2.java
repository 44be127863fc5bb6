/*
 * Declares an editor kit bean that holds two format providers of the same type, one named for
 * inline-level formatting and one for block-level formatting.
 */
package com.dallator.edf;

import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.ContextHandlerList;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.changes.DefaultFinalizer;
import com.dallator.edf.comments.CommentListStyleRange;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.DeletionFinalizer;
import com.dallator.edf.editop.ElementPathCollector;
import com.dallator.edf.editop.ElementSiblingCollector;
import com.dallator.edf.editop.GenericFormatProvider;
import com.dallator.edf.editop.InsertionFinalizer;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.styletemplates.StyleTemplateManager;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.action.ActionPool;
import com.dallator.util.swing.SwingToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

/**
 * Inherits its bean behaviour from BeanObject; the class body adds only the two provider fields
 * below.
 */
public class XMLEditorKit extends com.dallator.util.beans.BeanObject {


  /**
   * Final, so it is set once for each kit instance; it has no access modifier, so classes in
   * com.dallator.edf can read it directly.
   */
  final com.dallator.edf.editop.GenericFormatProvider inlineLevelFormatProvider;

  /**
   * Has the same type as the inline-level field but is kept as a separate final reference.
   */
  final com.dallator.edf.editop.GenericFormatProvider blockLevelFormatProvider;

}
