package com.dallator.edf.sourceview;

import javax.swing.text.Segment;

class XMLTokenMarker extends TokenMarker {

  public XMLTokenMarker() {
  }

  /**
   * The signature of this method is defined by the <code>TokenMarker</code>
   * abstract class.
   *
   * States: 0 text, 1 comment, 2 declaration, 3 double quoted value,
   * 4 single quoted value, 5 entity, 6 tag name, 7 attributes,
   * 8 processing instruction, 9 after '='.
   *
   * @param token The initial token type for this line
   * @param line  The line to be tokenized
   * @param lineIndex  The index of the line in the document, starting at 0
   * @return The token type for the next line
   */
  @Override
  public byte markTokensImpl(byte token, Segment line, int lineIndex) {

    char[] array = line.array;
    int offset = line.offset;
    int lastOffset = offset;
    int length = line.count + offset;
    // set when a tag name is continued from the previous line
    boolean backslashActive = (token == 6);

    // The length is the exclusive end index into the shared array, not a count, so every token
    // length below is measured against it.
    for(int i = offset; i < length; i++) {
      int i1 = (i + 1);

      char c = array[i];
      switch(token) {
        case 0:
          switch(c) {
            case '&' :
              addToken(i - lastOffset, token);
              lastOffset = i;
              token = 5;
              break;
            case '<' :
              addToken(i - lastOffset, token);
              lastOffset = i;

              // "<!--" opens a comment; i skips the three extra characters so "--" inside "<!--"
              // cannot end it at once.
              if(SyntaxUtilities.regionMatches(false, line, i1, "!--")) {
                i += 3;
                token = 1;
              } else if(i1<length && array[i1] == '!') {
                i++;
                token = 2;
              } else  if(i1<length && array[i1] == '?') {
                i++;
                token = 8;
              } else {
                token = 6;
              }
              break;
          }
          break;
        case 1:
          if(SyntaxUtilities.regionMatches(false, line, i, "-->")) {
            // The token includes the closing "-->", so the next text starts three characters
            // later.
            addToken((i + 3 - lastOffset), token);
            lastOffset = i + 3;
            token = 0;
          }
          break;
        case 2:
          if(SyntaxUtilities.regionMatches(false, line, i, ">")) {
            addToken((i1 - lastOffset), token);
            lastOffset = i1;
            token = 0;
          }
          break;
        case 3:
        case 4:
          if(((token==3) && c == '"')
            || ((token==4) && c == '\'')) {
            addToken((i1 - lastOffset), token);
            lastOffset = i1;
            // A closing quote returns to state 6, so the next blank switches back to attributes
            // for the following pair.
            token = 6;
          }
          break;
        case 5:
          switch(c) {
            case ';':
              addToken((i1 - lastOffset), token);
              lastOffset = i1;
              token = 0;
              break;
          }
          break;
        case 6:
          switch(c) {
            case '\t':
            case ' ':
              addToken((i - lastOffset), token);
              lastOffset = i;
              token = 7;
              backslashActive = false;
              break;
            case '>':
              addToken((i1 - lastOffset), token);
              lastOffset = i1;
              token = 0;
              backslashActive = false;
              break;
            default:
              // Only reached for a tag name carried over from the previous line: its first
              // ordinary character starts the attributes.
              if(backslashActive) {
                token = 7;
                backslashActive = false;
              }
          }
          break;
        case 7:
          switch (c) {
            // A '/' as in "/>" is coloured as tag name, and a following blank returns to
            // attributes.
            case '/':
              addToken(i - lastOffset, token);
              lastOffset = i;
              token = 6;
              break;
            case '=':
              addToken((i - lastOffset), token);
              lastOffset = i;
              token = 9;
              break;
            case '>':
              addToken((i1 - lastOffset), token);
              lastOffset = i1;
              token = 0;
              break;
          }
          break;
        case 8: // PI
          if(SyntaxUtilities.regionMatches(false, line, i, "?>")) {
            addToken((i + 2 - lastOffset), token);
            lastOffset = i + 2;
            token = 0;
          }
          break;
        case 9:
          switch (c) {
            case '"':
            // Any other character after '=' stays in state 9 until a quote opens the value.
            case '\'':
              addToken((i - lastOffset), token);
              lastOffset = i;
              if(c == '"') {
                token = 3;
              } else {
                token = 4;
              }
              break;
          }
          break;
        default:
          // Reached only if the caller passes a state outside 0 to 9.
          throw new InternalError("Invalid state: "+token);
      }
    }

    // Do end-of-line stuff
    switch (token) {
      // Entities never span lines; an unterminated one is reset to text so the next line does not
      // inherit it.
      case 5:
        // an unterminated entity is marked as invalid
        addToken(length - lastOffset, (byte) 10);
        token = 0;
        break;
      default:
        // Every other state, such as an open comment or quoted value, is returned so the next line
        // continues in it.
        addToken(length - lastOffset, token);
        break;
    }

    return token;

  }
}
