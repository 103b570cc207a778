package com.zaltenex.project;

import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.classpath.IzClasspathContainer;
import com.zaltenex.java.classpath.IzClasspathContainerInitializer;
import com.zaltenex.plugin.PluginDescriptor;
import com.galvedor.ILog;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Nature for the IIZI Modules, associating the project with its ModuleModel.
 */
public class ModuleNature implements IProjectNature {

	public static final String NATURE_ID = "com.zaltenex.modulenature";

	private IProject project;
	private ModuleModel model;

	public static boolean hasModuleNature(IProject project) throws CoreException {
		return project.hasNature(NATURE_ID);
	}

	/**
	 * Associates a project with the Module nature.
	 * @param project Project which will be associated to the module nature.
	 * @param plugins Plugins to create.
	 * @param monitor Progress monitor associated with this operation. May be null.
	 * @throws CoreException The project has no Java nature.
	 */
	public static void associateNature(IProject project, PluginDescriptor[] plugins, IProgressMonitor monitor) throws CoreException {
		// The IIZI nature needs a Java project; this is checked before anything is created.
		if (!JavaHelper.hasJavaNature(project)) {
			throw new CoreException(new Status(IStatus.ERROR, "com.zaltenex", "Java nature for project not found"));
		}
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		String currentTaskName = "creating module folders";
		monitor.beginTask("Creating IIZI Module nature for project", 14);
		try {
			// Takes 10 of the 14 units; the four steps below add 1 each.
			ModuleModel.createFoldersAndSettings(project, plugins, SubMonitor.convert(monitor, 10));
			currentTaskName = "setting up classpath";
			IzClasspathContainerInitializer.addContainer(IzClasspathContainer.Type.RUNTIME, JavaHelper.getJavaProject(project), monitor);
			monitor.worked(1);
			currentTaskName = "adding IIZI Module Nature";
			IProjectDescription projectDescription = project.getDescription();
			String[] natures = projectDescription.getNatureIds();
			String[] newNature = new String[natures.length + 1];
			// The module nature is put first in the nature list, with the existing natures kept
			// after it.
			System.arraycopy(natures, 0, newNature, 1, natures.length);
			newNature[0] = NATURE_ID;
			projectDescription.setNatureIds(newNature);
			project.setDescription(projectDescription, IResource.KEEP_HISTORY, monitor);
			monitor.worked(1);
			currentTaskName = "closing project";
			// The project is closed and reopened after the description changes.
			project.close(monitor);
			monitor.worked(1);
			currentTaskName = "re-opening project";
			project.open(monitor);
			monitor.worked(1);
		} catch (CoreException ex) {
			// Failures are logged with the step reached and not rethrown, so callers are not told
			// that association failed.
			ILog.SEVERE(ModuleNature.class, "Failed adding IIZI nature to project: " + currentTaskName, ex);
		} finally {
			monitor.done();
		}
	}

	public void setProject(IProject proj) {
		// Look up or register the project's model with the IIZI ProjectManager.
		synchronized (ProjectManager.getInstance().getProjectMap()) {
			project = proj;
			model = ProjectManager.getInstance().getModuleModel(project);
			if (model == null) {
				// Create the model and register it with the ProjectManager
				try {
					model = new ModuleModel(project);
					ProjectManager.getInstance().registerProject(project, model);
				} catch (Throwable t) {
					ILog.SEVERE(ModuleNature.class, "Failed creating the Module Model", t);
					// Rethrows after logging, so setProject fails and the project is not left with
					// a model.
					throw t; // Re-throw it again, but after we've logged it
				}
			}
		}
	}

	public IProject getProject() {
		return project;
	}

	@Override
	public void configure() throws CoreException {
		if (!JavaHelper.hasJavaNature(project)) {
			throw new CoreException(new Status(IStatus.ERROR, "com.zaltenex", "Java Nature for project not found"));
		}
	}

	@Override
	public void deconfigure() throws CoreException {
		// Only drops the local reference; the model stays registered with the ProjectManager.
		model = null;
	}

	public ModuleModel getModel() {
		return model;
	}

}
