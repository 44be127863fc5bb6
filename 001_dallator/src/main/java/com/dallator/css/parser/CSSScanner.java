/*
 * Splits CSS text into tokens: identifiers, functions, at-keywords, hashes, strings, URLs,
 * numbers with or without units, unicode ranges, white space and single characters, following
 * the tokenization of CSS. Comments are dropped, escapes are resolved into the text of
 * identifiers and strings, and each token keeps its position in the source for error messages
 * and for keeping the text of rules that are not understood.
 */
package com.dallator.css.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * The tokenizer of the CSS parser.
 */
final class CSSScanner {

	/**
	 * Token type codes kept in Token.type; next() uses -1 as "no match operator", so none of these
	 * may be negative.
	 */
	static final int EOF = 0;

	static final int WS = 1;

	static final int IDENT = 2;

	static final int FUNCTION = 3;

	static final int AT_KEYWORD = 4;

	static final int HASH = 5;

	static final int STRING = 6;

	/**
	 * A string cut off by an unescaped line break; the break itself is left unread and becomes the
	 * start of the next token.
	 */
	static final int BAD_STRING = 7;

	static final int URL = 8;

	static final int NUMBER = 9;

	static final int PERCENTAGE = 10;

	/**
	 * A number directly followed by an identifier; the unit goes into text and the value into
	 * number, so "12px" gives 12 with unit "px".
	 */
	static final int DIMENSION = 11;

	static final int UNICODE_RANGE = 12;

	static final int CDO = 13;

	static final int CDC = 14;

	static final int COLON = 15;

	static final int SEMICOLON = 16;

	static final int COMMA = 17;

	static final int LBRACKET = 18;

	static final int RBRACKET = 19;

	static final int LPAREN = 20;

	static final int RPAREN = 21;

	static final int LBRACE = 22;

	static final int RBRACE = 23;

	/**
	 * Any other single character; a bad URL is also returned as DELIM, with delim '\0'.
	 */
	static final int DELIM = 24;

	/**
	 * This and the next four are the two-character operators "~=", "|=", "^=", "$=" and "*=".
	 */
	static final int INCLUDES = 25;

	static final int DASHMATCH = 26;

	static final int PREFIXMATCH = 27;

	static final int SUFFIXMATCH = 28;

	static final int SUBSTRINGMATCH = 29;

	/**
	 * One token.
	 */
	static final class Token {

		final int type;

		/** Identifier, function or at-keyword name, string, URL or hash text, unit. */
		final String text;

		/** The number of a number, percentage or dimension. */
		final float number;

		/** Whether a number was written without a fraction. */
		final boolean integer;

		/** The character of a DELIM token. */
		final char delim;

		/** Source positions. */
		final int start;

		/**
		 * Index just past the last character of the token, taken from pos when the token is built.
		 */
		final int end;

		final int line;

		/**
		 * Column counted from 1, as the number of characters since the last '\n'.
		 */
		final int column;

		Token(int type, String text, float number, boolean integer, char delim, int start,
				int end, int line, int column) {
			this.type = type;
			this.text = text;
			this.number = number;
			this.integer = integer;
			this.delim = delim;
			this.start = start;
			this.end = end;
			this.line = line;
			this.column = column;
		}

		/**
		 * Punctuation tokens such as COLON also store their character in delim, but only a DELIM
		 * type matches here.
		 */
		boolean isDelim(char c) {
			return type == DELIM && delim == c;
		}

		public String toString() {
			// Prefers text, then the delimiter character; other tokens show as "#" and their type
			// code.
			return text != null ? text : (type == DELIM ? String.valueOf(delim) : "#" + type);
		}
	}

	private final String source;

	/**
	 * Index of the next unread character. pos, line and lineStart move together in advance(), so
	 * code that moves pos directly must restore all three, as identLike does.
	 */
	private int pos;

	private int line = 1;

	/**
	 * Index just after the last '\n' read, used to work out columns.
	 */
	private int lineStart;

