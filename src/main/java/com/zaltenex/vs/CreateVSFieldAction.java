/*
 * Action that creates one VirtualSpace field per connection supplied by an ICreateVSField and then
 * asks that creator to connect them. run gives each connection a free name, shows a confirmation
 * dialog unless a preference turns it off, and adds the fields and connections inside one undo
 * transaction. That transaction is committed only when every step succeeds and rolled back
 * otherwise. update sets the label, image and enabled state from the number of selected items.
 */
package com.zaltenex.vs;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.UndoTransaction;
import com.zaltenex.jface.PartAction;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.HashSet;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class CreateVSFieldAction
	extends PartAction {

	private final IPropUndoRedo undoRedo;

	private final IPreferenceStore preferences;

	private final String preferenceKey;

	private final ICreateVSField vsFieldCreator;
	
	private final String namePrefix;

	private final Image image;

	public CreateVSFieldAction(IPreferenceStore preferences, String preferenceKey, String namePrefix, Image image, ICreateVSField vsFieldCreator, IPropUndoRedo undoRedo) {
		super(undoRedo, "Create VirtualSpace Field", "Creates a connected VirtualSpace Field", 
				ImageRegistry.getInstance().get("new_vs_field.gif"));
		this.preferences = preferences;
		this.preferenceKey = preferenceKey;
		this.namePrefix = namePrefix;
		this.image = image;
		this.vsFieldCreator = vsFieldCreator;
		this.undoRedo = undoRedo;
	}

	/**
	 * A count of 0 disables the action, 1 gives the singular label and image, and any higher count
	 * gives the plural ones.
	 */
	public void update(int count) {
		if (count <= 1) {
			setText("Create VirtualSpace Field");
			setToolTipText("Creates a connected VirtualSpace Field");
			setImageDescriptor(ImageRegistry.getInstance().get("new_vs_field.gif"));
		} else {
			setText("Create VirtualSpace Fields");
			setToolTipText("Creates connected VirtualSpace Fields");
			setImageDescriptor(ImageRegistry.getInstance().get("new_vs_fields.gif"));
		}
		setEnabled(count > 0);
	}

	@Override
	public void run() {
		Shell shell = (Shell) undoRedo.getShell();
		VirtualSpace vs = vsFieldCreator.getVirtualSpace();
		VSConnection[] connections = vsFieldCreator.getConnections();
		int count = connections.length;
		if (vs == null || count <= 0) {
			return;
		}

		// Walks the connections from last to first and gives each a name not used in the space or
		// earlier in this batch. For example, two connections based on "amount", in a space that
		// already has "amount", get "amount2" for the last one and "amount3" for the first.
		int index = count;
		HashSet<String> usedNames = new HashSet<>();
		while (--index >= 0) {
			String baseName = connections[index].suggestedName;
			if (baseName == null)
				baseName = connections[index].property.getPropName();
			String name = baseName;
			for (int i = 2; usedNames.contains(name) || vs.containsProp(name); i++)
				name = baseName + i;
			connections[index].setName(name);
			usedNames.add(name);
		}

		// The dialog is shown unless the preference is true; when it returns false, run stops
		// before anything is added.
		if (preferences.getBoolean(preferenceKey) == false) {
			if (new CreateVSFieldDialog(shell, preferences, preferenceKey, vs, connections, namePrefix, image).showDialog() == false) {
				return;
			}
		}

		// Fields are added one by one inside the transaction, and the first non-null error stops
		// the loop. Connections are created only after every field exists, and any error or
		// PropException rolls back all fields added so far.
		String error = null;
		UndoTransaction undo = new UndoTransaction(count == 1 ? 
				  "Create VirtualSpace Field and its connection"
				: "Create VirtualSpace Fields and its connections",
					(IUndoContext) undoRedo.getUndoContext());
		try {
			for (VSConnection vsc : connections) {
				final String name = vsc.getName();

				if ((error = PropHelper.doAdd("Create VirtualSpace Field", vs, (GProp<?>) new VSField(Atom.get(name)), undoRedo, false)) != null) {
					break;
				}
			}

			if (error == null) {
				vsFieldCreator.createConnections(shell, connections, undoRedo);
				
				undo.commit();
			} else {
				undo.rollback(shell, true);
				Activator.openError(shell, "VS Field Creation", "VS Field creation failed: " + error + '.');
			}
		} catch (PropException e) {
			undo.rollback(shell, true);
			Activator.openError(shell, "VS Field Creation", "VS Field creation failed.", e);
		}
	}
}
