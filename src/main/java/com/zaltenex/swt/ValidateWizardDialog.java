/*
 * Wizard dialog that adds a Validate button just before Next. The button is enabled only while the
 * validator of the shown page reports that validation is required. Pages register through the
 * static setValidate, which finds the dialog as the wizard's container and calls setValidator.
 * That call makes the validator active at once for the current page, and otherwise through a Show
 * listener on the page control. createButtonsForButtonBar must have run before setValidator is
 * called for the current page, because that path uses validateButton.
 */
package com.zaltenex.swt;

import com.zaltenex.Activator;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class ValidateWizardDialog extends org.eclipse.jface.wizard.WizardDialog
{
	private Button validateButton;
	/**
	 * Holds each validator that already has a Show listener, so registering the same validator
	 * again adds no second listener, since add returns false for a duplicate.
	 */
	private HashSet<IWizardValidator> validators = new HashSet<IWizardValidator>();
	/**
	 * Validator of the page now shown, used when Validate is pressed; null when none is set.
	 */
	private IWizardValidator validator;
	private final Image image;
	
	public ValidateWizardDialog(Shell parentShell, Wizard wizard, Image image)
	{
		super(parentShell, wizard);
		this.image = image;
	}

	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		if (image != null)
		{
			newShell.setImage(image);
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		super.createButtonsForButtonBar(parent);
		Button b = getButton(IDialogConstants.NEXT_ID);  
		// The new button goes into the same composite as Next, and that composite's GridLayout
		// needs one more column for it, or the row would wrap.
		parent = b.getParent();
		((GridLayout)parent.getLayout()).numColumns++;
		// Id 999 is the value buttonPressed switches on.
		validateButton = createButton(parent, 999, "&Validate", false);  
		validateButton.setEnabled(false);
		validateButton.moveAbove(b);
		setButtonLayoutData(validateButton);
		Activator.checkEnabledOrStarting(getShell(), getWizard());
	}

	public void setValidator(final IWizardPage page, final IWizardValidator w)
	{
		// Only the page now on screen updates the active validator at once. Passing null for that
		// page clears it and disables the button.
		if (page.getWizard().getContainer().getCurrentPage() == page)
		{
			this.validator = w;
			validateButton.setEnabled((w != null) && w.isValidationRequired());
		}
		// A null validator never gets a listener.
		if ((w != null) && validators.add(w))
		{
			Control control = page.getControl();
			if (control != null)
			{
				control.addListener(SWT.Show, new Listener() {
					public void handleEvent(Event event)
					{
						// The cast assumes the page control is a Composite; the validator takes
						// over only if the control is visible.
						if (((Composite)event.widget).isVisible())
						{
							validator = w;
							validateButton.setEnabled(w.isValidationRequired());
						}
					}
				});
			}
		}
	}
	
	@Override
	protected void buttonPressed(int buttonId)
	{
		switch(buttonId)
		{
		// Back and Next disable the button, then fall through to default so the superclass still
		// navigates; the Show listener of the new page enables it again.
		case IDialogConstants.BACK_ID:
		case IDialogConstants.NEXT_ID:
			validateButton.setEnabled(false);
		default:
			super.buttonPressed(buttonId);
			break;
		case 999:
			// Disabled while validating, then re-enabled only if the validator still needs
			// validation.
			validateButton.setEnabled(false);
			if (validator != null)
			{
				validator.validate();
				validateButton.setEnabled(validator.isValidationRequired());
			}
		}
	}
	
	@Override
	public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException
	{
		// Checked only when assertions are enabled.
		assert fork : "Must fork";
		super.run(fork, cancelable, runnable);
		// Refreshes the dialog once the operation has finished.
		update();
	}
	
	public static void setValidate(IWizardPage page, IWizardValidator w)
	{
		IWizardContainer container = page.getWizard().getContainer();
		// With assertions off, a container of another type fails at the cast with a
		// ClassCastException.
		assert container instanceof ValidateWizardDialog : "Not a ValidateWizardDialog";
		((ValidateWizardDialog)container).setValidator(page, w);
	}

	
	@Override
	protected ProgressMonitorPart createProgressMonitorPart(Composite composite, GridLayout pmlayout)
	{
		// True asks for a stop button; taskName tracks the last task name, and subTask only fills
		// it while no name is set.
		return new ProgressMonitorPart(composite, pmlayout, true) {
			private String taskName = null;

			@Override
			public void beginTask(String name, int totalWork)
			{
				super.beginTask(name, totalWork);
				taskName = name;
			}

			@Override
			public void setTaskName(String name)
			{
				super.setTaskName(name);
				taskName = name;
			}

			@Override
			public void subTask(String name)
			{
				super.subTask(name);
				if (taskName == null)
				{
					taskName = name;
				}
			}

			@Override
			public void setCanceled(boolean b)
			{
				super.setCanceled(b);
			}
		};
	}

}
