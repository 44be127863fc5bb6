/*
 * Empty class that BaseEditor passes to URLToolkit.getResource to locate the bundled template
 * files.
 */
package com.dallator.edf.baseeditor.templates;

public class TemplateResources {

}