	CSSScanner(String source) {
		this.source = source;
	}

	String getSource() {
		return source;
	}

	/**
	 * Splits the whole source into tokens; the list ends with an EOF token.
	 */
	List tokenize() {
		// Reads from the current position, so a second call on the same scanner returns only an
		// EOF token.
		List tokens = new ArrayList();
		Token token;
		do {
			token = next();
			tokens.add(token);
		} while (token.type != EOF);
		return tokens;
	}

	private char peek(int offset) {
		int i = pos + offset;
		// Lookahead past the end gives '\0' instead of throwing; callers that must tell the end
		// from a real character use atEnd.
		return i < source.length() ? source.charAt(i) : '\0';
	}

	private boolean atEnd(int offset) {
		return pos + offset >= source.length();
	}

	private void advance(int n) {
		for (int i = 0; i < n && pos < source.length(); i++) {
			// Only '\n' counts as a line break, so "\r\n" counts once and a lone '\r' counts not
			// at all.
			if (source.charAt(pos) == '\n') {
				line++;
				lineStart = pos + 1;
			}
			pos++;
		}
	}

	private Token token(int type, String text, float number, boolean integer, char delim,
			int start, int startLine, int startColumn) {
		return new Token(type, text, number, integer, delim, start, pos, startLine,
				startColumn);
	}

	private Token next() {
		// Comments before a token are skipped, so start and the position always point at real
		// text.
		skipComments();
		int start = pos;
		int startLine = line;
		int startColumn = pos - lineStart + 1;
		if (atEnd(0)) {
			return token(EOF, null, 0, false, '\0', start, startLine, startColumn);
		}
		char c = peek(0);
		if (isWhitespace(c)) {
			// A run of white space, with any comments inside it, becomes one WS token.
			while (!atEnd(0) && isWhitespace(peek(0))) {
				advance(1);
				skipComments();
			}
			return token(WS, null, 0, false, '\0', start, startLine, startColumn);
		}
		if (c == '"' || c == '\'') {
			return string(c, start, startLine, startColumn);
		}
		if (c == '#') {
			// A '#' not followed by a name falls through to the DELIM case at the end.
			if (isNameChar(peek(1)) || isValidEscape(1)) {
				advance(1);
				String name = consumeName();
				return token(HASH, name, 0, false, '\0', start, startLine, startColumn);
			}
		}
		// Numbers are checked before CDC and identifiers, so "-5" is a number while "-a" becomes
		// an identifier.
		if (startsNumber(0)) {
			return numeric(start, startLine, startColumn);
		}
		// Must come before the identifier check, because startsIdentifier accepts "--" and would
		// otherwise read "-->" as a name.
		if (c == '-' && peek(1) == '-' && peek(2) == '>') {
			advance(3);
			return token(CDC, null, 0, false, '\0', start, startLine, startColumn);
		}
		if (c == '<' && peek(1) == '!' && peek(2) == '-' && peek(3) == '-') {
			advance(4);
			return token(CDO, null, 0, false, '\0', start, startLine, startColumn);
		}
		// Checked before identifiers because 'u' starts a name; "u+" followed by neither a hex
		// digit nor '?' becomes the identifier "u" and a DELIM '+'.
		if ((c == 'u' || c == 'U') && peek(1) == '+'
				&& (isHexDigit(peek(2)) || peek(2) == '?')) {
			return unicodeRange(start, startLine, startColumn);
		}
		if (startsIdentifier(0)) {
			return identLike(start, startLine, startColumn);
		}
		// An '@' that is not followed by a name falls through to a DELIM '@'.
		if (c == '@') {
			if (startsIdentifier(1)) {
				advance(1);
				String name = consumeName();
				return token(AT_KEYWORD, name, 0, false, '\0', start, startLine,
						startColumn);
			}
		}
		if (peek(1) == '=') {
			int type = -1;
			switch (c) {
			case '~':
				type = INCLUDES;
				break;
			case '|':
				type = DASHMATCH;
				break;
			case '^':
				type = PREFIXMATCH;
				break;
			case '$':
				type = SUFFIXMATCH;
				break;
			case '*':
				type = SUBSTRINGMATCH;
				break;
			default:
				break;
			}
			// A lone '=' or an unmatched pair such as ":=" goes on to be read as single
			// characters.
			if (type >= 0) {
				advance(2);
				return token(type, null, 0, false, '\0', start, startLine, startColumn);
			}
		}
		advance(1);
		switch (c) {
		case ':':
			return token(COLON, null, 0, false, c, start, startLine, startColumn);
		case ';':
			return token(SEMICOLON, null, 0, false, c, start, startLine, startColumn);
		case ',':
			return token(COMMA, null, 0, false, c, start, startLine, startColumn);
		case '[':
			return token(LBRACKET, null, 0, false, c, start, startLine, startColumn);
		case ']':
			return token(RBRACKET, null, 0, false, c, start, startLine, startColumn);
		case '(':
			return token(LPAREN, null, 0, false, c, start, startLine, startColumn);
		case ')':
			return token(RPAREN, null, 0, false, c, start, startLine, startColumn);
		case '{':
			return token(LBRACE, null, 0, false, c, start, startLine, startColumn);
		case '}':
			return token(RBRACE, null, 0, false, c, start, startLine, startColumn);
		default:
			return token(DELIM, null, 0, false, c, start, startLine, startColumn);
		}
	}

