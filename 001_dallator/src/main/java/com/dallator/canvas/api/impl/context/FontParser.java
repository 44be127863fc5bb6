package com.dallator.canvas.api.impl.context;

/**
 * The font parser a 2D context is given under the name "fontParser"; it is the parser of
 * {@link com.dallator.canvas.impl2.FontParser}, which the context reads.
 */
public interface FontParser extends com.dallator.canvas.impl2.FontParser {

}
