/*
 * Runs a one-page wizard that creates a new VirtualSpace file in the model's VirtualSpace module
 * folder and keeps the resulting EditorVirtualSpace, which getVirtualSpace returns after a
 * successful finish.
 */
package com.zaltenex.vs;

import com.zaltenex.project.NewWizard;
import com.zaltenex.project.NewWizardPage;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;

public class NewVirtualSpaceWizard extends NewWizard
{
	public static final String WIZARD_ID = NewVirtualSpaceWizard.class.getName();

	/**
	 * Passed to createNewFile on finish; the no-argument constructor sets it to true.
	 */
	private final boolean selectFile;
	private EditorVirtualSpace virtualSpace;

	public NewVirtualSpaceWizard()
	{
		this(true);
	}

	public NewVirtualSpaceWizard(boolean selectFile)
	{
		super("New VirtualSpace", "new_virtualspace.png");

		this.selectFile = selectFile;
	}

	@Override
	public void addPages()
	{
		NewWizardPage newFilePage = new NewWizardPage(this, WIZARD_ID + ".page1", "New VirtualSpace",
			"Enter the name and select location.", model.getVirtualSpaceModuleFolder(), model.getVirtualSpaceModuleFolder().getContainer(), true);
		addPage(newFilePage);
	}

	@Override
	public boolean performFinish()
	{
		DesignerProp dp = createNewFile(new EditorVirtualSpace(Atom.DATA_CONTAINER), selectFile);
		// A null result fails the finish and leaves virtualSpace unchanged.
		if (dp == null)
			return false;
		FilePropCnr fp = (FilePropCnr)dp.getPropCnr();
		// The new file's data container is the root EditorVirtualSpace built above.
		virtualSpace = (EditorVirtualSpace)fp.getDataContainer();

		return true;
	}

	public EditorVirtualSpace getVirtualSpace()
	{
		return virtualSpace;
	}
}