	private void skipComments() {
		while (peek(0) == '/' && peek(1) == '*') {
			int end = source.indexOf("*/", pos + 2);
			advance(end < 0 ? source.length() - pos : end + 2 - pos);
		}
	}

	private static boolean isWhitespace(char c) {
		return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
	}

	private static boolean isHexDigit(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}

	private static boolean isNameStart(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c >= 0x80;
	}

	private static boolean isNameChar(char c) {
		return isNameStart(c) || (c >= '0' && c <= '9') || c == '-';
	}

	private boolean isValidEscape(int offset) {
		// A backslash at the end of the input, or before a line break, does not start an escape.
		return peek(offset) == '\\' && !atEnd(offset + 1) && peek(offset + 1) != '\n'
				&& peek(offset + 1) != '\r' && peek(offset + 1) != '\f';
	}

	private boolean startsIdentifier(int offset) {
		char c = peek(offset);
		// A leading '-' starts a name only if it is followed by a name start, a second '-', or an
		// escape, so "--x" and "-a" are names but "-5" is not.
		if (c == '-') {
			return isNameStart(peek(offset + 1)) || peek(offset + 1) == '-'
					|| isValidEscape(offset + 1);
		}
		return isNameStart(c) || isValidEscape(offset);
	}

	private boolean startsNumber(int offset) {
		char c = peek(offset);
		// A sign needs a digit, or a '.' and then a digit, after it; "+.5" starts a number, but
		// "+." does not.
		if (c == '+' || c == '-') {
			char d = peek(offset + 1);
			return (d >= '0' && d <= '9')
					|| (d == '.' && peek(offset + 2) >= '0' && peek(offset + 2) <= '9');
		}
		if (c == '.') {
			return peek(offset + 1) >= '0' && peek(offset + 1) <= '9';
		}
		return c >= '0' && c <= '9';
	}

