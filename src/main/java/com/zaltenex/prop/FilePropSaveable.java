/*
 * Acts as the Eclipse Saveable, and as its own single-entry saveables source, for one FilePropCnr.
 * It keeps a cloned snapshot of the last loaded or saved data container and marks the file dirty
 * when the owner's live container differs from that snapshot or an attached ISaveableEditor
 * reports dirty extra data. Whenever the dirty flag flips, the workbench lifecycle listener gets
 * DIRTY_CHANGED on the UI thread and the attached editors are asked to re-check their state. The
 * first setDataContainer fires POST_OPEN, unregister fires PRE_CLOSE then POST_CLOSE, and doSave
 * writes the file and swaps in a new snapshot.
 */
package com.zaltenex.prop;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropEditorPart;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.MultiProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.io.IOException;
import java.util.Arrays;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISaveablesLifecycleListener;
import org.eclipse.ui.ISaveablesSource;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.SaveablesLifecycleEvent;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.internal.SaveablesList;

public class FilePropSaveable extends Saveable implements ISaveablesSource
{
	/**
	 * When true, loading, saving and dirty changes are traced to standard error.
	 */
	static boolean debug = false;
	public static final Saveable[] EMPTY = new Saveable[0];
	/**
	 * Holds only this object; it is returned by getSaveables and sent with every lifecycle event.
	 */
	private final Saveable[] saveables = new Saveable[1];
	private final FilePropCnr owner;
	/**
	 * Snapshot of the last loaded or saved state, owned here and disposed when replaced.
	 */
	private PropCnr dataContainer;
	private boolean dirty;
	private boolean registered;
	private boolean saving;
	/**
	 * Shared by all instances and fetched from the workbench on the first lifecycle event;
	 * fireClosed does nothing while it is still null.
	 */
	private static ISaveablesLifecycleListener lifecycleListener;

	FilePropSaveable(FilePropCnr owner)
	{
		super();
		this.saveables[0] = this;
		this.owner = owner;
	}

	/**
	 * Stores a clone of the data container as the last saved state.
	 * @param dataCnr
	 */
	void setDataContainer(PropCnr dataCnr)
	{
		if(owner.isDisposed())
		{
			return;
		}
		boolean registerThis = false;
		PropCnr toBeDisposed;
		synchronized(this)
		{
			if(dataCnr == null)
			{
				if(debug)
					System.err.println("FilePropCnr.onCompletedLoading: data container null, file name = " + owner.getIFile().getFullPath());
				return;
			}
			toBeDisposed = dataContainer;
			try
			{
				// Cloning keeps later edits to the live container from changing the baseline.
				dataContainer = dataCnr.clone();
			}
			catch(CloneNotSupportedException e)
			{
				throw new InternalError("Shouldn't be", e);
			}
			// POST_OPEN fires once per registration even if loading repeats; unregister clears the
			// flag again.
			if(!registered)
			{
				registered = true;
				registerThis = true;
			}
		}
		if(registerThis)
			fireOpened();

		// On the first load there is no old snapshot and dirty stays false; on a reload the old
		// snapshot is disposed and dirty is recomputed against the new one.
		if(toBeDisposed != null)
		{
			toBeDisposed.dispose();
			computeDirtyDiff();
		}
	}

	void onEditorAttached(PropEditorPart editor)
	{
		// nothing at the moment
	}

	void onEditorDetached(PropEditorPart editor)
	{
		// nothing at the moment
	}

	void unregister()
	{
		synchronized(this)
		{
			// A second call returns here, so the close events fire once.
			if(!registered)
				return;
			registered = false;
		}
		fireClosed();
	}

	public boolean show(IWorkbenchPage page)
	{
		if(owner.isDisposed())
			return false;
		else if(showEditor(page) != null)
			return true;
		return false;
	}

	/**
	 * Tries, in order, an attached editor on the given page, any editor for the file on that page,
	 * and a newly opened editor; returns null when disposed, when there is no file, or when
	 * opening fails.
	 */
	public IEditorPart showEditor(IWorkbenchPage page)
	{
		if(owner.isDisposed())
			return null;
		PropEditorPart[] attachedEditors = owner.getAttachedEditors();
		for(PropEditorPart editor : attachedEditors)
		{
			IWorkbenchPage editorPage = editor.getSite().getPage();
			if(editorPage.equals(page))
			{
				page.activate(editor);
				return editor;
			}
		}
		IFile file = owner.getIFile();
		if(file != null)
		{
			IEditorPart existingEditor = ResourceUtil.findEditor(page, file);
			if(existingEditor != null)
			{
				page.activate(existingEditor);
				return existingEditor;
			}
			try
			{
				return IDE.openEditor(page, file, true, true);
			}
			catch(PartInitException e)
			{
				ILog.SEVERE(getClass(), "Failed to open the Editor for file '" + file.getFullPath() + "'", e);
				return null;
			}
		}
		return null;
	}

