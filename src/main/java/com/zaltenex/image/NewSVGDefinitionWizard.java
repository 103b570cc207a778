package com.zaltenex.image;

import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.NewWizard;
import com.zaltenex.project.NewWizardPage;
import com.galvedor.ILog;
import com.galvedor.prop.PropException;

/** Wizard for creating new SVG definition properties. */
public class NewSVGDefinitionWizard
	extends NewWizard
{
	public static final String       WIZARD_ID = NewSVGDefinitionWizard.class.getName();

	/** SVG definition page. */
	private SVGDefinitionPage     page;

	public NewSVGDefinitionWizard()
	{
		super("New SVG Definition", "new_image_definition.png");
	}

	/** Get wizard module model. */
	public ModuleModel getModel()
	{
		return model;
	}

	@Override
	public void addPages()
	{
		// The first page selects name and location within the image definition folder; the second
		// page supplies the SVG definition.
		ModuleFolder folder = model.getImageDefinitionModuleFolder();
		addPage(new NewWizardPage(this, WIZARD_ID+".page1", "New SVG Definition", "Enter SVG definition name and select location.", folder, folder.getContainer(), true));
		page = new SVGDefinitionPage(this);
		addPage(page);
	}

	/** Create definition file, returning {@code false} if it
	 * could not be created. */
	@Override
	public boolean performFinish()
	{
		try
		{
			// A null result from createNewFile means the file could not be created, and the wizard
			// stays open.
			return createNewFile(page.createDefinitionProp()) != null;
		}
		catch (PropException e)
		{
			ILog.SEVERE(getClass(), "Failed creating property", e);
			return false;
		}
	}
}
