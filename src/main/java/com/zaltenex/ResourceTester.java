package com.zaltenex;

import com.zaltenex.plugin.PluginDescriptor;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleRootPropCnr;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.ResourceDesignerProp;
import com.galvedor.ILog;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/** Implements property tester for resources {@link IResource}. */
public class ResourceTester extends PropertyTester {

	/** Tests for requested property: "module (, plugin name)".
	 * @param receiver Corresponding instance
	 * @param property Property to test
	 * @param args Arguments. For property "module" specify optional plugin names.
	 * @param expectedValue Optional expected value for some property(s)
	 * @return true if property test passes */
	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		// The "module" property is true when the receiver resolves to a module model. With a
		// "plugin" argument it is true only if some plugin's symbolic name contains expectedValue
		// as text. Any other property gives false.
		ModuleModel model;
		boolean rc = false;

		switch (property) {
		case "module":
			if ((model = resolveModel(receiver)) != null) {
				rc = true;
				if (args.length > 0) {
					String pluginSymbolicName, arg, testName = String.valueOf(expectedValue);

					for (Object argument : args) {
						arg = String.valueOf(argument);
						switch (arg) {
						case "plugin":
							// Reset so that a "plugin" test with no matching plugin fails even
							// though a model was found.
							rc = false;
							for (PluginDescriptor plugin : model.getPlugins()) {
								pluginSymbolicName = plugin.symbolicName;
								if (pluginSymbolicName.contains(testName)) {
									return true;
								}
							}
							break;
						}
					}
				}
			}
			break;

		default:
		}
		return rc;
	}

	/**
	 * A project maps straight to its module model. A folder counts only when it is a module root.
	 * Other receivers, and any failure during lookup, give null.
	 */
	private ModuleModel resolveModel(Object receiver) {
		DesignerProp designerProp;

		if (receiver instanceof IResource resource) {
			try {
				if (resource instanceof IProject project) {
					return ProjectManager.getInstance().getModuleModel(project);
				}
				if (!(resource instanceof IFolder)) {
					return null;
				}
				designerProp = DesignerProp.getInstance(resource, false);
				return designerProp instanceof ResourceDesignerProp
					&& designerProp.getPropCnr() instanceof ModuleRootPropCnr ? designerProp.getModel() : null;

			} catch (Throwable e) {
				ILog.WARNING(this.getClass(), "Not a resource instance", new Object[] { receiver, e });
			}
		}
		return null;
	}
}
