// Stand-in for the runtime library type com.galvedor.server.app.prop.ModuleProjectPropCnr (no registry serves it).
package com.galvedor.server.app.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.FolderURIPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * A module project of an application: the root of its files' trees, laid out as the references
 * name them ("MODULE:/vs/SrvShop", "MODULE:/panel/phone/MainPhone/dataContainer",
 * "MODULE:/assets/font/font.eot"); references naming another module are resolved through the
 * application.
 */
public class ModuleProjectPropCnr extends PropCnr {
	/** The directory of a module project holding the module's folders. */
	public static final String MODULE_DIRECTORY = "iiziModule/";

	/** The application the module is in, once added to one. */
	AppPropCnr app;

	public ModuleProjectPropCnr() {
		super();
	}

	public ModuleProjectPropCnr(Atom atom) {
		super(atom);
	}

	@Override
	public boolean isPropRoot() {
		return true;
	}

	@Override
	public String getRootName(GProp<?> prop) {
		return getPropName() + ":";
	}

	@Override
	public PropCnr getRootFromName(GProp<?> prop, String rootName) {
		return app != null ? app.getModuleProject(rootName) : null;
	}

	@Override
	public EnvProps getEnvironment() {
		return app != null ? app.getEnvironment() : super.getEnvironment();
	}

	/**
	 * Puts a file of the project in the module's trees: "iiziModule/panel/phone.iiziPanel/MainPhone.iiziPanel"
	 * becomes the file "/panel/phone/MainPhone" holding the data container read from it, named
	 * "dataContainer"; a file holding none (an asset) keeps its whole name. Files outside the module directory are left out.
	 *
	 * @param path the file's path in the project
	 * @param data the data container read from the file, or null
	 */
	public void addFile(String path, PropCnr data) {
		if (!path.startsWith(MODULE_DIRECTORY)) {
			return;
		}
		String[] names = path.substring(MODULE_DIRECTORY.length()).split("/");
		PropCnr cnr = this;
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			int dot = name.lastIndexOf('.');
			if (dot > 0 && name.startsWith(".iizi", dot)) {
				name = name.substring(0, dot);
			}
			PropCnr next = cnr.getProp(name, PropCnr.class);
			if (i == names.length - 1) {
				next = new FileURIPropCnr(Atom.get(name));
				if (data != null) {
					data.renameProp2(Atom.DATA_CONTAINER);
					next.setProp(data);
				}
				cnr.setProp(next);
			}
			else if (next == null) {
				cnr.setProp(next = new FolderURIPropCnr(Atom.get(name)));
			}
			cnr = next;
		}
	}
}
