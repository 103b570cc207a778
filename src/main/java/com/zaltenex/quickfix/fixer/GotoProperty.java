package com.zaltenex.quickfix.fixer;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropMarker;
import com.zaltenex.quickfix.IQuickFix;
import com.zaltenex.quickfix.QuickFixAdapter;
import com.galvedor.ILog;
import com.galvedor.prop.GProp;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;

/**
 * The Goto Property quick fixer.
 * 
 */
public abstract class GotoProperty extends QuickFixAdapter implements IQuickFix {

	/**
	 * Set only by the property constructor; it stays null when the no-arg marker constructor is
	 * used.
	 */
	private String referenceName;

	protected GProp<?> property;

	// Editor name of the reference.
	protected String editorName;

	// Location of the reference.
	protected String location;

	// True if the reference is a module root.
	protected boolean isRoot;

	// True if the reference is a folder.
	protected boolean isFolder;

	// Constructor for marker.
	public GotoProperty() {
	}

	/**
	 * Constructor with property element required.
	 * 
	 * @param prop
	 */
	protected GotoProperty(GProp<?> prop) {
		referenceName = prop.getReferencePropName();
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.quickfix.IQuickFix#getAttributes()
	 */
	@Override
	public Map<String, Object> getAttributes() {
		// Add the property reference name.
		Map<String, Object> attribs = new HashMap<String, Object>();
		// Same attribute key as DeleteProperty, so either fixer can read the reference from a
		// marker.
		attribs.put("com.zaltenex.propref", referenceName);
		return attribs;
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.quickfix.IQuickFix#run(org.eclipse.core.resources.IMarker)
	 */
	@Override
	public void run(IMarker marker) {
		// .. Get the property reference from the marker.
		GProp<?> prop = PropMarker.getProperty(marker);
		// The referenced property may no longer exist when the fix runs, so this is checked first.
		if (prop == null) {
			Activator.messageBox("Property Reference", "Cannot find the Property Reference '" + referenceName + "'.", SWT.ICON_ERROR | SWT.OK);
			return;
		}
		// .. Check if the reference could be a folder or a root.
		if (isRoot || isFolder) {
			// Roots and folders have no editor, so they are shown by selecting them in the IIZI
			// Explorer view.
			try {
				// Open up the IIZI Explorer. Careful! This is during a run() method.
				CommonNavigator explorer = (CommonNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.showView("com.zaltenex.navigator", null, IWorkbenchPage.VIEW_ACTIVATE);
				// .. Select the object in the tree viewer.
				PropHelper.selectPropsAndFocusTreeViewer(new GProp<?>[] { property }, explorer.getCommonViewer());
			} catch (Exception e) {
				// Log and report the failure.
				ILog.SEVERE(getClass(), "Failed to open IIZI Explorer", e);
				// Any failure, including a failed cast of the view, is logged and also shown to
				// the user.
				Activator.openError("Open IIZI Explorer", "Failed to open IIZI Explorer", e);
			}
			return;

		}

		// .. Get the property file resource.
		FilePropCnr cnr = FilePropCnr.fromProperty(prop);
		// Without a file container there is no file to open in an editor.
		if (cnr == null) {
			Activator.messageBox("Property Reference", "Cannot find the Editor for the Property Reference '" + referenceName + "'.", SWT.ICON_ERROR | SWT.OK);
			return;
		}
		// Open the editor.
		IEditorPart part = PropHelper.doOpen((IFile) cnr.getDesigner().getIResource());

		// Cancelled or not found...
		if (part == null)
			return;

		// Wrong type of editor? Should not be possible though.
		if (!(part instanceof PropEditorPart)) {
			// Only a PropEditorPart can open a single property, so other editor types stop here.
			Activator.messageBox("Open Editor", "The Editor for the Property Reference '" + referenceName + "' is not of correct type, cannot open the Reference.", SWT.ICON_WARNING | SWT.OK);
			return;
		}
		// Open the property with the chosen editor.
		String childName = marker.getAttribute("com.zaltenex.childName", "");
		((PropEditorPart) part).doOpen(prop, -1, childName.isEmpty() ? null : childName);
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.quickfix.QuickFixAdapter#setMarker(org.eclipse.core.resources.IMarker)
	 */
	@Override
	public void setMarker(IMarker marker) {
		super.setMarker(marker);
		// Decides the run path and the label: root first, then folder, then an editor inside a
		// module folder.
		property = PropMarker.getProperty(marker);
		// .. If we do not have any property -or root?
		if (property != null) {
			if (property.isPropRoot()) {
				// A root is never also flagged as a folder, because this branch is checked first.
				isRoot = true;
				location = "Module Root";
			} else if (property instanceof IPropDesigner) {
				// .. So check the designer of the property, the one it sits in.
				ModuleFolder folder = ((IPropDesigner) property).getDesigner().getFolder();
				// Without a module folder, location and editorName stay null and the generic label
				// is used.
				if (folder != null) {
					location = folder.title;
					if (property.isPropFolder())
						isFolder = true;
					else
						editorName = folder.itemTitle;
				}
			}
		}
	}
}