	/**
	 * Reads a name, resolving escapes.
	 */
	private String consumeName() {
		StringBuffer sb = new StringBuffer();
		// Stops at the first character that is neither a name character nor a valid escape;
		// callers check beforehand that at least one name character follows.
		while (!atEnd(0)) {
			char c = peek(0);
			if (isNameChar(c)) {
				sb.append(c);
				advance(1);
			} else if (isValidEscape(0)) {
				advance(1);
				consumeEscape(sb);
			} else {
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Reads an escape after the backslash: up to six hex digits and one white space, or one
	 * character.
	 */
	private void consumeEscape(StringBuffer sb) {
		if (isHexDigit(peek(0))) {
			int value = 0;
			int n = 0;
			// At most six hex digits are read; for "\0000411" the escape takes "000041", giving
			// 'A', and the last '1' stays as plain text.
			while (n < 6 && isHexDigit(peek(0))) {
				value = value * 16 + Character.digit(peek(0), 16);
				advance(1);
				n++;
			}
			// One white space after the hex digits ends the escape and is dropped, with "\r\n"
			// counting as one, so "\41 x" gives "Ax".
			if (peek(0) == '\r' && peek(1) == '\n') {
				advance(2);
			} else if (isWhitespace(peek(0))) {
				advance(1);
			}
			// Zero, values above the Unicode range and surrogate values all become U+FFFD.
			if (value == 0 || value > 0x10FFFF || (value >= 0xD800 && value <= 0xDFFF)) {
				value = 0xFFFD;
			}
			sb.appendCodePoint(value);
		} else if (!atEnd(0)) {
			sb.append(peek(0));
			advance(1);
		}
	}

	private Token string(char quote, int start, int startLine, int startColumn) {
		advance(1);
		StringBuffer sb = new StringBuffer();
		while (true) {
			// A string left open at the end of the input is still returned as STRING.
			if (atEnd(0)) {
				return token(STRING, sb.toString(), 0, false, '\0', start, startLine,
						startColumn);
			}
			char c = peek(0);
			if (c == quote) {
				advance(1);
				return token(STRING, sb.toString(), 0, false, '\0', start, startLine,
						startColumn);
			}
			if (c == '\n' || c == '\r' || c == '\f') {
				return token(BAD_STRING, sb.toString(), 0, false, '\0', start, startLine,
						startColumn);
			}
			if (c == '\\') {
				// A backslash at the end is dropped, and a backslash before a line break joins the
				// lines without adding anything to the text.
				if (atEnd(1)) {
					advance(1);
				} else if (peek(1) == '\n' || peek(1) == '\f') {
					advance(2);
				} else if (peek(1) == '\r') {
					advance(peek(2) == '\n' ? 3 : 2);
				} else {
					advance(1);
					consumeEscape(sb);
				}
				continue;
			}
			sb.append(c);
			advance(1);
		}
	}

	private Token numeric(int start, int startLine, int startColumn) {
		StringBuffer sb = new StringBuffer();
		// Stays true unless a fraction or an exponent is read, so "1e3" is not an integer even
		// though its value is whole.
		boolean integer = true;
		if (peek(0) == '+' || peek(0) == '-') {
			sb.append(peek(0));
			advance(1);
		}
		while (peek(0) >= '0' && peek(0) <= '9') {
			sb.append(peek(0));
			advance(1);
		}
		// A '.' with no digit after it is not part of the number, so "1." gives NUMBER 1 followed
		// by DELIM '.'.
		if (peek(0) == '.' && peek(1) >= '0' && peek(1) <= '9') {
			integer = false;
			sb.append('.');
			advance(1);
			while (peek(0) >= '0' && peek(0) <= '9') {
				sb.append(peek(0));
				advance(1);
			}
		}
		// An 'e' counts as an exponent only before a digit or a signed digit, so "2em" is 2 with
		// unit "em", while "-1.5e2px" is -150 with unit "px".
		if ((peek(0) == 'e' || peek(0) == 'E')
				&& ((peek(1) >= '0' && peek(1) <= '9') || ((peek(1) == '+' || peek(1) == '-')
						&& peek(2) >= '0' && peek(2) <= '9'))) {
			integer = false;
			sb.append('e');
			advance(1);
			if (peek(0) == '+' || peek(0) == '-') {
				sb.append(peek(0));
				advance(1);
			}
			while (peek(0) >= '0' && peek(0) <= '9') {
				sb.append(peek(0));
				advance(1);
			}
		}
		// The collected text holds only a sign, digits, '.' and "e", all in a form that
		// Float.parseFloat accepts.
		float value = Float.parseFloat(sb.toString());
		if (startsIdentifier(0)) {
			String unit = consumeName();
			return token(DIMENSION, unit, value, integer, '\0', start, startLine,
					startColumn);
		}
		if (peek(0) == '%') {
			advance(1);
			return token(PERCENTAGE, null, value, integer, '\0', start, startLine,
					startColumn);
		}
		return token(NUMBER, null, value, integer, '\0', start, startLine, startColumn);
	}

	private Token unicodeRange(int start, int startLine, int startColumn) {
		advance(2);
		StringBuffer sb = new StringBuffer("U+");
		int n = 0;
		// The first part takes up to six hex digits or '?'; the text always begins with "U+", and
		// the digits keep the case they were written in.
		while (n < 6 && (isHexDigit(peek(0)) || peek(0) == '?')) {
			sb.append(peek(0));
			advance(1);
			n++;
		}
		// An end of range is read only when '-' is followed by a hex digit, so "u+0025-00ff" gives
		// "U+0025-00ff".
		if (peek(0) == '-' && isHexDigit(peek(1))) {
			sb.append('-');
			advance(1);
			n = 0;
			while (n < 6 && isHexDigit(peek(0))) {
				sb.append(peek(0));
				advance(1);
				n++;
			}
		}
		return token(UNICODE_RANGE, sb.toString(), 0, false, '\0', start, startLine,
				startColumn);
	}

	private Token identLike(int start, int startLine, int startColumn) {
		String name = consumeName();
		// A name directly followed by '(' becomes FUNCTION, and the '(' is part of that token.
		if (peek(0) == '(') {
			advance(1);
			if (name.equalsIgnoreCase("url")) {
				// The position is saved so the white space skipped while looking for a quote can
				// be given back.
				int mark = pos;
				int markLine = line;
				int markLineStart = lineStart;
				while (isWhitespace(peek(0))) {
					advance(1);
				}
				if (peek(0) == '"' || peek(0) == '\'') {
					// a quoted URL is parsed as a function with a string argument
					pos = mark;
					line = markLine;
					lineStart = markLineStart;
					return token(FUNCTION, name, 0, false, '\0', start, startLine,
							startColumn);
				}
				return url(start, startLine, startColumn);
			}
			return token(FUNCTION, name, 0, false, '\0', start, startLine, startColumn);
		}
		return token(IDENT, name, 0, false, '\0', start, startLine, startColumn);
	}

	/**
	 * Reads an unquoted URL whose leading white space has already been skipped; "url( a.png )"
	 * gives URL "a.png".
	 */
	private Token url(int start, int startLine, int startColumn) {
		StringBuffer sb = new StringBuffer();
		while (!atEnd(0)) {
			char c = peek(0);
			if (c == ')') {
				advance(1);
				return token(URL, sb.toString(), 0, false, '\0', start, startLine,
						startColumn);
			}
			// White space may only come before the closing ')'; anything else after it makes the
			// URL bad.
			if (isWhitespace(c)) {
				while (isWhitespace(peek(0))) {
					advance(1);
				}
				if (peek(0) == ')') {
					continue;
				}
				break;
			}
			if (c == '\\' && isValidEscape(0)) {
				advance(1);
				consumeEscape(sb);
				continue;
			}
			// A quote or '(' inside an unquoted URL also makes it bad.
			if (c == '"' || c == '\'' || c == '(') {
				break;
			}
			sb.append(c);
			advance(1);
		}
		// a bad URL: skip to the closing parenthesis
		while (!atEnd(0) && peek(0) != ')') {
			advance(1);
		}
		// Steps over the ')', or does nothing at the end of the input; a URL left open at the end
		// also ends up here.
		advance(1);
		// The bad URL becomes one DELIM token with delim '\0' that runs up to the ')', so isDelim
		// matches it for no real character.
		return token(DELIM, null, 0, false, '\0', start, startLine, startColumn);
	}
}
