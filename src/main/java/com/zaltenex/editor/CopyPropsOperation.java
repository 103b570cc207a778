/*
 * Adds clones of a fixed set of properties to a container found by path from the target's root, as
 * an undoable operation, optionally at a given index. The target is looked up again for every
 * check and every run, so each step returns false or an error status when the path no longer leads
 * to a writable container. Execute may rename clashing clones and writes the final names back into
 * the atoms array. Undo removes by those names, and redo adds clones again under them without
 * renaming.
 */
package com.zaltenex.editor;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.StructuredViewer;

class CopyPropsOperation extends AbstractOperation
{
	/**
	 * The root and path are kept instead of the container itself, so each later step finds the
	 * target afresh.
	 */
	private final PropCnr rootContainer;
	private final String propPath;
	private final int insertIndex;
	private final IPropUndoRedo undoRedo;
	private final StructuredViewer viewer;
	private final GProp<?>[] props;
	// The names of the properties after they are added
	private final Atom[] atoms;
	private final boolean renameOnConflict;

	CopyPropsOperation( String label, PropCnr targetProp,
			int insertIndex, GProp<?>[] props, boolean renameOnConflict, IPropUndoRedo undoRedo )
	{
		super(label);
		this.insertIndex = insertIndex;
		rootContainer = targetProp.getRootParent();
		this.propPath = targetProp.getFullPropName();
		this.renameOnConflict = renameOnConflict;
		this.props = props;
		this.undoRedo = undoRedo;
		// The result may be null, and addProps then skips selecting the new props.
		viewer = PropHelper.viewerContainingAllProperties( undoRedo.getTargetViewer(), targetProp, null );

		// Walks the array from the last index down to 0, copying each prop's current name; an
		// empty props array leaves atoms empty.
		int i = props.length;
		atoms = new Atom[ i ];
		for ( ; --i >= 0; )
		{
			atoms[i] = props[i].getPropAtom();
		}
	}

	@Override
	public boolean canExecute()
	{
		// Uses the rename flag given at construction, so with renaming on, name clashes do not
		// block execution.
		if ( null == validateExecute( renameOnConflict ) )
			return true;
		return false;
	}

	@Override
	public boolean canRedo()
	{
		// Redo never renames: the names fixed at first execute are in atoms, and any of them
		// already present in the target blocks redo.
		if ( null == validateExecute( false ) )
			return true;
		return false;
	}

	private String validateExecute( boolean allowRename )
	{
		Object o = rootContainer.getPropFromPath( propPath );
		if ( null != o && o instanceof PropCnr )
		{
			PropCnr targetProp = (PropCnr)o;
			if ( targetProp.isPropReadOnly() )
				return "Target is read-only";

			if ( allowRename )
				return null;
			// The first final name already present in the target yields the message.
			for ( Atom name : atoms )
			{
				if ( null != targetProp.getProp( name ) )
					return "Target property " + name + " exists";
			}
			return null;
		}

		// Reached when the path leads to nothing or to an object that is not a container.
		return "Source property not found";
	}

	@Override
	public IStatus execute( IProgressMonitor monitor, IAdaptable info )
	throws ExecutionException
	{
		return addProps( renameOnConflict );
	}

	@Override
	public IStatus redo( IProgressMonitor monitor, IAdaptable info )
	throws ExecutionException {
		return addProps( false );
	}

