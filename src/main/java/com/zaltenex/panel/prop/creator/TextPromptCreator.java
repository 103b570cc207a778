/*
 * Adds a single TextPromptPage to the wizard for entering the new component's text, built from the
 * wizard's module model and the target panel.
 */
package com.zaltenex.panel.prop.creator;

import com.zaltenex.panel.wizards.AddUICompWizard;
import com.zaltenex.panel.wizards.IUICompCreator;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;

public class TextPromptCreator<UICOMP extends UIComp> implements IUICompCreator<UICOMP>
{
	/**
	 * Image name passed in by the caller and returned unchanged by getImage.
	 */
	private final String image;
	
	
	public TextPromptCreator(String _image)
	{
		image = _image;
	}
	
	@Override
    public String getImage()
	{
		return image;
	}

	@Override
    public void onWizard(AddUICompWizard wizard, UIPanelBase panel, UICOMP uicomp)
	{
		wizard.addPage(new TextPromptPage(wizard.getModuleModel(), panel, uicomp));
	}
	
}
