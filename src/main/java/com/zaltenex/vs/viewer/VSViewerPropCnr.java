/*
 * Builds the container a viewer session adds under its root. For each selected virtual-space
 * container it adds a proxy prop whose callback removes the passed prop from this container. It
 * also stores the selected container's reference name as a string keyed "$-" plus the proxy's atom
 * name.
 */
package com.zaltenex.vs.viewer;

import com.zaltenex.project.ModuleFolderPropCnr;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ProxyPropCnr;

import java.util.ArrayList;

public class VSViewerPropCnr extends PropCnr
{
	public VSViewerPropCnr()
	{	super();
	}
	
	public VSViewerPropCnr(Atom atom, ArrayList<PropCnr> selectedVSspaces, boolean readOnly)
	{super(atom);
	 for (PropCnr selectedVS : selectedVSspaces)
	 {Atom actualAtom, projectAtom = selectedVS.getPropAtom();
		// A module folder is keyed by its project's name instead of its own atom, so both the
		// proxy and its "$-" entry are named after the project.
		if (selectedVS instanceof ModuleFolderPropCnr moduleFolder)
			projectAtom = Atom.get(moduleFolder.getDesigner().getModel().getProject().getName());
		actualAtom = projectAtom;
		addProp2((IGProp)new ProxyPropCnr(actualAtom, selectedVS, !readOnly, true, (pce) ->
			{removeProp2((IGProp)pce);
			}));
		setString("$-" + projectAtom.getAtomName(), selectedVS.getReferencePropName());
	 }
	}
}
