/*
 * Declares searchable text that can return the spans lying within a character range and apply
 * attribute maps to a given span.
 */
package com.dallator.eong.text;

import com.dallator.util.swing.FindPanel;
import com.dallator.util.text.Span;

import java.util.Collection;
import java.util.Map;

public abstract interface AnnotatedText
  extends FindPanel.SearchableText
  {
  @SuppressWarnings("unchecked") abstract Collection spansBetween(int start, int end);
  @SuppressWarnings("unchecked") abstract void applySpanAttributes(Span span, Map attributes);
  }
