/*
 * A wizard page where the user chooses the themes a new panel is designed for. Static fields keep
 * the last desktop theme, mobile theme and mobile flag for all instances; the first construction
 * loads them from the preference store. Each time the page is shown, a themes mask is derived from
 * the selected panel's device type and pushed into the ThemesComposite only when it changed. The
 * composite's validation sets the error message and page completion. saveSelectedTheme records the
 * choice in the statics and adds a ThemesProp to the panel.
 */
package com.zaltenex.panel;

import com.zaltenex.ApplicationUI;
import com.zaltenex.project.NewWizardPage;
import com.zaltenex.prop.FolderPropCnr;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.ui.device.ThemesProp;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

class NewPanelThemePage extends WizardPage
{
  private static GThemes desktopTheme;
  private static GThemes mobileTheme;
  private static boolean isMobile;

  private final NewWizardPage wizard;
  private final PanelTypePage panelTypePage;
  private ThemesComposite themesComposite;
  private GThemes currentMask;

  NewPanelThemePage(NewWizardPage mainWizard, IPreferenceStore preferenceStore, PanelTypePage typePage)
  {
    super(NewPanelThemePage.class.getName(), "New Panel", null);

    this.wizard = mainWizard;
    this.panelTypePage = typePage;

    setDescription("Select themes the panel will be designed for and could be displayed with.");

    // All three statics are set together in this block, so testing desktopTheme alone tells
    // whether they were loaded.
    if (desktopTheme == null)
    {
      String themeName;
      
      themeName = preferenceStore.getString("panel.lastTheme.desktop");
      // An empty string means no theme name is stored, so the built-in desktop default is used.
      NewPanelThemePage.desktopTheme = themeName.isEmpty() ? GThemes.DEFAULT_DESKTOP : GThemes.from(themeName);

      themeName = preferenceStore.getString("panel.lastTheme.mobile");
      NewPanelThemePage.mobileTheme = themeName.isEmpty() ? GThemes.DEFAULT_MOBILE : GThemes.from(themeName);

      NewPanelThemePage.isMobile = preferenceStore.getBoolean("panel.lastTheme.isMobile");
    }

    // Not complete until the page has been shown and validated
    setPageComplete(false);
  }

  @Override
  public void createControl(Composite mainPanel)
  {
    int layoutMargin = ApplicationUI.getInstance().s5();

    // The field is still null until this constructor returns, so any callback fired before then is
    // ignored.
    themesComposite = new ThemesComposite(mainPanel, layoutMargin, layoutMargin, layoutMargin, layoutMargin, isMobile ? mobileTheme : desktopTheme, mobileTheme, currentMask, false, true, () -> {
      if (themesComposite != null)
      {
        // Passing false makes completion depend on the control being visible.
        updatePageState(false);
      }
    });

    setControl(themesComposite);
  }

  @Override
  public void setVisible(boolean showWizardPage)
  {
    if (showWizardPage)
    {
      /**
       * Set the allowed themes
       */
      UIPanelBase panel = panelTypePage.getSelectedPanel();
      int deviceType = panel.getDeviceType();

      GThemes deviceMask = null;

      // A negative device type selects the mobile mask and a positive one the desktop mask; zero
      // leaves the mask null.
      if (deviceType < 0)
      {
        // Mobile device
        deviceMask = GThemes.DEFAULT_MOBILE;
      }
      else if (deviceType > 0)
      {
        // Desktop
        deviceMask = GThemes.DEFAULT_DESKTOP;
      }

      GThemes rm = ((FolderPropCnr)this.wizard.getItemContainer()).getThemesMask(deviceMask);

      // Null-safe change test: when both values are null, or they are equal, the composite is not
      // reset.
      if (rm != null ? !rm.equals(currentMask) : currentMask != null)
      {
        currentMask = rm;
        themesComposite.setThemes(currentMask);
      }

      // Passing true allows completion while the page is not yet visible, since super.setVisible
      // runs after this.
      updatePageState(true);
    }

    super.setVisible(showWizardPage);

    if (showWizardPage)
    {
      themesComposite.setFocus();
    }
  }

  void saveSelectedTheme(UIPanelBase p)
  {
    GThemes themes = themesComposite.getSelection();

    if (themes != null)
    {
      // Save preferred theme selection
      NewPanelThemePage.isMobile = themes.isMobile();

      if (NewPanelThemePage.isMobile)
      {
        mobileTheme = themes;
      }
      else
      {
        desktopTheme = themes;
      }

      ThemesProp tp = new ThemesProp(Atom.THEMES, themes);
      p.addProp2(tp);
    }
  }

  private void updatePageState(boolean forceComplete)
  {
    String validate = themesComposite.validate();

    setErrorMessage(validate);
    // For example, a valid selection on a hidden page without force stays incomplete.
    setPageComplete((validate == null) && (forceComplete || getControl().isVisible()));
  }

  boolean isMobileSelected()
  {
    return themesComposite.isMobileSelected();
  }
}
