/*
 * compared() wraps OLD and NEW in full XHTML documents, diffs them with the DiffToolkit's manager,
 * parses the marked result and returns its body. content() serializes that body without namespace
 * declarations or the outer body tags, and sortedAttributes() makes the comparison independent of
 * attribute order. Each check calls compared() again, because resolveElementMarkup changes the
 * element it is given.
 */
package com.dallator.edf.diffmodule.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.util.text.XMLSource;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLProcessor;
import com.dallator.xml.sourceloader.XMLSerializer;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Two versions compared: the new one with the changes marked, accepting gives the new version,
 * rejecting the old one.
 */
class DiffManagerTest {

  private static final String OLD = "<p>Hello big world.</p><p>Gone</p><table><tbody><tr><td>a</td></tr></tbody></table>";
  private static final String NEW = "<p>Hello small world.</p><table><tbody><tr><td>a</td></tr><tr><td>b</td></tr></tbody></table>";

  private static String html(String body) {
    return "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head><body>" + body + "</body></html>";
  }

  private static Element compared() throws Exception {
    // The diff works on markup strings and returns the new version with the differences marked, as
    // markup that is parsed again below.
    String markup = new DiffToolkit(null).getDiffManager().diff(html(OLD), html(NEW));
    XMLSource source = new XMLSource();
    source.setDocument(markup);
    Document document = new XMLProcessor().process(source).getDocument();
    return XHTMLToolkit.getBody(document);
  }

  private static String content(Element body) {
    XMLSerializer serializer = new XMLSerializer();
    serializer.setXMLDeclaration(false);
    // The first pattern drops plain and prefixed namespace declarations such as the one for
    // rodiff, while the prefixed attributes themselves stay; the second strips the opening and
    // closing body tags.
    return serializer.serialize(body).replaceAll(" xmlns(:\\w+)?=\"[^\"]*\"", "").replaceAll("^<body>|</body>$", "");
  }

  /** Attribute order carries no meaning: sorts the attributes of each start tag. */
  private static String sortedAttributes(String markup) {
    // Matches only start tags with at least one attribute: group 1 is the name and group 2 the run
    // of attributes, each with its leading space. For example, a tr with rodiff:insert before
    // rodiff:index is rewritten with index first.
    java.util.regex.Matcher tag = java.util.regex.Pattern.compile("<(\\w+)((?: [^ >=]+=\"[^\"]*\")+)>").matcher(markup);
    StringBuffer result = new StringBuffer();
    while (tag.find()) {
      java.util.List<String> attributes = new java.util.ArrayList<>();
      java.util.regex.Matcher attribute = java.util.regex.Pattern.compile(" [^ >=]+=\"[^\"]*\"").matcher(tag.group(2));
      while (attribute.find()) {
        attributes.add(attribute.group());
      }
      java.util.Collections.sort(attributes);
      // quoteReplacement keeps any dollar sign or backslash in an attribute value from being read
      // as a group reference.
      tag.appendReplacement(result, java.util.regex.Matcher.quoteReplacement("<" + tag.group(1) + String.join("", attributes) + ">"));
    }
    tag.appendTail(result);
    return result.toString();
  }

  @Test
  void changesAreMarkedInTheNewVersion() throws Exception {
    // A changed word becomes a del and ins pair, the removed paragraph stays with a delete flag,
    // the added row appears with an insert flag, and the marks are numbered 1 to 4 in document
    // order.
    assertEquals("<p>Hello <del rodiff:index=\"1\">big</del><ins rodiff:index=\"2\">small</ins> world.</p>"
        + "<p rodiff:delete=\"true\" rodiff:index=\"3\">Gone</p><table><tbody><tr><td>a</td></tr>"
        + "<tr rodiff:index=\"4\" rodiff:insert=\"true\"><td>b</td></tr></tbody></table>", sortedAttributes(content(compared())));
  }

  @Test
  void acceptingGivesTheNewVersionRejectingTheOld() throws Exception {
    Element accepted = compared();
    // true accepts every mark, which must give exactly NEW; false rejects them, which must give
    // OLD.
    RodiffMarkup.resolveElementMarkup(accepted, true, null);
    assertEquals(NEW, content(accepted));
    Element rejected = compared();
    RodiffMarkup.resolveElementMarkup(rejected, false, null);
    assertEquals(OLD, content(rejected));
  }
}
