/*
 * Binds a property container to an Eclipse workspace file held by its ResourceDesignerProp, and
 * connects that container to the editors showing it and to a FilePropSaveable that tracks unsaved
 * changes. onCompletedLoading must run first: it creates the saveable and a deferred runner whose
 * target is this object's run(). Until then, attachEditor and detachEditor only log a warning, and
 * property events schedule no dirty check. After loading, each matching property event in
 * onEventSelf triggers the deferred runner, and run() asks the saveable to recompute its dirty
 * state. The editor set and its array cache are guarded by this object's monitor.
 */
package com.zaltenex.prop;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.swt.InvokeSWTLater;
import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("nls")
public class FilePropCnr extends FileURIPropCnr implements IPropDesigner, ISynchronizeEclipseMarkers, Runnable
{
	private ResourceDesignerProp designer = new ResourceDesignerProp(this);
	private LinkedHashSet<PropEditorPart> editors;
	private PropEditorPart[] attachedEditorsCache;
	private FilePropSaveable saveable;
	private InvokeSWTLater saveLater;

	/**
	 * Walks up the parent chain and returns the first FilePropCnr found; the walk stops with null
	 * at a folder or root property, or when the input or a parent is null.
	 */
	public static FilePropCnr fromProperty(GProp<?> property)
	{
		while(property != null)
		{
			if(property instanceof FilePropCnr)
				return (FilePropCnr)property;
			else if(property.isPropFolder() || property.isPropRoot())
				break;
			property = property.getParent();
		}
		return null;
	}

	public FilePropCnr()
	{
		super();
	}

	/**
	 * Create a new File prop, e.g.:
	 * <blockquote><pre>
	 * new FilePropCnr(atom,iFile).onCompletedLoading(null);
	 * </pre></blockquote>
	 * @see #onCompletedLoading(PropCnr)
	 * @param atom Name of file prop
	 * @param file eclipse IFile, where xml file is saved and maintained
	 */
	public FilePropCnr(Atom atom, IFile file)
	{
		// The file is optional; without it getIFile, getURL and getSize report no file, and
		// getFileName falls back to the property name.
		super(atom);
		if(file != null)
			designer.setIResource(file);
	}

	/** Alternative method to find data container of a file cnr. */
	public PropCnr getDataContainer()
	{
		// The data container is the child stored under Atom.DATA_CONTAINER; this is what the
		// saveable compares against its saved snapshot.
		return getProp(Atom.DATA_CONTAINER, PropCnr.class);
	}

	public FilePropSaveable getSaveable()
	{
		return saveable;
	}

	/**
	 * Called by file loading classes upon completed load.
	 * @param cnr Loaded property container, can be null for existing Eclipse file
	 */
	public void onCompletedLoading(PropCnr cnr)
	{
		// Creation happens under the lock, so a repeated call (for example a reload) reuses the
		// same saveable and runner and only gives the saveable a new baseline.
		synchronized(this)
		{
			if(saveable == null)
				saveable = new FilePropSaveable(this);
			if(saveLater == null)
				saveLater = new InvokeSWTLater(700, this);
		}
		// A null argument means the file already existed, so the container currently held as a
		// child becomes the saved baseline.
		saveable.setDataContainer(cnr != null ? cnr : getDataContainer());
	}

	@Override
	protected void onPropDispose()
	{
		super.onPropDispose();
		// During shutdown the workbench can no longer close editors or handle saveable events, so
		// cleanup is skipped.
		if(Activator.isStopped() || !PlatformUI.isWorkbenchRunning())
		{
			return;
		}
		FilePropSaveable s = this.saveable;
		if(s != null)
			s.unregister();
		LinkedHashSet<PropEditorPart> editorSet = this.editors;
		if(editorSet == null)
			return;
		final int size = editorSet.size();
		if(size > 0)
		{
			IFile ifile = getIFile();
			if(ifile == null)
				return;
			ILog.WARNING(getClass(), "FilePropCnr for file '" + ifile.getFullPath() + "' is disposed, but has " + size + " remaining attached editors: closing them");
			try
			{
				final Display display = Display.getDefault();
				// syncExec blocks until the editors are closed on the UI thread; closing with
				// false discards their unsaved changes, and looping over an array copy lets the
				// set change while editors close.
				display.syncExec(() -> {
					if(display.isDisposed() || !PlatformUI.isWorkbenchRunning())
						return;
					for(PropEditorPart editor : editorSet.toArray(new PropEditorPart[editorSet.size()]))
					{
						if(editor.isDisposed())
							continue;
						editor.getSite().getPage().closeEditor(editor, false);
					}
				});
			}
			catch(SWTError e)
			{
				// editors can no longer be closed
			}
		}
	}

