/*
 * Starts drags from navigator selections and fills in the drag data for four transfer types: the
 * selected designers' property containers, resources and files through the superclass, or
 * newline-joined reference names as text. dragStart decides whether a drag may begin and marks it
 * a copy when no module folder is found for the selected properties; it also passes the selection
 * to ClientSideEditor until dragFinished clears it. dragFinished then refreshes each project that
 * owns a dragged property.
 */
package com.zaltenex.navigator;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.dnd.PropertiesTransfer;
import com.zaltenex.panel.ClientSideEditor;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.prop.GProp;

import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.navigator.resources.ResourceDragAdapterAssistant;
import org.eclipse.ui.part.ResourceTransfer;

/**
 * Drag adapter assistant for properties and resources.
 *
 */
public class DragAdapterAssistant extends ResourceDragAdapterAssistant {

	/**
	 * One shared array is returned for every call; setDragData checks the requested type against
	 * each transfer in turn.
	 */
	private static final Transfer[] supportedTransfers = new Transfer[] { PropertiesTransfer.getInstance(), ResourceTransfer.getInstance(), FileTransfer.getInstance(), TextTransfer.getInstance() };

	@Override
	public Transfer[] getSupportedTransferTypes() {
		return supportedTransfers;
	}

	@Override
	public void dragStart(DragSourceEvent anEvent, IStructuredSelection aSelection) {
		// When no module folder is found for the selected designers, the drag becomes a copy.
		if (ModuleFolder.getModuleFolder(Activator.getSelectedProps(aSelection)) == null) {
			anEvent.detail = DND.DROP_COPY;
		}
		// Drag as much as possible. Another thing is what can be dropped.
		anEvent.doit = Activator.getSelectedGProps(aSelection).length > 0 || Activator.getSelectedResources(aSelection).length > 0;
		ClientSideEditor.setDragging(aSelection);
	}

	@Override
	public boolean setDragData(DragSourceEvent anEvent, IStructuredSelection aSelection) {
		if (PropertiesTransfer.getInstance().isSupportedType(anEvent.dataType)) {
			final ArrayList<DesignerProp> selectedDesigners = Activator.getSelectedProps(aSelection);
			if (ModuleFolder.getModuleFolder(selectedDesigners) == null) {
				anEvent.detail = DND.DROP_COPY;
			}
			// Each selected designer contributes its property container as a GProp, in selection
			// order; an empty list falls through to return false.
			final int count = selectedDesigners.size();
			if (count > 0) {
				final GProp<?>[] selectedProperties = new GProp<?>[count];
				for (int i = 0; i < count; i++) {
					selectedProperties[i] = (GProp<?>) selectedDesigners.get(i).getPropCnr();
				}
				anEvent.data = selectedProperties;
				anEvent.image = ApplicationUI.getInstance().imageIizi;
				return true;
			}
		} else if (ResourceTransfer.getInstance().isSupportedType(anEvent.dataType) || FileTransfer.getInstance().isSupportedType(anEvent.dataType))  {
			if (Activator.getSelectedResources(aSelection).length > 0)
				return super.setDragData(anEvent, aSelection);
		} else if (TextTransfer.getInstance().isSupportedType(anEvent.dataType)) {
			final GProp<?>[] selectedGProps = Activator.getSelectedGProps(aSelection);
			if (selectedGProps.length > 0) {
				// References are joined with newlines, so properties with reference names a and b
				// give a, a newline, then b; a property whose getReferencePropName throws is
				// skipped, and if none succeed no data is set.
				String allReferences = "";
				for (GProp<?> prop : selectedGProps) {
					try {
						final String referenceName = prop.getReferencePropName();
						if (!allReferences.isEmpty()) allReferences += "\n";
						allReferences += referenceName;
					} catch (Throwable e) {
					}
				}
				if (!allReferences.isEmpty()) {
					anEvent.detail = DND.DROP_COPY;
					anEvent.data = allReferences;
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void dragFinished(DragSourceEvent anEvent, IStructuredSelection aSelection) {
		ClientSideEditor.setDragging(null);

		// After the drag refresh the projects of the dragged properties.
		final ArrayList<DesignerProp> dragged = Activator.getSelectedProps(aSelection);
		// A set, so each project is refreshed once even when several dragged properties share it.
		final HashSet<IProject> projects = new HashSet<>();
		for (DesignerProp designerProp : dragged) {
			final ModuleModel m = designerProp.getModel();
			if (m != null)
				projects.add(m.getProject());
		}
		for (IResource project : projects) {
			try {
				// Refreshes to infinite depth without a progress monitor; a CoreException for one
				// project is ignored and the other projects are still refreshed.
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
			} catch (CoreException e) {
			}
		}
	}
}
