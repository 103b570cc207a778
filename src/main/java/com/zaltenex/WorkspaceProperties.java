/*
 * Keeps one system-level property container for workspace-wide editor state, stored in a file in
 * the plug-in state location. load replaces the empty default container with the file contents,
 * but only when the file holds an EditorPropCnr with the SYSTEM atom, and then starts a flush that
 * reschedules itself every two minutes. flush writes the serialized container to a temporary file
 * and moves it over the state file, so a failed write leaves the previous file in place. Callers
 * get per-name sub-containers, which are created on demand. Dialogs use them to restore their size
 * when opened and to save position and size when disposed.
 */
package com.zaltenex;

import com.zaltenex.swt.InvokeSWTLater;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class WorkspaceProperties
{
	public static final String FILENAME = ".iiziWorkSpace";
	
	/**
	 * Starts as an empty container so lookups work before load, and also when loading fails; load
	 * may replace it.
	 */
	private static EditorPropCnr properties = new EditorPropCnr(Atom.SYSTEM);
	
	private static final WorkspaceProperties INSTANCE = new WorkspaceProperties();
	
	public static WorkspaceProperties getInstance()
	{
		return INSTANCE;
	}
	
	private static File getStateFile()
	{
		// May return null. In that case load reads nothing and flush returns false.
		return Activator.getStateLocationFile(FILENAME);
	}
	
	static void load()
	{
		File file = getStateFile();
		
		if (file != null)
			try
			{
				if (file.exists())
				{
					PropCnr propertiesTemp = Activator.loadPropertiesFile(file);
					// A file holding another container type or atom is ignored, and the empty
					// default is kept.
					if (propertiesTemp instanceof EditorPropCnr
						&& Atom.SYSTEM.equals(propertiesTemp.getPropAtom()))
						properties = (EditorPropCnr)propertiesTemp;
				}
			}
			catch(Exception e)
			{
				// With WEB_COMPRESS set only the message is logged; otherwise the full exception
				// is logged.
				if (SystemConfig.WEB_COMPRESS)
					ILog.SEVERE(WorkspaceProperties.class, "Error loading workspace properties from " + file.getPath() + ": " + e.getMessage());
				else
					ILog.SEVERE(WorkspaceProperties.class, "Error loading workspace properties from " + file.getPath(), e);
			}
		
		// 120_000 ms gives two minutes between flushes.
		final InvokeSWTLater autoflush = new InvokeSWTLater(120_000);
		
		autoflush.setCallback(() ->
		{
			// Keep flushing periodically while flushing succeeds or the plug-in is active
			if (flush() || Activator.getInstance() != null)
				autoflush.trigger();
		});
		autoflush.trigger();
	}
	
	static void flushNow()
	{
		flush();
	}
	
	/**
	 * Flush properties immediate to "saved" state
	 * 
	 * @return <code>true</code> if properties where written to disk
	 */
	public static synchronized boolean flush()
	{
		File fileStateTemp = getStateFile();
		
		if (fileStateTemp == null)
			return false;
		
		File flushTemp;
		
		try
		{
			// The temporary file goes into the default temporary directory, with a name ending in
			// FILENAME.
			flushTemp = File.createTempFile("flush", FILENAME);
		}
		catch(IOException e)
		{
			ILog.SEVERE(WorkspaceProperties.class, "Error saving workspace properties to temporary file: " + e.getMessage());
			
			return false;
		}
		
		try(FileOutputStream out = new FileOutputStream(flushTemp))
		{
			out.write(Activator.createInputData(properties));
		}
		catch(Exception e)
		{
			// The partial temporary file is deleted, and the existing state file is left
			// untouched.
			flushTemp.delete();
			
			if (SystemConfig.WEB_COMPRESS)
				ILog.SEVERE(WorkspaceProperties.class, "Error saving workspace properties to temporary file: " + e.getMessage());
			else
				ILog.SEVERE(WorkspaceProperties.class, "Error saving workspace properties to temporary file", e);
			return false;
		}
		
		try
		{
			// REPLACE_EXISTING lets every flush after the first overwrite the state file written
			// by the previous one.
			Files.move(flushTemp.toPath(), fileStateTemp.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch(IOException | InvalidPathException e)
		{
			flushTemp.delete();
			
			ILog.SEVERE(WorkspaceProperties.class, "Error saving workspace properties to " + fileStateTemp.getPath(), e);
			
			return false;
		}
		return true;
	}
	
	public static PropCnr getPropertyContainer(Class<?> clazz)
	{
		return getContainer(clazz.getName());
	}
	
	private static PropCnr getContainer(String container)
	{
		// Sub-containers are keyed by the given name; for the Class overloads this is the fully
		// qualified class name.
		GProp prop = properties.getProp(container);
		
		if (prop == null)
		{
			// A missing entry is created and added so that later changes are flushed with the
			// rest. If adding fails, the detached container is still returned.
			PropCnr cnr = new PropCnr(Atom.get(container));
			
			ILog.FINEST(WorkspaceProperties.class,"Created property container " + container);
			
			try
			{
				properties.addProp(cnr);
			}
			catch(PropException e)
			{
				ILog.SEVERE(WorkspaceProperties.class,"Failed adding property " + container,e);
			}
			
			return cnr;
		}
		
		if (prop instanceof PropCnr)
			return (PropCnr)prop; 
		
		ILog.SEVERE(WorkspaceProperties.class,"Property " + container + " is not instanceOf PropCnr: " + prop.getClass().getName());
		
		// A conflicting entry of another type stays in place. A detached container is returned, so
		// changes made to it are not saved.
		return new PropCnr(Atom.get(container));
	}
	
	public static void registerDialogBounds(Class<?> clazz, Shell shell)
	{
		registerDialogBounds(clazz.getName(), shell);
	}
	
	public static void registerDialogBounds(String container, Shell shell)
	{
		// Restoring first and saving on dispose means the bounds from the last close are applied
		// on the next open.
		restoreDialogBounds(container, shell);
		
		shell.addListener(SWT.Dispose,new Listener()
		{
			public void handleEvent(@SuppressWarnings("unused") Event event)
			{
				saveDialogBounds(container, shell);
			}
		});
	}
	
	public static void restoreDialogBounds(Class<?> clazz, Shell shell)
	{
		restoreDialogBounds(clazz.getName(), shell);
	}
	
	public static void restoreDialogBounds(String container, Shell shell)
	{
		PropCnr cnr = getContainer(container);
		
		// Only resizable shells get their saved size. Integer.MIN_VALUE marks that no cx is
		// stored, and cy is read only when cx exists.
		if ((shell.getStyle() & SWT.RESIZE) != 0)
		{
			int cx = cnr.getInt("cx",Integer.MIN_VALUE);
			
			if (cx != Integer.MIN_VALUE)
				shell.setSize(cx, cnr.getInt("cy"));
		}
		
		// The shell is always centred after sizing; the saved x and y are not used for placement
		// here.
		Activator.centerDialog(shell);
	}
	
	public static void saveDialogBounds(Class<?> clazz, Shell shell)
	{
		saveDialogBounds(clazz.getName(), shell);
	}

	public static void saveDialogBounds(String container, Shell shell)
	{
		PropCnr cnr = getContainer(container);
		
		Rectangle bounds = shell.getBounds();
		
		cnr.setInt(Atom.get("x"),bounds.x);
		cnr.setInt(Atom.get("y"),bounds.y);
		
		// For a shell without SWT.RESIZE, any stored size is removed instead, and a failure to
		// remove it is ignored.
		if ((shell.getStyle() & SWT.RESIZE) != 0)
		{
			cnr.setInt(Atom.get("cx"),bounds.width);
			cnr.setInt(Atom.get("cy"),bounds.height);
		}
		else
		{
			try
			{
				cnr.removeProp("cx");
				cnr.removeProp("cy");
			}
			catch (PropException e)
			{	
			}
		}
	}
	
	private WorkspaceProperties()
	{}
}