	// ***************************************************************************************************** Saveable handling

	public void attachEditor(PropEditorPart part)
	{
		// The set is updated under the lock, but the saveable is told outside it, and only when
		// the part was newly added, so attaching the same part twice notifies once.
		FilePropSaveable savedInstance;
		boolean firstTimeAttach;
		synchronized(this)
		{
			savedInstance = this.saveable;
			if(savedInstance == null)
			{
				ILog.WARNING(getClass(), "Editor attached, but saveable is null, file reference: " + getReferencePropName());
				return;
			}
			attachedEditorsCache = null;
			if(editors == null)
				editors = new LinkedHashSet<>(2);
			firstTimeAttach = editors.add(part);
		}
		if(firstTimeAttach)
			savedInstance.onEditorAttached(part);
	}

	public void detachEditor(PropEditorPart part)
	{
		FilePropSaveable savedInstance;
		boolean firstTimeDetach = false;
		synchronized(this)
		{
			savedInstance = this.saveable;
			if(savedInstance == null)
			{
				ILog.WARNING(getClass(), "Editor attached, but saveable is null, file reference: " + getReferencePropName());
				return;
			}
			// An emptied set is replaced by null, which is what hasActiveEditors tests, so it is
			// true only while at least one editor is attached; removing an unknown part does
			// nothing.
			if(editors != null && editors.remove(part))
			{
				attachedEditorsCache = null;
				if(editors.isEmpty())
					editors = null;
				firstTimeDetach = true;
			}
		}
		if(firstTimeDetach)
			savedInstance.onEditorDetached(part);
	}

	public boolean hasActiveEditors()
	{
		return editors != null ? true : false;
	}

	/**
	 * The cached array is read without the lock and rebuilt under it after any attach or detach
	 * cleared it; callers share the returned array, which is PropEditorPart.EMPTY when no editor
	 * is attached.
	 */
	public PropEditorPart[] getAttachedEditors()
	{
		PropEditorPart[] cache = attachedEditorsCache;
		if(cache == null)
		{
			synchronized(this)
			{
				attachedEditorsCache = cache = editors == null ? PropEditorPart.EMPTY : editors.toArray(new PropEditorPart[editors.size()]);
			}
		}
		return cache;
	}

	public PropEditorPart getActiveEditor()
	{
		return PropEditorPart.getTopmostEditor(getAttachedEditors());
	}

	/**
	 * Returns null when there is no IFile or Eclipse cannot resolve a local location; otherwise a
	 * file URL of the local path.
	 */
	public URL getURL()
	{
		IFile ifile = getIFile();
		if(ifile == null)
		{
			return null;
		}
		IPath path = ifile.getLocation();
		if(path == null)
		{
			return null;
		}
		File iof = path.toFile();
		try
		{
			return iof.toURI().toURL();
		}
		catch(MalformedURLException e)
		{
			ILog.SEVERE(getClass(), "Failed converting file " + path, e);
			return null;
		}
	}

	@Override
	public File getFile()
	{
		// Prefers the local path of the workspace file and only then the path known to the
		// superclass.
		IFile ifile = getIFile();
		if(ifile != null)
		{
			IPath path = ifile.getLocation();
			if(path != null)
			{
				return path.toFile();
			}
		}
		return super.getFile();
	}

	public long getModificationStamp()
	{
		IResource res = designer.getIResource();
		return (res != null ? res.getModificationStamp() : IResource.NULL_STAMP);
	}

	public IFile getIFile()
	{
		// Only a file resource counts; when the designer holds a folder or nothing, the result is
		// null.
		return designer.getIResource() instanceof IFile ? (IFile)designer.getIResource() : null;
	}

