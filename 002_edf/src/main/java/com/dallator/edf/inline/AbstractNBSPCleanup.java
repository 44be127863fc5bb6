/*
 * Normalizes a run of space characters so that it keeps its width: in a run longer than one, the
 * last character becomes an ordinary space and each earlier one a non-breaking space. A lone
 * character becomes either kind, depending on the flag. Subclasses supply text access through
 * isNBSP, isSpace and replace, and replace is only called when a character actually changes.
 */
package com.dallator.edf.inline;

public abstract class AbstractNBSPCleanup
{

    public abstract boolean isNBSP(int index);

    public abstract boolean isSpace(int index);

    public abstract void replace(int index, char c);

    public void cleanup(int start, int end, boolean nbsp)
    {
        // end is a length, not an index; for example, start 10 and end 3 make index 12 a space and
        // indexes 11 and 10 non-breaking spaces.
        if (end > 1)
        {
            if (!isSpace(start + end - 1))
            {
                replace(start + end - 1, ' ');
            }
            for (int c = end - 2; c >= 0; c--)
            {
                if (!isNBSP(start + c))
                {
                    replace(start + c, '\u00a0');
                }
            }
        }
        else if (end == 1)
        {
            if (nbsp)
            {
                if (!isNBSP(start))
                {
                    replace(start, '\u00a0');
                }
            }
            else
            {
                if (!isSpace(start))
                {
                    replace(start, ' ');
                }
            }
        }
    }
}
