/*
 * Extends the boolean editor so that switching the option on first asks for confirmation. If the
 * user declines, the check box is cleared, and when the default value is false the property is
 * undefined instead of the event being passed on to the base class.
 */
package com.zaltenex.prop.editor;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionEvent;

public class ContentProviderPropEditor extends BoolPropEditor {
	/**
	 * While this is true the confirmation dialog is open, and canProcessEvents returns false so
	 * that events raised during the dialog are ignored.
	 */
	private boolean inConfirm;

	@Override
	public boolean canProcessEvents() {
		if (!inConfirm && super.canProcessEvents()) {
			return true;
		}
		return false;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (canProcessEvents() && button.getSelection()) {
			inConfirm = true;
			try {
				if (!MessageDialog.openConfirm(shell, "Use Content Provider", "When you turn on the option to use the content provider, "
						+ "any items added manually in the Designer are removed during editing if connected to a VirtualSpace Table.\n\n"
						+ "Do you wish to turn on \"Use Content Provider\" option?")) {
					button.setSelection(false);
					if (!defaultValue) {
						propController.undefineProperty();
						return;
					}
				}
			} finally {
				inConfirm = false;
			}
		}
		super.widgetSelected(e);
	}
}
