/*
 * Contract for validate2, setOffset and the top, left, right and bottom getters.
 */
package com.dallator.xml.core.view.css;

public interface IntrinsicSize
{
    public void validate2();

    void setOffset( int widthOffset, int heightOffset );

    int getTop();

    int getLeft();

    int getRight();

    int getBottom();
}
