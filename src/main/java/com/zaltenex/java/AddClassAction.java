/*
 * Opens the JDT new-class wizard preset with an optional single super interface and the first
 * source root of the project. If reading the roots throws, a warning is logged and this code
 * leaves the root unset.
 */
package com.zaltenex.java;

import com.galvedor.ILog;

import java.util.ArrayList;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.ui.actions.OpenNewClassWizardAction;
import org.eclipse.jdt.ui.wizards.NewClassWizardPage;

public class AddClassAction extends OpenNewClassWizardAction {

	public AddClassAction( IJavaProject p_project, String p_superInterface ) {
		NewClassWizardPage nwcwp = new NewClassWizardPage();
		if ( p_superInterface != null ) {
			ArrayList<String> ifs = new ArrayList<>();
			ifs.add( p_superInterface );
			nwcwp.setSuperInterfaces( ifs, false );
		}
		try {
			for ( IPackageFragmentRoot pfr: p_project.getPackageFragmentRoots() ) {
				if ( pfr.getKind() == IPackageFragmentRoot.K_SOURCE ) {
					nwcwp.setPackageFragmentRoot( pfr, true );
					break;
				}
			}
		} catch ( Exception x ) {
			ILog.WARNING( getClass(), "Cannot find project source container", x );
		}
		setConfiguredWizardPage( nwcwp );
	}
}
