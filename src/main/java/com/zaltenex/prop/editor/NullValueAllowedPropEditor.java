package com.zaltenex.prop.editor;

import com.zaltenex.swt.InvokeSWTLater;
import com.galvedor.ILog;
import com.galvedor.event.EventListener;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;

import org.eclipse.swt.SWT;

/**
 * Used as an extension to a BoolEditor, letting it override the undefine
 * operation when a VS Field is defined. By listening to the parents'
 * properties it controls whether the button should be enabled or not.
 * If not enabled, undefining is refused and a warning is logged.
 */
public class NullValueAllowedPropEditor extends BoolPropEditor {

	private PropCnr[] parents;
	/**
	 * Coalesces bursts of parent property events into one button refresh, run on the SWT thread
	 * about 100 ms after the last trigger.
	 */
	private final InvokeSWTLater delayedUpdater = new InvokeSWTLater(100, () -> updateButtonEnabled());
	private final EventListener propListener = event -> delayedUpdater.trigger();
	
	@Override
	protected void create() {
		super.create();
		
		parents = propController.getParents();
		
		// Listeners are removed when the button is disposed, so parents do not keep notifying a
		// dead editor.
		button.addListener(SWT.Dispose, event -> {
			for (PropCnr parent : parents) {
				parent.removePropListener(propListener);
			}
		});

		for (PropCnr parent : parents) {
			parent.addPropListener(propListener);
		}
	}
	
	private void updateButtonEnabled() {
		if (button.isDisposed()) {
			return;
		}
		int nullValueAllowedCount = 0;
		for (PropCnr element : parents) {
			// Assumes every parent is a UIComp; any other PropCnr here fails with a
			// ClassCastException.
			if (((UIComp)element).getVSField() == null) {
				nullValueAllowedCount++;
			}
		}
		// Enabled only when no parent has a VS Field; with no parents at all, 0 == 0 also enables
		// it.
		boolean allNullValueNotControlledByBPM = (nullValueAllowedCount == parents.length);
		button.setEnabled(allNullValueNotControlledByBPM);
	}

	/** {@inheritDoc} */
	@Override
	public void onUndefined() {
		if (button.isEnabled()) {
			super.onUndefined();
		} else {
			// Puts the defined state back because the button already showed undefined before this
			// was called.
			definedButton.setDefinedOK();
			// the setting is controlled from the VS Field, so it stays defined
			ILog.WARNING(NullValueAllowedPropEditor.class, "Null value allowed. The setting cannot be removed as it is controlled from the VS Field");
		}
	}
}
