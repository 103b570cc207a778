/*
 * Wizard page for choosing the event a method is linked to, added when MethodLinkOperation has no
 * preselected annotation type. Each annotation type becomes a row holding a radio button and a
 * status label. The label compares the method's simple signature with the type's expected one and
 * shows whether the event already references this method or another. A selection stores the type
 * in the operation and completes the page. Focus goes to the first enabled button with a matching
 * signature, or else to the first enabled button.
 */
package com.zaltenex.link.java;

import com.zaltenex.ApplicationUI;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.prop.EditorMethodReference;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.ILinkWizardPage;
import com.galvedor.api.AnnotationType;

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

class MethodLinkPage extends WizardPage implements ILinkWizardPage {

	private final MethodLinkOperation operation;
	private Control focusControl;

	MethodLinkPage(final MethodLinkOperation data) {
		super("LopMetodWizardPage");

		this.operation = data;

		setTitle("Method connection");
		setDescription("Select to what event the method should be connected to.");

	}

	@Override
	public ILinkOperation getLinkOperation() {

		return this.operation;

	}

	@Override
	public void createControl(final Composite parent) {

		final ApplicationUI ui = ApplicationUI.getInstance();

		// Two columns hold the radio button on the left and the status label on the right, with
		// the heading label spanning both.
		final GridLayout grid = new GridLayout(
				2,
				false);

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
				false,
				2,
				1));

		label.setText(
				"Link method '"
				+ this.operation.methodName
				+ "' in class '"
				+ this.operation.method.getDeclaringType().getFullyQualifiedName()
				+ "' to event:");

		final String signature = JavaHelper.getSimpleSignature(this.operation.method);

		{

			int vIndent = 5;
			Button firstAvailable = null;

			for (final AnnotationType atp : this.operation.annotationTypes) {

				final GridData bgrid = new GridData(
						SWT.FILL,
						SWT.CENTER,
						false,
						false);

				bgrid.horizontalIndent = 10;
				bgrid.verticalIndent = vIndent;

				vIndent = 0;

				final EditorMethodReference idProp = this.operation.enabler.getProp(
						atp.getEventAtom(),
						EditorMethodReference.class);

				final String linkedName = idProp != null ? idProp.getString() : null;
				final String name = atp.name();
				final boolean signatureOk = signature.equals(
						atp.signature);
				// nameOk is true when the event's reference already holds this method's name. Such
				// a button is disabled, since selecting it would store the same name again.
				final boolean nameOk = this.operation.methodName.equals(
						linkedName);

				// For example, method onLoad with the event referencing onSave gives ", replace
				// connection to 'onSave'", and an event with no reference gives an empty remark.
				String remark = nameOk
						? ", already connected"
						: linkedName != null
								? ", replace connection to '"
								+ linkedName
								+ "'"
								: "";

				final Button button = new Button(
						root,
						SWT.RADIO);

				button.setEnabled(!nameOk);
				button.setLayoutData(bgrid);
				button.setText(name);

				button.addListener(SWT.FocusIn, new Listener() {
					@Override
					public void handleEvent(final Event event) {
						MethodLinkPage.this.focusControl = button;
					}
				});

				button.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(final Event event) {
						if (button.getSelection()) {
							MethodLinkPage.this.operation.selectedAnnotationType = atp;
							setPageComplete(true);
						}
					}
				});

				final Label info = new Label(
						root,
						SWT.NONE);

				// A signature mismatch only changes the label text and colour; the button itself
				// stays enabled.
				if (signatureOk) {

					info.setText(
							"(OK" + remark + ")");

					info.setForeground(ui.disabledForeground);

					info.setToolTipText(
							"Method has the correct signature");

					// firstAvailable records the first enabled button whose signature matches, and
					// after the loop it overrides the plain first-enabled fallback.
					if (firstAvailable == null
							&& button.isEnabled()) {
						firstAvailable = button;
					}

				} else {

					// The expected signature is split at its first '(' so the method name can be
					// inserted. For example, "void(Event)" with method run gives "void
					// run(Event)"; this relies on the signature containing '('.
					final int sideAt = atp.signature.indexOf('(');

					info.setText(
							"(signature mismatch" + remark + ")");

					info.setForeground(ui.errorForeground);

					info.setToolTipText(
							"Method should have the signature \""
							+ atp.signature.substring(0, sideAt)
							+ " "
							+ MethodLinkPage.this.operation.methodName
							+ atp.signature.substring(sideAt)
							+ "\" in order to be valid");

				}

				info.setLayoutData(new GridData(
						SWT.FILL,
						SWT.CENTER,
						true,
						false));

				// Fallback focus target: the first enabled button regardless of signature. It
				// stays null if every event already holds this method and no earlier focus was
				// recorded.
				if (this.focusControl == null) {

					if (button.isEnabled()) {
						this.focusControl = button;
					}

				}

			}

			if (firstAvailable != null) {
				this.focusControl = firstAvailable;
			}

		}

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
