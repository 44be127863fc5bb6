package com.dallator.util.beans;

/** <em>JavaBean</em> is a marker interface implemented to mark an implementing
 * class as being a JavaBean.
 *
 * @see java.beans.PropertyChangeListener
 */
public interface JavaBean {
}
