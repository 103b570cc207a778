/*
 * Base property page whose subclasses build their own contents and save their own settings, while
 * a changed flag drives the Apply button. createContents asks checkSelectedElement whether the
 * element fits. A null answer lets the subclass build its contents with the parent width and a
 * font-scaled button width; any other answer shows an error label instead. Subclasses call
 * setChanged on edits. Apply saves only when something changed, OK always saves, and each clears
 * the flag when the save succeeds.
 */
package com.zaltenex.project;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

public abstract class StandardPropertyPage extends PropertyPage {

	private boolean changed;

	public StandardPropertyPage() {
		super();
	}

	@Override
	public final void createControl(Composite parent) {
		// The flag is cleared after the page is built, so Apply starts disabled.
		super.createControl(parent);
		clearChanged();
	}

	@Override
	protected Control createContents(Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);
		// Any non-null result means the element does not fit. Its text is not shown; the fixed
		// message below is.
		String noSel =	checkSelectedElement(getElement());
		if (noSel == null) {
			int	width = parent.getClientArea().width;
			// The button size is derived from dialog units so it scales with the dialog font rather
			// than the parent's size.
			int	buttonSize = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);

			createContents(composite, width, buttonSize);
		} else {
			CLabel	text = new CLabel(composite, SWT.NONE);
			text.setImage(text.getDisplay().getSystemImage(SWT.ICON_ERROR));
			text.setText("Selected object is does not have IIZI Module Nature");
		}

		return composite;
	}

	protected abstract void createContents(Composite parent, int width, int buttonSize);
	protected abstract boolean saveSettings();

	/**
	 * A failed save leaves the flag set, so Apply stays enabled.
	 */
	protected final void performApply() {
		if (changed) {
			if (saveSettings()) {
				clearChanged();
			}
		}
	}

	@Override
	public final boolean performOk() {
		if (saveSettings()) {
			clearChanged();
			return true;
		}
		return false;
	}

	protected final void clearChanged() {
		changed = false;
		refreshApplyButton();
	}

	protected final void setChanged() {
		changed = true;
		refreshApplyButton();
	}

	private void	refreshApplyButton() {
		Button	but = getApplyButton();
		if (but != null)
			but.setEnabled(changed);
	}

	protected final void updateApplyButton() {
		refreshApplyButton();
	}

	protected void setDefaultsEnabled(boolean enabled) {
		Button	but = getDefaultsButton();
		if (but != null)
			but.setEnabled(enabled);
	}

	protected abstract String checkSelectedElement(Object element);
}
