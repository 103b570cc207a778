package com.zaltenex.link.ui;

import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.ILinkWizardPage;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/** When more than one sub operation is possible, the page with the radio buttons */
class UIBuilderPage extends WizardPage implements ILinkWizardPage {
	/** The link operation that contains that page */
	private final UIBuilderOperation operation;
	/** The component that raises focus */
	private Control firstControl;

	/** Construct a page outputting possible operations */
	UIBuilderPage(UIBuilderOperation operation) {
		super("BuildWizardPage");
		this.operation = operation;
	}
	/** Returns the link operation that contains that page */
	@Override
	public ILinkOperation getLinkOperation() {
		return operation;
	}
	/** Build the page with radio buttons */
	@Override
	public void createControl(Composite parent) {
		GridLayout gl = new GridLayout(2, false);
		Composite page = new Composite(parent, SWT.NONE);
		page.setLayout(gl);
		// Set before children are added so the page owns the composite built below.
		setControl(page);
		GridData gd;
		// Add the heading
		Label label = new Label(page, SWT.NONE);
		// An ampersand marks a mnemonic in SWT labels, so it is doubled to show literally.
		label.setText((operation.subOperations.get(0).getCommonTitle() + ":").replace("&", "&&")); //$NON-NLS-1$ //$NON-NLS-2$
		// The heading spans both columns: radio button and image.
		gd = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
		label.setLayoutData(gd);
		// Add the components with the radio button
		int gap = 10;
		for (final UIBuilderSubOperation subOperation : operation.subOperations) {
			gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			gd.verticalIndent = gap;
			gd.horizontalIndent = 10;
			final Button button = new Button(page, SWT.RADIO);
			button.setLayoutData(gd);
			button.setText(subOperation.getBuilderComponent());
			// Focus tracking makes the last focused button the one refocused when the page is
			// shown again.
			button.addListener(SWT.FocusIn, event -> firstControl = button);
			button.addListener(SWT.Selection, event -> {
				// Selecting a radio button chooses the sub operation that isSelected reports and
				// completes this page.
				operation.selectedOperation = subOperation;
				setPageComplete(true);
			});
			// Add the image
			gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			gd.verticalIndent = gap;
			Label image = new Label(page, SWT.NONE);
			image.setLayoutData(gd);
			image.setImage(subOperation.getBuilderImage());
			if (firstControl == null) {
				firstControl = button;
			}
			// Only the first row gets the 10 pixel gap under the heading.
			gap = 0;
		}
		// The page stays incomplete until a radio button is selected.
		setPageComplete(false);
	}
	/** Gives focus to the first control */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible && firstControl != null) {
			firstControl.setFocus();
		}
	}
}
