/*
 * Provides a three-page wizard for a new panel: name and location, then panel type and layout,
 * then theme. Finishing is allowed only from the theme page. performFinish builds the panel from
 * clones of the selected panel and layout, sets the default text table, editor properties and
 * theme, and then creates the file.
 */
package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.zaltenex.project.NewWizard;
import com.zaltenex.project.NewWizardPage;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.UIThemes;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Panel new file wizard.
 */
public class NewPanelWizard extends NewWizard {

	public static final String WIZARD_ID = NewPanelWizard.class.getName();
	
	private final PanelTypePage settingsPage;
	private final NewPanelThemePage themePage;
	private final IPreferenceStore preferenceStore;
	
	public NewPanelWizard() {
		super("New Panel", "new_panel.png");
		// The same preference store is shared by the type page and the theme page.
		preferenceStore = Activator.getInstance().getPreferenceStore();
		
		NewWizardPage nameLocPage = new NewWizardPage(this, WIZARD_ID+".page2", "New Panel", "Enter panel name and select location.", model.getPanelModuleFolder(), model.getPanelModuleFolder().getContainer(), true);
		addPage(nameLocPage);
		settingsPage = new PanelTypePage(preferenceStore);
		addPage(settingsPage);
		// The theme page is given the name page and the type page so it can work from their
		// selections.
		themePage = new NewPanelThemePage(nameLocPage, preferenceStore, settingsPage);
		addPage(themePage);
	}
	
	@Override
	public boolean performFinish() {
		boolean mobileSelected = themePage.isMobileSelected();
		if(mobileSelected) {
			// Default mobile devices are created only when a mobile theme was chosen.
			UIDevices.checkCreateDefaultMobileDevices(getShell());
		}
		
		// The selected panel and layout are cloned so the page's own instances stay unchanged if
		// the wizard finishes again or fails.
		UIPanelBase panel = settingsPage.getSelectedPanel().clone();
		try {
			panel.addProp2((IGProp)settingsPage.getSelectedLayout().clone());
		} catch(CloneNotSupportedException e) { throw new InternalError("Shouldn't be", e); }
		
		// A default text table is set only when the application module has one, by its reference
		// name.
		TextTable defTT = model.getSettings().getModuleApp().getTextTable();
		if(defTT != null) {
			panel.setDefaultTextTable(defTT.getReferencePropName());
		}
		
		// Every new panel gets its editor properties, so its editor does not add them on opening
		EditorPropCnr pc = ((IEUICompCommon)panel).getEditorPropCnr(true);
		if(mobileSelected) {
			// For a mobile choice, fixed desktop and mobile theme names are stored in the editor
			// properties before the theme page saves its selection.
			pc.setString("desktopTheme", UIThemes.Name.DESKTOP_FLAT.name);
			pc.setString("mobileTheme", UIThemes.Name.MOBILE_IOS_7.name);
		}
		
		themePage.saveSelectedTheme(panel);
		
		if(createNewFile(panel) != null)
			return true;
		
		return false;
	}
	
	@Override
	public boolean canFinish() {
		// Only allow finish from theme page
		if(getContainer().getCurrentPage() == themePage && super.canFinish())
			return true;
		return false;
	}
}
