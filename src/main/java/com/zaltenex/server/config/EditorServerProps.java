/*
 * Root of the editable server configuration; it owns an UndoContext besides its
 * ServerConfigDesignerProp. New trees come from createServerProps, which builds the root for a
 * PropMgr and calls resetChangedTree before returning it.
 */
package com.zaltenex.server.config;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.prop.ServerProps;
import com.galvedor.server.prop.ServerSettings;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;

public class EditorServerProps extends ServerProps
	implements 
		IPropDesigner,
		IPropUndoContext {
	
	private UndoContext undoContext;
	private ServerConfigDesignerProp designer;

	{
		// The initializer runs for both constructors, so each instance starts with its own undo
		// context and designer.
		undoContext = new UndoContext();
		designer = new ServerConfigDesignerProp(this);
	}

	public static EditorServerProps createServerProps(PropMgr mgr)  {
		var editServerProps = new EditorServerProps(Atom.SERVER, mgr);
		editServerProps.resetChangedTree();
		return editServerProps;
	}

	public EditorServerProps() {
	}

	private EditorServerProps(Atom typeAtom, PropMgr storageSpec)  {
		super(typeAtom, storageSpec);
	}

	protected ServerSettings createServerSettings() {
		// Settings created here are EditorServerSettings, the type that EditorMailProps and
		// EditorServerAppConfig search for among their parents.
		return new EditorServerSettings(Atom.SETTINGS);
	}

	@Override
	public ServerConfigDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public IUndoContext getUndoContext() {
		return undoContext;
	}


	@Override
	public EditorServerProps clone() {
		EditorServerProps edServerProps = (EditorServerProps)super.clone();
		// The copy gets a fresh undo context and designer, so neither is shared with the source.
		edServerProps.undoContext = new UndoContext();
		edServerProps.designer = new ServerConfigDesignerProp(edServerProps);
		return edServerProps;
	}

}
