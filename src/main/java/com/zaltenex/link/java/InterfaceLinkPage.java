/*
 * Wizard page for choosing which interface definition a class is linked to, added when the
 * InterfaceLinkOperation has no preselected definition. It shows one radio button per definition.
 * Selecting one writes it into the operation's selectedDefinition and completes the page. The
 * control that last had focus, or else the first button, receives focus each time the page is
 * shown.
 */
package com.zaltenex.link.java;

import com.zaltenex.ApplicationUI;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.ILinkWizardPage;
import com.zaltenex.link.java.IJavaInterfaceLinkEnabler.InterfaceDefinition;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

class InterfaceLinkPage extends WizardPage implements ILinkWizardPage {

	private final InterfaceLinkOperation operation;
	/**
	 * Button to focus when the page becomes visible. FocusIn events update it, so returning to the
	 * page restores the user's last focus.
	 */
	private Control focusControl;

	InterfaceLinkPage(final InterfaceLinkOperation data) {
		super("LopMetodWizardPage");

		this.operation = data;

		setTitle("Class connection");
		setDescription("Select class connection.");

	}

	@Override
	public ILinkOperation getLinkOperation() {

		return this.operation;

	}

	@Override
	public void createControl(final Composite parent) {

		final GridLayout grid = new GridLayout();

		grid.verticalSpacing = 5;

		final Composite root = new Composite(parent, SWT.NONE);

		root.setLayout(grid);

		setControl(root);

		final Label label = new Label(
				root,
				SWT.NONE);

		label.setLayoutData(new GridData(
				SWT.LEFT,
				SWT.CENTER,
				false,
				false));

		label.setText(
				"Connect class '" + this.operation.className + "' to:");

		// Only the first button gets the 5-pixel gap below the label; every later button gets 0.
		int vIndent = 5;

		for (final InterfaceDefinition definition : this.operation.interfaceDefinitions) {

			final GridData bgrid = new GridData(
					SWT.FILL,
					SWT.CENTER,
					false,
					false);

			bgrid.horizontalIndent = 10;
			bgrid.verticalIndent = vIndent;

			vIndent = 0;

			final Button button = new Button(
					root,
					SWT.RADIO);

			button.setLayoutData(bgrid);
			button.setText(definition.prompt);

			// A null result means the class passes the check against the definition's interface.
			// Otherwise the message is placed above the description in the tooltip and the button
			// is drawn in the warning colour, but it stays selectable.
			final String missing = JavaHelper.validateClass(
					this.operation.type,
					definition.implementedInterface);

			if (missing == null) {
				button.setToolTipText(definition.description);
			} else {

				button.setToolTipText(missing + "\n" + definition.description);
				button.setForeground(ApplicationUI.getInstance().warningForeground);

			}

			button.addListener(SWT.FocusIn, new Listener() {
				@Override
				public void handleEvent(final Event event) {
					InterfaceLinkPage.this.focusControl = button;
				}
			});

			button.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(final Event event) {
					// Radio buttons fire Selection both on selection and on deselection, so only
					// the button that became selected updates the operation.
					if (button.getSelection()) {
						InterfaceLinkPage.this.operation.selectedDefinition = definition;
						setPageComplete(true);
					}
				}
			});

			// Until a focus event occurs, the first button is the focus target.
			if (this.focusControl == null) {
				this.focusControl = button;
			}

		}

		// The page starts incomplete, and the selection listener above marks it complete.
		setPageComplete(false);

	}

	@Override
	public void setVisible(final boolean visible) {

		super.setVisible(visible);

		if (visible && this.focusControl != null) {
			this.focusControl.setFocus();
		}

	}

}
