package com.dallator.eong.config;

/**
 * Container configuration built from the container element names given in the editor's
 * configuration (<code>containerelements</code>). The first name is the element used when a new
 * container is created.
 */
public class ContainerConfig extends com.dallator.edf.container.ContainerConfig {

	private final String[] containerElements;

	public ContainerConfig(String[] containerElements) {
		super();
		this.containerElements = containerElements.clone();
	}

	@Override
	public String[] getContainerElements() {
		return containerElements.clone();
	}

	@Override
	public String getDefaultContainerElement() {
		return containerElements.length > 0 ? containerElements[0] : null;
	}

}
