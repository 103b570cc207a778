/*
 * Builds the six-tab launch dialog for the development server configuration. It passes defaults,
 * initialization and apply to each tab, always handling tab 0 after the other five. Because tab 0
 * goes last, whatever it writes to the working copy overrides values the JRE, classpath, source,
 * environment and common tabs set for the same attribute.
 */
package com.zaltenex.server.launch;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.EnvironmentTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaClasspathTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaJRETab;

public class DevelServerLaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup
{
    @Override
    public void createTabs(ILaunchConfigurationDialog dialog, String mode)
    {
        // The order matters: every other method treats index 0 as the server tab that must run
        // last, so the server tab has to stay first in this array.
        ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[6];
        tabs[0] = new DevelServerLaunchConfigurationTab();
    	tabs[1] = new JavaJRETab();
    	tabs[2] = new JavaClasspathTab();
    	tabs[3] = new SourceLookupTab();
        tabs[4] = new EnvironmentTab();
        tabs[5] = new CommonTab();
        setTabs(tabs);
    }

    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy config)
    {
        ILaunchConfigurationTab[] tabs = getTabs();
        // The loop starts at 1 on purpose, so tab 0 sets its defaults after the others and its
        // values win on any attribute they share.
        for (int i = 1; i < tabs.length; i++)
            tabs[i].setDefaults(config);
        tabs[0].setDefaults(config);
    }

    @Override
    public void initializeFrom(ILaunchConfiguration config)
    {
        // Tab 0 is initialized last, so it reads the configuration after the other tabs have
        // filled in their own controls.
        ILaunchConfigurationTab[] tabs = getTabs();
        for (int i = 1; i < tabs.length; i++)
            tabs[i].initializeFrom(config);
        tabs[0].initializeFrom(config);
    }

    @Override
    public void performApply(ILaunchConfigurationWorkingCopy config)
    {
        // Tab 0 applies last, so its attributes are written after, and override, those from the
        // other tabs.
        ILaunchConfigurationTab[] tabs = getTabs();
        for (int i = 1; i < tabs.length; i++)
            tabs[i].performApply(config);
        tabs[0].performApply(config);
    }
}
