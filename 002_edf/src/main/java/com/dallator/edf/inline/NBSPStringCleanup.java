/*
 * Applies the AbstractNBSPCleanup rules to a char array copy of a string. setString loads the text
 * and cleanupAll passes each maximal run of spaces and NBSPs to cleanup, together with whether the
 * run starts a line. getString then returns the rewritten text. The index accessors return false
 * for positions outside the array, or before any string is set, and ignore writes there.
 */
package com.dallator.edf.inline;

/**
 * Cleans up sequences of spaces and NBSPs in a string.
 */
public class NBSPStringCleanup extends AbstractNBSPCleanup {


	private char[] chars;


	public NBSPStringCleanup() {
		super();
		chars = null;
	}


	public void setString(String string) {
		chars = string.toCharArray();
	}

	public String getString() {
		return new String(chars);
	}


	@Override
	public boolean isNBSP(int index) {
		if (chars != null && index >= 0 && index < chars.length) {
			return chars[index] == '\u00a0';
		} else {
			return false;
		}
	}

	@Override
	public boolean isSpace(int index) {
		if (chars != null && index >= 0 && index < chars.length) {
			return chars[index] == ' ';
		} else {
			return false;
		}
	}

	@Override
	public void replace(int index, char c) {
		if (chars != null && index >= 0 && index < chars.length) {
			chars[index] = c;
		}
	}


	/**
	 * For "a  \n b" the runs are (start 1, length 2, not line start) and (start 4, length 1, line
	 * start, because '\n' precedes it). After the inner loop, i points at a non-white character,
	 * so the outer i++ skipping it loses nothing.
	 */
	public void cleanupAll() {
		if (chars != null) {
			int count = chars.length;
			int whiteStart; // start of white space sequence
			for (int i = 0; i < count; i++) {
				if (chars[i] == ' ' || chars[i] == '\u00a0') {
					// begin of whitespace
					whiteStart = i;
					while (i < count && (chars[i] == ' '
							|| chars[i] == '\u00a0')) {
						i++;
					}
					// end of whitespace
					cleanup(whiteStart, i - whiteStart, isLineStart(whiteStart));
				}
			}
		}
	}


	/**
	 * Index 0 counts as a line start, as does any index right after '\n'.
	 */
	private boolean isLineStart(int index) {
		if (chars != null && index >= 0 && index < chars.length) {
			return index == 0 || chars[index - 1] == '\n';
		} else {
			return false;
		}
	}

}
