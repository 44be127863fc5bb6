/*
 * Parses CSS text into the style sheet object model: whole style sheets, single rules, declaration
 * blocks, property values and selector lists. The text comes from a SAC input source (a character
 * stream, a byte stream or a URL). Style rules, @media, @page with its margin rules, @import,
 * @font-face, @namespace and @charset are understood; other at-rules are kept as text. Values
 * become chains of SAC lexical units, selectors are built from the selector and condition classes
 * of this package, so that they can match elements. Errors follow the recovery rules of CSS: a
 * declaration that does not parse is dropped up to the next semicolon, a rule whose selector does
 * not parse is dropped with its block, and each error goes to the error handler, which by default
 * ignores it.
 */
package com.dallator.css.parser;

import com.dallator.css.dom.CSSCharsetRuleImpl;
import com.dallator.css.dom.CSSFontFaceRuleImpl;
import com.dallator.css.dom.CSSImportRuleImpl;
import com.dallator.css.dom.CSSMarginOrDeclarationImpl;
import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.dom.CSSMediaRuleImpl;
import com.dallator.css.dom.CSSNamespaceRuleImpl;
import com.dallator.css.dom.CSSPageRuleImpl;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSUnknownRuleImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.MediaListImpl;
import com.dallator.css.dom.Property;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.parser.CSSScanner.Token;
import com.dallator.css.parser.selectors.AdjacentSelectorImpl;
import com.dallator.css.parser.selectors.ChildSelectorImpl;
import com.dallator.css.parser.selectors.ConditionFactoryImpl;
import com.dallator.css.parser.selectors.ConditionalSelectorImpl;
import com.dallator.css.parser.selectors.DescendantSelectorImpl;
import com.dallator.css.parser.selectors.ElementSelectorImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ErrorHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.css.CSSValue;

/**
 * Parser of CSS text into the CSS object model.
 */
public class CSSOMParser {

	/**
	 * Every callback is empty, so warnings, errors and fatal errors are all dropped and parsing
	 * goes on as if nothing happened.
	 */
	private static final ErrorHandler SILENT_ERROR_HANDLER = new ErrorHandler() {
		public void warning(CSSParseException exception) throws CSSException {
		}

		public void error(CSSParseException exception) throws CSSException {
		}

		public void fatalError(CSSParseException exception) throws CSSException {
		}
	};

	/**
	 * Never null: setErrorHandler maps null back to the silent handler, so report can call it
	 * without a check.
	 */
	private ErrorHandler errorHandler = SILENT_ERROR_HANDLER;

	/**
	 * One factory is shared by every Parse this parser creates; all id, class, attribute,
	 * pseudo-class and combined conditions of the selectors come from it.
	 */
	private final ConditionFactoryImpl conditionFactory = new ConditionFactoryImpl();