	/**
	 * @return Name of file, or {@link #getPropName()}, if 'IFile' is not assigned
	 */
	public String getFileName()
	{
		IResource iResource = designer.getIResource();
		// The workspace full path, for example "/proj/data/a.xml".
		return iResource != null ? iResource.getFullPath().toString() : getPropName();
	}

	@Override
	public ResourceDesignerProp getDesigner()
	{
		return designer;
	}

	public boolean isAssetFile()
	{
		ModuleFolder folder = designer.getFolder();
		if(folder != null && folder.isAssets)
		{
			return true;
		}
		return false;
	}

	@Override
	public FilePropCnr clone() throws CloneNotSupportedException
	{
		// The copy gets its own designer without a resource and shares no editors, saveable or
		// runner, so it needs onCompletedLoading before it can attach editors or save.
		FilePropCnr f = (FilePropCnr)super.clone();
		f.designer = new ResourceDesignerProp(f);
		f.editors = null;
		f.attachedEditorsCache = null;
		f.saveable = null;
		f.saveLater = null;
		return f;
	}

	@Override
	public void onEventSelf(GEvent event)
	{
		// A disposed container passes the event on without dirty or verify handling.
		if(isDisposed())
		{
			super.onEventSelf(event);
			return;
		}
		boolean saveIt = false;
		// Each listed event ID sets saveIt, and some first re-check the error state through the
		// designer; any other ID leaves saveIt false.
		switch(event.getEventID())
		{
			case 2 :
			case 3 :
				if(((PropCnrEvent)event).getProperty().hasPropTreeError(true))
					designer.onPropErrorChanged();
				saveIt = true;
				break;

			case 4 :
			case 6 :
			case 7 :
				if(event.getSource().hasPropTreeError(true))
					designer.onPropErrorChanged();
				saveIt = true;
				break;

			case 0 :
				if(((PropAttrEvent)event).getAttribute() == 6)
					designer.onPropErrorChanged();
				saveIt = true;
				break;

			case 1 :
				saveIt = true;
				break;

			case 11 :
				if(hasPropTreeError(true))
					designer.onPropErrorChanged();
				saveIt = true;
				break;
		}

		// saveLater is null before loading, so events raised while the file is still being read
		// schedule nothing.
		if(saveIt && saveLater != null)
			saveLater.trigger();

		FilePropSaveable savedInstance = saveable;
		// Verify events queue a check of the data container, but only once loading has created the
		// saveable.
		if(savedInstance != null && event.isVerifyEvent())
		{
			PropCnr dataCnr = getDataContainer();
			if(dataCnr != null)
				PropHelper.queueVerify(dataCnr);
		}
		super.onEventSelf(event);
	}

	// ***************************************************************************************************** Save handling

	@Override
	public void run()
	{
		// Target of the deferred runner: recomputes the dirty state only while the container is
		// live, bound to a file and still attached to a parent.
		if(!isDisposed() && getIFile() != null && getParent() != null)
		{
			saveable.onDirtyChanged();
		}
	}

	/**
	 * Requires onCompletedLoading to have created the saveable; after writing, the data container
	 * is re-verified unless it or this container was disposed.
	 */
	public void saveFile(IProgressMonitor monitor) throws CoreException
	{
		FilePropSaveable savedInstance = saveable;
		savedInstance.doSave(monitor);
		if(isDisposed())
		{
			return;
		}
		PropCnr data = getDataContainer();
		if(data == null || data.isDisposed())
		{
			return;
		}
		// refresh verify states
		PropHelper.queueVerify(data);
	}

	/**
	 * -1 when there is no local path; File.length itself gives 0 for a missing file.
	 */
	public long getSize()
	{
		IFile ifile = getIFile();
		if(ifile != null)
		{
			IPath path = ifile.getLocation();
			if(path != null)
			{
				return path.toFile().length();
			}
		}
		return -1;
	}

	/**
	 * 0 when there is no local path, the same value File.lastModified gives for a missing file.
	 */
	public long getModificationTime()
	{
		IFile ifile = getIFile();
		if(ifile != null)
		{
			IPath path = ifile.getLocation();
			if(path != null)
			{
				return path.toFile().lastModified();
			}
		}
		return 0;
	}

	@Override
	protected String paramString(boolean format)
	{
		return super.paramString(format) + ",IFile=" + getIFile() + ",fileName=" + getFileName();
	}
}
