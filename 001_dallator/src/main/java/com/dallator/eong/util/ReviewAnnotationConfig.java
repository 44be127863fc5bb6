/*
 * Supplies fixed names for review annotations as a CommentConfig. These are the
 * namespace URI and prefix, the element names that mark where an annotation starts and ends, and
 * the attribute names for author, date, unique id and comment text.
 */
package com.dallator.eong.util;

import com.dallator.edf.comments.CommentConfig;

public class ReviewAnnotationConfig extends CommentConfig {

    public ReviewAnnotationConfig() {
        super("http://www.vendor.example/review", "ro", "annotationstart", "annotationend", "uid",
            PROPERTY_LOCATION_END, "author", "date", "text");
    }

    public String namespaceUri() {
        return "http://www.vendor.example/review";
    }

    public String namespacePrefix() {
        return "ro";
    }

    public String annotationStartTag() {
        return "annotationstart";
    }

    public String annotationEndTag() {
        return "annotationend";
    }

    public String authorAttribute() {
        return "author";
    }

    public String dateAttribute() {
        return "date";
    }

    public String uidAttribute() {
        return "uid";
    }

    public String textAttribute() {
        return "text";
    }
}