	@Override
	public String getName()
	{
		if(owner.isDisposed())
		{
			return "disposed!";
		}
		// Drops the leading slash of the full path, so "/proj/a.xml" becomes "proj/a.xml".
		return owner.getIFile().getFullPath().toString().substring(1);
	}

	@Override
	public String getToolTipText()
	{
		if(owner.isDisposed())
		{
			return null;
		}
		return owner.getDesigner().getCNDescription(0);
	}

	@Override
	public ImageDescriptor getImageDescriptor()
	{
		return owner.getDesigner().getFolder().itemImageDescriptor;
	}

	public boolean isSaving()
	{
		return saving;
	}

	public void doSave(IProgressMonitor monitor) throws CoreException
	{
		if(owner.isDisposed())
		{
			return;
		}
		// Extra editor data is saved first, and only for editors that report it dirty.
		for(PropEditorPart editor : owner.getAttachedEditors())
		{
			if(editor instanceof ISaveableEditor)
			{
				ISaveableEditor additionalEditor = (ISaveableEditor)editor;
				if(additionalEditor.isAdditionalDataDirty())
					additionalEditor.saveAdditionalData(monitor);
			}
		}

		PropCnr oldDataCnr = dataContainer;
		// A clean file is only warned about; the write still happens.
		if(!dirty)
		{
			ILog.WARNING(getClass(), "Save requested for file '" + owner.getIFile().getFullPath() + "', but the file is not dirty");
		}
		PropCnr dataCnr = owner.getDataContainer();
		assert dataCnr != null : "Data container is null";
		IFile file = owner.getIFile();
		assert file != null : "IFile is null";
		ILog.FINEST(getClass(), "Saving property " + owner.getReferencePropName() + " to file " + file.getFullPath());
		if(debug)
			System.err.println("\n****\n**** FilePropSaveable -> doSave " + owner.getReferencePropName() + " to file " + file.getFullPath() + "\n****\n");
		PropCnr saveData;
		try
		{
			// The written copy carries the owner's atom; after the write it is renamed back to
			// DATA_CONTAINER and becomes the new snapshot.
			saveData = dataCnr.clone();
			saveData.renameProp(owner.getPropAtom());
		}
		catch(CloneNotSupportedException | PropException e)
		{
			throw new CoreException(Activator.createErrorStatus("Error creating Property Container Data " + file.getFullPath() + ": " + e.getMessage(), e));
		}
		try
		{
			// isSaving reports true while the workspace write runs; finally resets it even when
			// the write throws.
			saving = true;
			if(file.exists())
			{
				// setContents for an existing file, create otherwise; FORCE makes the write go
				// ahead even if the workspace is out of sync with the disk.
				file.setContents(Activator.createInputStream(saveData), IResource.FORCE, monitor);
			}
			else
			{
				file.create(Activator.createInputStream(saveData), IResource.FORCE, monitor);
			}
			owner.getDesigner().setIResource(file);
		}
		catch(IOException | TransformerException | TransformerFactoryConfigurationError e)
		{
			throw new CoreException(Activator.createErrorStatus("Error creating XML document " + file.getFullPath() + ": " + e.getMessage(), e));
		}
		finally
		{
			saving = false;
		}
		// Reached only when the write succeeded, so a failed save keeps the old snapshot and dirty
		// flag.
		if(oldDataCnr != null)
		{
			oldDataCnr.dispose();
		}
		try
		{
			saveData.renameProp(Atom.DATA_CONTAINER);
		}
		catch(PropException e)
		{
			// can never be error
		}
		dataContainer = saveData;
		// Normally clean now, unless the data changed during the write or an editor still has
		// dirty extra data.
		Object diff = computeDirtyDiff();
		if(debug)
		{
			String info = diff == null ? "<none>" : diff instanceof GProp<?> ? ((GProp<?>)diff).getFullPropName() + ": " + diff : diff.toString();
			System.err.println("File " + file.getFullPath() + " after save, dirty = " + dirty + ", diff = " + info);
			logDirtyState();
		}
	}

