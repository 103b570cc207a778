/*
 * Wizard dialog that takes its title from the wizard's window title. By default it calls
 * Activator.checkEnabledOrStarting once its contents exist; the three-argument constructor with
 * false turns that call off. Its progress monitor part reports a size of zero, so the layout gives
 * it no room.
 */
package com.zaltenex.swt;

import com.zaltenex.Activator;

import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class WizardDialog extends org.eclipse.jface.wizard.WizardDialog
{
	private final boolean checkEnabled;
	
	public WizardDialog(Shell parentShell, Wizard newWizard)
	{
		this(parentShell, newWizard, true);
	}
	public WizardDialog(Shell parentShell, Wizard newWizard, boolean checkEnabled)
	{
		super(parentShell, newWizard);
		this.checkEnabled = checkEnabled;
		setTitle(newWizard.getWindowTitle());
	}
	
	@Override
	protected Control createContents(Composite parent)
	{
		Control control = super.createContents(parent);
		if (checkEnabled)
		{
			// Runs after super.createContents, so the shell and wizard controls already exist.
			Activator.checkEnabledOrStarting(parent.getShell(), getWizard());
		}
		return control;
	}
	@Override
	protected ProgressMonitorPart createProgressMonitorPart(Composite composite, GridLayout pmlayout)
	{
		return new ProgressMonitorPart(composite, pmlayout) {
			public Point computeSize(final int widthHint, final int heightHint, final boolean changed)
			{
				// A zero size means the layout gives the part no space.
				return new Point(0, 0);  // d.h. unsichtbar
			}
		};
	}
	
	@Override
	public void finishPressed()
	{
		super.finishPressed();
	}
}
