/*
 * Adds document-comparison actions to the base comparison module and reports comparison events to
 * page script. init first creates the diff actions, ties each to the inherited
 * comparisonModeRequirement and registers it with the editor kit, then fills a fixed list of
 * action names. Accept and reject actions, and the start and end of comparison mode, first run the
 * inherited behaviour and then call fireStateEvent. That method forwards the event to a JavaScript
 * handler if the editor configuration names one. Ending the mode while changes remain asks the
 * user to accept all, reject all or cancel.
 */
package com.dallator.eong.modules;

import com.dallator.edf.XMLAction;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.baseeditor.modules.ComparisonToolkitModule;
import com.dallator.edf.diffmodule.compare.DiffToolkit;
import com.dallator.eong.Editor;
import com.dallator.eong.modules.diff.ShowDiffListAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class VersioTrackModule extends ComparisonToolkitModule {
	
	//Actions
	public static final String compareDocumentsDialogId="compare-documents-dialog";
	/**
	 * Like the other ids here, it is used both to register the action and in the name list.
	 */
	public static final String diffListDialogId="diff-list-dialog";
	public static final String endComparisonModeId="end-comparison-mode";
	
	/**
	 * These action fields stay null until init runs createActions; reading them before that gives
	 * null.
	 */
	ShowDiffListAction diffListAction=null;

	AcceptDiffNotifyAction acceptDiffAction=null;		
	RejectDiffNotifyAction rejectDiffAction=null;		
	AcceptDiffFindNextNotifyAction acceptDiffGoNextAction=null;		
	RejectDiffFindNextNotifyAction rejectDiffGoNextAction=null;		
	
	DiffToolkit.GotoNextDiffAction gotoNextDiffAction=null;
	DiffToolkit.GotoPrevDiffAction gotoPrevDiffAction=null;
	
	AcceptAllDiffNotifyAction acceptAllDiffAction=null;		
	RejectAllDiffNotifyAction rejectAllDiffAction=null;		
	
	DiffToolkit.ShowChangesAction showChangesInlineDiffAction=null;		
	DiffToolkit.ShowChangesAction showChangesInsertionsDiffAction=null;		
	DiffToolkit.ShowChangesAction showChangesDeletionsDiffAction=null;		
	
	DisableComparisonModeAction disableComparisonModeAction=null;
	
	//Utility fields
	private Editor editor;
	
	/**
	 * Filled only by registerActionNames. Names are appended in call order, and because this is a
	 * list, a name added twice is kept twice.
	 */
	private ArrayList<String> actionNames = new ArrayList<String>();
	
	/**
	 * The editor is dereferenced here for its document manager and configuration, so it must not
	 * be null; it is stored for later locale lookups, script calls and dialogs.
	 */
	public VersioTrackModule(XMLEditorKit editorKit, Editor editor) {
		super(editorKit, editor.getDocumentManager(), editor.getEditorConfiguration());
		this.editor=editor;
	}

	/**
	 * Actions are created before the name list is filled; neither step guards against a second
	 * call, so calling init twice would create and register a second set of actions and append
	 * every name again.
	 */
	@Override
	public void init() {
		createActions();
		registerActionNames();
	}
	
	/**
	 * Returns the same list object the module holds, not a copy, so changes a caller makes show up
	 * here.
	 */
	public ArrayList<String> getVersioTrackActionList() {
		return actionNames;
	}
	
	/**
	 * Every action shares the DiffToolkit from getDiffToolkit, and each label is resolved through
	 * the editor's locale lookup when the action is built.
	 */
	private void createActions() {
		diffListAction =new ShowDiffListAction(diffListDialogId, true, editor.getLocaleCodeFromString("L_DIFF_LIST_DIALOG"), getDiffToolkit(), editor);
		
		acceptDiffAction =new AcceptDiffNotifyAction("accept-diff",
				true, getDiffToolkit(), editor.getLocaleCodeFromString("L_ACCEPT_DIFF"));		
		rejectDiffAction =new RejectDiffNotifyAction("reject-diff",
				true, getDiffToolkit(), editor.getLocaleCodeFromString("L_REJECT_DIFF"));		
		acceptDiffGoNextAction =new AcceptDiffFindNextNotifyAction("accept-diff-gonext",
				true, getDiffToolkit(), editor.getLocaleCodeFromString("L_ACCEPT_DIFF_GONEXT"));		
		rejectDiffGoNextAction =new RejectDiffFindNextNotifyAction("reject-diff-gonext",
				true, getDiffToolkit(), editor.getLocaleCodeFromString("L_REJECT_DIFF_GONEXT"));		

		gotoNextDiffAction =new DiffToolkit.GotoNextDiffAction("goto-next-diff",
				true, getDiffToolkit(), editor.getLocaleCodeFromString("L_GOTO_NEXT_DIFF"));
		gotoPrevDiffAction =new DiffToolkit.GotoPrevDiffAction("goto-prev-diff",
				true, getDiffToolkit(), editor.getLocaleCodeFromString("L_GOTO_PREV_DIFF"));

		acceptAllDiffAction =new AcceptAllDiffNotifyAction("accept-all-diff",
				true, getDiffToolkit(), editor.getLocaleCodeFromString("L_ACCEPT_ALL_DIFF"));		
		rejectAllDiffAction =new RejectAllDiffNotifyAction("reject-all-diff",
				true, getDiffToolkit(), editor.getLocaleCodeFromString("L_REJECT_ALL_DIFF"));		
		
		// last argument: 0 = inline, 1 = insertions, 2 = deletions
		showChangesInlineDiffAction =new DiffToolkit.ShowChangesAction("show-changes-inline-diff", getDiffToolkit(), editor.getLocaleCodeFromString("L_SHOW_CHANGES_INLINE_DIFF"), 0);		
		showChangesInsertionsDiffAction =new DiffToolkit.ShowChangesAction("show-changes-insertions-diff", getDiffToolkit(), editor.getLocaleCodeFromString("L_SHOW_CHANGES_INSERTIONS_DIFF"), 1);		
		showChangesDeletionsDiffAction =new DiffToolkit.ShowChangesAction("show-changes-deletions-diff", getDiffToolkit(), editor.getLocaleCodeFromString("L_SHOW_CHANGES_DELETIONS_DIFF"), 2);		

		// Created with isEnabled set to false, unlike the diff actions above. It gets the module
		// itself so it can end comparison mode.
		disableComparisonModeAction=new DisableComparisonModeAction(endComparisonModeId, false, editorKit, editor.getLocaleCodeFromString("L_END_COMPARISON_MODE"), this);
		
		// The same inherited requirement is added to all thirteen actions, so their enabled state
		// is tied to one shared condition.
		diffListAction.addEnabledStateRequirement(comparisonModeRequirement); 
		acceptDiffAction.addEnabledStateRequirement(comparisonModeRequirement); 
		rejectDiffAction.addEnabledStateRequirement(comparisonModeRequirement); 
		acceptDiffGoNextAction.addEnabledStateRequirement(comparisonModeRequirement); 
		rejectDiffGoNextAction.addEnabledStateRequirement(comparisonModeRequirement); 
		gotoNextDiffAction.addEnabledStateRequirement(comparisonModeRequirement); 
		gotoPrevDiffAction.addEnabledStateRequirement(comparisonModeRequirement); 
		acceptAllDiffAction.addEnabledStateRequirement(comparisonModeRequirement); 
		rejectAllDiffAction.addEnabledStateRequirement(comparisonModeRequirement); 
		showChangesInsertionsDiffAction.addEnabledStateRequirement(comparisonModeRequirement); 
		showChangesDeletionsDiffAction.addEnabledStateRequirement(comparisonModeRequirement); 
		showChangesInlineDiffAction.addEnabledStateRequirement(comparisonModeRequirement); 
		disableComparisonModeAction.addEnabledStateRequirement(comparisonModeRequirement); 
		
		// Each action is registered with the editor kit under the id given at construction.
		editorKit.putAction(diffListAction);
		editorKit.putAction(acceptDiffAction);
		editorKit.putAction(rejectDiffAction);
		editorKit.putAction(acceptDiffGoNextAction);
		editorKit.putAction(rejectDiffGoNextAction);
		editorKit.putAction(gotoNextDiffAction);
		editorKit.putAction(gotoPrevDiffAction);
		editorKit.putAction(acceptAllDiffAction);
		editorKit.putAction(rejectAllDiffAction);
		editorKit.putAction(showChangesInlineDiffAction);
		editorKit.putAction(showChangesInsertionsDiffAction);
		editorKit.putAction(showChangesDeletionsDiffAction);
		editorKit.putAction(disableComparisonModeAction);
	}
	
	private void addActionName(String actionName) {
		actionNames.add(actionName);
	}
	
	/**
	 * Looks up the handler name that the configuration maps to eventName. If there is none,
	 * nothing happens. Otherwise it calls the script function named by the editor's JS object name
	 * followed by ".callEventHandler", passing the handler name as its only argument.
	 */
	private void fireStateEvent(String eventName) {
		
			String statusFunction=editor.getEditorConfiguration().getEventHandler(eventName);
			
			if(statusFunction!=null)
			{
				Object[] args={statusFunction};
				editor.getJavaScriptManager().call(editor.getJSObjectName()+".callEventHandler", args);
			}
	}
	
	/**
	 * Plain list of action ids that covers more than this module's own actions, such as dialogs,
	 * undo and redo, zoom, text size, display toggles, page modes and cursor movement.
	 */
	private void registerActionNames() {
		addActionName("compare-documents-dialog");
		addActionName("load-url-dialog");
		addActionName("load-document-dialog");
		addActionName("information-dialog");
		addActionName("undo");
		addActionName("redo");
		addActionName("load-document-dialog");
		addActionName("open-file-dialog");
		addActionName("new-document");
		addActionName("increase-zoom");
		addActionName("decrease-zoom");
		addActionName("zoom");
		addActionName("zoom-100");
		addActionName("zoom-10");
		addActionName("zoom-125");
		addActionName("zoom-125");
		addActionName("zoom-150");
		addActionName("zoom-175");
		addActionName("zoom-200");
		addActionName("zoom-25");
		addActionName("zoom-300");
		addActionName("zoom-400");
		addActionName("zoom-500");
		addActionName("zoom-50");
		addActionName("zoom-75");
		addActionName("zoom-mode-window-height");
		addActionName("zoom-mode-window-width");
		addActionName("toggle-show-semantic-elements");
		addActionName("text-size");
		addActionName("text-size-large");
		addActionName("text-size-normal");
		addActionName("text-size-small");
		addActionName("increase-text-size");
		addActionName("decrease-text-size");
		addActionName("toggle-show-marks");
		addActionName("toggle-show-container-grid");
		addActionName("toggle-show-table-grid");
		addActionName("page-mode-continuous");
		addActionName("page-mode-double-sided");
		addActionName("page-mode-single-sided");
		addActionName("diff-list-dialog");
		addActionName("compare-documents");
		addActionName("accept-diff");
		addActionName("reject-diff");
		addActionName("accept-diff-gonext");
		addActionName("reject-diff-gonext");
		addActionName("goto-next-diff");
		addActionName("goto-prev-diff");
		addActionName("accept-all-diff");
		addActionName("reject-all-diff");
		addActionName("show-changes-inline-diff");
		addActionName("show-changes-deletions-diff");
		addActionName("show-changes-insertions-diff");
		addActionName("end-comparison-mode");
		addActionName("move-document-end");
		addActionName("move-document-start");
		addActionName("move-down");
		addActionName("move-left");
		addActionName("move-line-end");
		addActionName("move-line-start");
		addActionName("move-next-block");
		addActionName("move-next-page");
		addActionName("move-next-table-cell");
		addActionName("move-next-word");
		addActionName("move-page-down");
		addActionName("move-page-end");
		addActionName("move-page-start");
		addActionName("move-page-up");
		addActionName("move-previous-block");
		addActionName("move-previous-page");
		addActionName("move-previous-table-cell");
		addActionName("move-previous-word");
		addActionName("move-right");
		addActionName("move-up");
		addActionName("move-word-left");
		addActionName("move-word-right");
	}
	
	/**
	 * Fires the event only after the base class has ended the mode, so a script handler runs after
	 * the change has been made.
	 */
	@Override
	public void endComparisonMode() {
		super.endComparisonMode();
		fireStateEvent("ONCOMPARISONMODEENDED");
	}

	/**
	 * Same order as endComparisonMode: the base method runs first, then ONCOMPARISONMODESTARTED is
	 * sent.
	 */
	@Override
	public void startComparisonMode() {
		super.startComparisonMode();
		fireStateEvent("ONCOMPARISONMODESTARTED");
	}
	
	/**
	 * The five notify actions below share one pattern: they run the inherited toolkit action, then
	 * fire their event. The event fires after every run of actionPerformed, even if the inherited
	 * action found nothing to change.
	 */
	class AcceptDiffNotifyAction extends DiffToolkit.AcceptDiffAction
	{
		public AcceptDiffNotifyAction(String id,
				boolean isEnabled, DiffToolkit diffToolkit, String localeCode)
		{
			super(id, isEnabled, diffToolkit, localeCode);
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {
			super.actionPerformed(event);
			fireStateEvent("ONCHANGEACCEPTED");
		}
		
	}

	class RejectDiffNotifyAction extends DiffToolkit.RejectDiffAction
	{
		public RejectDiffNotifyAction(String id,
				boolean isEnabled, DiffToolkit diffToolkit, String localeCode)
		{
			super(id, isEnabled, diffToolkit, localeCode);
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {
			super.actionPerformed(event);
			fireStateEvent("ONCHANGEREJECTED");
		}
		
	}

	/**
	 * Sends the same event as the single accept, so a script handler cannot tell an
	 * accept-and-go-next apart from a plain accept.
	 */
	class AcceptDiffFindNextNotifyAction extends DiffToolkit.AcceptDiffFindNextAction
	{
		public AcceptDiffFindNextNotifyAction(String id,
				boolean isEnabled, DiffToolkit diffToolkit, String localeCode)
		{
			super(id, isEnabled, diffToolkit, localeCode);
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {
			super.actionPerformed(event);
			fireStateEvent("ONCHANGEACCEPTED");
		}
		
	}

	class RejectDiffFindNextNotifyAction extends DiffToolkit.RejectDiffFindNextAction
	{
		public RejectDiffFindNextNotifyAction(String id,
				boolean isEnabled, DiffToolkit diffToolkit, String localeCode)
		{
			super(id, isEnabled, diffToolkit, localeCode);
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {
			super.actionPerformed(event);
			fireStateEvent("ONCHANGEREJECTED");
		}
		
	}

	/**
	 * Sends ONALLCHANGESACCEPTED, not the per-change event, once the inherited accept-all has
	 * returned.
	 */
	class AcceptAllDiffNotifyAction extends DiffToolkit.AcceptAllDiffAction
	{
		public AcceptAllDiffNotifyAction(String id,
				boolean isEnabled, DiffToolkit diffToolkit, String localeCode)
		{
			super(id, isEnabled, diffToolkit, localeCode);
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {
			super.actionPerformed(event);
			fireStateEvent("ONALLCHANGESACCEPTED");
		}
		
	}

	class RejectAllDiffNotifyAction extends DiffToolkit.RejectAllDiffAction
	{
		public RejectAllDiffNotifyAction(String id,
				boolean isEnabled, DiffToolkit diffToolkit, String localeCode)
		{
			super(id, isEnabled, diffToolkit, localeCode);
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {
			super.actionPerformed(event);
			fireStateEvent("ONALLCHANGESREJECTED");
		}
		
	}
	
	/**
	 * Action registered under endComparisonModeId that ends comparison mode, asking the user first
	 * whenever hasChanges reports changes still pending.
	 */
	class DisableComparisonModeAction extends XMLAction
	{
		VersioTrackModule versioTrackModule;
		
		public DisableComparisonModeAction(String id,
				boolean isEnabled, XMLEditorKit editorKit, String localeCode, VersioTrackModule versioTrackModule)
		{
			super(id, isEnabled, editorKit, localeCode);
			this.versioTrackModule=versioTrackModule;
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {
			// With no pending changes, the mode ends at once and no dialog is shown.
			if(!VersioTrackModule.this.hasChanges())
				VersioTrackModule.this.endComparisonMode();
			else {
				// The order of these labels matters: showOptionDialog returns the index of the
				// chosen button, so index 0 means accept all, 1 reject all and 2 cancel.
				Object[] buttonNames = {editor.getLocaleCodeFromString("L_ACCEPT_ALL_DIFF"), editor.getLocaleCodeFromString("L_REJECT_ALL_DIFF"), editor.getLocaleCodeFromString("L_CANCEL_BUTTON")};
				
				// Cancel, buttonNames[2], is the initially selected button. Closing the dialog
				// without choosing returns CLOSED_OPTION, which is -1.
				int pressedOptionNumber=JOptionPane.showOptionDialog(editor.getMainPanel(), 
						editor.getLocaleCodeFromString("L_END_COMPARISON_MODE_DIALOG_PROMPT"), 
						editor.getLocaleCodeFromString("L_END_COMPARISON_MODE_DIALOG_TITLE"),
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE,
						null,                              
						buttonNames,
						buttonNames[2]);   
				
				
				// YES_OPTION is 0 and NO_OPTION is 1, matching the first two button indexes. Each
				// branch runs the named action through the editor's API wrapper before ending the
				// mode.
				switch (pressedOptionNumber) {
				case JOptionPane.YES_OPTION:
					editor.getAPIWrapper().invokeAction("accept-all-diff", null);
					VersioTrackModule.this.endComparisonMode();
					break;
				case JOptionPane.NO_OPTION:
					editor.getAPIWrapper().invokeAction("reject-all-diff", null);
					VersioTrackModule.this.endComparisonMode();
					break;
				// Covers both the cancel button (index 2) and a closed dialog (-1); comparison
				// mode stays on and no changes are made.
				default:
					break;
				}
			}
		}
		
	}
	


}
