/*
 * Classifies a pair of formats, taken before and after an edit, as one kind of change. There are
 * three shared, stateless instances for addition, change and deletion, and each tests only whether
 * the two formats are empty or valid. ValueTransition instead matches one exact pair of formats,
 * and SetTransition matches any pair whose members fall in two given format sets. The three
 * state-based tests reject a null format on either side.
 */
package com.dallator.edf.format;

import com.dallator.util.SystemToolkit;

public interface FormatTransition {

    /**
     * These three classes hold no fields, so one instance of each can be shared by every caller.
     */
    FormatTransition ADDITION = new FormatAddition();
    FormatTransition CHANGE = new FormatChange();
    FormatTransition DELETION = new FormatDeletion();

    boolean accept(Format before, Format after);



    final class FormatAddition implements FormatTransition {

        public FormatAddition() {
        }

        public boolean accept(Format before, Format after) {
            // Only an empty before format counts here, so an undefined before format followed by a
            // valid one is not an addition.
            return (before != null && before.isEmpty() &&
                    after != null && after.isValid());
        }

        public String toString() {
            return "Format Addition";
        }

    }



    final class FormatChange implements FormatTransition {

        public FormatChange() {
        }

        public boolean accept(Format before, Format after) {
            // Both formats must be valid and unequal, so setting a format to the value it already
            // has is not reported as a change.
            return (before != null && before.isValid() &&
                    after != null && after.isValid() && !after.equals(before));
        }

        public String toString() {
            return "Format Change";
        }

    }



    final class FormatDeletion implements FormatTransition {

        public FormatDeletion() {
        }

        public boolean accept(Format before, Format after) {
            // A valid format that becomes empty is a deletion, while one that becomes undefined is
            // not.
            return (before != null && before.isValid() &&
                    after != null && after.isEmpty());
        }

        public String toString() {
            return "Format Deletion";
        }

    }



    final class ValueTransition implements FormatTransition {

        private final Format formatBefore;
        private final Format formatAfter;

        public ValueTransition(Format formatBefore, Format formatAfter) {
            this.formatBefore = formatBefore;
            this.formatAfter = formatAfter;
        }

        public boolean accept(Format before, Format after) {
            // equals is called on the stored formats, so both must be non-null, while a null
            // argument simply makes the test false or leaves it to that equals.
            return (formatBefore.equals(before) && formatAfter.equals(after));
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(SystemToolkit.getSimpleClassName(getClass()));
            buffer.append("[formatBefore=");
            buffer.append(formatBefore);
            buffer.append(",formatAfter=");
            buffer.append(formatAfter);
            buffer.append("]");
            return buffer.toString();
        }

    }

    final class SetTransition implements FormatTransition {
        
        private final FormatSet formatSetBefore;
        private final FormatSet formatSetAfter;

        public SetTransition(FormatSet formatSetBefore, FormatSet formatSetAfter) {
            this.formatSetBefore = formatSetBefore;
            this.formatSetAfter = formatSetAfter;
        }

        public boolean accept(Format before, Format after) {
            // Both arguments must be members, tested through the sets' contains, and the two
            // stored sets must be non-null.
            return (formatSetBefore.contains(before)
                            && formatSetAfter.contains(after));
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(SystemToolkit.getSimpleClassName(getClass()));
            buffer.append("[formatSetBefore=");
            buffer.append(formatSetBefore);
            buffer.append(",formatSetAfter=");
            buffer.append(formatSetAfter);
            buffer.append("]");
            return buffer.toString();
        }

    }

}