	private IStatus addProps( boolean allowRename )
	{
		Object o = rootContainer.getPropFromPath( propPath );
		if ( null == o )
			return new Status( IStatus.ERROR, "com.zaltenex", "Target property for " + getLabel() + " Operation is not found" );
		if ( o instanceof PropCnr )
		{
			PropCnr targetProp = (PropCnr)o;
			if ( targetProp.isPropReadOnly() )
				return new Status( IStatus.ERROR, "com.zaltenex", "Target property for " + getLabel() + " Operation is Read-Only" );
			// A local copy, so the stored index stays unchanged for redo.
			int insertIndex = this.insertIndex;
			GProp<?>[] newProps = new GProp<?>[props.length];
			for ( int i = 0, n = newProps.length; i < n; ++i )
			{
				GProp<?> prop, newProp;
				Atom name = atoms[i];
				try
				{
					prop = props[i];
					// Each run adds new clones made from the props array, not the array entries
					// themselves.
					o = newProp = prop.clone();
					// On a clash with renaming allowed, createCopyOfAtom supplies the new name,
					// which is saved into atoms so that undo and redo use it. Without renaming,
					// the run stops with an error status.
					if ( null != targetProp.getProp( name ) )
					{
						if ( allowRename )
							atoms[i] = name = targetProp.createCopyOfAtom( name );
						else
							return new Status( IStatus.ERROR, "com.zaltenex",
									"Target property for " + getLabel() + " Operation already" +
									" container the property name '" + name.getAtomName() + '\'' );
					}
					newProp.renameProp( name );
					// A negative index always appends. Otherwise the index grows after each add to
					// keep the copies in order: with index 2, three existing props and two copies,
					// the first goes in at 2 and the second at 3. With index 5 and three props,
					// both are appended.
					if ( insertIndex < 0 )
						targetProp.addProp( newProp );
					else
					{
						if ( insertIndex >= targetProp.getPropCount() )
							targetProp.addProp( newProp );
						else
						{
							targetProp.insertProp( newProp, insertIndex );
						}
						++insertIndex;
					}
					newProps[i] = newProp;
				}
				catch ( CloneNotSupportedException e )
				{
					return new Status( IStatus.ERROR, "com.zaltenex", "Failed adding property " + o + " in target " + targetProp, e );
				}
				catch ( PropException e )
				{
					return new Status( IStatus.ERROR, "com.zaltenex", "Failed adding property " + o + " in target " + targetProp, e );
				}
			}
			// Reached only after every prop in the array has been added.
			undoRedo.updateStates();
			if ( null != viewer )
				PropHelper.selectPropsAndFocusTreeViewer( newProps, viewer );
			return Status.OK_STATUS;
		}
		else
			return new Status( IStatus.ERROR, "com.zaltenex", "Target property for " + getLabel() + " Operation is not a Property Container" );
	}

	@Override
	public boolean canUndo()
	{
		if ( null == validateUndo() )
			return true;
		return false;
	}

	private String validateUndo()
	{
		Object o = rootContainer.getPropFromPath( propPath );
		if ( null != o && o instanceof PropCnr )
		{
			PropCnr targetProp = (PropCnr)o;
			if ( targetProp.isPropReadOnly() )
				return "Target is read-only";

			// Looks props up by atoms, the same names that undo removes, which may hold
			// renamed values.
			for ( Atom name : atoms )
			{
				if ( null == targetProp.getProp( name ) )
					return "Target property " + name + " not found";
			}
			return null;
		}

		return "Property " + propPath + " not found in target";
	}

	@Override
	public IStatus undo( IProgressMonitor monitor, IAdaptable info )
	throws ExecutionException
	{
		Object o = rootContainer.getPropFromPath( propPath );
		if ( null == o )
			return new Status( IStatus.ERROR, "com.zaltenex", "Target property for Undo " + getLabel() + " Operation is not found" );
		if ( o instanceof PropCnr )
		{
			PropCnr targetProp = (PropCnr)o;
			if ( targetProp.isPropReadOnly() )
				return new Status( IStatus.ERROR, "com.zaltenex", "Target property for Undo " + getLabel() + " Operation is Read-Only" );
			// Removes by the final names in atoms order; a missing name or a PropException stops
			// the loop with an error status.
			for ( Atom name : atoms )
			{
				try
				{
					if ( ! targetProp.removeProp( name ) )
						return new Status( IStatus.ERROR, "com.zaltenex",
								"Property " + name + " not found in target " + targetProp );
				}
				catch ( PropException e )
				{
					return new Status( IStatus.ERROR, "com.zaltenex",
							"Failed removing property " + name + " in target " + targetProp, e );
				}
			}
			undoRedo.updateStates();
			return Status.OK_STATUS;
		}
		else
			return new Status( IStatus.ERROR, "com.zaltenex", "Target property for Undo " + getLabel() + " Operation is not a Property Container" );
	}
}
