package com.dallator.edf.diffmodule.compare;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.edf.UserAgentStyleSheet;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.Element;

/**
 * The document comparison of an editor kit: its DiffManager, the style sheet that shows the
 * change markup, the display mode, and the actions that move between, accept and reject the
 * changes.
 * <p>
 * Display modes: 0 shows insertions and deletions inline; 1 shows the insertions (the new
 * version: deleted content hidden); 2 shows the deletions (the old version: inserted content
 * hidden).
 */
public class DiffToolkit {

  public static final int DISPLAY_MODE_INLINE = 0;
  public static final int DISPLAY_MODE_INSERTIONS = 1;
  public static final int DISPLAY_MODE_DELETIONS = 2;

  /** Hides deleted content. */
  private static final String HIDE_DELETIONS = "del, *[rodiff\\:delete] { display: none }"; //$NON-NLS-1$

  /** Hides inserted content. */
  private static final String HIDE_INSERTIONS = "ins, *[rodiff\\:insert] { display: none }"; //$NON-NLS-1$

  private final XMLEditorKit editorKit;

  private final DiffManager diffManager;

  private UserAgentStyleSheet userAgentStyleSheet;

  private int changesDisplayMode = DISPLAY_MODE_INLINE;

  /** The sheet of the current display mode, installed in the styled document, or null. */
  private CSSStyleSheetImpl displayModeSheet;

  public DiffToolkit(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
    this.diffManager = new DiffManager(this);
  }

  public XMLEditorKit getEditorKit() {
    return editorKit;
  }

  public DiffManager getDiffManager() {
    return diffManager;
  }

  /**
   * Sets the style sheet that shows the change markup; it installs itself in the component's
   * styled document whenever a document view is set up.
   */
  public void setUserAgentStyleSheet(UserAgentStyleSheet userAgentStyleSheet) {
    this.userAgentStyleSheet = userAgentStyleSheet;
  }

  /**
   * Shows the changes inline (0), the insertions only (1) or the deletions only (2).
   */
  public void setChangesDisplayMode(int mode) {
    if (mode == changesDisplayMode) {
      return;
    }
    changesDisplayMode = mode;
    if (editorKit.getStyledDocument() == null) {
      return;
    }
    if (displayModeSheet != null) {
      editorKit.getStyledDocument().removeUserAgentStyleSheet(displayModeSheet);
      displayModeSheet = null;
    }
    String rules = mode == DISPLAY_MODE_INSERTIONS ? HIDE_DELETIONS : (mode == DISPLAY_MODE_DELETIONS ? HIDE_INSERTIONS : null);
    if (rules != null) {
      try {
        displayModeSheet = (CSSStyleSheetImpl) new CSSOMParser().parseStyleSheet(new InputSource(new StringReader(rules)));
        editorKit.getStyledDocument().addUserAgentStyleSheet(displayModeSheet);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Base of the comparison actions: enabled while the component has a document (and their
   * requirements, such as the comparison mode, are met).
   */
  public static abstract class DiffAction extends DefaultXMLAction {

    private final DiffToolkit diffToolkit;

    public DiffAction(String name, boolean accessible, DiffToolkit diffToolkit, String presentationName) {
      super(name, accessible, diffToolkit.getEditorKit(), presentationName, REQUIRES_DOCUMENT | REQUIRES_ENABLED);
      this.diffToolkit = diffToolkit;
    }

    public DiffToolkit getDiffToolkit() {
      return diffToolkit;
    }

    public DiffManager getDiffManager() {
      return diffToolkit.getDiffManager();
    }
  }

  /**
   * Accepts or rejects the change at the caret.
   */
  static abstract class ResolveDiffAction extends DiffAction {

    private final boolean accept;
    private final boolean moveToNext;

    ResolveDiffAction(String name, boolean accessible, DiffToolkit diffToolkit, String presentationName, boolean accept, boolean moveToNext) {
      super(name, accessible, diffToolkit, presentationName);
      this.accept = accept;
      this.moveToNext = moveToNext;
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      DiffManager manager = getDiffManager();
      Element current = manager.getCurrentDiff();
      if (current != null) {
        manager.resolveDiff(current, accept, moveToNext, getPublicNameOrId());
      } else if (moveToNext) {
        manager.selectNextDiff(true);
      }
    }

    private String getPublicNameOrId() {
      return hasPublicName() ? getPublicName() : getId();
    }
  }

  public static class AcceptDiffAction extends ResolveDiffAction {
    public AcceptDiffAction(String name, boolean accessible, DiffToolkit diffToolkit, String presentationName) {
      super(name, accessible, diffToolkit, presentationName, true, false);
    }
  }

  public static class RejectDiffAction extends ResolveDiffAction {
    public RejectDiffAction(String name, boolean accessible, DiffToolkit diffToolkit, String presentationName) {
      super(name, accessible, diffToolkit, presentationName, false, false);
    }
  }

  public static class AcceptDiffFindNextAction extends ResolveDiffAction {
    public AcceptDiffFindNextAction(String name, boolean accessible, DiffToolkit diffToolkit, String presentationName) {
      super(name, accessible, diffToolkit, presentationName, true, true);
    }
  }

  public static class RejectDiffFindNextAction extends ResolveDiffAction {
    public RejectDiffFindNextAction(String name, boolean accessible, DiffToolkit diffToolkit, String presentationName) {
      super(name, accessible, diffToolkit, presentationName, false, true);
    }
  }

  /**
   * Selects the next change behind the caret.
   */
  public static class GotoNextDiffAction extends DiffAction {
    public GotoNextDiffAction(String name, boolean accessible, DiffToolkit diffToolkit, String presentationName) {
      super(name, accessible, diffToolkit, presentationName);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      getDiffManager().selectNextDiff(true);
    }
  }

  /**
   * Selects the previous change before the caret.
   */
  public static class GotoPrevDiffAction extends DiffAction {
    public GotoPrevDiffAction(String name, boolean accessible, DiffToolkit diffToolkit, String presentationName) {
      super(name, accessible, diffToolkit, presentationName);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      getDiffManager().selectNextDiff(false);
    }
  }

  /**
   * Accepts or rejects all changes of the document.
   */
  static abstract class ResolveAllDiffAction extends DiffAction {

    private final boolean accept;

    ResolveAllDiffAction(String name, boolean accessible, DiffToolkit diffToolkit, String presentationName, boolean accept) {
      super(name, accessible, diffToolkit, presentationName);
      this.accept = accept;
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      List list = getDiffManager().getListDiff();
      if (!list.isEmpty()) {
        getDiffManager().resolveAllDiff(accept, hasPublicName() ? getPublicName() : getId());
      }
    }
  }

  public static class AcceptAllDiffAction extends ResolveAllDiffAction {
    public AcceptAllDiffAction(String name, boolean accessible, DiffToolkit diffToolkit, String presentationName) {
      super(name, accessible, diffToolkit, presentationName, true);
    }
  }

  public static class RejectAllDiffAction extends ResolveAllDiffAction {
    public RejectAllDiffAction(String name, boolean accessible, DiffToolkit diffToolkit, String presentationName) {
      super(name, accessible, diffToolkit, presentationName, false);
    }
  }

  /**
   * Switches the display mode of the changes (see DiffToolkit).
   */
  public static class ShowChangesAction extends DiffAction {

    private final int mode;

    public ShowChangesAction(String name, DiffToolkit diffToolkit, String presentationName, int mode) {
      super(name, true, diffToolkit, presentationName);
      this.mode = mode;
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      getDiffToolkit().setChangesDisplayMode(mode);
    }
  }
}
