package com.zaltenex.image;

import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.NewWizard;
import com.zaltenex.project.NewWizardPage;
import com.galvedor.ILog;
import com.galvedor.prop.PropException;

/** Wizard for creating new image definition properties. */
public class NewImageDefinitionWizard
	extends NewWizard
{
	public static final String       WIZARD_ID = NewImageDefinitionWizard.class.getName();

	/** Image definition page. */
	private ImageDefinitionPage     page;

	public NewImageDefinitionWizard()
	{
		super("New Image Definition", "new_image_definition.png");
	}

	/** Get wizard module model. */
	public ModuleModel getModel()
	{
		return model;
	}

	@Override
	public void addPages()
	{
		// The first page selects name and location within the module's image definition folder;
		// the second page defines its content.
		ModuleFolder folder = model.getImageDefinitionModuleFolder();
		addPage(new NewWizardPage(this, WIZARD_ID+".page1", "New Image Definition", "Enter image definition name and select location.", folder, folder.getContainer(), true));
		page = new ImageDefinitionPage(this);
		addPage(page);
	}

	/** Create definition file, returning {@code false} if it
	 * could not be created. */
	@Override
	public boolean performFinish()
	{
		try
		{
			// The definition property comes from the second page; a null result from createNewFile
			// means the file was not created.
			return createNewFile(page.createDefinition()) != null;
		}
		catch (PropException e)
		{
			ILog.SEVERE(getClass(), "Failed creating property", e);
			return false;
		}
	}
}
