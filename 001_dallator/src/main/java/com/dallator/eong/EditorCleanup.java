package com.dallator.eong;

import javax.swing.JComponent;

/**
 * Releases, when the applet is destroyed, what the editor's parts leave behind: the demo timer and
 * the key bindings that the editor put on its panel and XML component.
 */
final class EditorCleanup {

	private EditorCleanup() {
	}

	static void cleanUp(Editor editor) {
		if (editor.getEditorConfiguration() != null) {
			editor.getEditorConfiguration().stopTimer();
		}
		MainPanel mainPanel = editor.getMainPanel();
		if (mainPanel != null) {
			clearBindings(mainPanel);
			if (mainPanel.getXMLComponent() != null) {
				clearBindings(mainPanel.getXMLComponent());
			}
		}
	}

	private static void clearBindings(JComponent component) {
		component.getActionMap().clear();
		component.getInputMap(JComponent.WHEN_FOCUSED).clear();
		component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).clear();
		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).clear();
	}
}
