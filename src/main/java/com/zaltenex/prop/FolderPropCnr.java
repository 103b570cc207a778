/*
 * Represents a workspace folder as a property container whose designer holds the folder resource,
 * so the folder, its URI, module flags and error notices are all reached through that designer.
 * Incoming events lead to one or both of two responses: an immediate error-changed notice to the
 * designer, or a queued re-verification of the folder settings once the module model has finished
 * loading. Sub-folders and panel files can be walked recursively to queue verification after
 * folder settings change. Equality, hashing and debug text are keyed to the folder resource.
 */
package com.zaltenex.prop;

import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.panel.PanelEditor;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.ModuleModel;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.FolderURIPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.ui.UIPanelBase;

import java.io.File;
import java.net.URI;
import java.util.Objects;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

public class FolderPropCnr extends FolderURIPropCnr implements IPropDesigner, ISynchronizeEclipseMarkers {

	/**
	 * Each instance gets its own designer bound to it, and clone replaces it so a copy never
	 * shares the original's designer object.
	 */
	private ResourceDesignerProp designer = new ResourceDesignerProp(this);

	public FolderPropCnr() {
		super();
	}

	public FolderPropCnr(Atom container, IFolder folder) {
		this(container, folder, true);
	}

	public FolderPropCnr(Atom pcont, IFolder pIFolder, boolean pCanTransfer) {
		// The superclass gets no URI here. The folder goes to the designer instead, and getURI
		// derives the location from it. Field initializers have already run, so designer is
		// non-null at this point.
		super(pcont, null);
		designer.setIResourceInternal(pIFolder, pCanTransfer);
	}

	@Override
	public ResourceDesignerProp getDesigner() {
		return designer;
	}

	public IFolder getIFolder() {
		// Null when the designer holds no resource or holds a resource that is not a folder.
		IResource r = designer.getIResource();
		if (r instanceof IFolder iFolder)
			return iFolder;
		return null;
	}

	public URI getURI() {
		IResource r = this.getDesigner().getIResource();
		// Null when no resource is set or the resource has no local file system location, since
		// IResource.getLocation can return null.
		if (r == null) return null;
		IPath ip = r.getLocation();
		if (ip == null) return null;
		File f = ip.toFile();
		return f.toURI();
	}

	@Override
	public FolderPropCnr clone() throws CloneNotSupportedException {
		FolderPropCnr clone = (FolderPropCnr) super.clone();
		// super.clone copies the field reference, so without this line the clone and the original
		// would share one designer bound to the original.
		clone.designer = new ResourceDesignerProp(clone);
		return clone;
	}

	@Override
	public final boolean isPropFolder() {
		return true;
	}

	@Override
	public final boolean isPropFile() {
		return false;
	}

