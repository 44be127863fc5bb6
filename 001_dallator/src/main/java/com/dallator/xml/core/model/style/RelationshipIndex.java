/*
 * Files the selectors that combine compounds (descendant, child and sibling combinators) under
 * every element name they mention, so that renaming an element finds all selectors whose match
 * the old or the new name can change.
 */
package com.dallator.xml.core.model.style;

/**
 * Index of relationship selectors by the element names they mention.
 */
final class RelationshipIndex extends RuleIndex {

    RelationshipIndex(boolean allNames) {
        super(allNames);
    }
}