	/**
	 * Sets the handler the errors go to; <code>null</code> ignores them.
	 */
	public void setErrorHandler(ErrorHandler handler) {
		// A handler may itself throw a CSSException from error(); since that is not a ParseError,
		// no catch in Parse stops it, and it ends the whole parse call.
		this.errorHandler = handler != null ? handler : SILENT_ERROR_HANDLER;
	}

	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}

	// ------------------------------------------------------------ entries

	/**
	 * Parses a style sheet. A sheet read from a URL gets that URL as its location.
	 */
	public CSSStyleSheet parseStyleSheet(InputSource source) throws IOException {
		return parseStyleSheet(source, null);
	}

	/**
	 * Parses a style sheet that belongs to a node, e.g. a style element.
	 * 
	 * @param ownerNode
	 *            the node the sheet belongs to, or <code>null</code>
	 */
	public CSSStyleSheet parseStyleSheet(InputSource source, Node ownerNode)
			throws IOException {
		CSSStyleSheetImpl sheet = new CSSStyleSheetImpl();
		// The URI becomes the sheet location only when the text really comes from that URI, that
		// is, when neither a character stream nor a byte stream is given.
		if (source.getURI() != null && source.getCharacterStream() == null
				&& source.getByteStream() == null) {
			sheet.setHref(source.getURI());
		}
		if (source.getTitle() != null) {
			sheet.setTitle(source.getTitle());
		}
		if (source.getMedia() != null) {
			sheet.setMedia(source.getMedia());
		}
		sheet.setOwnerNode(ownerNode);
		sheet.setCSSOMParser(this);
		parseStyleSheetInto(sheet, source);
		return sheet;
	}

	/**
	 * Parses the rules of a style sheet into the given sheet, appending them to its rules.
	 */
	public void parseStyleSheetInto(CSSStyleSheetImpl sheet, InputSource source)
			throws IOException {
		// The text is read completely and tokenized up front in the Parse constructor; rules are
		// appended to whatever the sheet already holds.
		Parse parse = new Parse(read(source), source.getURI());
		parse.styleSheet(sheet);
	}

	/**
	 * Parses a declaration block without braces, e.g. the value of a style attribute.
	 */
	public CSSStyleDeclaration parseStyleDeclaration(InputSource source) throws IOException {
		CSSStyleDeclarationImpl declaration = new CSSStyleDeclarationImpl();
		parseStyleDeclaration(declaration, source);
		return declaration;
	}

	/**
	 * Parses a declaration block without braces into the given declaration, adding the
	 * properties to it. The declaration of a page rule also takes margin rules.
	 */
	public void parseStyleDeclaration(CSSStyleDeclaration declaration, InputSource source)
			throws IOException {
		Parse parse = new Parse(read(source), source.getURI());
		// The declaration must be this package's implementation; its parent rule decides the sheet
		// that the rules and namespaces are looked up in.
		CSSStyleDeclarationImpl target = (CSSStyleDeclarationImpl) declaration;
		CSSRule rule = target.getParentRule();
		CSSStyleSheetImpl sheet = rule != null ? (CSSStyleSheetImpl) rule
				.getParentStyleSheet() : null;
		// inBlock is false, so the text runs to its end and a stray '}' is reported and skipped. A
		// page rule is passed on so that margin rules inside the text are accepted.
		parse.declarations(target, sheet, rule instanceof CSSPageRuleImpl ? (CSSPageRuleImpl) rule
				: null, false);
	}

	/**
	 * Parses a property value.
	 * 
	 * @return the value, or <code>null</code> if the text is no value
	 */
	public CSSValue parsePropertyValue(InputSource source) throws IOException {
		LexicalUnit units = parsePropertyValueUnits(source);
		// valueOnly returns null both for a text with no terms (no error is reported then) and for
		// a value that failed after the error was reported.
		return units != null ? new CSSValueImpl(units) : null;
	}

	/**
	 * Parses a property value into its chain of lexical units.
	 * 
	 * @return the first unit, or <code>null</code> if the text is no value
	 */
	public LexicalUnit parsePropertyValueUnits(InputSource source) throws IOException {
		Parse parse = new Parse(read(source), source.getURI());
		return parse.valueOnly();
	}

	/**
	 * Parses a selector list, e.g. "h1, div > p.note".
	 * 
	 * @return the selectors, or <code>null</code> if the text does not parse
	 */
	public SelectorList parseSelectors(InputSource source) throws IOException {
		Parse parse = new Parse(read(source), source.getURI());
		return parse.selectorsOnly();
	}

	/**
	 * Parses the new text of a rule. The new rule belongs to the same style sheet and parent
	 * rule as the rule it replaces; the text of a margin rule is parsed as a margin rule.
	 * 
	 * @param sheet
	 *            the style sheet of the rule, or <code>null</code>
	 * @param context
	 *            the rule whose text is replaced, or <code>null</code>
	 * @return the first rule of the text
	 * @throws CSSParseException
	 *             if the text holds no rule that parses
	 */
	public CSSRule parseRule(InputSource source, CSSStyleSheetImpl sheet, CSSRule context)
			throws IOException {
		// The replacement gets the context's parent rule, so a rule inside @media stays nested
		// there and is not parsed as top level.
		CSSRule parentRule = context != null ? context.getParentRule() : null;
		Parse parse = new Parse(read(source), source.getURI());
		// A margin rule's text must start with a margin at-keyword; any other context parses a
		// general rule, where @charset and @import are allowed only without a parent rule.
		CSSRule rule = context instanceof CSSMarginRuleImpl ? parse.marginRuleOnly(sheet,
				parentRule) : parse.ruleOnly(sheet, parentRule);
		if (rule == null) {
			throw new CSSParseException("No rule found", source.getURI(), 1, 1);
		}
		return rule;
	}

	/**
	 * Parses the text of a rule that is to be inserted into a sheet or a media rule.
	 * 
	 * @param parentRule
	 *            the media rule receiving the rule, or <code>null</code>
	 * @return the first rule of the text, or <code>null</code>
	 */
	public CSSRule parseRuleIn(InputSource source, CSSStyleSheetImpl sheet,
			CSSRule parentRule) throws IOException {
		Parse parse = new Parse(read(source), source.getURI());
		// Unlike parseRule, a text with no rule gives null instead of an exception.
		return parse.ruleOnly(sheet, parentRule);
	}

	// ------------------------------------------------------------- input

	/**
	 * Reads the whole text of an input source: its character stream, else its byte stream in
	 * its encoding (UTF-8 by default), else the resource at its URI.
	 */
	static String read(InputSource source) throws IOException {
		// Source order: the character stream first, then the byte stream, and only then the URI.
		// Only a stream opened here from the URI is closed here; streams handed in by the caller
		// stay open.
		Reader reader = source.getCharacterStream();
		boolean close = false;
		if (reader == null) {
			InputStream in = source.getByteStream();
			if (in == null) {
				String uri = source.getURI();
				if (uri == null) {
					throw new IOException("The input source has no content");
				}
				in = openURI(uri);
				close = true;
			}
			String encoding = source.getEncoding();
			try {
				// An unknown encoding name makes this constructor throw
				// UnsupportedEncodingException, an IOException; the catch closes the stream opened
				// from the URI before rethrowing.
				reader = new InputStreamReader(in, encoding != null ? encoding : "UTF-8");
			} catch (IOException ex) {
				if (close) {
					in.close();
				}
				throw ex;
			}
		}
		try {
			StringBuffer sb = new StringBuffer();
			char[] buffer = new char[4096];
			int n;
			// Reader.read returns -1 at the end, which ends the loop; the 4096-character buffer is
			// never empty, so 0 does not occur here.
			while ((n = reader.read(buffer)) > 0) {
				sb.append(buffer, 0, n);
			}
			// A leading byte order mark is removed so that it does not become part of the first
			// token, e.g. of an @charset keyword.
			if (sb.length() > 0 && sb.charAt(0) == '\uFEFF') {
				sb.deleteCharAt(0);
			}
			return sb.toString();
		} finally {
			if (close) {
				reader.close();
			}
		}
	}

	private static InputStream openURI(String uri) throws IOException {
		URL url;
		try {
			url = new URL(uri);
		} catch (MalformedURLException ex) {
			// A text that is no valid URL is taken as a file path, e.g. "styles/main.css" becomes
			// a file URL relative to the working directory.
			url = new File(uri).toURI().toURL();
		}
		return url.openStream();
	}

	// ------------------------------------------------------------ parsing

	/**
	 * One run of the parser over one text.
	 */
	private final class Parse {

		/**
		 * The raw text is kept because tokens only hold offsets into it: error excerpts, media
		 * names and the text of unknown at-rules are cut out of it.
		 */
		private final String source;

		private final String uri;

		private final List tokens;

		private int index;

		private boolean importsAllowed = true;

		/**
		 * All tokens are produced at once; the token access methods below rely on the list ending
		 * with an EOF token, since take never moves past it and peekToken clamps to the last
		 * entry.
		 */
		Parse(String text, String uri) {
			CSSScanner scanner = new CSSScanner(text);
			this.source = text;
			this.uri = uri;
			this.tokens = scanner.tokenize();
		}

		// --- token access ---

		private Token current() {
			return (Token) tokens.get(index);
		}

		private Token peekToken(int offset) {
			// Looking beyond the end yields the last token, the EOF, instead of an index error,
			// e.g. peekToken(1) on the EOF itself.
			int i = Math.min(index + offset, tokens.size() - 1);
			return (Token) tokens.get(i);
		}

		private int type() {
			return current().type;
		}

		/**
		 * Staying on EOF means loops that take tokens can always test type() again without running
		 * off the list.
		 */
		private Token take() {
			Token token = current();
			if (token.type != CSSScanner.EOF) {
				index++;
			}
			return token;
		}

		private void skipWhitespace() {
			while (type() == CSSScanner.WS) {
				index++;
			}
		}

		/**
		 * The error is tied to the current token, which gives the line and column later; the
		 * message quotes up to 20 characters of the text from that token on.
		 */
		private ParseError error(String message) {
			Token token = current();
			return new ParseError(message + " at \"" + excerpt(token) + "\"", token);
		}

		private String excerpt(Token token) {
			// The end is clamped to the text length, and Math.max keeps it from lying before the
			// start.
			int end = Math.min(source.length(), token.start + 20);
			return source.substring(token.start, Math.max(token.start, end));
		}

		private void report(ParseError error) {
			// Only ParseErrors come through here, and all of them go to error(); warning() and
			// fatalError() are never called by this class.
			CSSParseException exception = new CSSParseException(error.getMessage(), uri,
					error.token.line, error.token.column);
			errorHandler.error(exception);
		}

		/**
		 * Skips a block whose opening brace, bracket or parenthesis was just taken.
		 */
		private void skipBlock(int closing) {
			// Tokens are taken until the matching closer; any opener met on the way is skipped as
			// a whole, so in "{ a { b } c }" the inner '}' does not end the outer block. At EOF it
			// just stops.
			while (type() != CSSScanner.EOF) {
				Token token = take();
				if (token.type == closing) {
					return;
				}
				skipNested(token);
			}
		}

		private void skipNested(Token token) {
			// A FUNCTION token already includes its '(', so it is closed by a ')' just like a
			// plain parenthesis.
			switch (token.type) {
			case CSSScanner.LBRACE:
				skipBlock(CSSScanner.RBRACE);
				break;
			case CSSScanner.LBRACKET:
				skipBlock(CSSScanner.RBRACKET);
				break;
			case CSSScanner.LPAREN:
			case CSSScanner.FUNCTION:
				skipBlock(CSSScanner.RPAREN);
				break;
			default:
				break;
			}
		}

		/**
		 * Skips the rest of a rule: up to a semicolon, or a block in braces.
		 */
		private void skipRule() {
			// Used to drop a faulty statement: "@foo x;" ends at the semicolon, "p.bad! { ... }"
			// ends after the whole block, and semicolons inside nested blocks do not count.
			while (type() != CSSScanner.EOF) {
				Token token = take();
				if (token.type == CSSScanner.SEMICOLON) {
					return;
				}
				if (token.type == CSSScanner.LBRACE) {
					skipBlock(CSSScanner.RBRACE);
					return;
				}
				skipNested(token);
			}
		}

		/**
		 * Skips the rest of a declaration: up to a semicolon, or before the closing brace.
		 */
		private void skipDeclaration() {
			// Unlike skipRule it stops before a '}' without taking it, so declarations still sees
			// the end of the block and does not swallow the rest of the sheet.
			while (type() != CSSScanner.EOF && type() != CSSScanner.RBRACE) {
				Token token = take();
				if (token.type == CSSScanner.SEMICOLON) {
					return;
				}
				skipNested(token);
			}
		}

		// --- style sheets and rules ---

		void styleSheet(CSSStyleSheetImpl sheet) {
			// Dropped rules (null) change neither first nor importsAllowed, so an @charset after a
			// rule that failed to parse still counts as first.
			CSSRuleListImpl rules = (CSSRuleListImpl) sheet.getCssRules();
			boolean first = true;
			while (true) {
				// CDO and CDC ('<!--' and '-->') may surround the sheet inside an HTML style
				// element and are ignored between rules.
				while (type() == CSSScanner.WS || type() == CSSScanner.CDO
						|| type() == CSSScanner.CDC) {
					index++;
				}
				if (type() == CSSScanner.EOF) {
					return;
				}
				CSSRule rule = rule(sheet, null, true, first);
				if (rule != null) {
					rules.add(rule);
					first = false;
					if (!(rule instanceof CSSCharsetRuleImpl) && !(rule instanceof CSSImportRuleImpl)) {
						importsAllowed = false;
					}
				}
			}
		}

		CSSRule ruleOnly(CSSStyleSheetImpl sheet, CSSRule parentRule) {
			skipWhitespace();
			while (type() != CSSScanner.EOF) {
				// Rules that fail are reported and the search goes on with the next one; first is
				// true so that an @charset text can be parsed on its own.
				CSSRule rule = rule(sheet, parentRule, parentRule == null, true);
				if (rule != null) {
					return rule;
				}
				skipWhitespace();
			}
			return null;
		}

		CSSRule marginRuleOnly(CSSStyleSheetImpl sheet, CSSRule parentRule) {
			skipWhitespace();
			// The margin name is matched on the raw at-keyword text; anything else, including an
			// ordinary rule, is reported and null comes back.
			if (type() == CSSScanner.AT_KEYWORD
					&& CSSMarginRuleImpl.isMarginName(current().text)) {
				try {
					String name = take().text;
					return marginRule(sheet, parentRule, name);
				} catch (ParseError e) {
					report(e);
					skipRule();
				}
			} else if (type() != CSSScanner.EOF) {
				report(error("Margin rule expected"));
			}
			return null;
		}

		/**
		 * Parses one rule; returns <code>null</code> (after reporting) for a rule that does
		 * not parse or that does not belong where it stands.
		 */
		private CSSRule rule(CSSStyleSheetImpl sheet, CSSRule parentRule, boolean topLevel,
				boolean first) {
			try {
				if (type() == CSSScanner.AT_KEYWORD) {
					return atRule(sheet, parentRule, topLevel, first);
				}
				// The error is built before the token is taken so that it points at the stray
				// character; taking it guarantees progress, otherwise the sheet loop would see it
				// again forever.
				if (type() == CSSScanner.RBRACE || type() == CSSScanner.SEMICOLON) {
					ParseError e = error("Unexpected character");
					take();
					throw e;
				}
				return styleRule(sheet, parentRule);
			} catch (ParseError e) {
				report(e);
				return null;
			}
		}

		private CSSRule styleRule(CSSStyleSheetImpl sheet, CSSRule parentRule) {
			SelectorList selectors;
			try {
				selectors = selectorList(CSSScanner.LBRACE);
			} catch (ParseError e) {
				// A bad selector drops the whole rule including its declaration block, as CSS
				// requires; the error is then rethrown so that rule() reports it.
				skipRule();
				throw e;
			}
			// selectorList only returns when the end token stands next, so this is always the '{'.
			take(); // '{'
			CSSStyleRuleImpl rule = new CSSStyleRuleImpl(sheet, parentRule, selectors);
			declarations(rule.getStyle(), sheet, null, true);
			return rule;
		}

		private CSSRule atRule(CSSStyleSheetImpl sheet, CSSRule parentRule,
				boolean topLevel, boolean first) {
			Token keyword = take();
			// At-rule names are matched case-insensitively: "@MEDIA" is the same as "@media".
			String name = keyword.text.toLowerCase();
			skipWhitespace();
			if (name.equals("charset")) {
				// @charset is valid only as the first rule of a sheet and must be followed by a
				// string, e.g. @charset "UTF-8";
				if (!topLevel || !first || type() != CSSScanner.STRING) {
					skipRule();
					throw new ParseError("Misplaced or invalid @charset", keyword);
				}
				String encoding = take().text;
				skipWhitespace();
				expectSemicolon();
				return new CSSCharsetRuleImpl(sheet, parentRule, encoding);
			}
			if (name.equals("import")) {
				// @import is refused inside @media and after any rule that is not @charset or
				// @import.
				if (!topLevel || !importsAllowed) {
					skipRule();
					throw new ParseError("Misplaced @import", keyword);
				}
				String href;
				// The location can be a string, a url token, or a url("...") function, which
				// quotedUrl reads.
				if (type() == CSSScanner.STRING || type() == CSSScanner.URL) {
					href = take().text;
				} else if (type() == CSSScanner.FUNCTION && current().text.equalsIgnoreCase("url")) {
					href = quotedUrl();
				} else {
					skipRule();
					throw new ParseError("Location of @import expected", keyword);
				}
				// The media list runs up to the semicolon, e.g. @import "a.css" screen, print;
				// yields the media "screen" and "print".
				MediaListImpl media = mediaList(CSSScanner.SEMICOLON);
				expectSemicolon();
				return new CSSImportRuleImpl(sheet, parentRule, href, media);
			}
			if (name.equals("namespace")) {
				String prefix = null;
				if (type() == CSSScanner.IDENT) {
					prefix = take().text;
					skipWhitespace();
				}
				String namespace;
				if (type() == CSSScanner.STRING || type() == CSSScanner.URL) {
					namespace = take().text;
				} else if (type() == CSSScanner.FUNCTION && current().text.equalsIgnoreCase("url")) {
					namespace = quotedUrl();
				} else {
					skipRule();
					throw new ParseError("Namespace URI expected", keyword);
				}
				skipWhitespace();
				expectSemicolon();
				// The namespace is registered with the sheet as soon as it is parsed, so it is
				// known to everything parsed after it.
				if (sheet != null) {
					sheet.addNamespace(prefix, namespace);
				}
				return new CSSNamespaceRuleImpl(sheet, parentRule, prefix, namespace);
			}
			if (name.equals("media")) {
				// Reads the media up to the '{'; @media without one is dropped as a whole.
				MediaListImpl media = mediaList(CSSScanner.LBRACE);
				if (type() != CSSScanner.LBRACE) {
					skipRule();
					throw new ParseError("'{' expected after @media", keyword);
				}
				take();
				CSSMediaRuleImpl rule = new CSSMediaRuleImpl(sheet, parentRule, media);
				CSSRuleListImpl rules = (CSSRuleListImpl) rule.getCssRules();
				while (true) {
					skipWhitespace();
					if (type() == CSSScanner.RBRACE) {
						take();
						break;
					}
					// A missing closing brace at the end of the text is tolerated: the rule keeps
					// the nested rules read so far.
					if (type() == CSSScanner.EOF) {
						break;
					}
					// Nested rules are not top level and never first, so @charset and @import
					// inside @media are reported and dropped.
					CSSRule nested = rule(sheet, rule, false, false);
					if (nested != null) {
						rules.add(nested);
					}
				}
				return rule;
			}
			if (name.equals("page")) {
				String pageName = null;
				String pseudo = null;
				if (type() == CSSScanner.IDENT) {
					pageName = take().text;
					skipWhitespace();
				}
				if (type() == CSSScanner.COLON) {
					take();
					if (type() != CSSScanner.IDENT) {
						skipRule();
						throw error("Page selector expected");
					}
					// Only :first, :left and :right are accepted, case-insensitively; any other
					// pseudo-page drops the rule.
					pseudo = take().text.toLowerCase();
					if (!pseudo.equals(CSSPageRuleImpl.FIRST_PAGE)
							&& !pseudo.equals(CSSPageRuleImpl.LEFT_PAGE)
							&& !pseudo.equals(CSSPageRuleImpl.RIGHT_PAGE)) {
						skipRule();
						throw new ParseError("Unknown page selector :" + pseudo, keyword);
					}
				}
				skipWhitespace();
				if (type() != CSSScanner.LBRACE) {
					skipRule();
					throw error("'{' expected after @page");
				}
				take();
				CSSPageRuleImpl rule = new CSSPageRuleImpl(sheet, parentRule, pageName, pseudo);
				// The page rule is passed as pageRule, so margin rules such as @top-left inside it
				// are accepted and attached to it.
				declarations((CSSStyleDeclarationImpl) rule.getStyle(), sheet, rule, true);
				return rule;
			}
			if (name.equals("font-face")) {
				if (type() != CSSScanner.LBRACE) {
					skipRule();
					throw error("'{' expected after @font-face");
				}
				take();
				CSSFontFaceRuleImpl rule = new CSSFontFaceRuleImpl(sheet, parentRule);
				// No page rule is passed, so an at-rule inside @font-face is reported and skipped.
				declarations((CSSStyleDeclarationImpl) rule.getStyle(), sheet, null, true);
				return rule;
			}
			// any other at-rule is kept as text
			skipRule();
			// The kept text runs from the at-keyword to the token after the skipped part, so it
			// includes the semicolon or the whole block, e.g. "@foo bar;" stays "@foo bar;".
			String text = source.substring(keyword.start, current().start).trim();
			return new CSSUnknownRuleImpl(sheet, parentRule, text);
		}

		private String quotedUrl() {
			// The url( token is already known to stand here; only a quoted argument is accepted,
			// e.g. url("a.css"), and a missing ')' is an error.
			take(); // url(
			skipWhitespace();
			if (type() != CSSScanner.STRING) {
				throw error("URL expected");
			}
			String url = take().text;
			skipWhitespace();
			if (type() != CSSScanner.RPAREN) {
				throw error("')' expected");
			}
			take();
			return url;
		}

		private void expectSemicolon() {
			skipWhitespace();
			if (type() == CSSScanner.SEMICOLON) {
				take();
			} else if (type() != CSSScanner.EOF) {
				ParseError e = error("';' expected");
				skipRule();
				throw e;
			}
		}

		/**
		 * Reads the media types up to the given token, separated by commas.
		 */
		private MediaListImpl mediaList(int end) {
			MediaListImpl media = new MediaListImpl();
			StringBuffer medium = new StringBuffer();
			// Stops at the given end, but also at a semicolon or '{' in any case, so a media list
			// can never run into the rule body or the next statement.
			while (type() != end && type() != CSSScanner.EOF
					&& type() != CSSScanner.SEMICOLON && type() != CSSScanner.LBRACE) {
				Token token = take();
				if (token.type == CSSScanner.COMMA) {
					if (medium.toString().trim().length() > 0) {
						media.appendMedium(medium.toString().trim());
					}
					medium.setLength(0);
				} else {
					// Each medium is built from the raw text of its tokens between commas and then
					// trimmed; empty entries, as in "screen,,print", are left out.
					medium.append(source.substring(token.start, token.end));
					skipNested(token);
				}
			}
			if (medium.toString().trim().length() > 0) {
				media.appendMedium(medium.toString().trim());
			}
			return media;
		}

		/**
		 * Parses a margin rule after its at-keyword.
		 */
		private CSSMarginRuleImpl marginRule(CSSStyleSheetImpl sheet, CSSRule parentRule,
				String name) {
			skipWhitespace();
			if (type() != CSSScanner.LBRACE) {
				throw error("'{' expected after @" + name);
			}
			take();
			CSSMarginRuleImpl rule = new CSSMarginRuleImpl(sheet, parentRule, name);
			declarations(rule.getStyle(), sheet, null, true);
			return rule;
		}

		// --- declarations ---

		/**
		 * Parses declarations into the declaration, up to the closing brace if
		 * <code>inBlock</code>, else up to the end. With a page rule, margin rules are taken
		 * into its declaration.
		 */
		void declarations(CSSStyleDeclarationImpl declaration, CSSStyleSheetImpl sheet,
				CSSPageRuleImpl pageRule, boolean inBlock) {
			while (true) {
				skipWhitespace();
				// Each pass handles exactly one item: the end, a stray '}', an empty ';', an
				// at-rule or a declaration; each branch takes at least one token, so the loop
				// always advances.
				int t = type();
				if (t == CSSScanner.EOF) {
					return;
				}
				// In a block the '}' ends the declarations and is taken; in a bare declaration
				// text it is reported and skipped instead.
				if (t == CSSScanner.RBRACE) {
					if (inBlock) {
						take();
						return;
					}
					report(error("Unexpected '}'"));
					take();
					continue;
				}
				if (t == CSSScanner.SEMICOLON) {
					take();
					continue;
				}
				if (t == CSSScanner.AT_KEYWORD) {
					Token keyword = current();
					// A margin rule is accepted inside the declarations of a page rule, either
					// passed as pageRule or reached through the declaration's parent rule; in all
					// other places at-rules are reported and skipped.
					if ((pageRule != null || declaration instanceof CSSMarginOrDeclarationImpl
							&& declaration.getParentRule() instanceof CSSPageRuleImpl)
							&& CSSMarginRuleImpl.isMarginName(keyword.text)) {
						take();
						try {
							CSSRule parent = declaration.getParentRule();
							CSSMarginRuleImpl marginRule = marginRule(sheet, parent, keyword.text);
							// The margin rule is attached to the page rule when the declaration
							// belongs to one, else to the mixed declaration itself.
							if (parent instanceof CSSPageRuleImpl) {
								((CSSPageRuleImpl) parent).addMarginRule(marginRule);
							} else {
								((CSSMarginOrDeclarationImpl) declaration).addMarginRule(marginRule);
							}
						} catch (ParseError e) {
							report(e);
							skipRule();
						}
					} else {
						// The at-keyword is taken before skipRule so that an unexpected "@x { ...
						// }" is dropped together with its block.
						report(error("Unexpected at-rule"));
						take();
						skipRule();
					}
					continue;
				}
				try {
					declaration(declaration);
				} catch (ParseError e) {
					report(e);
					// A declaration that does not parse is dropped up to its semicolon; the
					// declarations before and after it are kept.
					skipDeclaration();
				}
			}
		}

		private void declaration(CSSStyleDeclarationImpl target) {
			if (type() != CSSScanner.IDENT) {
				throw error("Property name expected");
			}
			String name = take().text;
			skipWhitespace();
			if (type() != CSSScanner.COLON) {
				throw error("':' expected");
			}
			take();
			// Passing true makes the value stop before a '!', so "color: red !important" yields
			// only red as the value.
			LexicalUnit value = expression(CSSScanner.SEMICOLON, true);
			if (value == null) {
				throw error("Value expected");
			}
			boolean important = false;
			skipWhitespace();
			// Only '!' followed by the word important, in any case, is accepted; "! foo" drops the
			// declaration.
			if (current().isDelim('!')) {
				take();
				skipWhitespace();
				if (type() != CSSScanner.IDENT || !current().text.equalsIgnoreCase("important")) {
					throw error("'important' expected");
				}
				take();
				important = true;
				skipWhitespace();
			}
			// Anything left after the value and priority, e.g. "width: 10px 20px )" is caught here
			// and drops the declaration.
			if (type() != CSSScanner.SEMICOLON && type() != CSSScanner.RBRACE
					&& type() != CSSScanner.EOF) {
				throw error("';' expected");
			}
			PropertyInterface existing = target.getPropertyDeclarationRaw(name);
			// A non-important declaration does not replace an important one of the same name
			// already in the block; in "a: 1 !important; a: 2" the first one stays.
			if (existing != null && existing.isImportant() && !important) {
				return;
			}
			target.addProperty(new Property(name, new CSSValueImpl(value), important));
		}

		// --- values ---

		LexicalUnit valueOnly() {
			try {
				skipWhitespace();
				// EOF is the end token, so the whole text must be one value; a ';' or '}' after it
				// is reported as unexpected text.
				LexicalUnit value = expression(CSSScanner.EOF, false);
				skipWhitespace();
				if (type() != CSSScanner.EOF) {
					throw error("Unexpected text after the value");
				}
				return value;
			} catch (ParseError e) {
				report(e);
				return null;
			}
		}

		/**
		 * Parses terms and operators up to (not including) the end token, a closing brace or
		 * parenthesis, or, in a declaration, the '!' of the priority.
		 */
		private LexicalUnit expression(int end, boolean declaration) {
			LexicalUnit first = null;
			LexicalUnit previous = null;
			while (true) {
				skipWhitespace();
				int t = type();
				// Besides its own end token an expression always stops at ';', '}', ')' and EOF;
				// whitespace between terms is dropped and leaves no trace in the chain.
				if (t == end || t == CSSScanner.EOF || t == CSSScanner.RBRACE
						|| t == CSSScanner.RPAREN || t == CSSScanner.SEMICOLON
						|| (declaration && current().isDelim('!'))) {
					break;
				}
				LexicalUnit unit;
				if (t == CSSScanner.COMMA) {
					take();
					// Commas and slashes become operator units in the chain, e.g. "12px/1.5 serif"
					// gives 12px, slash, 1.5, serif.
					unit = LexicalUnitImpl.createComma(previous);
				} else if (current().isDelim('/')) {
					take();
					unit = LexicalUnitImpl.createSlash(previous);
				} else {
					unit = term(previous);
				}
				// Each unit is created with the one before it; the first is returned as the head
				// of the chain.
				if (first == null) {
					first = unit;
				}
				previous = unit;
			}
			return first;
		}

		private LexicalUnit term(LexicalUnit previous) {
			Token token = current();
			float sign = 1;
			// A sign counts only when a number, percentage or dimension follows directly: "-2px"
			// gives -2 px, while "- 2px" ends in the default case as "Value expected".
			if ((token.isDelim('-') || token.isDelim('+'))
					&& (peekToken(1).type == CSSScanner.NUMBER
							|| peekToken(1).type == CSSScanner.PERCENTAGE || peekToken(1).type == CSSScanner.DIMENSION)) {
				sign = token.isDelim('-') ? -1 : 1;
				take();
				token = current();
			}
			switch (token.type) {
			case CSSScanner.NUMBER:
				take();
				if (token.integer) {
					// Numbers written without a fraction become integer units, the others float
					// numbers; the sign is applied first, so "-3" gives -3.
					return LexicalUnitImpl.createInteger(previous, (int) (sign * token.number));
				}
				return LexicalUnitImpl.createNumber(previous, sign * token.number);
			case CSSScanner.PERCENTAGE:
				take();
				return LexicalUnitImpl.createPercentage(previous, sign * token.number);
			case CSSScanner.DIMENSION:
				take();
				return dimension(previous, sign * token.number, token.text);
			case CSSScanner.IDENT:
				take();
				if (token.text.equalsIgnoreCase("inherit")) {
					return LexicalUnitImpl.createInherit(previous);
				}
				return LexicalUnitImpl.createIdent(previous, token.text);
			case CSSScanner.STRING:
				take();
				return LexicalUnitImpl.createString(previous, token.text);
			case CSSScanner.URL:
				take();
				return LexicalUnitImpl.createURI(previous, token.text);
			case CSSScanner.HASH: {
				take();
				LexicalUnit color = LexicalUnitImpl.createRGBColor(previous, token.text);
				// A null colour from the factory means the hash is no valid colour, and the
				// declaration is dropped.
				if (color == null) {
					throw new ParseError("Invalid colour #" + token.text, token);
				}
				return color;
			}
			case CSSScanner.UNICODE_RANGE:
				take();
				return LexicalUnitImpl.createUnicodeRange(previous, token.text);
			case CSSScanner.FUNCTION:
				return function(previous);
			default:
				throw error("Value expected");
			}
		}

		private LexicalUnit dimension(LexicalUnit previous, float value, String unit) {
			short type;
			// Units are matched case-insensitively: "3EM" becomes an em length. An unknown unit
			// keeps its own text as a generic dimension, e.g. "4fr".
			String u = unit.toLowerCase();
			if (u.equals("px")) {
				type = LexicalUnit.SAC_PIXEL;
			} else if (u.equals("em")) {
				type = LexicalUnit.SAC_EM;
			} else if (u.equals("ex")) {
				type = LexicalUnit.SAC_EX;
			} else if (u.equals("pt")) {
				type = LexicalUnit.SAC_POINT;
			} else if (u.equals("pc")) {
				type = LexicalUnit.SAC_PICA;
			} else if (u.equals("in")) {
				type = LexicalUnit.SAC_INCH;
			} else if (u.equals("cm")) {
				type = LexicalUnit.SAC_CENTIMETER;
			} else if (u.equals("mm")) {
				type = LexicalUnit.SAC_MILLIMETER;
			} else if (u.equals("deg")) {
				type = LexicalUnit.SAC_DEGREE;
			} else if (u.equals("rad")) {
				type = LexicalUnit.SAC_RADIAN;
			} else if (u.equals("grad")) {
				type = LexicalUnit.SAC_GRADIAN;
			} else if (u.equals("ms")) {
				type = LexicalUnit.SAC_MILLISECOND;
			} else if (u.equals("s")) {
				type = LexicalUnit.SAC_SECOND;
			} else if (u.equals("hz")) {
				type = LexicalUnit.SAC_HERTZ;
			} else if (u.equals("khz")) {
				type = LexicalUnit.SAC_KILOHERTZ;
			} else {
				return LexicalUnitImpl.createDimension(previous, value, unit);
			}
			return LexicalUnitImpl.createMeasure(previous, type, value);
		}

		private LexicalUnit function(LexicalUnit previous) {
			Token token = take();
			String name = token.text;
			// The arguments are parsed as a nested expression up to ')', so they can hold commas,
			// slashes and further functions.
			LexicalUnit params = expression(CSSScanner.RPAREN, false);
			skipWhitespace();
			if (type() != CSSScanner.RPAREN) {
				throw error("')' expected");
			}
			take();
			String n = name.toLowerCase();
			if (n.equals("url")) {
				// url() needs exactly one string argument: url("a.png") is accepted, while url()
				// or url("a" "b") drop the declaration.
				if (params == null || params.getLexicalUnitType() != LexicalUnit.SAC_STRING_VALUE
						|| params.getNextLexicalUnit() != null) {
					throw new ParseError("Invalid url()", token);
				}
				return LexicalUnitImpl.createURI(previous, params.getStringValue());
			}
			if (n.equals("rgb")) {
				return LexicalUnitImpl.createRGBColor(previous, params);
			}
			if (n.equals("counter")) {
				return LexicalUnitImpl.createCounter(previous, params);
			}
			if (n.equals("counters")) {
				return LexicalUnitImpl.createCounters(previous, params);
			}
			if (n.equals("rect")) {
				return LexicalUnitImpl.createRect(previous, params);
			}
			if (n.equals("attr")) {
				return LexicalUnitImpl.createAttr(previous, params);
			}
			// Any other function, e.g. calc(...), is kept under its name as written, with its
			// arguments as the parameter chain.
			return LexicalUnitImpl.createFunction(previous, name, params);
		}

		// --- selectors ---

		SelectorList selectorsOnly() {
			try {
				skipWhitespace();
				// EOF is the end token, so the whole text must be the selector list; a single bad
				// selector makes the whole list fail.
				return selectorList(CSSScanner.EOF);
			} catch (ParseError e) {
				report(e);
				return null;
			}
		}

		/**
		 * Parses comma separated selectors up to (not including) the end token.
		 */
		private SelectorList selectorList(int end) {
			SelectorListImpl list = new SelectorListImpl();
			while (true) {
				skipWhitespace();
				// "h1, div > p" yields two selectors; after each one only a comma or the end token
				// may follow.
				list.add(selector(end));
				skipWhitespace();
				if (type() == CSSScanner.COMMA) {
					take();
					continue;
				}
				if (type() == end) {
					return list;
				}
				throw error("Invalid selector");
			}
		}

		private Selector selector(int end) {
			Selector selector = simpleSelectorSequence();
			while (true) {
				// Whether whitespace came before the next token is noted before it is skipped,
				// because whitespace alone is the descendant combinator.
				boolean whitespace = type() == CSSScanner.WS;
				skipWhitespace();
				int t = type();
				if (t == end || t == CSSScanner.COMMA || t == CSSScanner.EOF) {
					return selector;
				}
				char combinator = ' ';
				if (current().isDelim('>') || current().isDelim('+')) {
					// Combinators bind from the left: "a b > c" becomes a child selector whose
					// parent part is the descendant selector "a b".
					combinator = take().delim;
					skipWhitespace();
				} else if (current().isDelim('~')) {
					// "a ~ b" is reported, and the rule around it is dropped.
					throw error("The general sibling combinator is not supported");
				} else if (!whitespace) {
					throw error("Invalid selector");
				}
				SimpleSelector next = simpleSelectorSequence();
				// Without '>' or '+' the sequence was separated by whitespace alone, i.e. a
				// descendant.
				switch (combinator) {
				case '>':
					selector = new ChildSelectorImpl(selector, next);
					break;
				case '+':
					selector = new AdjacentSelectorImpl(selector, next);
					break;
				default:
					selector = new DescendantSelectorImpl(selector, next);
					break;
				}
			}
		}

		private SimpleSelector simpleSelectorSequence() {
			String namespacePrefix = null;
			String localName = null;
			boolean typeGiven = false;
			// [prefix|] (name | *)
			if (type() == CSSScanner.IDENT || current().isDelim('*')) {
				Token first = take();
				String name = first.type == CSSScanner.IDENT ? first.text : null;
				// "ns|p" gives the prefix ns, "*|p" the prefix "*"; a '*' as local name leaves the
				// name null. The '|' counts only when a name or '*' follows it.
				if (current().isDelim('|')
						&& (peekToken(1).type == CSSScanner.IDENT || peekToken(1).isDelim('*'))) {
					take();
					namespacePrefix = name != null ? name : "*";
					Token second = take();
					name = second.type == CSSScanner.IDENT ? second.text : null;
				}
				localName = name;
				typeGiven = true;
			} else if (current().isDelim('|')
					&& (peekToken(1).type == CSSScanner.IDENT || peekToken(1).isDelim('*'))) {
				// "|p" is an element without namespace: the prefix is the empty string.
				take();
				namespacePrefix = "";
				Token second = take();
				localName = second.type == CSSScanner.IDENT ? second.text : null;
				typeGiven = true;
			}
			// The third argument is true exactly when no type or '*' was written, as in ".note" or
			// "#main".
			ElementSelectorImpl element = new ElementSelectorImpl(namespacePrefix, localName,
					!typeGiven);
			Condition condition = null;
			while (true) {
				Condition next = condition();
				if (next == null) {
					break;
				}
				// Conditions are joined from the left: "p.a.b#c" becomes And(And(a, b), c) on the
				// element p.
				condition = condition == null ? next : conditionFactory.createAndCondition(
						condition, next);
			}
			if (condition == null) {
				// A sequence with neither a type nor a condition is no selector, e.g. a selector
				// that starts with '>'.
				if (!typeGiven) {
					throw error("Selector expected");
				}
				return element;
			}
			return new ConditionalSelectorImpl(element, condition);
		}

		/**
		 * Parses one id, class, attribute, pseudo-class or negation; <code>null</code> if none
		 * follows.
		 */
		private Condition condition() {
			Token token = current();
			// A hash token gives an id condition, e.g. "#main" gives the id main.
			if (token.type == CSSScanner.HASH) {
				take();
				return conditionFactory.createIdCondition(token.text);
			}
			if (token.isDelim('.')) {
				take();
				if (type() != CSSScanner.IDENT) {
					throw error("Class name expected");
				}
				return conditionFactory.createClassCondition(null, take().text);
			}
			if (token.type == CSSScanner.LBRACKET) {
				take();
				return attributeCondition();
			}
			if (token.type == CSSScanner.COLON) {
				take();
				// A second colon is taken as well, so "::first-line" becomes the same pseudo-class
				// condition as ":first-line".
				if (type() == CSSScanner.COLON) {
					take(); // pseudo-element
				}
				Token name = take();
				if (name.type == CSSScanner.IDENT) {
					return conditionFactory.createPseudoClassCondition(null, name.text);
				}
				if (name.type == CSSScanner.FUNCTION) {
					String function = name.text.toLowerCase();
					skipWhitespace();
					Condition result;
					if (function.equals("lang")) {
						if (type() != CSSScanner.IDENT) {
							throw error("Language expected");
						}
						result = conditionFactory.createLangCondition(take().text);
					} else if (function.equals("not")) {
						// :not() takes a single id, class, attribute or pseudo-class condition,
						// and no type selector: ":not(.a)" is accepted, ":not(p)" is an error.
						Condition inner = condition();
						if (inner == null) {
							throw error("Condition expected in :not()");
						}
						result = conditionFactory.createNegativeCondition(inner);
					} else {
						throw new ParseError("Unknown pseudo-class " + name.text + "()", name);
					}
					skipWhitespace();
					if (type() != CSSScanner.RPAREN) {
						throw error("')' expected");
					}
					take();
					return result;
				}
				throw new ParseError("Pseudo-class expected", name);
			}
			return null;
		}

		private Condition attributeCondition() {
			skipWhitespace();
			String prefix = null;
			String name;
			// "[|a]" gives the empty prefix, "[ns|a]" the prefix ns, "[*|a]" the prefix "*"; "[a]"
			// has no prefix at all, and "[*]" alone is an error.
			if (current().isDelim('|')) {
				take();
				prefix = "";
			}
			if (type() == CSSScanner.IDENT || current().isDelim('*')) {
				Token first = take();
				String text = first.type == CSSScanner.IDENT ? first.text : "*";
				if (prefix == null && current().isDelim('|')) {
					take();
					prefix = text;
					if (type() != CSSScanner.IDENT) {
						throw error("Attribute name expected");
					}
					name = take().text;
				} else if (first.type == CSSScanner.IDENT) {
					name = text;
				} else {
					throw error("Attribute name expected");
				}
			} else {
				throw error("Attribute name expected");
			}
			skipWhitespace();
			// A plain '=' is a delimiter token, while "~=", "|=", "^=", "$=" and "*=" are tokens
			// of their own.
			int operator = type();
			if (operator == CSSScanner.RBRACKET) {
				take();
				return conditionFactory.createAttributeCondition(name, prefix, prefix != null,
						null);
			}
			// The value may be an identifier or a string: [lang=en] and [lang="en"] give the same
			// condition.
			boolean equals = current().isDelim('=');
			if (!equals && operator != CSSScanner.INCLUDES && operator != CSSScanner.DASHMATCH
					&& operator != CSSScanner.PREFIXMATCH && operator != CSSScanner.SUFFIXMATCH
					&& operator != CSSScanner.SUBSTRINGMATCH) {
				throw error("Attribute operator expected");
			}
			take();
			skipWhitespace();
			if (type() != CSSScanner.IDENT && type() != CSSScanner.STRING) {
				throw error("Attribute value expected");
			}
			String value = take().text;
			skipWhitespace();
			if (type() != CSSScanner.RBRACKET) {
				throw error("']' expected");
			}
			take();
			// The namespace flag is true for every written prefix, the empty one included.
			boolean hasNamespace = prefix != null;
			if (equals) {
				return conditionFactory.createAttributeCondition(name, prefix, hasNamespace,
						value);
			}
			switch (operator) {
			case CSSScanner.INCLUDES:
				return conditionFactory.createOneOfAttributeCondition(name, prefix,
						hasNamespace, value);
			case CSSScanner.DASHMATCH:
				return conditionFactory.createBeginHyphenAttributeCondition(name, prefix,
						hasNamespace, value);
			case CSSScanner.PREFIXMATCH:
				return conditionFactory.createAttributeStartsCondition(name, prefix,
						hasNamespace, value);
			case CSSScanner.SUFFIXMATCH:
				return conditionFactory.createAttributeEndsCondition(name, prefix,
						hasNamespace, value);
			// Only "*=" reaches this branch, since every other operator was ruled out above.
			default:
				return conditionFactory.createAttributeContainsCondition(name, prefix,
						hasNamespace, value);
			}
		}
	}

	/**
	 * A syntax error, thrown inside the parser and reported to the error handler.
	 */
	private static final class ParseError extends RuntimeException {

		/**
		 * Never serialized by this class; the token is transient, so a deserialized error would
		 * lose its position.
		 */
		private static final long serialVersionUID = 8117493914356131440L;

		/**
		 * The token gives report the line and column of the error and can differ from the current
		 * token, e.g. the at-keyword of a dropped rule.
		 */
		final transient Token token;

		/**
		 * Unchecked, so it can unwind through the recursive methods without throws clauses until
		 * rule(), declarations() or an entry method catches and reports it.
		 */
		ParseError(String message, Token token) {
			super(message);
			this.token = token;
		}
	}
}