	/**
	 * Runs only in debug mode, moves itself to the UI thread, and lists dirty models through
	 * Eclipse's SaveablesList.
	 */
	private void logDirtyState()
	{
		if(Activator.isStopped())
		{
			return;
		}
		if(debug)
		{
			Display d = Display.getDefault();
			if(d.getThread() != Thread.currentThread())
			{
				d.asyncExec(() -> FilePropSaveable.this.logDirtyState());
				return;
			}
			if(PlatformUI.isWorkbenchRunning())
			{
				System.err.println("\n>>SaveablesList\n");
				SaveablesList listener = (SaveablesList)lifecycleListener;
				if(listener == null)
				{
					System.err.println("No lifecycle listener");
					return;
				}
				System.err.println("Saveabled dirty:");
				try
				{
					for(Saveable saveable : listener.getOpenModels())
						if(saveable != null && saveable.isDirty())
							System.out.println(" 1 - " + saveable.getName());
					for(ISaveablesSource source : listener.getNonPartSources())
						if(source != null)
							for(Saveable saveable : source.getSaveables())
								if(saveable != null && saveable.isDirty())
									System.out.println(" 2 - " + saveable.getName());
				}
				catch(ArrayIndexOutOfBoundsException err)
				{
					System.err.println("Saveabled dirty failed listing in internal Eclipse code: " + err);
				}
			}
		}
	}

	private void refreshDirtyState()
	{
		if(owner.isDisposed())
		{
			return;
		}
		// Off the UI thread the method reposts itself asynchronously, because lifecycle events and
		// editor updates must run on the UI thread.
		Display d = Display.getDefault();
		if(d.getThread() != Thread.currentThread())
		{
			d.asyncExec(() -> refreshDirtyState());
			return;
		}
		if(PlatformUI.isWorkbenchRunning())
		{
			fireLifecycleEvent(SaveablesLifecycleEvent.DIRTY_CHANGED, false);
			PropEditorPart[] editorCache = owner.getAttachedEditors();
			for(PropEditorPart editor : editorCache)
			{
				if(editor.isDisposed())
					continue;
				editor.verifyDirtyStateChanged();
			}
			logDirtyState();
		}
	}

	/**
	 * Indicates if there are changes to save.
	 */
	@Override
	public boolean isDirty()
	{
		if(owner.isDisposed())
		{
			return false;
		}
		if(dirty)
		{
			return true;
		}
		PropEditorPart[] editorCache = owner.getAttachedEditors();
		for(PropEditorPart editor : editorCache)
		{
			if(editor instanceof ISaveableEditor)
			{
				ISaveableEditor additionalEditor = (ISaveableEditor)editor;
				if(additionalEditor.isAdditionalDataDirty())
					return true;
			}
		}
		return false;
	}

