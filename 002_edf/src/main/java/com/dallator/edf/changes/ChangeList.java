package com.dallator.edf.changes;

import com.dallator.edf.caret.SelectionDescriptor;
import com.dallator.edf.editop.ElementList;
import com.dallator.util.dom.SectionConfig;
import com.dallator.util.dom.SectionList;

/**
 * A list of tracked changes.
 * <p>
 * A tracked change is represented by a section within a section list, which
 * is configured through a {@link ChangeConfig}.
 * </p>
 * <p>
 * A change list does not support representation of a selection.
 * </p>
 */
public class ChangeList extends SectionList implements ElementList {

	/**
	 * A factory for creating new change instances.
	 */
	private ChangeFactory changeFactory;

	/**
	 * A collector for similar changes.
	 */
	private ChangeCollector changeCollector;

	// =========================================================================

	/**
	 * Create a new change list with default configuration.
	 */
	public ChangeList() {
		this(ChangeConfig.DEFAULT_CONFIG);
	}

	/**
	 * Create a new change list with the given configuration.
	 * @param sectionConfig the section config for this change list
	 */
	public ChangeList(SectionConfig sectionConfig) {
		setSectionConfig(sectionConfig);
	}

	// =========================================================================

	/**
	 * Set the change config of this change list.
	 * @param sectionConfig the section config (must be {@link ChangeConfig})
	 * @throws IllegalArgumentException if the given section config is no {@link
	 * ChangeConfig}
	 */
	@Override
	public void setSectionConfig(SectionConfig sectionConfig) {
		// A null config is allowed through to the superclass; any other config must be a
		// ChangeConfig, because getChangeConfig casts it without a check.
		if (sectionConfig != null
			&& !(sectionConfig instanceof ChangeConfig)
		) {
			throw new IllegalArgumentException("section config is not an instance of " + ChangeConfig.class.getName());
		}
		super.setSectionConfig(sectionConfig);
	}

	/**
	 * Return the change config of this change list.
	 * @return the change section config
	 */
	public ChangeConfig getChangeConfig() {
		return (ChangeConfig) getSectionConfig();
	}

	/**
	 * Return the change factory of this change list.
	 * @return the change factory
	 */
	final ChangeFactory getChangeFactory() {
		// Created on first use and kept for the life of this list.
		if (changeFactory == null) {
			changeFactory = new ChangeFactory(this);
		}
		return changeFactory;
	}

	/**
	 * Return the change collector of this change list.
	 * @return the change collector
	 */
	public final ChangeCollector getChangeCollector() {
		if (changeCollector == null) {
			changeCollector = new ChangeCollector(this);
		}
		return changeCollector;
	}

	// =========================================================================

	/**
	 * Return the selection descriptor (marker node list) for this change list.
	 * <p>
	 * A change list does not support selection, hence the return value of this
	 * method is always <code>null</code>.
	 * </p>
	 * @return always <code>null</code>
	 */
	@Override
	public SelectionDescriptor getSelectionDescriptor() {
		return null;
	}

}
