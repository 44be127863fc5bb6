/*
 * Registers the editor kit's track-changes actions and turns stored change dates into display
 * text. registerActions, which activate calls, builds one action per name constant, with a label
 * looked up from LocaleStrings by an L_ key, and puts each into the shared XMLEditorKit. parseDate
 * and formatDate both read dates with the DateFormat held in isoFormat, which setDateFormat can
 * replace. formatDate then renders the parsed date with the default date-time format.
 */
package com.dallator.edf.baseeditor.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.baseeditor.locale.LocaleStrings;
import com.dallator.edf.changes.ChangeConfig;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.changes.SetDisplayModeAction;
import com.dallator.util.SystemToolkit;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class TrackChangesModule {
    /**
     * Each constant is the name of an action that registerActions puts into the editor kit, and it
     * is also the key under which that action is stored.
     */
    public static final String TRACK_CHANGES = "track-changes";
    public static final String ACCEPT_CHANGE = "accept-change";
    public static final String REJECT_CHANGE = "reject-change";
    public static final String ACCEPT_ALL_CHANGES = "accept-all-changes";
    public static final String REJECT_ALL_CHANGES = "reject-all-changes";
    public static final String GOTO_NEXT_CHANGE = "goto-next-change";
    public static final String GOTO_PREV_CHANGE = "goto-prev-change";
    public static final String ACCEPT_CHANGE_GONEXT = "accept-change-gonext";
    public static final String REJECT_CHANGE_GONEXT = "reject-change-gonext";
    public static final String SHOW_CHANGES_FINAL = "show-changes-final";
    public static final String SHOW_CHANGES_FINAL_BUBBLE = "show-changes-final-bubble";
    public static final String SHOW_CHANGES_MIXED_INLINE = "show-changes-mixed-inline";
    public static final String SHOW_CHANGES_ORIGINAL_BUBBLE = "show-changes-original-bubble";
    public static final String SHOW_CHANGES_ORIGINAL = "show-changes-original";

    protected XMLEditorKit editorKit;

    /**
     * Parser for the date strings kept on changes. parseDate and formatDate read through
     * getDateFormat, so a format set with setDateFormat takes effect in both.
     */
    protected DateFormat isoFormat = SystemToolkit.createISO8601DateFormat();

    /**
     * Display format for formatDate, using the default locale's standard date and time style.
     */
    protected DateFormat dateTimeFormat = DateFormat.getDateTimeInstance();

    protected LocaleStrings strings;

    public TrackChangesModule(XMLEditorKit editorKit, LocaleStrings strings) {
        this.editorKit = editorKit;
        this.strings = strings;
    }

    /**
     * Puts nine change actions (track, accept, reject, the all-change variants, next, previous and
     * the two go-next variants), then five display-mode actions. Every label comes from
     * strings.getLocaleCode with a key that matches the constant.
     */
    public void registerActions() {
        editorKit.putAction(new ChangeToolkit.TrackChangesAction(TRACK_CHANGES, editorKit, strings.getLocaleCode("L_TRACK_CHANGES")));
        editorKit.putAction(new ChangeToolkit.AcceptChangeAction(ACCEPT_CHANGE, true, editorKit, strings.getLocaleCode("L_ACCEPT_CHANGE")));
        editorKit.putAction(new ChangeToolkit.RejectChangeAction(REJECT_CHANGE, true, editorKit, strings.getLocaleCode("L_REJECT_CHANGE")));
        editorKit.putAction(new ChangeToolkit.AcceptAllChangesAction(ACCEPT_ALL_CHANGES, true, editorKit, strings.getLocaleCode("L_ACCEPT_ALL_CHANGES")));
        editorKit.putAction(new ChangeToolkit.RejectAllChangesAction(REJECT_ALL_CHANGES, true, editorKit, strings.getLocaleCode("L_REJECT_ALL_CHANGES")));
        editorKit.putAction(new ChangeToolkit.MoveToNextChangeAction(GOTO_NEXT_CHANGE, true, editorKit, strings.getLocaleCode("L_GOTO_NEXT_CHANGE")));
        editorKit.putAction(new ChangeToolkit.MoveToPreviousChangeAction(GOTO_PREV_CHANGE, true, editorKit, strings.getLocaleCode("L_GOTO_PREV_CHANGE")));
        editorKit.putAction(new ChangeToolkit.AcceptAndMoveToNextChangeAction(ACCEPT_CHANGE_GONEXT, true, editorKit, strings.getLocaleCode("L_ACCEPT_CHANGE_GONEXT")));
        editorKit.putAction(new ChangeToolkit.RejectAndMoveToNextChangeAction(REJECT_CHANGE_GONEXT, true, editorKit, strings.getLocaleCode("L_REJECT_CHANGE_GONEXT")));

        // The trailing constant is the display mode handed to SetDisplayModeAction, one per
        // SHOW_CHANGES constant, in the order final, final bubble, mixed inline, original bubble,
        // original.
        editorKit.putAction(new SetDisplayModeAction(SHOW_CHANGES_FINAL, editorKit, strings.getLocaleCode("L_DISPLAY_MODE_FINAL"), SetDisplayModeAction.DISPLAY_MODE_FINAL));
        editorKit.putAction(new SetDisplayModeAction(SHOW_CHANGES_FINAL_BUBBLE, editorKit, strings.getLocaleCode("L_DISPLAY_MODE_FINAL_BUBBLE"), SetDisplayModeAction.DISPLAY_MODE_FINAL_BUBBLE));
        editorKit.putAction(new SetDisplayModeAction(SHOW_CHANGES_MIXED_INLINE, editorKit, strings.getLocaleCode("L_DISPLAY_MODE_MIXED_INLINE"), SetDisplayModeAction.DISPLAY_MODE_MIXED_INLINE));
        editorKit.putAction(new SetDisplayModeAction(SHOW_CHANGES_ORIGINAL_BUBBLE, editorKit, strings.getLocaleCode("L_DISPLAY_MODE_ORIGINAL_BUBBLE"), SetDisplayModeAction.DISPLAY_MODE_ORIGINAL_BUBBLE));
        editorKit.putAction(new SetDisplayModeAction(SHOW_CHANGES_ORIGINAL, editorKit, strings.getLocaleCode("L_DISPLAY_MODE_ORIGINAL"), SetDisplayModeAction.DISPLAY_MODE_ORIGINAL));
    }

    /**
     * Puts the track changes actions into the editor kit once the editor knows it may offer them
     * (the editor calls this behind the licence check).
     */
    public void activate() {
        registerActions();
    }

    public LocaleStrings getStrings() {
        return strings;
    }

    public ChangeToolkit getChangeToolkit() {
        return editorKit.getChangeToolkit();
    }

    /**
     * Reaches through the change toolkit to its change list, so the editor kit must already have a
     * change toolkit with a change list.
     */
    public ChangeConfig getChangeConfig2() {
        return editorKit.getChangeToolkit().getChangeList().getChangeConfig();
    }

    //------------------------------------------------
    // DATE FORMATTING
    //------------------------------------------------


    public Date parseDate(String string_date) {
        // Gives null both for null input and for text the format cannot parse, because the
        // ParseException is caught. Callers cannot tell these two cases apart.
        try {
            if (string_date == null) return null;
            return getDateFormat().parse(string_date);
        } catch (ParseException e) {
            return null;
        }
    }

    public String formatDate(String string_date) {
        try {
            if (string_date == null) return null;
            // Parses with the ISO format, then re-renders with dateTimeFormat. Unparseable or null
            // input yields null rather than the raw string.
            return dateTimeFormat.format(getDateFormat().parse(string_date));
        } catch (ParseException e) {
            return null;
        }
    }

    public DateFormat getDateFormat() {
        return isoFormat;
    }

    /**
     * Replaces the parser used by parseDate and formatDate. dateTimeFormat, used for output, is
     * not changed.
     */
    public void setDateFormat(DateFormat isoFormat) {
        this.isoFormat = isoFormat;
    }


}
