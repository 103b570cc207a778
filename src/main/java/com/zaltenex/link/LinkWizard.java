package com.zaltenex.link;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;

import java.util.ArrayList;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

public class LinkWizard extends Wizard {

	private final LinkWizardOperations operations;

	LinkWizard(final LinkWizardOperations linkOperations) {
		super();
		this.operations = linkOperations;
		setWindowTitle("Link wizard");
		setDefaultPageImageDescriptor(ImageRegistry.getInstance().get("large/link_wizard.png"));
		setNeedsProgressMonitor(false);
	}

	public LinkWizardOperations getLinkWizardOperations() {
		return this.operations;
	}

	@Override
	public void addPages() {
		// Always create the summary page and...
		super.addPage(new LinkOperationsPage(this));
		IWizardPage[] wizardPages = getPages();
		// The page count before and after addOperationPages gives the pages each operation added,
		// so they can be skipped later. For example, going from 1 to 3 pages maps indexes 1 and 2
		// to that operation.
		for (final ILinkOperation operation : this.operations.operations) {
			// Add the page parts (dependencies then operation)
			addOperationPages(operation);
			// Get the pages here
			final IWizardPage[] linkWizardPages = getPages();
			final int pageCountBefore = wizardPages.length;
			final int pageCountAfter = linkWizardPages.length;
			if (pageCountAfter > pageCountBefore) {
				// Get the new pages that are needed for this operation
				final ArrayList<IWizardPage> pages = new ArrayList<>();
				for (int i = pageCountBefore; i < pageCountAfter; i++) {
					pages.add(linkWizardPages[i]);
				}
				// and add the fetched wizard pages to the list by the related operation
				// so we can find out to remove/disable the pages from the wizard page flow.
				this.operations.pagesByOperation.put(operation, pages);
				// The baseline moves forward only when pages were added, so the next operation's
				// diff starts after them.
				wizardPages = linkWizardPages;
			}
		}
		Activator.checkEnabledOrStarting(getShell(), this);
	}

	/**
	 * Add the operation pages to the wizard.
	 */
	public void addLinkPage(final ILinkWizardPage page) {
		super.addPage(page);
	}

	@Override
	public void addPage(final IWizardPage page) {
		// Blocks direct page adds so every extra page is an ILinkWizardPage tied to an operation;
		// the summary page goes through super.addPage.
		throw new InternalError("addLinkPage(ILinkWizardPage) should be used instead!");
	}

	/**
	 * Add all recursive iterating child-Operations (dependencies) before the
	 * related operation pages.
	 */
	private void addOperationPages(final ILinkOperation operation) {
		for (final ILinkOperation childOperation : operation.getDependentOperations()) {
			addOperationPages(childOperation);
		}
		operation.addPages(this);
	}

	@Override
	public boolean performFinish() {
		return this.operations.performOperations(getShell());
	}

	/**
	 * Overridden to allow for skipping operation pages that are canceled by the {@link ILinkOperation}s
	 */
	@Override
	public IWizardPage getNextPage(final IWizardPage wizardPage) {
		// Keeps stepping while the page belongs to a skipped operation; it ends at null past the
		// last page.
		IWizardPage result = wizardPage;
		do {
			result = super.getNextPage(result);
		}
		while (result instanceof ILinkWizardPage && this.operations.skippedOperations.contains(((ILinkWizardPage) result).getLinkOperation()));
		return result;
	}

	/**
	 * overridden to allow for skipping operation pages that are canceled by the {@link ILinkOperation}s
	 *
	 * @see org.eclipse.jface.wizard.Wizard#getPreviousPage(org.eclipse.jface.wizard.IWizardPage)
	 */
	@Override
	public IWizardPage getPreviousPage(final IWizardPage wizardPage) {
		IWizardPage previousPage = wizardPage;
		do {
			previousPage = super.getPreviousPage(previousPage);
		}
		while (previousPage instanceof ILinkWizardPage && this.operations.skippedOperations.contains(((ILinkWizardPage) previousPage).getLinkOperation()));
		return previousPage;
	}

}
