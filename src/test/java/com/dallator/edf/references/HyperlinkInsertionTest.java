package com.dallator.edf.references;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.edf.XHTMLFixture;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.util.dom.BoundaryContainer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * A hyperlink put on a word.
 */
class HyperlinkInsertionTest {

  @Test
  void hyperlinkOnAWord() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p>Go home now</p>");
    Node text = f.element("p", 0).getFirstChild();
    BoundaryContainer word = new BoundaryContainer(text, 3, text, 7);
    List fragments = new ArrayList();
    fragments.add(word);
    List blocks = new ArrayList();
    blocks.add(new BlockFragmentList(fragments, f.block(text, 0), word));
    HyperlinkInsertion insertion = new HyperlinkInsertion(f.kit);
    insertion.setElementList(new DefaultElementList(blocks, null));
    insertion.setURL("http://example.org/");
    insertion.perform();
    assertEquals("<p>Go <a href=\"http://example.org/\">home</a> now</p>", f.body());
  }
}
