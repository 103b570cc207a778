package com.zaltenex.selector;

import com.zaltenex.selector.prop.EditorSelector;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * Selects the name of an environment variable of the selector's client environment, picked from
 * the table of variables or typed.
 */
class EnvVariableDialog extends SelectorEditDialog {

	EnvVariableDialog(Shell parent, String title, Image icon, EditorSelector selector, String initialName) {
		super(parent, title, icon, selector, initialName);
	}

	/**
	 * Opens the dialog and waits until it is closed.
	 *
	 * @return the variable name confirmed with OK, or null
	 */
	String showDialog() {
		// Blocks until the dialog is closed. The result is what openDialog returns: null when
		// cancelled.
		return openDialog();
	}
}