	/**
	 * Returns true if this folder contains no file or folder properties.
	 * Other properties, such as settings, are ignored.
	 */
	public boolean isFolderEmpty() {
		for(GProp p : this.getProps()) {
			if(p.isPropFile() || p.isPropFolder()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public EditorFolderSettingsProp getSettings() {
		return (EditorFolderSettingsProp) super.getSettings();
	}

	public boolean isAssetsFolder() {
		// False when the designer finds no module folder for this resource.
		ModuleFolder module = designer.getFolder();
		if ((module != null) && (module.isAssets)) {
			return true;
		}
		return false;		
	}

	public void queuePanelsVerification() {
		// Recurses into sub-folders. Among files, only those whose data container is a UIPanelBase
		// are queued for verification, and each of their attached PanelEditors is told that the
		// folder settings changed; other files and editors are left alone.
		for (GProp p : this.getProps())
           if (p instanceof FolderPropCnr f) {
        	   f.queuePanelsVerification();
           } else if (p instanceof FilePropCnr f) {
           	  PropCnr propCnr = f.getDataContainer(); 
              if (propCnr instanceof UIPanelBase) {
                 PropHelper.queueVerify(propCnr);
                 for (PropEditorPart editParts : f.getAttachedEditors()) {
                    if (editParts instanceof PanelEditor panelEditor)
                    	panelEditor.onFolderSettingsChanged();
                 }
              }
           }
	}

	@Override
	public void onEventSelf(GEvent pEvent) {
		// A disposed container skips all error handling but still forwards the event to the
		// superclass below.
		if (!isDisposed()) {
		    boolean sendError = false, setTestMode = false;
		    EditorFolderSettingsProp propertyToTestForError = null;
		    switch (pEvent.getEventID()) {
		    	// Only attribute 6 gets a response here. The error notice is sent unconditionally,
		    	// and verification is queued only if the event target is the settings property or
		    	// lies beneath it.
		    	case 0:
		    		if (((PropAttrEvent) pEvent).getAttribute() == 6) {
			    		sendError = true;
			    		propertyToTestForError = this.getSettings();
			    		if (propertyToTestForError != null) {
			    			GProp p = ((PropAttrEvent) pEvent).getEventTarget();
			    			setTestMode = (p == propertyToTestForError) || p.isPropChildOf(propertyToTestForError);
			    		}
		    		}
		    		break;
		    	case 2:
		    	case 3: {
					GProp p = ((PropCnrEvent) pEvent).getProperty();
					// The error notice follows the event property's own tree error state, and
					// verification is queued when that property is the settings property or sits
					// under it.
					sendError = p.hasPropTreeError(true);
					propertyToTestForError = getSettings();
					setTestMode = (propertyToTestForError != null) && 
								  ((p == propertyToTestForError) || p.isPropChildOf(propertyToTestForError));
					break;
		    	}
				case 4:
				case 6:
				case 7:
					// Only the event source's tree error state matters here, and no verification
					// is queued.
					sendError = pEvent.getSource().hasPropTreeError(true);
					break;
		    	case 11:
		    		// Uses the tree error state of this whole folder.
		    		sendError = hasPropTreeError(true);
		    		break;
		    	default:
		    		// Other IDs act only for verify events, and only when folder settings exist.
		    		if (pEvent.isVerifyEvent()) {
		    			propertyToTestForError = this.getSettings();
		    			if (propertyToTestForError != null) {
		    				GProp p = pEvent.getSource();
		    				sendError = p.hasPropTreeError(true);
		    				setTestMode = (p == propertyToTestForError) || p.isPropChildOf(propertyToTestForError);
		    			}
		    		}
		    		break;
			}

			// Verification waits until the model has finished loading, so a settings change during
			// loading queues no check, though sendError may still notify below. The callback
			// repeats the error notice when the queued check completes.
			if (setTestMode && (propertyToTestForError != null)) {
				ModuleModel model = designer.getModel();
				if ((model != null) && model.hasCompletedLoading()) {
					PropHelper.queueVerify(propertyToTestForError, model.getKStringInfoProvider(), () -> designer.onPropErrorChanged());
				}
			}

		    if (sendError) {
				designer.onPropErrorChanged();
			}
		}
		super.onEventSelf(pEvent);
	}

	@Override
	public boolean verify(PropVerification pVerification) {
		// A failed superclass verification returns false before the designer is notified.
		if (!super.verify(pVerification)) return false;

		IFolder iFolder = getIFolder();
		// The designer is notified only when both settings and a folder exist; once the superclass
		// has passed, the result is true either way.
		if ((getSettings() != null) && (iFolder != null)) {
		    designer.onPropErrorChanged();
		}
		
		return true;
	}

	@Override
	protected Object equalsTree(PropCnr pcnr, Class<? extends IGProp<?>> sc, int i) {
		// Trees are compared only against another folder container over an equal folder, and two
		// null folders count as equal. Otherwise pcnr itself is returned without descending.
		if ((pcnr instanceof FolderPropCnr) && Objects.equals(getIFolder(), ((FolderPropCnr) pcnr).getIFolder())) {
			return super.equalsTree(pcnr, sc, i);
		}
		return pcnr;
	}

	@Override
	public int hashCode() {
		IFolder iFolder = getIFolder();
		// The complement keeps the hash tied to the folder resource while differing from the
		// folder's own hash. Without a folder, the superclass hash is used.
		if (iFolder != null) return ~iFolder.hashCode();
		return super.hashCode();
	}

	@Override
	protected String paramString(boolean pContents) {
		String result = super.paramString(pContents);
		// Appends the folder, which prints as null when none is set.
		result += ",IFolder=" + getIFolder();
		return result;
	}
}
