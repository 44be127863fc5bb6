/*
 * The named strings (string-set) of a view tree, which running headers and footers show.
 */
package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.scope.ScopeManager;

public class NamedStringManager extends ScopeManager {

  public NamedStringManager(final ViewRoot viewRoot) {
    super(viewRoot);
  }
}
