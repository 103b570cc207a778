/*
 * Adds one ContainerPage to the wizard, where the new container is named and given a layout.
 */
package com.zaltenex.panel.prop.creator;

import com.zaltenex.panel.prop.EUIContainer;
import com.zaltenex.panel.wizards.AddUICompWizard;
import com.zaltenex.panel.wizards.IUICompCreator;
import com.galvedor.prop.ui.UIPanelBase;

public class UIContainerCreator implements IUICompCreator<EUIContainer>
{
	@Override
	public String getImage()
    {
		return "ui_container.png";
    }

	@Override
	public void onWizard(AddUICompWizard wizard, UIPanelBase parentPanel, EUIContainer uicomp)
	{
		wizard.addPage(new ContainerPage(wizard.getUIComps(), uicomp));
	}
	
}
