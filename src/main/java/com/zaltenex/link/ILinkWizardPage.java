package com.zaltenex.link;

import org.eclipse.jface.wizard.IWizardPage;

/**
 * The wizard skips a page whose operation has been skipped, so getLinkOperation must return the
 * operation instance that is tracked.
 */
public interface ILinkWizardPage extends IWizardPage {

	/**
	 * @return the {@link ILinkOperation} that can perform the Operation
	 */
	public ILinkOperation getLinkOperation();

}