	private Object computeDirtyDiff()
	{
		boolean newDirty = false;
		Object o = null;

		PropCnr dataCnr = owner.getDataContainer();
		PropCnr oldDataCnr = dataContainer;

		// If the owner is disposed or either container is missing, newDirty stays false and the
		// file counts as clean.
		if(!owner.isDisposed() && dataCnr != null && oldDataCnr != null)
		{
			PropEditorPart[] editorCache = owner.getAttachedEditors();
			for(PropEditorPart editor : editorCache)
			{
				if(editor instanceof ISaveableEditor)
				{
					ISaveableEditor additionalEditor = (ISaveableEditor)editor;
					if(additionalEditor.isAdditionalDataDirty())
					{
						newDirty = true;
						o = "Editor for property (isAdditionalDataDirty)";
						break;
					}
				}
			}
			if(!newDirty)
			{
				// compare the current data with the last saved data
				o = dataCnr.equalsObj(oldDataCnr, 22);
				newDirty = o != null;
				if(debug && o != null)
				{
					System.err.println("Dirty: --> " + owner.getReferencePropName() + ": Object dirty = " + o.getClass().getName() + " --> DIFF = " + o);
					if(o instanceof GProp)
					{
						GProp<?> prop1 = (GProp<?>)o;
						GProp<?> prop2 = null;
						if(dataCnr.isChild(prop1))
						{
							Atom[] path1 = prop1.getAtomPath(dataCnr);
							if(path1 != null)
								prop2 = oldDataCnr.getProp(path1);
						}
						else
						{
							if(oldDataCnr.isChild(prop1))
							{
								Atom[] path1 = prop1.getAtomPath(oldDataCnr);
								if(path1 != null)
									prop2 = dataCnr.getProp(path1);
							}
						}
						if(prop2 != null)
						{
							System.err.println(" - prop1  = " + prop1.getClass().getName() + " -> " + prop1.getPropValue() + " -> " + prop1);
							System.err.println(" - prop2  = " + prop2.getClass().getName() + " -> " + prop2.getPropValue() + " -> " + prop2);
							System.err.println(" - equals = " + prop1.equalsObj(prop2, 22));
							if(prop1 instanceof MultiProp && prop2 instanceof MultiProp)
							{
								Object[] arr1 = (Object[])prop1.getPropValue();
								Object[] arr2 = (Object[])prop2.getPropValue();
								System.err.println(" - MultiProp:\n - 1 --> " + Arrays.toString(arr1) + "\n - 2 --> " + Arrays.toString(arr2) + "\n - Equals = " + Arrays.equals(arr1, arr2));
							}
						}
					}
				}
			}
		}
		synchronized(this)
		{
			// The compare-and-set under the lock makes listeners and editors hear about each
			// change only once, even with concurrent callers.
			if(newDirty == dirty)
			{
				return o;
			}
			dirty = newDirty;
		}
		// notify listeners and editors of the changed dirty state
		refreshDirtyState();
		return o;
	}

	public void onDirtyChanged()
	{
		computeDirtyDiff();
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj == this)
			return true;
		// Two saveables are equal when they share one owner, and hashCode uses the owner to match.
		if(obj instanceof FilePropSaveable)
		{
			FilePropSaveable saveable = (FilePropSaveable)obj;
			if(owner == saveable.owner)
				return true;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return owner.hashCode();
	}

	public <T> T getAdapter(Class<T> adapter)
	{
		if(debug)
			System.err.println("Saveable getAdapter " + adapter);
		return null;
	}

	// below methods are SaveablesSource

	@Override
	public Saveable[] getSaveables()
	{
		// A disposed owner contributes no saveables.
		return owner.isDisposed() ? EMPTY : saveables;
	}

	public Saveable[] getActiveSaveables()
	{
		return EMPTY;
	}

	// ***************************************************************************************************** Open / close handling

	private void fireLifecycleEvent(int eventType, boolean forced)
	{
		// Fetched lazily, so no workbench service is requested until the first event.
		if(lifecycleListener == null)
		{
			lifecycleListener = PlatformUI.getWorkbench().getService(ISaveablesLifecycleListener.class);
		}
		lifecycleListener.handleLifecycleEvent(new SaveablesLifecycleEvent(this, eventType, saveables, forced));
	}

	private void fireOpened()
	{
		// Called off the UI thread, the event is posted asynchronously and dropped if the display
		// or workbench has gone away.
		Display disp = Display.getDefault();
		if(disp.getThread() == Thread.currentThread())
		{
			fireLifecycleEvent(SaveablesLifecycleEvent.POST_OPEN, false);
		}
		else
		{
			disp.asyncExec(() -> {
				if(disp.isDisposed() || !PlatformUI.isWorkbenchRunning())
					return;
				fireLifecycleEvent(SaveablesLifecycleEvent.POST_OPEN, false);
			});
		}
	}

	private void fireClosed()
	{
		if(Activator.isStopped() || lifecycleListener == null)
		{
			return;
		}
		Display disp = Display.getDefault();
		if(disp.getThread() == Thread.currentThread())
		{
			// PRE_CLOSE goes out with the forced flag set before POST_CLOSE, on the UI thread or
			// posted to it.
			fireLifecycleEvent(SaveablesLifecycleEvent.PRE_CLOSE, true);
			fireLifecycleEvent(SaveablesLifecycleEvent.POST_CLOSE, false);
		}
		else
		{
			disp.asyncExec(() -> {
				if(disp.isDisposed() || !PlatformUI.isWorkbenchRunning())
					return;
				fireLifecycleEvent(SaveablesLifecycleEvent.PRE_CLOSE, true);
				fireLifecycleEvent(SaveablesLifecycleEvent.POST_CLOSE, false);
			});
		}
	}
}
