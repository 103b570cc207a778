/*
 * Tracks the Java-side state of one Eclipse project. It either builds its own root property
 * container holding a JavaRootContainer on first use, or takes over the containers of a module
 * model through setModuleModel. Resource deltas go through visitDelta into visit, which reports
 * .classpath edits to JavaManager and hands subtrees of this project's folders to JavaManager's
 * own visitor. isParsingRequired caches whether any loaded module model lists this project on its
 * build path, and onClasspathChanged clears that cache. Most state is guarded by the instance
 * monitor.
 */
package com.zaltenex.java;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.project.ProjectRootPropCnr;
import com.galvedor.ILog;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;

public class JavaProject implements IResourceDeltaVisitor
{	private final IProject project;
	/**
	 * Set by setModuleModel; while it is non-null, isParsingRequired answers true without
	 * consulting the cache.
	 */
	private ModuleModel moduleModel;
	private boolean initialized;
	/**
	 * Starts true and is cleared by markParsedOnce; nothing in this class sets it back to true.
	 */
	private boolean parsePending = true;
	/**
	 * Three states: null means not yet computed. onClasspathChanged resets it to null.
	 */
	private Boolean parsingRequiredCache;
		
	private ProjectRootPropCnr rootPropCnr;
	private JavaRootContainer rootContainer;
	
	JavaProject(IProject project, IContainer[] folders)
	{	this.project = project;
		this.folders = folders;
	}

	/**
	 * Builds the containers lazily under the instance lock; once rootPropCnr is set, by this
	 * method or by setModuleModel, later calls keep the existing containers.
	 */
	public JavaRootContainer getJavaRootContainer() 
	{	synchronized (this)
		{	if (rootPropCnr == null)
			{	ModuleModel moduleModel = ProjectManager.getInstance().getModuleModel(project);
				// With assertions enabled, a project that has a module model fails here. Without
				// assertions the branch below is skipped and both fields keep their current
				// values.
				assert moduleModel == null: "Module project should not be here";
				
				if (moduleModel == null)
				{	rootPropCnr = new JavaProjectRootPropCnr(project);
					// The container is writable only while the Java root container is added, then
					// is made read-only again.
					rootPropCnr.setPropReadOnly(false);
					rootContainer = new JavaRootContainer();
					rootPropCnr.addProp2(rootContainer);
					rootPropCnr.setPropReadOnly(true);
				}
			}
		}
			
		return rootContainer;
	}
	
	/**
	 * Reads the field once into a local so the null check and the call use the same reference
	 * without taking the lock.
	 */
	public void doValidateReferences(boolean init)
	{	ProjectRootPropCnr rootPropCnr = this.rootPropCnr;
		if (rootPropCnr != null)
			ProjectRootPropCnr.doValidateReferences(rootPropCnr, init);
	}

	public IProject getProject()
	{	return project;
	}
	
	public synchronized ModuleModel getModuleModel()
	{	return moduleModel;
	}
	
	/** Clears the cached parsing requirement and saves the classpath of the module model, if any. */
	
	synchronized void onClasspathChanged()
	{	parsingRequiredCache = null;
		
		if (moduleModel != null)
			moduleModel.saveClasspath();
	}
		
	/**
	 * Does nothing until getJavaRootContainer or setModuleModel has assigned rootPropCnr.
	 */
	void disposeRootContainer()
	{	if (rootPropCnr != null)
			rootPropCnr.dispose();
	}
	
	/**
	 * Disposal failures are logged rather than thrown, so super.finalize still runs.
	 */
	@Override
	protected void finalize() throws Throwable
	{	try
		{	disposeRootContainer();
		}
		catch (Throwable t)
		{	ILog.SEVERE(getClass(), "Failed finalize", t);
		}
		
		super.finalize();
	}

	/**
	 * A CoreException from the traversal is logged with the project name and not rethrown.
	 */
	void visitDelta(IResourceDelta delta)
	{	try
		{	delta.accept(this);
		}
		catch (CoreException e)
		{	ILog.SEVERE(JavaManager.class, "Failed visiting project '" + project.getName() + "'", e);
		}
	}
	
	// Checks for .classpath changes and for changes in the folders of this JavaProject
	public boolean visit(IResourceDelta delta) throws CoreException
	{	IResource resource = delta.getResource();
		// Resources that are not accessible return false, so their children are not visited.
		if (resource.isAccessible())
		{	try
			{	if (resource instanceof IFile)
				{	if (resource.getProjectRelativePath().toString().equals(".classpath"))
						JavaManager.getInstance().handleClasspathChange(resource.getProject());
				}
				else if (resource instanceof IContainer)
				{	for (IContainer folder: folders)
					{	if (folder.equals(resource))
						{	JavaManager.getInstance().setNewFolders(folders);
							// When the delta reaches one of this project's folders, JavaManager
							// receives the folder list and visits that subtree itself. Returning
							// false keeps this visitor from descending into it a second time.
							delta.accept(JavaManager.getInstance());
							return false;
						}
					}
					// A registered module project's children are visited by ProjectManager.
					return !ProjectManager.getInstance().isRegistered(project);
				}
			}
			catch (CoreException e)
			{	ILog.SEVERE(JavaManager.class, "Failed visiting project '" + delta.getResource().getName() + "'", e);
			}
		}
			
		return false;
	}

	/**
	 * Folders given to the constructor; visit compares each changed container against them with
	 * equals.
	 */
	IContainer[] folders;
	
	/**
	 * Creates the containers on the first call only; both paths return null.
	 */
	IFile[] ensureInitialized()
	{	synchronized (this)
		{	if (initialized)
				return null;

	 		// Called only for its side effect of creating the containers.
	 		getJavaRootContainer();
			
			initialized = true;
			return null;
		}
	}

	/** Returns true only on the first call. */ 
	boolean markParsedOnce()
	{	ensureInitialized();

		if (!parsePending)
			return false;
		
		parsePending = false;
		return true;		
	}
	
	/**
	 * Resets initialized so the next ensureInitialized runs again. Because rootPropCnr becomes
	 * non-null here, getJavaRootContainer keeps the module's containers instead of building new
	 * ones. The moduleModel argument is dereferenced, so it must not be null.
	 */
	void setModuleModel(ModuleModel moduleModel)
	{	synchronized (this)
		{	initialized = false;
			this.moduleModel = moduleModel;
			rootPropCnr = moduleModel.getRootContainer();
			rootContainer = moduleModel.getJavaPropCnr();
		}
	}

	public synchronized boolean isParsingRequired()
	{	if (moduleModel != null)
			return true;
		
		// Example: with two loaded module models where only the second lists this project, the
		// loop sets TRUE at the second and stops. Later calls return the cached value until
		// onClasspathChanged.
		if (parsingRequiredCache == null)
		{	parsingRequiredCache = Boolean.FALSE;
			for (ModuleModel m: ProjectManager.getInstance().getLoadedModuleModels())
				if (m.getBuildPathProjects().contains(project))
				{	parsingRequiredCache = Boolean.TRUE;
					break;
				}
		}
		
		return parsingRequiredCache;
	}
}
