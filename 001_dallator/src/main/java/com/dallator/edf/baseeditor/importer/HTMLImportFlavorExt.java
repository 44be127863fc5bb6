package com.dallator.edf.baseeditor.importer;

/**
 * The editor's HTML import flavor: the Word paste flavor that also takes the editor's own
 * internal HTML ("text/ro-html", written by the internal HTML export flavor), so markup copied
 * inside the editor is pasted through the same filters (the Word HTML filter skipped for it).
 * Where both are offered, the internal HTML (a whole document, the copied markup as it was) is
 * read rather than the HTML fragment written for other programs.
 */
public class HTMLImportFlavorExt extends WordPasteFlavor {

  public HTMLImportFlavorExt(String name, String presentationName) {
    super(name, presentationName);
    addPreferredDataFlavor("text/ro-html; class=java.lang.String"); //$NON-NLS-1$
  }

}
