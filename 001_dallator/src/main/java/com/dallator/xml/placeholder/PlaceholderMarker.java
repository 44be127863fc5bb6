/*
 * Empty public class with no fields, methods or behavior.
 */
package com.dallator.xml.placeholder;

public class PlaceholderMarker {
}
