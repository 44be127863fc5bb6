/*
 * Makes BaseRequirement's boolean value settable through a public updateBooleanValue method.
 */
package com.dallator.edf.baseeditor.modules.requirements;

import com.dallator.util.action.BaseRequirement;

public class ComparisonRequirement extends BaseRequirement {
    public void updateBooleanValue(boolean b) {
        setBooleanValue(b);
    }
}
