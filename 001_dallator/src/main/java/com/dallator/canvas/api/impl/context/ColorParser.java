package com.dallator.canvas.api.impl.context;

/**
 * The colour parser a 2D context is given under the name "colorParser"; it is the parser of
 * {@link com.dallator.canvas.impl2.ColorParser}, which the context reads.
 */
public interface ColorParser extends com.dallator.canvas.impl2.ColorParser {

}
