/*
 * Supplies fixed names for review annotations through the CommentConfig interface. These are the
 * namespace URI and prefix, the element names that mark where an annotation starts and ends, and
 * the attribute names for author, date, unique id and comment text.
 */
package com.dallator.eong.util;

import com.dallator.edf.comments.CommentConfig;

public class ReviewAnnotationConfig implements CommentConfig {

    @Override
    public String namespaceUri() {
        return "http://www.vendor.example/review";
    }

    @Override
    public String namespacePrefix() {
        return "ro";
    }

    @Override
    public String annotationStartTag() {
        return "annotationstart";
    }

    @Override
    public String annotationEndTag() {
        return "annotationend";
    }

    @Override
    public String authorAttribute() {
        return "author";
    }

    @Override
    public String dateAttribute() {
        return "date";
    }

    @Override
    public String uidAttribute() {
        return "uid";
    }

    @Override
    public String textAttribute() {
        return "text";
    }
}
