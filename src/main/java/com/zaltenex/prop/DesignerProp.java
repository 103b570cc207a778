/*
 * Binds a designer object to one property container of the model tree and, through a session
 * property, to that container's workspace resource. It answers the navigator for parents,
 * children, images, labels, colours and tool tips. A file defers to the designer of its data
 * container, and a plain sub-property defers to its parent's designer. Paste first tries a
 * whole-container transfer, then a resource-level paste for resource-based sources, then a
 * property-level paste into or beside the target. Error markers are synced later by a shared timer
 * that drains a static set of pending designers once startup has ended and the model has loaded.
 */
package com.zaltenex.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.Startup;
import com.zaltenex.app.ApplicationDistributorPropertyPage;
import com.zaltenex.editor.ContextMenuActionAdapter;
import com.zaltenex.editor.ContextMenuItem;
import com.zaltenex.editor.CreateResourcesFromProperties;
import com.zaltenex.editor.MovePropertyResources;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.event.CommonDesignerEvent;
import com.zaltenex.event.QueryDesignerPropEvent;
import com.zaltenex.event.QueryPropReference;
import com.zaltenex.event.QueryReferences;
import com.zaltenex.image.ImageHelper;
import com.zaltenex.image.prop.EditorImageDefinition;
import com.zaltenex.image.prop.EditorSVGDefinition;
import com.zaltenex.java.JavaClass;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.java.prop.EditorMethodReference;
import com.zaltenex.java.prop.EditorMethodReference2;
import com.zaltenex.navigator.INavigatorPresentation;
import com.zaltenex.navigator.IViewerComparator;
import com.zaltenex.panel.prop.IEUIComp;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.project.ModuleAppPropertyPage;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.ModuleFolderPropCnr;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleRootPropCnr;
import com.zaltenex.project.ProjectRootPropCnr;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.zaltenex.push.PushPropertyPage;
import com.zaltenex.pwa.PWAPropertyPage;
import com.zaltenex.run.EditorRuntimeBuilderPropertyPage;
import com.zaltenex.selector.prop.SelectorDesignerProp;
import com.zaltenex.swt.IzToolTipImpl;
import com.zaltenex.swt.TimeoutTimer;
import com.zaltenex.text.KStringInfoProviderAdapter;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.AbstractReference;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.ISynchronizeMarkers;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.ModuleApp;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Selector;
import com.galvedor.prop.SelectorReference;
import com.galvedor.prop.TextTableReference;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.vs.VSFocusReference;
import com.galvedor.prop.vs.VSReference;
import com.galvedor.swt.IzMenu;
import com.galvedor.text.KString;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/** <p>The <code>DesignerProp</code> is a property extension for property types in the IIZI model tree that correspond to
 *   <code>IResource</code> elements in the Eclipse GUI. Most commonly it is bound to a <code>FilePropCnr</code> or a <code>FolderPropCnr</code> in the model,
 *   as well as to the module root and the module folders. Each property extension object is stored as a session property in the <code>IResource</code> element.
 */

public class DesignerProp implements INavigatorPresentation, EventListener, IAdaptable {

	/**
	 * Key under which getInstance and setIResource store and read the designer object in a
	 * resource's session properties; the qualifier is null, so only the local name identifies the
	 * key.
	 */
	public static final QualifiedName DESIGNER_PROPERTY = new QualifiedName(null, "com.galvedor.prop");

	/**
	 * Filled by addCommandContributionItem and read by getContextMenuItems. That method takes the
	 * list for the container's exact class plus the list of every interface key the container
	 * implements, so an item registered for a superclass is not offered to its subclasses.
	 */
	private static final HashMap<Class<?>, ArrayList<ContextMenuItem>> contextMenuItemsByClass = new HashMap<>();

	/**
	 * Process-wide switch reached only through the two static accessors below; no method of this
	 * class reads it itself.
	 */
	private static boolean transferDefaultPasteAllowed = true;
	
	/** <p>Copy operation identifier for paste.
	 */	
	public static final int OP_COPY = 0;
	
	/** <p>Move operation identifier for paste.
	 */
	public static final int OP_MOVE = 1;

	/** <p>Paste from delete operation.
	 */
	public static final int OP_DELETE = 2;

	/** <p>Moves the property before the previous visible sibling of the same category.
	 */
	public static final ContextMenuActionAdapter moveUpProperty = new ContextMenuActionAdapter() {
		// Enabled only when the parent keeps an index order and an earlier sibling designer is
		// visible with view flags 0 and has the same category. The backward scan skips hidden
		// siblings and siblings of the other category.
		@Override
		public boolean isEnabled(DesignerProp prop) {
			if(prop != null) {
				PropCnr cnr = prop.getPropCnr();
				PropCnr parent = cnr.getParent();
				if(parent != null && parent.usesPropIndex()) {
					int category = prop.getCNCategory();
					int index = cnr.getPropIndex();
					while(--index >= 0) {
						if(parent.getProp(index) instanceof IPropDesigner designer) {
							DesignerProp sibling = designer.getDesigner();
							if(sibling.isCNVisible(0) && sibling.getCNCategory() == category) {
								return true;
							}
						}
					}
					return false;
				}
			}
			return false;
		}

		// Repeats the backward scan of isEnabled and moves the container to the index of the first
		// matching sibling. Example: at index 5 with a hidden sibling at 4 and a matching one at
		// 3, moveProp gets index 3. The move runs as a ComplexOperation, so it can be undone
		// through propUndoRedo; if no sibling matches, nothing happens.
		@Override
		public void run(DesignerProp prop, IPropUndoRedo propUndoRedo) {
			PropCnr cnr = prop.getPropCnr();
			PropCnr parent = cnr.getParent();
			int category = prop.getCNCategory();
			int index = cnr.getPropIndex();
			while(--index >= 0) {
				if(parent.getProp(index) instanceof IPropDesigner designer) {
					DesignerProp sibling = designer.getDesigner();
					if(sibling.isCNVisible(0) && sibling.getCNCategory() == category) {
						ComplexOperation operation = new ComplexOperation("Move up", null, propUndoRedo);
						operation.moveProp((GProp) cnr, cnr.getParent(), null, index);
						PropHelper.executeOperation((Shell) propUndoRedo.getShell(), operation);
						break;
					}
				}
			}
		}
	};

	/** <p>Moves the property after the next visible sibling of the same category.
	 */
	public static final ContextMenuActionAdapter moveDownProperty = new ContextMenuActionAdapter() {
		// Mirror of moveUpProperty.isEnabled, scanning forward up to getPropCount. The last
		// container in its parent, or one followed only by hidden or other-category siblings,
		// cannot move down.
		@Override
		public boolean isEnabled(DesignerProp prop) {
			if(prop != null) {
				PropCnr cnr = prop.getPropCnr();
				PropCnr parent = cnr.getParent();
				if(parent != null && parent.usesPropIndex()) {
					int category = prop.getCNCategory();
					int index = cnr.getPropIndex();
					int count = parent.getPropCount();
					while(++index < count) {
						if(parent.getProp(index) instanceof IPropDesigner designer) {
							DesignerProp sibling = designer.getDesigner();
							if(sibling.isCNVisible(0) && sibling.getCNCategory() == category) {
								return true;
							}
						}
					}
					return false;
				}
			}
			return false;
		}

		// Moves to the index of the first following matching sibling; for example, from index 2
		// with a hidden sibling at 3 and a match at 4, moveProp receives index 4. How that index
		// is read once the container leaves its old slot is decided by ComplexOperation.moveProp.
		@Override
		public void run(DesignerProp prop, IPropUndoRedo propUndoRedo) {
			PropCnr cnr = prop.getPropCnr();
			PropCnr parent = cnr.getParent();
			int category = prop.getCNCategory();
			int index = cnr.getPropIndex();
			int count = parent.getPropCount();
			while(++index < count) {
				if(parent.getProp(index) instanceof IPropDesigner designer) {
					DesignerProp sibling = designer.getDesigner();
					if(sibling.isCNVisible(0) && sibling.getCNCategory() == category) {
						ComplexOperation operation = new ComplexOperation("Move down", null, propUndoRedo);
						operation.moveProp((GProp) cnr, parent, null, index);
						PropHelper.executeOperation((Shell) propUndoRedo.getShell(), operation);
						break;
					}
				}
			}
		}
	};

	public static boolean getTransferDefaultPasteAllowed() {
		return transferDefaultPasteAllowed;
	}

	public static void setTransferDefaultPasteAllowed(boolean transferDefaultPasteAllowed) {
		DesignerProp.transferDefaultPasteAllowed = transferDefaultPasteAllowed;
	}

	/**
	 * Appends the item to each given class's list, creating the list on first use. Registering an
	 * item twice for one key, or under both a class and an interface the container implements,
	 * makes it appear twice in the menus.
	 */
	public static void addCommandContributionItem(ContextMenuItem item, Class<?> ... classes) {
		for(Class<?> c: classes) {
			ArrayList<ContextMenuItem> list = contextMenuItemsByClass.get(c);
			if(list == null) {
				list = new ArrayList<ContextMenuItem>();
				contextMenuItemsByClass.put(c, list);
			}
			list.add(item);
		}	
	}
	
	/**
	 * Removes each child whose name starts with the prefix that createFileErrorAtom uses, removing
	 * it by its atom.
	 */
	public static void removeFileErrors(DesignerProp designerProp) {
		PropCnr cnr = designerProp.getPropCnr();
		for(GProp prop : cnr.getProps()) {
			if(prop.getPropName().startsWith("$name-error-")) {
				cnr.removeProp2(prop.getPropAtom());
			}
		}
	}
	
	/**
	 * hasNamingError and getFolderPathName test the same prefix, so a container named with such an
	 * atom is shown by its resource name and marked as an invalid name.
	 */
	public static Atom createFileErrorAtom(PropCnr cnr) {
		return cnr.createUniqueAtom("$name-error-");
	}

	/**
	 * Shorthand that verifies integrity, so a failed read of the session property is logged.
	 */
	public static ResourceDesignerProp getInstance(IResource resource) {
		return getInstance(resource, true);
	}
	
	/** <p>Get property extension object for resource element.
	 * 
	 * @param resource resource element
	 * @param verifyIntegrity true to verify valid integrity.
	 * @return extension instance of null if not found. If non-null, it is the property of this resource element.
	 */
	public static ResourceDesignerProp getInstance(IResource resource, boolean verifyIntegrity) {
		// A null resource, or one with no stored property, gives null. With verifyIntegrity the
		// object is cast directly; the assert reports a wrong type only when assertions are on,
		// otherwise the cast throws. Without verification a foreign object yields null. A
		// CoreException, which the platform throws for a missing resource or a closed project, is
		// logged only when verifying.
		try {
			if(resource == null) {
				return null;
			}
			Object property = resource.getSessionProperty(DESIGNER_PROPERTY);
			if(property == null) {
				return null;
			}
			else if(verifyIntegrity) {
				assert property instanceof ResourceDesignerProp : "Not DesignerPropExtension";
				return (ResourceDesignerProp)property;
			}
			else if(property instanceof ResourceDesignerProp) {
				return (ResourceDesignerProp)property;
			}
			else return null;
		} 
		catch (CoreException e) {
			if(verifyIntegrity) {
				ILog.SEVERE(DesignerProp.class, "Failure getProperty(" + resource + ")", e);
			}
			return null;
		}
	}


	/**
	 * Container this designer serves for its whole life; the constructor attaches a listener to
	 * it.
	 */
	protected final PropCnr propertyContainer;

	/**
	 * Fixed at construction from the container's type. canPerform uses these flags to refuse move
	 * and delete, and the label, image and description code uses them to choose module-level
	 * texts.
	 */
	public final boolean isRoot, isFolder;
	/**
	 * Resource last bound through setIResourceInternal. It is null until then and is kept, not
	 * cleared, when the binding is removed.
	 */
	private IResource iResource;

	/** <p>File modification stamp, -1 until set.
	 */
	private long modificationStamp = -1; 
	
	/** <p>Designer loaded.
	 */
	private boolean designerLoaded;

	/** <p>Designer was placed in tree structure by property container move.
	 */
	private boolean designerMoved;
	
	/** <p>Exception thrown during load if nay.
	 */
	private Throwable exception;
	
	/** <p>File actions for IResource.
	 */
	private ArrayList<?> editorFileActions;
	
	
	/**
	 * Markers added through addMarker. The field is null when there are none, and all access holds
	 * this object's monitor.
	 */
	private ArrayList<PropMarker> markers;
	
	/**
	 * Page ids shown together when a module-project property dialog is opened from a tool tip
	 * link.
	 */
	private static final String[] propertyPageIds = {"com.zaltenex", ModuleAppPropertyPage.ID, ApplicationDistributorPropertyPage.ID,
			PWAPropertyPage.ID, PushPropertyPage.ID, EditorRuntimeBuilderPropertyPage.ID};
	
	/**
	 * Entries built by syncErrorMarkers. getErrorMarkers creates the list lazily as a synchronized
	 * list.
	 */
	private List<PropErrorMarkerEntry> errorMarkers;

	/**
	 * Designers waiting for a marker sync. Every access holds the errorMarkerTimer monitor, and as
	 * a set it keeps one entry per designer however often that designer's errors change.
	 */
	private static final HashSet<DesignerProp> pendingErrorProps = new HashSet<>();
	/**
	 * Shared timer created with a 2000 delay. onPropErrorChanged retriggers it only when a
	 * designer newly joins pendingErrorProps, and each run drains the whole set at once.
	 */
	private static final TimeoutTimer errorMarkerTimer = new TimeoutTimer(2000, new Runnable() {		
		// Startup.isStartingUp receives a callback that clears the flag and retriggers the timer
		// when designers were queued meanwhile, so entries queued during startup still get synced.
		private boolean startingUp = Startup.isStartingUp(() -> {
			startingUp = false;
			synchronized(errorMarkerTimer) {
				if(pendingErrorProps.size() > 0) {
					errorMarkerTimer.retrigger();
				}
			}
		});
		
		@Override
		public void run() {
			// During startup a run does nothing and leaves the set filled for the callback's
			// retrigger.
			if(startingUp) return;
			IWorkbench workbench = PlatformUI.getWorkbench();
			if(workbench == null || workbench.isClosing()) {
				return;
			}
			// The set is copied and cleared under the lock, and each designer syncs outside it. A
			// designer reported again during a sync is therefore queued for the next run rather
			// than lost.
			DesignerProp[] props;
			synchronized(errorMarkerTimer) {
				if(pendingErrorProps.isEmpty()) {
					return;
				}
				props = pendingErrorProps.toArray(new DesignerProp[pendingErrorProps.size()]);
				pendingErrorProps.clear();
			}
			for(DesignerProp prop : props) {
				prop.syncErrorMarkers();
			}
		}
	});
	
	/* =============================== CLASS ACCESSORS ============================== */

	
	/** <p>Comparator for this kind of property types.
	 */
	@Override
	public IViewerComparator getCNComparator() {
		// DEFAULT_COMPARATOR comes from an implemented interface, since it is not declared here;
		// subclasses override this to sort their own children.
		return DEFAULT_COMPARATOR; 
	}

	/**
	 * The designer listens to its container rather than being called by it. A dispose event from
	 * this very container removes the designer from the pending error set, and query events reach
	 * onEvent. No resource is bound yet; setIResource does that.
	 */
	public DesignerProp(PropCnr cnr) {
		this.propertyContainer = cnr;
		this.isRoot = cnr instanceof ModuleRootPropCnr;
		this.isFolder = cnr instanceof ModuleFolderPropCnr;
		cnr.addPropListener(new EventListener() {
			
			@Override
			public void onEvent(GEvent event) {
				// Event 5: dispose of the property container
				if(event.getEventID() == 5) {
					// Only a dispose whose source is this container counts; a dispose reported
					// with any other source is ignored.
					if(event.getSource() == DesignerProp.this.propertyContainer) {
						dispose();
					}
				}
				// Event 16: a query sinking through the container is answered by this designer
				else if(event.getEventID() == 16) {
					DesignerProp.this.onEvent(event);
				}
			}
		});
	}
	
	public final PropCnr getPropCnr() {
		return propertyContainer;
	}
	
	/** <p>Get parent folder container.
	 * 
	 * @return parent folder if any. If this model is a folder, this property container is returned.
	 */
	public final FolderPropCnr getParentFolderProp() {
		// Walks from this container up the parent chain and returns the first FolderPropCnr, which
		// is this container when it is one; null once the chain ends.
		PropCnr cnr = propertyContainer;
		while (cnr != null) {
			if (cnr instanceof FolderPropCnr) {
				return (FolderPropCnr) cnr;
			}
			cnr = cnr.getParent();
		}
		return null;
	}
	
	/** <p>Get parent (or same) module folder container property.
	 * 
	 * @return nearest module folder property in container tree structure. The property containers represent resource folders.
	 *   If this model is a module folder, this property container is returned. Null is returned if no module folder is found.
	 */
	public final ModuleFolderPropCnr getFolderProp() {
		PropCnr cnr = propertyContainer;
		while (cnr != null) {
			if (cnr instanceof ModuleFolderPropCnr) {
				return (ModuleFolderPropCnr) cnr;
			}
			cnr = cnr.getParent();
		}
		return null;
	}
	
	
	/** <p>Get parent (or same) folder for this property extension.
	 * 
	 * @return nearest parent <code>ModuleFolder</code> if any.
	 */
	public final ModuleFolder getFolder() {
		ModuleFolderPropCnr moduleFolder = getFolderProp();
		return moduleFolder != null ? moduleFolder.getModuleFolder() : null;
	}	
	
	/** <p>Get module root property.
	 * 
	 * @return module root property if any.
	 */
	public final ModuleRootPropCnr getRoot() {
		// Returns null for a container that is not placed under a module root. getModel,
		// getProject and getJavaProject all build on this, so a detached container gives null for
		// each.
		PropCnr cnr = propertyContainer;
		while (cnr != null) {
			if (cnr instanceof ModuleRootPropCnr) {
				return (ModuleRootPropCnr) cnr;
			}
			cnr = cnr.getParent();
		}
		return null;
	}
	
	/** <p>Get module specific model for property tree.
	 * 
	 * @return module root model if any. 
	 */
	public final ModuleModel getModel() {
		ModuleRootPropCnr root = getRoot();
		return (root != null) ? root.getModel() : null;
	}

	/** <p>Get Eclipse <code>IProject</code> instance for source project containing this property extension object.
	 * 
	 * @return <code>IProject</code> parent if any.
	 */
	public final IProject getProject() {
		ModuleModel model = getModel();
		return (model != null) ? model.getProject() : null; 
	}

	public final IJavaProject getJavaProject() {
		ModuleModel model = getModel();
		return (model != null) ? model.getJavaProject() : null; 
	}
	
	/**
	 * Only removes this designer from the pending error set, under the timer lock, so a later
	 * timer run does not sync it. Markers and the session property are left as they are.
	 */
	protected void dispose() {
		synchronized(errorMarkerTimer) {
			pendingErrorProps.remove(this);
		}
		
	}
	
	/** <p>Get adapter for type. Supports this object, the resource, <code>IJavaProject</code>, the data container
	 *   of a file and the property container.
	 */
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Checks in order: this object, the bound resource, the model's Java project, a file's
		// data container, then the container itself. When several candidates fit a broad adapter
		// type, the first in this order wins. A null resource fails isInstance and is skipped.
		if(adapter.isInstance(this)) {
			return adapter.cast(this);
		}
		if(adapter.isInstance(iResource)) {
			return adapter.cast(iResource);
		}
		if(adapter.equals(IJavaProject.class)) {
			ModuleModel root = getModel();
			return (root != null) ? adapter.cast(root.getJavaProject()) : null;
		}
		if(iResource instanceof IFile) {
			GProp dataCnr = propertyContainer.getProp(Atom.DATA_CONTAINER);
			if(dataCnr instanceof IPropDesigner) {
				if(adapter.isInstance(dataCnr)) {
					return adapter.cast(dataCnr);
				}
			}
		}
		if(adapter.isInstance(propertyContainer)) {
			return adapter.cast(propertyContainer);
		}
		return null;
	}

	/**
	 * Binds the resource and stores this designer in its session property.
	 */
	public final void setIResource(IResource resource) {
		setIResourceInternal(resource, true);
	}

	/**
	 * With a resource, records it, takes its current modification stamp and stores this designer
	 * on it. With null, the previous resource's session property is cleared only if it still holds
	 * this designer and the resource exists, so a resource claimed by another designer keeps its
	 * binding. iResource itself is not reset.
	 */
	final void setIResourceInternal(IResource resource, boolean storeLocally) {
		if(resource != null) {
			iResource = resource;
			modificationStamp = resource.getModificationStamp();
			setIResource(resource, this, storeLocally);
		}
		else if(iResource != null && getInstance(iResource, false) == this) {
			if(iResource.exists()) {
				setIResource(iResource, null, storeLocally);
			}
		}
	}

	/**
	 * With storeLocally the property is written without checks; otherwise only a non-null,
	 * existing resource is written. A CoreException, such as for a closed project, is logged and
	 * the stored value stays as it was.
	 */
	public static void setIResource(final IResource resource, DesignerProp extension, boolean storeLocally) {
		try {
			if(storeLocally) {
				resource.setSessionProperty(DESIGNER_PROPERTY, extension);
			}
			else if(resource != null && resource.exists()) {
				resource.setSessionProperty(DESIGNER_PROPERTY, extension);
			}
		}
		catch (CoreException e) {
			ILog.SEVERE(DesignerProp.class, "Failure setProperty(" + resource + ")", e);
		}
	}

	public final IResource getIResource() {
		return iResource;
	}

	/** <p>Set modification stamp for file associated with property extension. 
	 * 
	 * @param stamp modification stamp
	 */
	public final void setModificationStamp(long stamp) {
		modificationStamp = stamp;
	}

	/** <p>Get modification stamp for file associated with property extension.
	 * 
	 * @return modification stamp
	 */
	public final long getModificationStamp() {
		return modificationStamp;
	}

	/** <p>Designer is loaded.
	 *  
	 * @return true if designer loaded.
	 */
	public final boolean isDesignerLoaded() {
		return designerLoaded;
	}

	/** <p>Set designer loaded.
	 */
	public final void setDesignerLoaded() {
		designerLoaded = true;
	}

	/** <p>Mark designer as moved in the tree structure.
	 */
	public final void setDesignerMoved() {
		designerMoved = true;
	}
	
	/** <p>Evaluate and reset the moved flag.
	 * 
	 * @return true only one time after designer has been moved.
	 */
	public final boolean isDesignerMoved() {
		// Read-and-clear: after one setDesignerMoved, the first call returns true and the next
		// returns false. validateResouce reads the field directly, so it does not consume the
		// flag.
		boolean moved = designerMoved;
		designerMoved = false;
		return moved;
	}

	

	/**
	 * An inaccessible resource passes as true. Otherwise the method returns false when a disposed
	 * module root is checked, or when the checks throw; Throwable is caught, so failed assertions
	 * count. The asserts are skipped for projects having the nature tested by hasNature, which
	 * throws for a closed project.
	 */
	public boolean validateResouce(IResource resource) {
		if(resource.isAccessible()) {
			if(propertyContainer.isDisposed() && 
				propertyContainer instanceof ModuleRootPropCnr) {
				return false;
			}
			try {
				IProject proj = resource.getProject();
				if(proj == null || !proj.hasNature("com.zaltenex.term.terminal")) {

					assert !propertyContainer.isDisposed() : "Property is disposed";
					// A designer that was moved may be validated against a resource other than the
					// stored one.
					assert designerMoved || resource.equals(iResource) : "Not same resource: " + resource + " stored ref this.resource = " + iResource;
					
					ModuleFolderPropCnr folderProp = getFolderProp();
					assert folderProp != null || 
							propertyContainer instanceof ModuleFolderPropCnr ||
							propertyContainer instanceof ModuleRootPropCnr || 
							resource.equals(getModel().moduleSettings) : "Property is not in a module folder container";
				}
			}
			catch(Throwable t) {
				System.err.println(" - validateResource " + getPropCnr() + " failed: " + Utilities.getStackTrace(t));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Rebinds this folder, then each designer child, recursing into folders, to the resource of
	 * the same name under iFolder. The name comes from the child's current resource, so every
	 * child must already be bound.
	 */
	public void updateFolderResources(IFolder iFolder) {
		setIResource(iFolder);
		for(GProp prop : getPropCnr().getProps()) {
			if(prop instanceof IPropDesigner) {
				DesignerProp extension = ((IPropDesigner)prop).getDesigner();
				String name = extension.iResource.getName();
				if(prop instanceof FolderPropCnr) {
					IFolder iF = iFolder.getFolder(name);
					// getFolder and getFile return handles without checking existence, so these
					// asserts, when enabled, are the only existence check.
					assert iF.exists() : "Folder doesn't exist: " + iF + " in " + iFolder + " by name " + name + " in property " + prop;
					extension.updateFolderResources(iF);
				}
				else if (prop instanceof FilePropCnr) {
					IFile iF = iFolder.getFile(name);
					assert iF.exists() : "File doesn't exist: " + iF + " in " + iFolder + " by name " + name + " in property " + prop;
					extension.setIResource(iF);
				}
				else {
					assert false : "This should not be";
				}
			}
		}
	}
	

	public void setException(Throwable t) {
		exception = t;
	}
	
	public Throwable getException() {
		return exception;
	}

	public void setIEditorFileActions(ArrayList<?> actions) {
		editorFileActions = actions;
	}
	
	public ArrayList<?> getIEditorFileActions() {
		return editorFileActions;
	}
	
	/**
	 * Sends event 17 with the container as source through the container's onEvent;
	 * firePropertyUpdateUpward repeats this for each ancestor designer.
	 */
	public void firePropertyUpdateViewerEvent() {
		propertyContainer.onEvent(new CommonDesignerEvent(propertyContainer, 17));
	}
	
	/** <p>Add a marker to the resource.
	 * 
	 * @param marker property marker as descriptor
	 */
	public void addMarker(PropMarker marker) {
		// The list changes under this object's monitor, but the marker itself is created outside
		// it.
		synchronized(this) {
			if(markers == null) {
				markers = new ArrayList<>();
			}
			markers.add(marker);
		}
		// While the model loads, its load holds the workspace lock that creating a marker waits for:
		// the marker job creates it once the load has ended (also for a container not, or not yet, in a model).
		ModuleModel model = getModel();
		// The resource is captured now, so a queued marker still goes to the resource bound at
		// this moment even if the designer is rebound later.
		IResource resource = iResource;
		if (model == null || !model.hasCompletedLoading())
			PropMarker.enqueue(() -> marker.createMarker(resource));
		else
			marker.createMarker(resource);
		// Each ancestor designer also receives an update event, so the tree decorations above this
		// node refresh.
		DesignerProp.firePropertyUpdateUpward(this);
	}

	/** <p>Test if marker with marker ID is defined on this file resource.
	 *   
	 * @param markerID marker ID
	 * @return true if marker exists on this file.
	 */
	public boolean hasMarkerID(String markerID) {
		synchronized(this) {
			if(markers != null) {
				for(PropMarker marker : markers) {
					if(marker.markerID.equals(markerID)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	
	/** <p>Remove the property markers with specified ID from this prop, or all markers if the ID is null.
	 * 
	 * @param markerID marker ID to look for.
	 */
	public synchronized void removeMarkers(String markerID) {
		// Without a bound resource nothing is removed, not even from the list. With a null ID or
		// no list, every marker is disposed and the list dropped. Otherwise only markers with the
		// given ID are disposed and removed, and an emptied list goes back to null so getMarkers
		// keeps returning null for none. Ancestors are refreshed only when something was removed.
		if(iResource == null) {
			return;
		}
		boolean fired = false;
		if(markerID == null || markers == null) {
			fired = (markers != null);
			if(fired) {
				for(PropMarker marker : markers) {
					marker.dispose(iResource);
				}
			}
			markers = null;
		}
		else {
			for(Iterator<PropMarker> iterator = markers.iterator(); iterator.hasNext(); ) {
				PropMarker marker = iterator.next();
				if(marker.markerID.equals(markerID)) {
					marker.dispose(iResource);
					iterator.remove();
					fired = true;
				}
			}
			if(markers.isEmpty()) {
				markers = null;
			}
		}
		if(fired) {
			DesignerProp.firePropertyUpdateUpward(this);
		}
	}

	/**
	 * Fires the update event on ep, then on each ancestor designer in turn, and stops at the first
	 * parent container that is not an IPropDesigner.
	 */
	private static void firePropertyUpdateUpward(DesignerProp ep) {
		for(;;) {
			ep.firePropertyUpdateViewerEvent();
			PropCnr parent = ep.getPropCnr().getParent();
			if(parent instanceof IPropDesigner) {
				ep = ((IPropDesigner)parent).getDesigner();
			}
			else {
				break;
			}
		}
	}

	
	/**
	 * Returns a snapshot array, or null rather than an empty array when there are no markers.
	 */
	public synchronized PropMarker[] getMarkers() {
		return (markers == null) ? null : markers.toArray(new PropMarker[markers.size()]);
	}
	
	/**
	 * A load exception forces an error. Otherwise the container's tree severity is raised by any
	 * stronger marker severity, returning at once on error. When a resource is bound, the
	 * workspace's maximum problem severity for it and everything below then becomes the result. If
	 * that lookup throws, the container and marker value is kept.
	 */
	public int getErrorSeverity() {
		if(getException() != null) {
			return IMarker.SEVERITY_ERROR;
		}
		int severity = propertyContainer.getPropTreeErrorSeverity(true);
		if(severity == IMarker.SEVERITY_ERROR) {
			return IMarker.SEVERITY_ERROR;
		}
		PropMarker[] markers = getMarkers();
		if(markers != null) {
			for(PropMarker marker : markers) {
				int msev = marker.severity;
				if(msev > severity) {
					severity = msev;
					if(severity == IMarker.SEVERITY_ERROR) {
						return IMarker.SEVERITY_ERROR;
					}
				}
			}
		}
		IResource iResource = getIResource();
		if(iResource != null) {
			try {
				severity = iResource.findMaxProblemSeverity(null, true, IResource.DEPTH_INFINITE);
			}
			catch(CoreException e) {
			}
		}
		return severity;
	}

	/**
	 * True when the container's name carries the error prefix; labels then show the resource name
	 * instead.
	 */
	public boolean hasNamingError() {
		return propertyContainer.getPropName().startsWith("$name-error-");
	}
	
	/** <p>Get parent <code>DesignerProp</code>, i.e. the extension of the parent property container.
	 */
	public final DesignerProp getParent() {
		PropCnr parent = propertyContainer.getParent();
		return (parent instanceof IPropDesigner) ? ((IPropDesigner)parent).getDesigner() : null;
	}
	
	@Override
	public Object getCNParent(int viewFlags) {
		// Chooses the navigator parent by container kind. A file maps to its folder or root
		// designer, and a data container defers to its file so both share one tree position. A
		// folder maps to the root in flat view, otherwise to its parent's designer. A module root
		// maps to its IProject, and any other property maps to its parent's designer, skipping a
		// data container up to its file.
		if(propertyContainer.isDisposed()) return null;
		if(propertyContainer.isPropFile()) {
			assert propertyContainer instanceof FilePropCnr : "File is not in a FilePropCnr: " + propertyContainer;
			PropCnr parent = propertyContainer.getParent();
			// A detached file whose resource no longer exists has no parent, and the asserts below
			// are not reached.
			if(parent == null && iResource != null && !iResource.exists()) {
				return null;
			}
			assert parent instanceof IPropDesigner : "FilePropCnr is not child of DesignerProp: " + parent + ", resource = " + iResource;
			assert (parent == null || parent.isPropFolder() || parent.isPropRoot()) : "FilePropCnr is not child of Folder or Root: " + parent;
			return parent != null ? ((IPropDesigner)parent).getDesigner() : null;
		}
		// getParent() is read here without a null check, so a data container must be attached to
		// reach this test.
		if(propertyContainer.getPropAtom() == Atom.DATA_CONTAINER && propertyContainer.getParent().isPropFile()) {
			PropCnr parent = propertyContainer.getParent();
			assert parent instanceof FilePropCnr : "Data in File is not in a FilePropCnr: " + parent;
			return ((FilePropCnr)parent).getDesigner().getCNParent(viewFlags);
		}
		if(propertyContainer.isPropFolder()) {
			// Flat view
			if ((viewFlags & 1) != 0) {
				// In flat view every folder sits directly under the module root, matching the
				// root's getCNChildren, which collects folders recursively.
				return getRoot().getDesigner();
			}
			PropCnr parent = propertyContainer.getParent();
			if(parent != null && !parent.isDisposed()) {
				if(parent.isPropRoot()) {
					return ((ModuleRootPropCnr)parent).getDesigner();
				}
				else {
					assert parent instanceof FolderPropCnr : "Folder is not in a FolderPropCnr";
					return ((FolderPropCnr)parent).getDesigner();
				}
			}
			else {
				return null;
			}
		}
		if(propertyContainer.isPropRoot()) {
			if(propertyContainer instanceof ModuleRootPropCnr) {
				return ((ModuleRootPropCnr)propertyContainer).getProject();
			}
			else {
				return null;
			}
		}
		// Properties inside a file's data appear under the file; the data container is never
		// listed itself, because a file's children are its data designer's children.
		PropCnr parent = propertyContainer.getParent();
		if(parent == null) {
			return null;
		}
		else if(parent.getPropAtom() == Atom.DATA_CONTAINER) {
			PropCnr file = parent.getParent();
			if(file instanceof FilePropCnr) {
				parent = file;
			}		
		}
		assert parent instanceof IPropDesigner : "Parent " + parent + " is not IPropDesigner, property " + propertyContainer;
		return ((IPropDesigner)parent).getDesigner();
	}
	
	/** <p>Get CN parent for property. 
	 */	
	public static Object getCNParent(GProp<?> prop, int viewFlags) {
		// For a sub-property, the parent's designer is its tree parent; a parent without a
		// designer is returned as it is.
		PropCnr parent = prop.getParent();
		return (parent instanceof IPropDesigner) ? ((IPropDesigner) parent).getDesigner() : parent;
	}
	
	/** <p>Get real DesignerProp.
	 * 
	 * @return <code>this</code>.
	 */
	public DesignerProp getCNRealProp() {
		return this;
	}

	@Override
	public int getCNCategory() {
		// Folders get category -1 and everything else 0. The move-up and move-down actions compare
		// these, so a container only trades places with a sibling of its own category.
		return propertyContainer.isPropFolder() ? -1 : 0;
	}
	

	/**
	 * Visible in every view here; subclasses narrow this, and both the child listing and the move
	 * actions consult it.
	 */
	public boolean isCNVisible(int viewFlags) {
		return true;
	}

	/**
	 * A plain sub-property is shown only when the editor setup gives it a prompt text.
	 */
	public boolean isCNVisible0(GProp<?> cn, int viewFlags) {
		return getSubPropertyName(cn) != null;
	}

	
	/** <p>Answer whether this element has children for the view flags.
	 * 
	 * @return true if element has children, false otherwise
	 */
	@Override
	public boolean hasCNChildren(int viewFlags) {

		// Applies the same tests getCNChildren counts with. A file defers to its data designer. A
		// folder has children when bit 0x10 is set and it holds a file, or when flat view (bit 1)
		// is off and it holds a folder. A root outside flat view always answers true, even with no
		// module folders. Other containers need bit 0x20 for designer children or 0x40 for plain
		// sub-properties.
		if(propertyContainer.isPropFile()) {
			GProp dataCnr = propertyContainer.getProp(Atom.DATA_CONTAINER);
			return (dataCnr instanceof IPropDesigner) ? ((IPropDesigner)dataCnr).getDesigner().hasCNChildren(viewFlags) : false;
		}
		else if(propertyContainer.isPropFolder()) {
			for(GProp cn : propertyContainer.getProps()) {
				if((viewFlags & 0x10) != 0 && cn.isPropFile()) {
					return true;
				}
				if((viewFlags & 1) == 0 && cn.isPropFolder()) {
					return true;
				}
			}
			return false;
		}
		else if(propertyContainer.isPropRoot()) {

			if((viewFlags & 1) == 0) {
				return true;
			}
			else if(getCNChildren(viewFlags).length > 0) {
				return true;
			}
			return false;
		}
		else {
			if((viewFlags & (0x20 | 0x40)) == 0) {
				return false;
			}
			for(GProp cn : propertyContainer.getProps()) {
				if((viewFlags & 0x20) != 0 
						&& cn instanceof IPropDesigner 
						&& ((IPropDesigner)cn).getDesigner().isCNVisible(viewFlags)) {
					return true;
				}
				if((viewFlags & 0x40) != 0 
						&& !(cn instanceof IPropDesigner) 
						&& isCNVisible0(cn, viewFlags)) {
					return true;
				}			
			}
			return false;
		}
	}

	/** <p>Get element array of direct children CN representations.
	 * <p>A call to <code>hasCNChildren()</code> shall precede this call. If <code>false</code> then this call is not made.
	 * 
	 * @return non-null array of model instances. If no children, the array has zero length. 
	 */
	@Override
	public Object[] getCNChildren(int viewFlags) {
		// A disposed container yields the shared empty array. Each branch counts first and fills
		// second with identical tests, so the array is sized exactly; a test changed in one loop
		// must be changed in its twin.
		if(propertyContainer.isDisposed()) {
			return EMPTY_ARRAY;
		}
		if(propertyContainer.isPropFile()) {
			GProp dataCnr = propertyContainer.getProp(Atom.DATA_CONTAINER);
			return (dataCnr instanceof IPropDesigner) ? ((IPropDesigner)dataCnr).getDesigner().getCNChildren(viewFlags) : EMPTY_ARRAY;
		}		
		else if(propertyContainer.isPropFolder()) {
			GProp[] cns = propertyContainer.getProps();
			int count = 0;
			for(GProp cn : cns) {
				// Example: for a folder holding files a and b and subfolder s, flags 0x10 give [a,
				// b, s], flags 0x11 give [a, b] and flags 0 give [s], each in container order.
				if((viewFlags & 0x10) != 0 && cn.isPropFile()) {
					count++;
				}
				else if((viewFlags & 1) == 0 && cn.isPropFolder()) {
					count++;
				}
			}
			if(count == 0) {
				return EMPTY_ARRAY;
			}
			Object[] array = new Object[count];
			count = 0;
			for(GProp cn : cns) {
				if((viewFlags & 0x10) != 0 && cn.isPropFile()) {
					// Files and folders are bound to designers, so these casts assume every file
					// or folder child is an IPropDesigner.
					array[count++] = ((IPropDesigner)cn).getDesigner();
				}
				else if((viewFlags & 1) == 0 && cn.isPropFolder()) {
					array[count++] = ((IPropDesigner)cn).getDesigner();
				}
			}
			return array;
		}
		else if(propertyContainer.isPropRoot()) {

			// Flat view lists qualifying folders from the whole module via collectFolderTargets;
			// otherwise only the module folders at the first level are listed.
			if((viewFlags & 1) != 0) {
				ArrayList<DesignerProp> collection = new ArrayList<>();
				collectFolderTargets(propertyContainer, collection, viewFlags);
				return collection.toArray();
			}
			else {
				GProp[] cns = propertyContainer.getProps();
				int count = 0;
				for(GProp cn :cns) {
					if(cn instanceof ModuleFolderPropCnr) {
						count++;
					}
				}
				if(count == 0) {
					return EMPTY_ARRAY;
				}
				Object[] array = new Object[count];
				count = 0;
				for(GProp cn :cns) {
					if(cn instanceof ModuleFolderPropCnr) {
						array[count++] = ((ModuleFolderPropCnr)cn).getDesigner();
					}
				}
				return array;
			}
		}
		else {
			// Without bit 0x20 or 0x40 an ordinary container shows no children. Designer children
			// come first and plain sub-properties second, so with both bits the order differs from
			// the container's. A designer child appears as its designer, a plain one as the
			// property itself.
			if((viewFlags & (0x20 | 0x40)) == 0) {
				return EMPTY_ARRAY;
			}
			GProp[] cns = propertyContainer.getProps();
			int count = 0;
			if((viewFlags & 0x20) != 0) {
				for(GProp cn : cns) {
					if(cn instanceof IPropDesigner && ((IPropDesigner)cn).getDesigner().isCNVisible(viewFlags)) {
						count++;
					} 
				}
			}
			if((viewFlags & 0x40) != 0) {
				for(GProp cn : cns) {
					if(!(cn instanceof IPropDesigner) && isCNVisible0(cn, viewFlags)) {
						count++;
					}
				}
			}
			if(count == 0) {
				return EMPTY_ARRAY;
			}
			Object[] array = new Object[count];
			count = 0;
			if((viewFlags & 0x20) != 0) {
				for(GProp cn : cns) {
					if(cn instanceof IPropDesigner && ((IPropDesigner)cn).getDesigner().isCNVisible(viewFlags)) {
						array[count++] = ((IPropDesigner)cn).getDesigner();
					} 
				}
			}
			if((viewFlags & 0x40) != 0) {
				for(GProp cn : cns) {
					if(!(cn instanceof IPropDesigner) && isCNVisible0(cn, viewFlags)) {
						array[count++] = cn;
					}
				}
			}
			return array;
		}	
	}

	
	/** <p>Get Eclipse Presentation image for this property.
	 * 
	 * <p>Element image is returned (may be null due to no image). In case property does not have an image, 
	 *    typically the sub-classes would call upwards to get the parents image, i.e.
	 * <pre><code>    Object img = super.getImage();
	 *    if(img != null) return img;
	 *    ...
	 * </code></pre>
	 *   
	 * @param viewFlags as for other methods.
	 * @return image for element
	 */
	@Override
	public Image getCNImage(int viewFlags) {
		ApplicationUI resources = ApplicationUI.getInstance();
		Image img = null;

		// A file takes the icon of the data designer inside it when that designer supplies one.
		if(propertyContainer instanceof FilePropCnr) {
			DesignerProp prop = getDataDesignerProp();
			if(prop != null) {
				img = prop.getCNImage(viewFlags);
				if(img != null) {
					return img;
				}
			}
		}
		// In flat view a folder gets a naming-error image, a filled image (with or without
		// selector) when it directly holds a file or folder, or else the empty-package image.
		if(isRoot) {
			img = resources.imageModule;
		}
		else if ((viewFlags & 1) != 0 && propertyContainer.isPropFolder()) {
			if(hasNamingError()) {
				return resources.imageModulePackageNameError;
			}
			for(GProp cn : propertyContainer.getProps()) {
				if(cn.isPropFile() || cn.isPropFolder()) {
					return ((FolderPropCnr)propertyContainer).hasSelector() ? resources.imageFolderSelector : resources.imageFolder;
				}
			}
			return resources.imageModulePackageEmpty;
		}
		else {
			// getFolder may return null here, but a module folder is its own folder, so the
			// isFolder branch always has one.
			ModuleFolder folder = getFolder();
			if(isFolder) {
				img = folder.getFolderImage();
			}
			else if(propertyContainer instanceof FolderPropCnr) {
				FolderPropCnr fpc = (FolderPropCnr)propertyContainer;
				if(hasNamingError()) {
					return resources.imageModulePackageNameError;
				}
				for(GProp cn : propertyContainer.getProps()) {
					if(cn.isPropFile() || cn.isPropFolder()) {
						return fpc.hasSelector() ? resources.imageFolderSelector : resources.imageFolder;
					}
				}
				return resources.imageModulePackageEmpty;
			}
			else if(iResource instanceof IFolder) {
				img = resources.imageFolder;
			}
			else if(folder != null && !hasNamingError()) {
				if(folder.isAssets && iResource != null) {
					// For assets, the workbench editor registry supplies an icon by file name, and
					// resources.getImage turns the descriptor into an image; a name with no
					// registered icon gets the asset image.
					ImageDescriptor desc = PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(iResource.getName());
					img = (desc != null) ? resources.getImage(desc) : resources.imageAsset;
				}
				else {
					img = folder.getItemImage();
				}
			}
			else {
				img = resources.imageFile;
			}
		}
		return img;
	}

	/** <p>Get Eclipse Presentation image for sub-property.
	 * 
	 * <p>For general purpose, ask parent base on property atom as attribute.
	 * <p>Element image is returned (may be null due to no image).
	 * 
	 * @param property property CN element 
	 * @return image for element or null if no image.
	 */
	public static Image getCNImage(GProp<?> property, int viewFlags) {
		// A designer property answers for itself. A plain property is drawn by its parent's
		// designer through the overridable getCNImage0; with no designer parent, the application's
		// default image for the property is used.
		if(property instanceof IPropDesigner) {
			return ((IPropDesigner)property).getDesigner().getCNImage(viewFlags);
		}
		if(property.getParent() instanceof IPropDesigner) {
			return ((IPropDesigner)property.getParent()).getDesigner().getCNImage0(property, viewFlags);
		}
		return ApplicationUI.getInstance().getImage(property);
	}

	protected Image getCNImage0(GProp<?> child, int viewFlags) {
		return ApplicationUI.getInstance().getImage(child);
	}

	
	/** <p>Get element decorated image.
	 * 
	 * @return decorated image for element if defined, null by default.
	 */
	@Override
	public Image getCNImage(int viewFlags, int imageFlags) {
		return null;
	}

	/** <p>Get element decorated image for a sub-property. The parent is asked.
	 * 
	 * @param property property
	 * @return decorated image for element if defined.
	 */
	public static Image getCNImage(GProp<?> property, int viewFlags, int imageFlags) {
		return (property.getParent() instanceof IPropDesigner) ? ((IPropDesigner)property.getParent()).getDesigner().getCNImage0(property, viewFlags, imageFlags) : null;
	}

	protected Image getCNImage0(GProp<?> property, int viewFlags, int imageFlags) {
		return null;
	}

	
	/** <p>Get Eclipse Presentation text for this property.
	 * 
	 * <p>Element's label text is returned (may be null due to no descriptor). In case property does not have a text, 
	 *    the sub-classes shall call upwards, i.e. <code>return super.getText()</code>
	 *   
	 * @return string for element's label.
	 */
	@Override
	public String getCNText(int viewFlags) {
		// In flat view a folder is labelled with its dotted path below the root, so folder c
		// inside b inside a shows a.b.c. A module folder shows its title, a data container its
		// file's label, and any other container its name, or its resource name when that name
		// carries the error prefix.
		if ((viewFlags & 1) != 0 && propertyContainer.isPropFolder()) {
			return getFolderPathName();
		}
		if(isRoot) {
			return "IIZI Module";
		}
		else {
			if(isFolder) {
				return getFolder().title;
			}
			else if(Atom.DATA_CONTAINER.equals(propertyContainer.getPropAtom()) && propertyContainer.getParent() instanceof FilePropCnr) {
				return ((FilePropCnr)propertyContainer.getParent()).getDesigner().getCNText(viewFlags);
			}
			else {
				return hasNamingError() ? iResource.getName() : propertyContainer.getPropName();
			}
		}	
	}

	
	/** <p>Get Eclipse Presentation text for sub-property.
	 * 
	 * <p>For general purpose, ask parent base on property atom as attribute.
	 * 
	 * @param property property view model 
	 * @return string for element's label.
	 */
	public static String getCNText(GProp<?> property, int viewFlags) {
		return (property.getParent() instanceof IPropDesigner) ? ((IPropDesigner)property.getParent()).getDesigner().getCNText0(property, viewFlags) : null;
	}

	protected String getCNText0(GProp<?> child, int viewFlags) {
		return getSubPropertyName(child);
	}
	

	/** <p>Get element decorated text.
	 * 
	 * @param viewFlags viewer configuration flags
	 * @param textFlags text flags
	 * @return decorated text for element if defined, null by default.
	 */
	@Override
	public String getCNText(int viewFlags, int textFlags) {
		return null;
	}

	/** <p>Get element decorated text. For a sub-property the parent is asked.
	 * 
	 * @param property property
	 * @param viewFlags viewer configuration flags
	 * @param textFlags text flags
	 * @return decorated text for element if defined.
	 */
	public static String getCNText(GProp<?> property, int viewFlags, int textFlags) {
		if (property instanceof IPropDesigner) {
			return ((IPropDesigner) property).getDesigner().getCNText(textFlags);			
		}
		return (property.getParent() instanceof IPropDesigner) ? ((IPropDesigner)property.getParent()).getDesigner().getCNText0(property, viewFlags, textFlags) : null;
	}

	protected String getCNText0(GProp<?> property, int viewFlags, int textFlags) {
		return null;
	}
	
	/** <p>Get Eclipse Presentation foreground color for this property.
	 * 
	 * <p>Foreground color for text of element is returned (may be null due to no color).
	 *   
	 * @return Color for element's label foreground.
	 */
	public Color getCNForeground(int arg0, int arg1) {
		// Colours follow the container's tree error severity only, not the markers or load
		// exception that getErrorSeverity adds. Anything below warning gives null, the default
		// colour.
		int err = propertyContainer.getPropTreeErrorSeverity(false);
		if(err == IMarker.SEVERITY_ERROR) {
			return ApplicationUI.getInstance().errorForeground;
		}
		if(err == IMarker.SEVERITY_WARNING) {
			return ApplicationUI.getInstance().warningForeground;
		}
		return null;	
	}

	
	/** <p>Get Eclipse Presentation foreground color for sub-property within this container.
	 * 
	 * @param property 
	 * @return color for element's label foreground or null if no preferable.
	 */
	public static Color getCNForeground(GProp<?> property, int arg0, int arg1) {
		return (property.getParent() instanceof IPropDesigner) ? ((IPropDesigner)property.getParent()).getDesigner().getCNForeground0(property, arg0, arg1) : null;
	}

	/**
	 * Same mapping for a sub-property, using that sub-property's own subtree severity.
	 */
	protected Color getCNForeground0(GProp<?> subProp, int arg0, int arg1) {
		int err = subProp.getPropTreeErrorSeverity(false);
		if(err == IMarker.SEVERITY_ERROR) {
			return ApplicationUI.getInstance().errorForeground;
		}
		if(err == IMarker.SEVERITY_WARNING) {
			return ApplicationUI.getInstance().warningForeground;
		}
		return null;	
	}

	
	/** <p>Get Eclipse Presentation background color for this property.
	 * 
	 * <p>Background color for text of element is returned (may be null due to no color).
	 *   
	 * @return Color for element's label background.
	 */
	public Color getCNBackground(int arg0, int arg1) {
		// Same severity test as getCNForeground, choosing the background colours instead.
		int err = propertyContainer.getPropTreeErrorSeverity(false);
		if(err == IMarker.SEVERITY_ERROR) {
			return ApplicationUI.getInstance().errorBackground;
		}
		if(err == IMarker.SEVERITY_WARNING) {
			return ApplicationUI.getInstance().warningBackground;
		}
		return null;	
	}

	/** <p>Get Eclipse Presentation background color for sub-property within this container.
	 * 
	 * @param property sub-property element
	 * @return color for element's label background or null if no preferable.
	 */
	public static Color getCNBackground(GProp<?> property, int arg0, int arg1) {
		return (property.getParent() instanceof IPropDesigner) ? ((IPropDesigner)property.getParent()).getDesigner().getCNBackground0(property, arg0, arg1) : null;
	}

	protected Color getCNBackground0(GProp<?> subProp, int arg0, int arg1) {
		int err = subProp.getPropTreeErrorSeverity(false);
		if(err == IMarker.SEVERITY_ERROR) {
			return ApplicationUI.getInstance().errorBackground;
		}
		if(err == IMarker.SEVERITY_WARNING) {
			return ApplicationUI.getInstance().warningBackground;
		}
		return null;	
	}

	
	/** <p>Get Eclipse Presentation styled text for this property.
	 *  
	 * @param viewFlags Eclipse viewer components flags.
	 * @return styled string for element 
	 */
	@Override
	public StyledString getCNStyledText(int viewFlags) {
		// A naming error replaces the label with the resource name in error style plus an "Invalid
		// name" decoration. Otherwise the label gets decorations from the extends flags: bits 1, 2
		// and 4 form one slash-joined qualifier group, so flags 5 give "   Ext/Fin". Bit 8 adds
		// "Ovr", 0x10 adds "Err", and 0x2000 or otherwise 0x1000 adds an "Extends" note.
		StyledString cn;
		if(hasNamingError()) {
			cn = new StyledString()
					.append(iResource.getName(), ApplicationUI.ERROR_STYLER)
					.append(" - ").append("Invalid name", StyledString.DECORATIONS_STYLER);
		}
		else {
			// The label may be null, and then only the decorations are shown.
			String label = getCNText(viewFlags);
			cn = new StyledString();
			if(label != null) {
				cn.append(label);
			}
			String mark = "   ";
			String prefix = "";
			// The flags are read from the property that Activator.fileToData returns for this
			// container.
			int extendsFlags = Activator.fileToData((GProp) propertyContainer).getPropExtendsFlags();
			if((extendsFlags & 1) != 0) {
				prefix += mark + "Ext";
				mark = "/";
			}
			if((extendsFlags & 2) != 0) {
				prefix += mark + "Pri";
				mark = "/";
			}
			if((extendsFlags & 4) != 0) {
				prefix += mark + "Fin";
				mark = "/";
			}
			if(!prefix.isEmpty()) {
				cn.append(prefix, StyledString.QUALIFIER_STYLER);
			}
			// The second group opens with its own three-space gap. After "Ovr" the gap becomes one
			// space, and "Err" is appended with no gap.
			mark = "   ";
			if((extendsFlags & 8) != 0) {
				cn.append(mark + "Ovr", StyledString.COUNTER_STYLER);
				mark = " ";
			}
			if((extendsFlags & 0x10) != 0) {
				cn.append("Err", ApplicationUI.ERROR_STYLER);
			}
			if((extendsFlags & 0x2000) != 0) {
				cn.append(mark + "Extends" + "Valid", StyledString.DECORATIONS_STYLER);
			}
			else if((extendsFlags & 0x1000) != 0) {
				cn.append(mark + "Extends", StyledString.DECORATIONS_STYLER);
			}
		}
		return appendCNStyledTextAdditions(cn, viewFlags);
	}
	
	/**
	 * Appends the description, then the dotted folder path for folders (0x100) or files (0x200),
	 * and the project name for folders (0x400) or files (0x800). A container that is neither a
	 * folder nor a file only gets the description. Plain sub-properties use this too, and then
	 * this designer's container supplies the path and project.
	 */
	public StyledString appendCNStyledTextAdditions(StyledString cn, int viewFlags) {
		String descr = propertyContainer.getString(Atom.DESCR);
		if(descr != null && !descr.isEmpty()) {
			cn.append("  " + descr, StyledString.DECORATIONS_STYLER);
		}
		if(propertyContainer.isPropFolder() && (viewFlags & 0x100) != 0) {
			cn.append(" - " + getFolderPathName(), ApplicationUI.getInstance().packageNameStyler);
		}
		if(propertyContainer.isPropFile() && (viewFlags & 0x200) != 0) {
			cn.append(" - " + getFolderPathName(), ApplicationUI.getInstance().packageNameStyler);
		}
		if(propertyContainer.isPropFolder() && (viewFlags & 0x400) != 0) {
			// getProject must not be null when these flags are set, so the container must lie
			// under a module root.
			cn.append(" - " + getProject().getName(), ApplicationUI.getInstance().projectNameStyler);
		}
		if(propertyContainer.isPropFile() && (viewFlags & 0x800) != 0) {
			cn.append(" - " + getProject().getName(), ApplicationUI.getInstance().projectNameStyler);
		}
		return cn;
	}

	
	/** <p>Get Eclipse Presentation styled text for sub-property.
	 * 
	 * @param property property view model 
	 * @param viewFlags Eclipse viewer components flags.
	 * @return string for element's label.
	 */
	public static StyledString getCNStyledText(GProp<?> property, int viewFlags) {
		return (property.getParent() instanceof IPropDesigner) ? ((IPropDesigner)property.getParent()).getDesigner().getCNStyledText0(property, viewFlags) : null;
	}
	

	protected StyledString getCNStyledText0(GProp<?> property, int viewFlags) {
		String cn = getSubPropertyName(property);
		return (cn != null) ? appendCNStyledTextAdditions(new StyledString(cn), viewFlags) : null;
	}
	

	private String getFolderPathName() {
		String path = "";
		// Climbs from this container up to, but not including, the root, prepending each folder or
		// file name with a dot and skipping other levels such as a data container. Example: file x
		// in folder b in folder a gives "a.b.x". A level with a naming error contributes its
		// resource name.
		for(PropCnr cnr = propertyContainer; cnr != null && !cnr.isPropRoot(); cnr = cnr.getParent()) {
			if(cnr.isPropFolder() || cnr.isPropFile()) {
				DesignerProp designer = ((IPropDesigner) cnr).getDesigner();
				String node = designer.hasNamingError() ? designer.getIResource().getName() : cnr.getPropName();
				if(path.isEmpty()) {
					path = node;
				}
				else {
					path = node + "." + path;
				}
			}
		}
		return path;
	}
	

	@Override
	public String getCNDescription(int viewFlags) {
		// Returns null outside a model or outside a module folder. A module folder gives "title -
		// reference - description". Any other container inserts the item type title before its
		// name, and the name becomes the bracketed resource name when it is in error. Example: "T
		// - X main - ref - D" for item title X and name main.
		ModuleModel model = getModel();
		if(model == null) return null;
		if(isRoot) return "IIZI Module '" + model.getProject().getName() + "' root folder";
		ModuleFolder folder = getFolder();
		if(folder == null) return null; // cnr is not in module
		if(isFolder) {
			return folder.title + " - " + propertyContainer.getReferencePropName() + " - " + folder.description;
		}
		String name =  (iResource != null && hasNamingError()) ? "[" + iResource.getName() + "]" : propertyContainer.getPropName();
		String type = getCNDescriptionType();
		if(type == null) {
			type = "";
		}
		else {
			type += " ";
		}
		return folder.title + " - " + type + name + " - " + propertyContainer.getReferencePropName() + " - " + folder.description;
	}
	
	
	public static String getCNDescription(GProp<?> property, int viewFlags) {
		if(property instanceof IPropDesigner) {
			return ((IPropDesigner)property).getDesigner().getCNDescription(viewFlags);
		}
		return (property.getParent() instanceof IPropDesigner) ? ((IPropDesigner)property.getParent()).getDesigner().getCNDescription0(property, viewFlags) : null;
	}
	
	/**
	 * Joins the sub-property's prompt text with this designer's own description, as in "prompt in
	 * T - X main - ref - D".
	 */
	protected String getCNDescription0(GProp<?> property, int viewFlags) {
		String cn = getSubPropertyName(property);
		return (cn != null) ? cn + " in " + getCNDescription(viewFlags) : null;
	}

	/**
	 * Item title of the enclosing module folder, used as the type word in getCNDescription; null
	 * outside a module folder.
	 */
	public String getCNDescriptionType() {
		ModuleFolder moduleFolder = getFolder();
		return (moduleFolder != null) ? moduleFolder.itemTitle : null;
	}

	
	/** <p>Answer Designer property extension for data in file.
	 * 
	 * @return <code>DesignerProp</code> or null.
	 */	
	public DesignerProp getDataDesignerProp() {
		if(propertyContainer instanceof FilePropCnr) {
			GProp dataContainer = propertyContainer.getProp(Atom.DATA_CONTAINER);
			if(dataContainer instanceof IPropDesigner) {
				return ((IPropDesigner)dataContainer).getDesigner();
			}
		}
		return null;
	}
	
	
	/** <p>Answer whether tool tip is supported for this property container.
	 * 
	 * @param cell Viewer cell to compute tool tip for.
	 */
	public boolean hasCNToolTip(ViewerCell cell) {
		// Must predict whether createCNToolTip builds something. Folders and project roots always
		// do, image assets get a preview, other files defer to their data designer, and anything
		// else applies the sub-property rules to the container itself.
		if(propertyContainer.isDisposed()) {
			return false;
		}
		if(propertyContainer instanceof FolderPropCnr || propertyContainer instanceof ProjectRootPropCnr) {
			return true;
		}
		if(propertyContainer instanceof FilePropCnr) {
			FilePropCnr file = (FilePropCnr) propertyContainer;
			if(ImageHelper.isImageExtension(file, true)) {
				return true;
			}
			DesignerProp prop = getDataDesignerProp();
			if(prop != null) {
				return prop.hasCNToolTip(cell);
			}
		}
		return hasCNToolTip0((GProp) propertyContainer, cell);
	}

	public static boolean hasCNToolTip(GProp<?> property, ViewerCell cell) {
		if(property.getParent() instanceof IPropDesigner) {
			if(((IPropDesigner)property.getParent()).getDesigner().hasCNToolTip0(property, cell)) {
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Java class and method references always have a tool tip. A property listing tool tip items
	 * has one when the list exists. A reference follows its target, whether that is a designer or
	 * a sub-property. A localisable string property has one when it holds a string.
	 */
	protected boolean hasCNToolTip0(GProp<?> property, ViewerCell cell) {
		boolean hasTT = (property instanceof EditorClassReference) || 
				(property instanceof EditorMethodReference) || (property instanceof EditorMethodReference2);
		if(!hasTT) {
			if((property instanceof ITooltipPropList) && ((ITooltipPropList)property).getTooltipPropertyList() != null) {
				hasTT = true;
			}
			else if(property instanceof AbstractReference) {
				AbstractReference ar = (AbstractReference)property;
				IPropCnr target = ar.getTargetReference();
				if(target instanceof IPropDesigner) {
					hasTT = ((IPropDesigner)target).getDesigner().hasCNToolTip(cell);
				}
				else if(target instanceof GProp) {
					hasTT = hasCNToolTip((GProp)target, cell);
				}
			}
			else if(property instanceof KStringProp) {
				KStringProp ksp = (KStringProp)property;
				if(ksp.getKString() != null) {
					hasTT = true;
				}
			}
		}
		return hasTT;
	}

	
	/** <p>Get tool tip shift vector for viewer cell.
	 * 
	 * @param cell Viewer cell to compute tool tip for.
	 * @return shift vector for tool tip.
	 */
	public Point getCNToolTipShift(ViewerCell cell) {
		// null means no shift. Image previews use none, files defer to their data designer, and
		// everything else follows getCNToolTipShift0.
		if(propertyContainer instanceof FilePropCnr) {
			FilePropCnr file = (FilePropCnr) propertyContainer;
			if(ImageHelper.isImageExtension(file, true)) {
				return null;
			}
			DesignerProp prop = getDataDesignerProp();
			if(prop != null) {
				return prop.getCNToolTipShift(cell);
			}
		}
		return getCNToolTipShift0((GProp) propertyContainer, cell);
	}
	

	public static Point getCNToolTipShift(GProp<?> property, ViewerCell cell) {
		Point shift = null;
		if(property.getParent() instanceof IPropDesigner) {
			shift = ((IPropDesigner)property.getParent()).getDesigner().getCNToolTipShift0(property, cell);
		}
		return shift;
	}
	

	/**
	 * Only references carry a shift, taken from their target as a designer or through the target's
	 * parent designer.
	 */
	protected Point getCNToolTipShift0(GProp<?> property, ViewerCell cell) {
		Point shift = null;
		if(property instanceof AbstractReference) {
			AbstractReference ar = (AbstractReference)property;
			IPropCnr target = ar.getTargetReference();
			if(target instanceof IPropDesigner) {
				shift = ((IPropDesigner)target).getDesigner().getCNToolTipShift(cell);
			}
			else if(target instanceof GProp) {
				shift = getCNToolTipShift((GProp)target, cell);
			}
		}
		return shift;
	}

	
	/** <p>Get time displayed for viewer cell.
	 * 
	 * @param cell Viewer cell to compute tool tip for.
	 * @return time tool tip is displayed, or -1 for default time.
	 */
	public int getCNToolTipTimeDisplayed(ViewerCell cell) {
		// -1 keeps the viewer default; delegation follows getCNToolTipShift.
		if(propertyContainer instanceof FilePropCnr) {
			FilePropCnr file = (FilePropCnr) propertyContainer;
			if(ImageHelper.isImageExtension(file, true)) {
				return -1;
			}
			DesignerProp prop = getDataDesignerProp();
			if(prop != null) {
				return prop.getCNToolTipTimeDisplayed(cell);
			}
		}
		return getCNToolTipTimeDisplayed0((GProp) propertyContainer, cell);
	}
	

	public static int getCNToolTipTimeDisplayed(GProp<?> property, ViewerCell cell) {
		int displayed = -1;
		if(property.getParent() instanceof IPropDesigner) {
			displayed =  ((IPropDesigner)property.getParent()).getDesigner().getCNToolTipTimeDisplayed0(property, cell);
		}
		return displayed;
	}
	

	protected int getCNToolTipTimeDisplayed0(GProp<?> property, ViewerCell cell) {
		int displayed = -1;
		if(property instanceof AbstractReference) {
			AbstractReference ar = (AbstractReference)property;
			IPropCnr target = ar.getTargetReference();
			if(target instanceof IPropDesigner) {
				displayed = ((IPropDesigner)target).getDesigner().getCNToolTipTimeDisplayed(cell);
			}
			else if(target instanceof GProp) {
				displayed = getCNToolTipTimeDisplayed((GProp)target, cell);
			}
		}
		return displayed;
	}

	
	/** <p>Get time after hovering when tool tip is displayed for viewer cell.
	 * 
	 * @param cell Viewer cell to compute tool tip for.
	 * @return time delay after hovering when tooltip is displayed, or -1 for default time.
	 */
	public int getCNToolTipDisplayDelayTime(ViewerCell cell) {
		// -1 keeps the viewer default; delegation follows getCNToolTipShift.
		if(propertyContainer instanceof FilePropCnr) {
			FilePropCnr file = (FilePropCnr) propertyContainer;
			if(ImageHelper.isImageExtension(file, true)) {
				return -1;
			}
			DesignerProp prop = getDataDesignerProp();
			if(prop != null) {
				return prop.getCNToolTipDisplayDelayTime(cell);
			}
		}
		return getCNToolTipDisplayDelayTime0((GProp) propertyContainer, cell);
	}
	

	public static int getCNToolTipDisplayDelayTime(GProp<?> property, ViewerCell cell) {
		int displayed = -1;
		if(property.getParent() instanceof IPropDesigner) {
			displayed =  ((IPropDesigner)property.getParent()).getDesigner().getCNToolTipDisplayDelayTime0(property, cell);
		}
		return displayed;
	}
	

	protected int getCNToolTipDisplayDelayTime0(GProp<?> property, ViewerCell cell) {
		int displayed = -1;
		if(property instanceof AbstractReference) {
			AbstractReference ar = (AbstractReference)property;
			IPropCnr target = ar.getTargetReference();
			if(target instanceof IPropDesigner) {
				displayed = ((IPropDesigner)target).getDesigner().getCNToolTipDisplayDelayTime(cell);
			}
			else if(target instanceof GProp) {
				displayed = getCNToolTipDisplayDelayTime((GProp)target, cell);
			}
		}
		return displayed;
	}

	
	/** <p>Create viewer cell tool tip as composite.
	 * 
	 * @param event Process Event that triggers creation of tool tip.
	 * @param cell Viewer cell to compute tool tip for.
	 * @param parent Composite parent
	 * @return newly created composite for tool tip or null
	 */
	public Composite createCNToolTip(Event event, ViewerCell cell, Composite parent) {
		
		// A disposed container builds nothing. Image assets get a preview with their reference
		// path, and other files hand over to their data designer. Folders and project roots build
		// a two-column grid: a bold title row across both columns, a separator, label/value rows
		// and links to property pages. Anything else goes to createCNToolTip0, and each grid built
		// here ends with the error list.
		if(propertyContainer.isDisposed()) {
			return null;
		}
		if(propertyContainer instanceof FilePropCnr) {
			FilePropCnr file = (FilePropCnr) propertyContainer;
			if(ImageHelper.isImageExtension(file, true)) {
				Composite top = ImageHelper.createImageTooltip(parent, file.getIFile(), getCNImage(0),
						"Asset Image", propertyContainer.getPropName());
				if(top != null) {
					new Label(top, SWT.NONE).setText("Reference path:");
					// The ampersand is doubled because an SWT label treats a single one as a
					// mnemonic marker.
					new Label(top, SWT.NONE).setText(file.getReferencePropName().replace("&", "&&"));
					appendTooltipPropErrors(top);
				}
				return top;
			}
			DesignerProp prop = getDataDesignerProp();
			if(prop != null) {
				return prop.createCNToolTip(event, cell, parent);
			}
		}
		if(propertyContainer instanceof FolderPropCnr) {
			FolderPropCnr folder = (FolderPropCnr)propertyContainer;
			Composite top = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout(2, false);
			layout.verticalSpacing = 2;
			layout.horizontalSpacing = 8;
			layout.marginHeight = 4;
			layout.marginWidth = 8;
			top.setLayout(layout);
			
			CLabel label = new CLabel(top, SWT.NONE);
			label.setText(getCNText(0) + ":");
			label.setFont(ApplicationUI.getInstance().getBoldFont());
			label.setImage(getCNImage(0));
			label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
			
			// entryGap spaces the sections. sepGap doubles to 16 when a selector section was
			// added, so the themes row then gets twice the indent.
			final int entryGap = 8; 
			GridData layouts10g = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
			layouts10g.heightHint = entryGap; 
			new Label(top, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(layouts10g);		
			
			String cn = folder.getDescription();
			if(cn != null) {
				new Label(top, SWT.NONE).setText("Description:");
				new Label(top, SWT.NONE).setText(cn);
			}
			
			new Label(top, SWT.NONE).setText("Reference:");
			new Label(top, SWT.NONE).setText(propertyContainer.getReferencePropName());

			// Selector and theme rows appear only when the folder has settings. A selector adds a
			// separator, its reference and the expression rows; themes add one row.
			EditorFolderSettingsProp settings = folder.getSettings();
			if(settings != null) {
				Selector selector = settings.getSelector();
				int sepGap = entryGap;
				if(selector != null) {
					sepGap = 2 * entryGap;
					GridData layouts11 = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
					layouts11.verticalIndent = entryGap;
					new Label(top, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(layouts11);		
					
					GridData layouts = new GridData(SWT.LEFT, SWT.CENTER, false, false);
					layouts.verticalIndent = entryGap;
					Label label1 = new Label(top, SWT.NONE);
					label1.setText("Selector:");
					label1.setLayoutData(layouts);
					layouts = new GridData(SWT.LEFT, SWT.CENTER, false, false);
					layouts.verticalIndent = entryGap;
					Label label2 = new Label(top, SWT.NONE);
					label2.setText(selector.getReferencePropName());
					label2.setLayoutData(layouts);
					SelectorDesignerProp.addSelectorExpressionComponents(top, selector, 0);
				}
				GThemes themes = settings.getThemesMask();
				if(themes != null) {
					GridData layouts = new GridData(SWT.LEFT, SWT.CENTER, false, false);
					layouts.verticalIndent = sepGap;
					Label label1 = new Label(top, SWT.NONE);
					label1.setText("UI themes:");
					label1.setLayoutData(layouts);
					layouts = new GridData(SWT.LEFT, SWT.CENTER, false, false);
					layouts.verticalIndent = sepGap;
					Label label2 = new Label(top, SWT.NONE);
					label2.setText(themes.dataToString());
					label2.setLayoutData(layouts);
				}
			}
			
			GridData layouts11s = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
			layouts11s.verticalIndent = entryGap;
			new Label(top, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(layouts11s);		
			
			GridData layouts11 = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
			layouts11.verticalIndent = entryGap;
			Link link = new Link(top, SWT.NONE);
			link.setLayoutData(layouts11);
			link.setText(" - <a href=\"l\">Folder property page</a>");
			// The link opens the dialog for the IFolder resource, not for this designer, through
			// openFolderPropertyPage.
			link.addListener(SWT.MouseDown, ev-> openFolderPropertyPage(top.getShell(), folder.getIFolder()));

			appendTooltipPropErrors(top);			
			return top; 
		}
		if(propertyContainer instanceof ProjectRootPropCnr) {
			ProjectRootPropCnr root = (ProjectRootPropCnr)propertyContainer;
			Composite top = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout(2, false);
			layout.verticalSpacing = 2;
			layout.horizontalSpacing = 8;
			layout.marginHeight = 4;
			layout.marginWidth = 8;
			top.setLayout(layout);
			
			Font bold = ApplicationUI.getInstance().getBoldFont();
			
			CLabel label = new CLabel(top, SWT.NONE);
			label.setText(getCNText(0) + ":");
			label.setFont(bold);
			label.setImage(getCNImage(0));
			label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
			
			final int entryGap = 8; 
			GridData layouts10g = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
			layouts10g.heightHint = entryGap; 
			new Label(top, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(layouts10g);		
			
			if(root instanceof ModuleRootPropCnr) {
				// Only a module root shows these settings; a plain project root gets just the
				// title, separator and error list.
				ModuleProjectSettings settings = ((ModuleRootPropCnr)root).getModel().getSettings();
				String cn = settings.getDescription();
				if(cn != null) {
					new Label(top, SWT.NONE).setText("Description:");
					new Label(top, SWT.NONE).setText(cn);
				}
				cn = settings.getPlugins();
				if(cn != null) {
					new Label(top, SWT.NONE).setText("Plugins:");
					new Label(top, SWT.NONE).setText(cn.replace(",", ", "));
				}
				new Label(top, SWT.NONE).setText("Reference:");
				new Label(top, SWT.NONE).setText(propertyContainer.getReferencePropName());
				
				GridData layouts11 = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
				layouts11.verticalIndent = 8; 
				layouts11.heightHint = 8; 
				new Label(top, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(layouts11);		
				
				GridData layouts20 = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
				Label label1 = new Label(top, SWT.NONE);
				label1.setLayoutData(layouts20);
				label1.setText("General:");
				label1.setFont(bold);
				
				ModuleApp moduleApp = settings.getModuleApp();
						
				new Label(top, SWT.NONE).setText("Localized:");
				new Label(top, SWT.NONE).setText(Boolean.toString(moduleApp.isAppLocalized()));
				
				TextTableReference dtb = moduleApp.getProp("defaultTextTable", TextTableReference.class);
				if(dtb != null) {
					cn = dtb.getReference();
					if(cn != null) {
						new Label(top, SWT.NONE).setText("Text table:");
						new Label(top, SWT.NONE).setText(cn);
					}
				}
				SelectorReference sel = moduleApp.getSelectorReference();
				if(sel != null) {
					cn = sel.getReference();
					if(cn != null) {
						new Label(top, SWT.NONE).setText("Selector:");
						new Label(top, SWT.NONE).setText(cn);
					}
				}
				
				GThemes themes = moduleApp.getApplicationThemes();
				new Label(top, SWT.NONE).setText("Application themes:");
				new Label(top, SWT.NONE).setText(themes.toClientThemesString());
				
				themes = moduleApp.getDefaultThemes();
				new Label(top, SWT.NONE).setText("Default themes:");
				new Label(top, SWT.NONE).setText(themes.toClientThemesString());

				// The startup section appears only when at least one of virtual space, initial
				// focus or focus provider is set.
				VSReference vs = moduleApp.getVSReference(Atom.VIRTUALSPACE);
				VSFocusReference vsFocus = moduleApp.getProp("vsComp", VSFocusReference.class);
				ClassReference vsProvider = moduleApp.getProp("vsFocusProvider", ClassReference.class);
				String vsRef = (vs != null) ? vs.getReference() : null;
				String vsFocusRef = (vsFocus != null) ? vsFocus.getReference() : null;
				String vsProviderClass = (vsProvider != null) ? vsProvider.getString() : null;
				if(vsRef != null || vsFocusRef != null || vsProviderClass != null) {
					
					GridData layouts11i = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
					layouts11i.verticalIndent = 8; 
					layouts11i.heightHint = 8; 
					new Label(top, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(layouts11i);		
					
					GridData layouts2 = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
					Label label2 = new Label(top, SWT.NONE);
					label2.setLayoutData(layouts2);
					label2.setText("Startup:");
					label2.setFont(bold);
					
					if(vsRef != null) {
						new Label(top, SWT.NONE).setText("VirtualSpace:");
						new Label(top, SWT.NONE).setText(vsRef);
					}
					if(vsFocusRef != null) {
						new Label(top, SWT.NONE).setText("Initial focus:");
						new Label(top, SWT.NONE).setText(vsFocusRef);
					}
					if(vsProviderClass != null) {
						new Label(top, SWT.NONE).setText("Focus provider:");
						new Label(top, SWT.NONE).setText(vsProviderClass);
					}
				}
				
				
				// Shell and designer are captured for the link listeners, which run later on mouse
				// down.
				Shell shell = top.getShell();
				
				IProject project = root.getProject();
				ResourceDesignerProp resourceDesignerProp =((ModuleRootPropCnr)root).getDesigner();
				
				GridData layouts11iz = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
				layouts11iz.verticalIndent = 8; 
				layouts11iz.heightHint = 8; 
				new Label(top, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(layouts11iz);		
				
				GridData layouts60 = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
				Label label3 = new Label(top, SWT.NONE);
				label3.setLayoutData(layouts60);
				label3.setText("Property pages:");
				label3.setFont(bold);
				
				Link link = new Link(top, SWT.NONE);
				link.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
				link.setText(" - <a href=\"l\">Module project</a>");
				link.addListener(SWT.MouseDown, ev-> openPropertyPage(shell, resourceDesignerProp, ModuleAppPropertyPage.ID));
				
				// Each extra page link appears only when the named file exists in the project
				// root; the module project link is always shown.
				if(project.getFile(".iiziApp").exists()) {
					link = new Link(top, SWT.NONE);
					link.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
					link.setText(" - <a href=\"l\">Distribution</a>");
					link.addListener(SWT.MouseDown, ev-> openPropertyPage(shell, resourceDesignerProp, ApplicationDistributorPropertyPage.ID));
				}
				if(project.getFile(".iiziPWA").exists()) {
					link = new Link(top, SWT.NONE);
					link.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
					link.setText(" - <a href=\"l\">Progressive Web App</a>");
					link.addListener(SWT.MouseDown, ev-> openPropertyPage(shell, resourceDesignerProp, PWAPropertyPage.ID));
				}
				if(project.getFile(".iiziPush").exists()) {
					link = new Link(top, SWT.NONE);
					link.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
					link.setText(" - <a href=\"l\">Push Notification</a>");
					link.addListener(SWT.MouseDown, ev-> openPropertyPage(shell, resourceDesignerProp, PushPropertyPage.ID));
				}
				if(project.getFile(".iiziRun").exists()) { 
					link = new Link(top, SWT.NONE);
					link.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
					link.setText(" - <a href=\"l\">Runtime</a>");
					link.addListener(SWT.MouseDown, ev-> openPropertyPage(shell, resourceDesignerProp, EditorRuntimeBuilderPropertyPage.ID));
				}
			}		
			
			appendTooltipPropErrors(top);			
			return top; 
		}
		return createCNToolTip0((GProp) propertyContainer, event, cell, parent);
	}
	
	/**
	 * Opens the dialog asynchronously on the tool tip's display and parents it to the shell above
	 * the tool tip shell. The dialog shows only the pages in propertyPageIds, with pageId
	 * selected, for this designer as element and data.
	 */
	private static void openPropertyPage(Shell parent, DesignerProp prop, String pageId) {
		Shell shell = parent.getParent().getShell();
		parent.getDisplay().asyncExec(()-> {
			PreferenceDialog dlg = PreferencesUtil.createPropertyDialogOn(shell, prop, pageId, propertyPageIds, prop);
			dlg.open();
		});
	}

	/**
	 * Like openPropertyPage but for the folder resource; a null list of displayed ids lets the
	 * dialog show every page for the element.
	 */
	private static void openFolderPropertyPage(Shell parent, IFolder folder) {
		Shell shell = parent.getParent().getShell();
		parent.getDisplay().asyncExec(()-> {
			PreferenceDialog dlg = PreferencesUtil.createPropertyDialogOn(shell, folder, "com.zaltenex.project.iiziPropertyPage", null, folder);
			dlg.open();
		});
	}
	
	public void appendTooltipPropErrors(Composite parent) {
		appendTooltipPropErrors(parent, (GProp) propertyContainer);
	}
	
	/**
	 * Adds a separator, a bold "Problem:" or "Problems:" heading and one row per error (icon and
	 * message, then the bold location) to a parent laid out as a two-column grid. Returns whether
	 * anything was added. Spacing comes from the UI scale: em from s8, half em as the left margin
	 * and a quarter em as the row indent.
	 */
	public static boolean appendTooltipPropErrors(Composite parent, GProp<?> property) {
		if(property.hasPropTreeError(true)) {
			// Items are gathered from the whole tree; a tree flagged in error that yields no items
			// adds nothing and returns false.
			ArrayList<PropErrorItemOrigin> list = new ArrayList<>(); 
			property.getErroredPropItems(list, true);
			if(!list.isEmpty()) {

				ApplicationUI resources = ApplicationUI.getInstance();
				final int em = resources.s8();
				final int dem = em / 2;
				final int aem = em / 4;
				final int line = resources.s10();
				
				GridData layouts10 = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
				layouts10.verticalIndent = line; 
				new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(layouts10);		
				
				Label label3 = new Label(parent, SWT.NONE);
				label3.setText(list.size() > 1 ? "Problems:" : "Problem:");
				label3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				label3.setFont(resources.getBoldFont());
				
				GridLayout grl = new GridLayout(2, false);
				grl.marginHeight = 0;
				grl.marginWidth = 0;
				grl.verticalSpacing = 0;
				grl.marginTop = 0;
				grl.marginLeft = dem;
				grl.horizontalSpacing = em;
				Composite mComp = new Composite(parent, SWT.NONE);
				mComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
				mComp.setLayout(grl);
				
				for(PropErrorItemOrigin origin : list) {
					IPropErrorItem err = origin.errorItem;
					CLabel label = new CLabel(mComp, SWT.NONE);
					label.setImage(resources.getErrorImage(err));
					label.setText(err.getMessage());
					label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
					GridData layouts12 = new GridData(SWT.LEFT, SWT.CENTER, false, false);
					layouts12.verticalIndent = aem;
					Label inMess = new Label(mComp, SWT.NONE);
					// Ampersands in the location are doubled so the label shows them literally.
					inMess.setText(err.getLocationOrName().replace("&", "&&"));
					inMess.setFont(resources.getBoldFont());
					inMess.setLayoutData(layouts12);		
				}
				
				return true;
			}
		}
		return false;
	}
	
	
	/** <p>Create property CN tool tip as composite.
	 * 
	 * @param event Process Event that triggers creation of tool tip.
	 * @param cell Viewer cell to compute tool tip for.
	 * @param parent for tool tip composite
	 * @return newly created composite for tool tip or null
	 */
	public static Composite createCNToolTip(GProp<?> property, Event event, ViewerCell cell, Composite parent) {
		return (property.getParent() instanceof IPropDesigner) ? ((IPropDesigner)property.getParent()).getDesigner().createCNToolTip0(property, event, cell, parent) : null;
	}
	
	/**
	 * Java references show the member's Javadoc composite, or a one-line label with type and name
	 * when the member is unresolved or no composite is made. A tool tip item list becomes a grid,
	 * a reference shows its target's tool tip, and a localisable string shows HTML or plain text
	 * through an info provider, but only when the Activator instance exists. Anything else returns
	 * null, meaning no tool tip.
	 */
	protected Composite createCNToolTip0(GProp<?> property, Event event, ViewerCell cell, Composite parent) {
		if(property.isDisposed()) {
			return null;
		}
		if((property instanceof EditorClassReference) || (property instanceof EditorMethodReference)
				|| (property instanceof EditorMethodReference2)) {
			Composite composite = null;
			IMember member = null;
			String type = null;
			if(property instanceof EditorClassReference) {
				EditorClassReference ref = (EditorClassReference)property;
				JavaClass jc = ref.getReference();
				if(jc != null) {
					member = jc.getType();
				}
				type = "Java Class '" + ref.getString() + "'";
			}
			else if(property instanceof EditorMethodReference) {
				EditorMethodReference ref = (EditorMethodReference)property;
				Object res = ref.resolve();
				if(res instanceof IMember) {
					member = (IMember) res;
				}
				type = "Java Method '" + ref.getString() + "'";
			}
			else {
				EditorMethodReference2 ref = (EditorMethodReference2)property;
				Object res = ref.resolve();
				if(res instanceof IMember) {
					member = (IMember) res;
				}
				type = "Java Method '" + ref.getMethodName() + "'";
			}
			if(member != null) {
				composite = IzToolTipImpl.createJavaDocComposite(parent, parent, member);
			}
			if(composite == null) {
				composite = new Composite(parent, SWT.NONE);
				composite.setLayout(new FillLayout());
				Label label = new Label(composite, SWT.NONE);
				label.setText(type);
			}
			return composite;
		}
		else if((property instanceof ITooltipPropList) && ((ITooltipPropList)property).getTooltipPropertyList() != null) {
			List<TooltipItem> list = ((ITooltipPropList)property).getTooltipPropertyList();
			// The cast requires a property with a tool tip list to be a container.
			return createCNToolTipItemList(parent, (PropCnr)property, list, true);
		}
		else if(property instanceof AbstractReference) {
			AbstractReference ar = (AbstractReference)property;
			IPropCnr target = ar.getTargetReference();
			if(target instanceof IPropDesigner) {
				return ((IPropDesigner)target).getDesigner().createCNToolTip(event, cell, parent);
			}
			else if(target instanceof GProp) {
				return createCNToolTip((GProp)target, event, cell, parent);
			}
			else {
				return null;
			}
		}
		else if(property instanceof KStringProp) {
			KStringProp ksp = (KStringProp)property;
			KString ks;
			if((ks = ksp.getKString()) != null) {
				Activator activator = Activator.getInstance();
				if(activator != null) {
					KStringInfoProviderAdapter kInfoProv = activator.createKStringInfoProvider(property, true);
					if(ks.isHTML()) {
						return IzToolTipImpl.createHTMLComposite(parent, parent, ks, kInfoProv);
					}
					else {
						CLabel label = new CLabel(parent, SWT.NONE);
						label.setText(ks.getPLAINString(kInfoProv));
						return label;			
					}
				}
				
			}
			
		}
		return null;
	}
	
	
	/** <p>Create property CN tool tip as composite of list.
	 * 
	 * @param parent for tool tip composite
	 * @param cnr property container
	 * @param list of tool tip items
	 * @param attachErrors true to append the property errors
	 * @return newly created composite for tool tip or null
	 */
	public static Composite createCNToolTipItemList(Composite parent, PropCnr cnr, List<TooltipItem> list, boolean attachErrors) {
		// Two-column grid with a quarter em between rows, half an em top and bottom, and one em at
		// the sides and between columns.
		final int em = ApplicationUI.getInstance().s8();
		Composite top = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = em / 4;
		layout.marginHeight = em / 2;
		layout.marginWidth = em;
		layout.horizontalSpacing = em;			
		top.setLayout(layout);
		
		int y = 0;
		for(TooltipItem item : list) {
			// Each item writes its line and returns the next y value, threaded to the following
			// item from a start of 0.
			y = item.createLine(top, cnr, y);
		}
		if(attachErrors) {
			appendTooltipPropErrors(top, (GProp) cnr);
		}
		return top;
	}

	
	
	/** <p>Collects potential <code>DesignerProp</code> folder targets for the flat view, recursively.
	 *   Folders without files are only included when the view flags ask for them.
	 * @param cnr container to search
	 * @param collection collection to fill
	 * @param viewFlags view flags
	 * @return true if any target was found
	 */
	private static boolean collectFolderTargets(PropCnr cnr, ArrayList<DesignerProp> collection, int viewFlags) {
		// Adds a folder's designer when the folder directly holds a file or has an error-prefixed
		// name. A folder without these is also added when it is a module folder and bit 2 is set,
		// or another folder and bit 4 is set. A folder is added before its subfolders, giving
		// pre-order. Example: a (files) > b (empty) > c (files) gives [a, c] with flags 1 and [a,
		// b, c] with flags 5.
		for(GProp prop : cnr.getProps()) {
			if(prop.isPropFolder()) {
				FolderPropCnr targetCnr = (FolderPropCnr)prop;
				ResourceDesignerProp target = targetCnr.getDesigner();
				
				boolean hasFiles = false;
				if(!targetCnr.getPropName().startsWith("$name-error-")) {
					for(GProp cn : targetCnr.getProps()) {
						if(cn.isPropFile()) {
							if(collection != null) {
								hasFiles = true;
								break;
							}
							else {
								return true;
							}
						}
					}
				}
				else {
					if(collection != null) {
						hasFiles = true;
					}
					else {
						return true;
					}					
				}
				if(hasFiles) {
					collection.add(target);
				}
				else if (prop instanceof ModuleFolderPropCnr) {
					if((viewFlags & 2) != 0) {
						if(collection != null) {
							hasFiles = true;
							collection.add(target);
						}
						else {
							return true;
						}
					}
				}
				else if((viewFlags & 4) != 0) {
					if(collection != null) {
						hasFiles = true;
						collection.add(target);
					}
					else {
						return true;
					}
				}
				// Recursion continues below every folder, added or not, so a folder without files
				// can still contribute its subfolders.
				collectFolderTargets(targetCnr, collection, viewFlags);
			}
		}
		return !collection.isEmpty();
	}

	
	
	/** <p>Answer subproperty name or null if not set.
	 * <p>The sub property editor info is the source for tool tip names.
	 * 
	 * @param property property
	 * @return property name
	 */
	public String getSubPropertyName(IGProp<?> property) {
		// A designer property reads its own designer's editor setup, any other property this
		// designer's. In both cases the lookup is keyed by this container and the property atom,
		// and the prompt text is returned. A null setup gives null, and a null anywhere along the
		// chain raises a NullPointerException that is caught here.
		try {
			PropertyEditorSetup setup = (property instanceof IPropDesigner) ? 
					((IPropDesigner)property).getDesigner().getPropertyEditorSetup() : 
					getPropertyEditorSetup();
					if(setup == null) {
						return null;
					}
					return setup.getEditProperties(propertyContainer).getPropertyEditorInfo(property.getPropAtom()).textPrompt;
		}
		catch(InternalError | NullPointerException ex) {			
		}
		return null;
	}
	
	

	/**
	 * Folders use the shared resource setup; every other kind must override this. Without an
	 * override, each call logs a warning and returns null, and isCNVisible0 then hides the
	 * sub-properties.
	 */
	protected PropertyEditorSetup getPropertyEditorSetup() {
		if(propertyContainer instanceof FolderPropCnr) {
			return Activator.setupResource;
		}
		else { 
			ILog.WARNING("DesignerProp.getPropertyEditorSetup is not overridden by " + getClass().getName() + ", property reference " +
					propertyContainer.getReferencePropName() + ": " + propertyContainer);
			return null;
		}
	}

	
	@Override
	public String toString() {
		// Shows the navigator description, which is null outside a module.
		return getCNDescription(0);
	}
	
	/* ===================================== OPERATION SUPPORT (COPY/CUT/DELETE/PASTE) =========================================== */
	
	/** <p>Paste operation points at this DesignerProp for the target location in the tree model.
	 *   
	 * @param execute false for validation, true to execute, both from same input. 
	 * @param transferIndex 0 to paste into this target, negative to paste before and positive to paste after it
	 * @param transferData objects to drop or paste
	 * @param ops OP_COPY, OP_MOVE or OP_DELETE.
	 * @param message alternative and feedback message at return.
	 * @param propUndoRedo undo recorder
	 * @return feedback from operation 
	 */
	public PasteFeedback paste(boolean execute, int transferIndex, GProp<?>[] transferData, int ops, String message, IPropUndoRedo propUndoRedo) {
		// Validation and execution follow the same path and differ only in execute, so every
		// refusing check must precede the first executing call. Unknown ops and unloaded files are
		// rejected first. Then a whole-container transfer is tried, then a resource-level paste
		// when the target and all sources are resource based. Last comes a property paste into the
		// data (index 0) or beside it in its parent (non-zero index).
		if(ops < OP_COPY || ops > OP_DELETE) {
			return PasteFeedback.ERR_INVALID_OPERATION;
		}
		// A file whose data container is not a loaded container cannot receive properties.
		if((propertyContainer instanceof FilePropCnr) && !(propertyContainer.getProp(Atom.DATA_CONTAINER) instanceof PropCnr)) {
			return PasteFeedback.ERR_FILE_NOT_LOADED;
		}
		
		// A container transfer needs index 0, a single dropped container, agreement from both
		// sides and designers of the same class. A component may not be transferred onto a
		// component that is not a container.
		if((transferIndex == 0) && (transferData.length == 1) && (propertyContainer instanceof ITransferContainerProps)) {
			ITransferContainerProps targetContainer = (ITransferContainerProps)propertyContainer;
			if((transferData[0] instanceof ITransferContainerProps)) {
				ITransferContainerProps transferContainer = (ITransferContainerProps)transferData[0];
				if(targetContainer.canPasteFrom((PropCnr)transferData[0]) && transferContainer.canPasteTo(propertyContainer) &&
					getClass().equals(((IPropDesigner)transferData[0]).getDesigner().getClass())) {
					if((transferData[0] instanceof IEUIComp) && (propertyContainer instanceof IEUIComp) && (!(propertyContainer instanceof IEUIContainer))) {
						return PasteFeedback.ERR_INVALID_OPERATION;
					}
					else if(!targetContainer.transferContainerProps(execute, (PropCnr)transferData[0], propUndoRedo)) {
						return PasteFeedback.ERR_INVALID_OPERATION;
					}
					else {
						return PasteFeedback.OK_PASTE_IN_TARGET;
					}					
				}
			}
		}
		
		// The resource path uses the designer returned by Activator.dataToFile and is tried only
		// when that designer is bound to a resource.
		DesignerProp dataProp = Activator.dataToFile(this);
		IResource res = dataProp.getIResource();
		if(res != null) {
			GProp[] sources = Activator.dataToFile(transferData);
			if(Activator.areAllResourceBased(sources)) {
				if(ops == OP_MOVE) {
					for(GProp prop : sources) {
						if(prop.isPropReadOnly()) {
							return PasteFeedback.ERR_ELEMENT_READ_ONLY;
						}
					}
				}
				PropCnr outputCnr = dataProp.propertyContainer;
				ResourceAttributes attrb = res.getResourceAttributes();
				// Null attributes, which the platform returns for a resource that does not exist,
				// count as read-only.
				if(attrb == null || attrb.isReadOnly() || outputCnr.isPropReadOnly()) {
					return PasteFeedback.ERR_TARGET_READ_ONLY;
				}
				String feedMess = dataProp.performPasteResources(execute, sources, ops, message, propUndoRedo);
				if(feedMess == null) {
					return PasteFeedback.OK_PASTE_IN_TARGET;
				}
				else if(outputCnr instanceof FilePropCnr) {
					DesignerProp parentProp = dataProp.getParent();
					if(parentProp != null && parentProp.getIResource() instanceof IFolder) {
						if(parentProp.paste(execute, 0, sources, ops, message, propUndoRedo).isOK()) {
							return PasteFeedback.OK_PASTE_IN_TARGET_FOLDER;
						}
					}
				}
				else if(outputCnr instanceof FolderPropCnr) {
					return new PasteFeedback(feedMess);
				}
			}
		}
		// Sources are mapped through Activator.fileToData before the property-level paste.
		GProp[] sources = Activator.fileToData(transferData);
		
		if(ops == OP_MOVE) {
			for(GProp prop : sources) {
				if(prop.isPropReadOnly()) {
					return PasteFeedback.ERR_ELEMENT_READ_ONLY;
				}
			}
		}
		
		dataProp = Activator.fileToData(this);
		if(transferIndex == 0) {
			if(dataProp.propertyContainer.isPropReadOnly()) {
				return PasteFeedback.ERR_TARGET_READ_ONLY;
			}
			String feedMess = dataProp.pasteProperties(execute, sources, ops, message, propUndoRedo, null, false);
			if(feedMess == null) {
				return PasteFeedback.OK_PASTE_IN_TARGET;
			}
			else {
				return new PasteFeedback(feedMess);
			}
		}
		else if(isBeforeAfterDropTarget()){
			PropCnr outputCnr = dataProp.propertyContainer.getParent();
			if(outputCnr instanceof IPropDesigner) {
				String feedMess = ((IPropDesigner)outputCnr).getDesigner().pasteProperties(execute, sources, ops, message, propUndoRedo, (GProp) dataProp.propertyContainer, transferIndex > 0);
				if(feedMess != null) {
					return new PasteFeedback(feedMess);
				}
				else {
					return (transferIndex < 0) ? PasteFeedback.OK_PASTE_BEFORE_TARGET_IN_PARENT : PasteFeedback.OK_PASTE_AFTER_TARGET_IN_PARENT;
				}
			}
			else {
				String feedMess = "Class " + outputCnr.getClass().getName() + " is not DesignerProp-friendly! Missing IPropDesigner interface";
				ILog.WARNING(getClass(), feedMess, new Exception("Stack trace"));
				return new PasteFeedback(feedMess);
			}
		}
		else {
			return PasteFeedback.ERR_TARGET_DOES_NOT_SUPPORT_OPERATION;
		}
	}
	
	
	/**
	 * Any attached container can take a before or after drop; subclasses may narrow this.
	 */
	public boolean isBeforeAfterDropTarget() {
		PropCnr parentCnr = propertyContainer.getParent();
		return (parentCnr != null);
	}
	
	/**
	 * Both branches first need validatePasteTarget to accept. A copy only acts when executing: it
	 * gives the sources "Copy of" style names and creates the resources. A move is validated by
	 * MovePropertyResources in both modes and performed only when executing.
	 */
	private String performPasteResources(boolean execute, GProp<?>[] sources, int ops, String message, IPropUndoRedo propUndoRedo) {
		String feedMess = validatePasteTarget(sources, ops);
		if(feedMess == null) {
			if(ops == OP_COPY) {
				if(execute) {
					String[] names = PropHelper.autoRename(propertyContainer, sources, "Copy of ", "Copy ", " of ");
					feedMess = CreateResourcesFromProperties.createResources((Shell)propUndoRedo.getShell(), message, this, sources, names);
					if(feedMess == null) {
						ModuleFolder moduleFolder = getFolder();
						if(moduleFolder.isAssets) {
							feedMess = createImageDefinitions(List.of(names), propUndoRedo);
						}
					}
				}
			}
			else {
				feedMess = MovePropertyResources.validateMoveProperties(sources, this);
				if(execute && feedMess == null) {
					Shell shell = (Shell)propUndoRedo.getShell();
					feedMess = MovePropertyResources.performMoveProperties(shell, sources, this);
				}
			}
		}
		return feedMess;
	}
	
	/**
	 * The target must be a folder or module folder inside a module folder, neither the root nor an
	 * asset folder, and sources must be file or folder containers. A moved source may not be the
	 * target or contain it, and may not share a name with an existing child. A file needs the
	 * folder's extension and data of an accepted class; data may be absent only for files in an
	 * asset folder.
	 */
	private String validatePasteTarget(GProp<?>[] sources, int ops) {
		ModuleFolder moduleFolder = getFolder();
		if(moduleFolder == null) {
			return "Target is not in a Module Folder";
		}
		else if(moduleFolder.isAssets) {
			return "Asset files are handled in DropAdapterAssistant";
		}
		else if(isRoot) {
			return "Module Root target does not support operation";
		}
		else if(!(isFolder || (getPropCnr() instanceof FolderPropCnr))) {
			return "Target does not support operation";
		}
		else {
			for(GProp<?> source : sources) {
				if(!(source instanceof PropCnr)) {
					return "Only container elements are valid";
				}
				else if(source instanceof ModuleRootPropCnr) {
					return "Module Root is not a valid element";
				}
				else if(source instanceof ModuleFolderPropCnr) {
					return "Module Folder is not a valid element";
				}
				else {
					boolean isFileCnr = (source instanceof FilePropCnr);
					if(isFileCnr || (source instanceof FolderPropCnr)) {
						if(ops == OP_MOVE) {
							// The target must not be the moved container or inside it
							if((propertyContainer == source) || propertyContainer.isPropChildOf((PropCnr)source)) {
								return "Cannot move resource into itself";
							}
							else if(propertyContainer.getProp(((PropCnr)source).getPropName()) != null) {
								return "Name already exists: use copy instead of move";
							}
						}
					}
					else {
						return "Target container only accepts file or folder elements";
					}
					
					if(isFileCnr) {
						DesignerProp sourceDesignerProp = ((FilePropCnr)source).getDesigner();
						IResource res = sourceDesignerProp.getIResource();
						if(!(res instanceof IFile)) {
							return "Resource is not a file";
						}
						String name = res.getName();
						// A ".empty" file ends the check with null, so any later sources are not
						// checked.
						if(name.equals(".empty")) {
							return null;
						}
						else if(!name.endsWith(moduleFolder.extension)) {
							return "Invalid file extension";
						}
						else {
							GProp sourceData = ((PropCnr)source).getProp(Atom.DATA_CONTAINER);
							if(sourceData == null) {
								ModuleFolder sourceFolder = sourceDesignerProp.getFolder();
								if(sourceFolder == null) {
									return "File must be in a Module Folder";
								}
								else if(!sourceFolder.isAssets) {
									return "Data container for file is not found";
								}
							}
							else if(!moduleFolder.isPropertyClassAccepted(sourceData)) {
								return "File is not of correct type for target";
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	
	/** <p>Asks whether image definitions shall be created for pasted SVG and normal image files, and creates them
	 *   in a new dated folder of the image definition module folder.
	 * 
	 * @param sourceFiles references of the pasted files
	 * @param propUndoRedo undo recorder
	 * @return null if OK or error message
	 */
	public String createImageDefinitions(List<String> sourceFiles, IPropUndoRedo propUndoRedo) {
		// Throws unless in an assets folder. References split into SVG and normal images (jpg,
		// jpeg, png, gif, any case); other extensions, and names whose only dot is the first
		// character, are ignored. The user is asked once on the UI thread. On yes, definitions go
		// into one new folder of the image definition module folder, created in a single step.
		ModuleFolder moduleFolder = getFolder();
		if(!moduleFolder.isAssets) {
			throw new IllegalStateException("Must be assets folder");
		}

		ArrayList<String> svgFiles = new ArrayList<>(), normalFiles = new ArrayList<>();
		for(String fileReference : sourceFiles) {
			int idx = fileReference.lastIndexOf('.');
			if(idx > 0) {
				String extension = fileReference.substring(idx + 1).toLowerCase();
				if(extension.equals("svg")) {
					svgFiles.add(fileReference);
				}
				else if(extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png") || 
						extension.equals("gif")) {
					normalFiles.add(fileReference);
				}
			}
		}
		int svgCount = svgFiles.size();
		int normalCount = normalFiles.size();
		if(svgCount > 0 || normalCount > 0) {
			String message = "Do you wish to add ";
			if(svgCount > 0) {
				// Example: 2 SVG and 1 normal file give "Do you wish to add 2 SVG Image
				// definitions as well as a normal Image definition for the pasted files?".
				message += svgCount == 1 ? "an SVG Image definition " : svgCount + " SVG Image definitions ";
			}
			if(normalCount > 0) {
				message += "as well as ";
			}
			if(normalCount > 0) {
				message += normalCount == 1 ? "a normal Image definition " : normalCount + " normal Image definitions "; 
			}
			final String question = message + "for the pasted files?";
			final boolean[] result = new boolean[1];
			Shell shell = (Shell)propUndoRedo.getShell();
			// syncExec runs the dialog on the UI thread and blocks until it is answered; the
			// one-element array carries the answer out of the Runnable.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					result[0] = MessageDialog.openQuestion(shell, "Create Image definitions", question);	
				}
			});
			
			if(result[0]) {
				// Create a dated folder for the image definitions
				ModuleModel moduleRoot = getModel();
				ModuleFolderPropCnr targetPropCnr = moduleRoot.getImageDefinitionModuleFolder().getContainer();
				ResourceDesignerProp targetProp = targetPropCnr.getDesigner();
				GProp<?>[] sources;
				String[] names;
				// The folder is named after the current date in yyyy-MM-dd form, made unique
				// within the target module folder by createUniqueAtom.
				Atom defaultPackageAtom = targetPropCnr.createUniqueAtom(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), "#");
				
				FolderPropCnr fpc = new FolderPropCnr();
				fpc.renameProp2(defaultPackageAtom);
				sources = new GProp[] {fpc};
				names = new String[] {defaultPackageAtom.getAtomName()};
				Atom fileNameAtom = Atom.get("fileName");
				for(String reference : svgFiles) {
					try {
						EditorSVGDefinition imgDef = new EditorSVGDefinition(Atom.DATA_CONTAINER);
						
						// FileName
						AssetReference fileName = new AssetReference(fileNameAtom);
						try {
							fileName.setPropValue(reference);
						}
						catch(PropException ignore) {
						}
						imgDef.addProp2(fileName);
						
						// Generate Atom Name and the property
						int pos = reference.lastIndexOf('/');
						// The definition takes the file's base name: for "img/logo.svg" the slash
						// split gives "logo.svg" and the dot split "logo". createUniqueAtom keeps
						// the names unique inside the new folder.
						String name = reference.substring(pos + 1);
						pos = name.lastIndexOf('.');
						if(pos >= 0) {
							name = name.substring(0, pos);
						}
						
						// Create image file reference 
						Atom name1 = fpc.createUniqueAtom(name); 
						FilePropCnr imgDefPFC = new FilePropCnr(name1, null);
						imgDefPFC.addProp2(imgDef);
						fpc.addProp2(imgDefPFC);
					}
					catch(Throwable t) {
						ILog.SEVERE(getClass(), "Failed creating SVG Image Defininition for image " + reference, t);
					}
				}

				Image img;
				Display display = shell.getDisplay();
				for(String reference : normalFiles) {
					File resource = null;
					GProp<?> ref = getPropCnr().getPropFromReference(reference);
					if(ref instanceof FilePropCnr) {
						try {
							FilePropCnr assetRef = (FilePropCnr)ref;
							resource = assetRef.getDesigner().getIResource().getLocation().toFile();
							if(resource.isFile()) {
								// Read the image size
								img = new Image(display, resource.getPath());
								Rectangle r = img.getBounds();
								img.dispose();
								img = null;

								EditorImageDefinition imgDef = new EditorImageDefinition(Atom.DATA_CONTAINER);
								imgDef.setInt("width", r.width);
								imgDef.setInt("height", r.height);
								
								// FileName
								AssetReference fileName = new AssetReference(fileNameAtom);
								fileName.setPropValue(reference);
								imgDef.addProp(fileName);
								
								// Generate Atom Name and the property
								int pos = reference.lastIndexOf('/');
								String name = reference.substring(pos + 1);
								pos = name.lastIndexOf('.');
								if(pos >= 0) {
									name = name.substring(0, pos);
								}
								
								// Create image file reference 
								Atom name1 = fpc.createUniqueAtom(name); 
								FilePropCnr imgDefPFC = new FilePropCnr(name1, null);
								imgDefPFC.addProp(imgDef);
								fpc.addProp(imgDefPFC);
							}								
							else {
								ILog.SEVERE(getClass(), "Failed creating normal Image Defininition for image " + reference + ": referenced file " + 
										Utilities.getCanonicalFile(resource).getPath() + " not found");
							}
						}
						catch(Throwable t) {
							ILog.SEVERE(getClass(), "Failed creating normal Image Defininition for image " + reference, t);
						}
					}
					else {
						ILog.SEVERE(getClass(), "Failed creating normal Image Defininition for image " + reference + ": referenced file " + 
								reference + " not found");
					}
				}

				String code = "Create Image Definitions";
				code += ": " + question;
				// All definitions sit in one FolderPropCnr passed as the single source, so one
				// create call writes the folder and its files. Images that failed were logged and
				// skipped.
				return CreateResourcesFromProperties.createResources(shell, code, targetProp, sources, names, true);
			}
		}
		return null;
	}

	/**
	 * Each property must be an instance of at least one class the container lists as possible
	 * children; a null list means the container accepts none. validateClassInstances on the
	 * container has the final word.
	 */
	protected boolean validateClasses(boolean execute, PropCnr cnr, GProp<?>[] properties, boolean move) {
		Class[] possibleChildren = cnr.getPossibleChildren();
		if(possibleChildren == null) {
			// The container does not support paste - no children
			return false;
		}
		// Verify classes / interfaces
		for(GProp prop : properties) {
			boolean isInstance = false;
			for(Class check : possibleChildren) {
				if(check.isInstance(prop)) {
					isInstance = true;
					break;
				}
			}
			if(!isInstance) {
				return false;
			}
		}
		return cnr.validateClassInstances(execute, properties, move);
	}

	/** <p>Validate and paste properties to this container.
	 * <p>Default implementation uses container to validate and pass operation to PropHelper.
	 *   
	 * @param execute false for validation, true to execute, both from same input
	 * @param transferData objects to drop or paste
	 * @param operation OP_COPY or OP_MOVE.
	 * @param feedbackText alternative and feedback message at return.
	 * @param propUndoRedo undo recorder
	 * @param reference target before or after, or null
	 * @param insertAfterReference true to insert after the reference
	 * @return null if OK or error message string 
	 */
	public String pasteProperties(boolean execute, GProp<?>[] transferData, int operation, String feedbackText, IPropUndoRedo propUndoRedo, 
			GProp<?> reference, boolean insertAfterReference) {
		// Copy inserts at the end (-1) without a reference, otherwise at the reference's index,
		// plus one when inserting after; a reference at index 3 with insertAfterReference gives 4.
		// The class checks run in both modes, but nothing is inserted unless execute is set.
		// OP_DELETE and any other value fall to default and are refused.
		PropCnr target = propertyContainer;
		String feedMess;
		int ref;
		switch(operation) {
		default: 
			return "Unknown operation: " + operation;
		case OP_COPY: 
			if(!validateClasses(execute, target, transferData, false)) {
				return "Target does not support copying the element types";
			}
			
			if(reference == null) {
				ref = -1;
			}
			else {
				ref = target.getPropIndex(reference);
				if(ref < 0) {
					return "Copy reference not found";
				}
				else {
					if(insertAfterReference) ref++;
				}
			}
			if(execute) {
				PropHelper.doInsert(feedbackText, target, ref, transferData, propUndoRedo, true);
			}
			return null;
			
		case OP_MOVE :
			// PropHelper.canPerform first checks that the elements may be moved at all; then the
			// target's class checks run, and doMove handles positioning and execution.
			feedMess = PropHelper.canPerform(transferData, OP_MOVE);
			if(feedMess != null) {
				return feedMess;
			}
			if(!validateClasses(execute, target, transferData, true)) {
				return "Target does not support moving the element types";
			}
			return PropHelper.doMove(execute, feedbackText, target, reference, insertAfterReference, transferData, true, propUndoRedo);	
		}
	}
	
	
	/* ===================================== CONTEXT MENU ITEM HANDLING =========================================== */
	
	public ArrayList<ContextMenuItem> getContextMenuItems() {
		ArrayList<ContextMenuItem> collection = new ArrayList<>();
		// The exact-class list comes first, then the lists of interface keys, in HashMap iteration
		// order, which is not fixed.
		ArrayList<ContextMenuItem> list = contextMenuItemsByClass.get(propertyContainer.getClass());
		if(list != null) {
			collection.addAll(list);
		}
		for(Map.Entry<Class<?>, ArrayList<ContextMenuItem>> e : contextMenuItemsByClass.entrySet()) {
			Class<?> key = e.getKey();
			// Only interface keys are tested with isInstance; class keys match the exact class
			// alone.
			if(key.isInterface() && (key.isInstance(propertyContainer))) {
				collection.addAll(e.getValue());
			}
		}
		return collection;
	}
	
	
	public void addContextMenuItems(IMenuManager manager) {
		// A file shows its data designer's menu instead of its own, and nothing when its data has
		// no designer.
		if(propertyContainer instanceof FilePropCnr) {
			Object ref = propertyContainer.getProp(Atom.DATA_CONTAINER);
			if(ref instanceof IPropDesigner) {
				((IPropDesigner)ref).getDesigner().addContextMenuItems(manager);
			}
			return;
		}
		// A separator precedes the first enabled item of each group. A group starts with the first
		// item or with any item asking for a separator, and a disabled item's request passes to
		// the next enabled one. No separator is placed at the top of an empty menu.
		boolean addSeparator = true;
		ArrayList<ContextMenuItem> collection = getContextMenuItems();
		for(ContextMenuItem menuItem : collection) {
			
			// addContextMenuItem each item after a separator if sufficient items
			if(menuItem.doAddSeparator()) {
				addSeparator = true;
			}
			
			// addContextMenuItem item if conditions are satisfied
			if(menuItem.isEnabled(this)) {
				if(addSeparator) {
					if(!manager.isEmpty()) {
						manager.add(new Separator());
					}
					addSeparator = false;
				}
				manager.add(menuItem.getCommandContributionItem());
			}
		}
	}
	
	public void addContextMenuItems(Viewer viewer, IzMenu popupMenu, IPropUndoRedo propUndoRedo) {
		// Same separator rule, building the items into the viewer's popup menu.
		boolean addSeparator = true;
		ArrayList<ContextMenuItem> collection = getContextMenuItems();
		
		for(ContextMenuItem menuItem : collection) {
			
			// addContextMenuItem each item after a separator if sufficient items
			if(menuItem.doAddSeparator()) {
				addSeparator = true;
			}
			
			// addContextMenuItem item if conditions are satisfied
			if(menuItem.isEnabled(this)) {
				if(addSeparator) {
					if(popupMenu.getItemCount() > 0) {
						popupMenu.addSeparator();
					}
					addSeparator = false;
				}
				menuItem.createMenuItem(viewer, popupMenu, propUndoRedo);
			}
		}
	}
	
	
	/** <p>Create context menu items.
	 * 
	 * @param overrideControl override context menu control
	 * @param popupMenu either exclusive to overrideControl or the viewer.getControl(), respectively.
	 * @param propUndoRedo undo redo object for property change methods
	 * @param activeDesignerProp designer property the menu items are created for
	 */
	public void addContextMenuItems(Control overrideControl, IzMenu popupMenu, 
			IPropUndoRedo propUndoRedo, DesignerProp activeDesignerProp) {
		// Same separator rule. Enablement is tested for this designer, but the items are created
		// for activeDesignerProp and overrideControl.
		boolean addSeparator = true;
		ArrayList<ContextMenuItem> collection = getContextMenuItems();
		
		for(ContextMenuItem menuItem : collection) {
			
			// addContextMenuItem each item after a separator if sufficient items
			if(menuItem.doAddSeparator()) {
				addSeparator = true;
			}
			
			// addContextMenuItem item if conditions are satisfied
			if(menuItem.isEnabled(this)) {
				if(addSeparator) {
					if(popupMenu.getItemCount() > 0) {
						popupMenu.addSeparator();
					}
					addSeparator = false;
				}
				menuItem.createMenuItem(activeDesignerProp, overrideControl, popupMenu, propUndoRedo);
			}
		}
	}

	/** <p>Test if perform operation can be launched on element.
	 * 
	 * @param operation OP_MOVE, or OP_DELETE
	 * @return null or error message
	 */
	public String canPerform(int operation) {
		// Module roots, module folders and read-only containers can be neither moved nor deleted;
		// OP_COPY and any other value are always allowed.
		switch(operation) {
		case OP_MOVE:
			if(isRoot) {
				return "Module Root cannot be moved";
			}
			else if(isFolder) {
				return "Module Folder cannot be moved";
			}
			else if(propertyContainer.isPropReadOnly()) {
				return "Property is read-only";
			}
			break;
		case OP_DELETE:
			if(isRoot) {
				return "Module Root cannot be deleted";
			}
			else if(isFolder) {
				return "Module Folder cannot be deleted";
			}
			else if(propertyContainer.isPropReadOnly()) {
				return "Property is read-only";
			}
			break;
		}
		return null;
	}
	
	
	/* =============================== EVENT SUPPORT BASICS ================================== */
	
	
	@Override
	public void onEvent(GEvent event) {
		// Event 16: query designer prop
		if(event.getEventID() == 16) {
			// Every event with ID 16 is cast to QueryDesignerPropEvent, so only such events may
			// carry that ID.
			processQuery((QueryDesignerPropEvent)event);
		}
	}
	
	protected void processQuery(QueryDesignerPropEvent event) {
		// References between files: a file (its data) or a folder (its settings) records each of its
		// references whose target is queried, held by the property that has the reference; the files
		// and folders below answer for themselves.
		if(event instanceof QueryReferences query && (propertyContainer instanceof FilePropCnr || propertyContainer instanceof FolderPropCnr)) {
			for(GProp<?> child : propertyContainer.getProps()) {
				if(child instanceof PropCnr cnr && !(child instanceof FilePropCnr || child instanceof FolderPropCnr)) {
					for(AbstractReference<?> reference : cnr.getAllProps(AbstractReference.class, true)) {
						// Only references whose target is a property are checked. isReferenceValid
						// returns the property to record, or null to skip the reference.
						GProp<?> queried = reference.getTargetReference() instanceof GProp<?> target ? query.isReferenceValid(target) : null;
						if(queried != null && reference.getParent() != null) {
							query.add(new QueryPropReference((GProp<?>)reference.getParent(), queried));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Double-checked lazy creation under this object's monitor. Without create it only reads,
	 * returning null while no list exists.
	 */
	private List<PropErrorMarkerEntry> getErrorMarkers(boolean create) {
		List<PropErrorMarkerEntry> entries = errorMarkers;
		if(entries == null && create) {
			synchronized(this) {
				entries = errorMarkers;
				if(entries == null) {
					entries = Collections.synchronizedList(new ArrayList<PropErrorMarkerEntry>());
					errorMarkers = entries;
				}
			}
		}
		return entries;
	}
	

	/**
	 * Only forgets the entries; the workspace markers they created are not disposed here.
	 */
	public final void clearPropErrorMarkers() {
		List<PropErrorMarkerEntry> entries = getErrorMarkers(false);
		if(entries != null) {
			entries.clear();
		}
	}
	
	/** <p>Rebuild error markers for all element markers.
	 */
	public final void rebuildPropErrorMarkers() {
		// After clearing, a sync is queued only for containers that synchronize markers and have
		// tree errors.
		clearPropErrorMarkers();
		if((propertyContainer instanceof ISynchronizeMarkers) && propertyContainer.hasPropTreeError(true)) {
			onPropErrorChanged();
		}
	}
	
	/**
	 * Called from the timer. It returns early for an unbound or disposed designer, a model still
	 * loading or a closing workbench, leaving entries as they were. Entries whose origin is no
	 * longer reported are removed and their markers disposed, then each new item gets an entry
	 * with a fresh marker. Example: entries A and B with current items B and C dispose A, keep B
	 * and create C.
	 */
	private synchronized void syncErrorMarkers() {
		IResource resource = this.iResource;
		if(resource == null) {
			return;
		}
		if(propertyContainer.isDisposed()) {
			return;
		}
		ModuleModel model = getModel();
		if(model == null || !model.hasCompletedLoading()) {
			return;
		}
		IWorkbench workbench = PlatformUI.getWorkbench();
		if(workbench == null || workbench.isClosing()) {
			return;
		}
		assert propertyContainer instanceof ISynchronizeEclipseMarkers :
				"Not instanceof ISynchronizeEclipseMarkers: " + propertyContainer;
		ArrayList<PropErrorItemOrigin> items = null;
		// A folder reports only its settings' errors; without settings, items stays null and every
		// entry is removed.
		if(propertyContainer instanceof FolderPropCnr) {
			EditorFolderSettingsProp folderProp = ((FolderPropCnr)propertyContainer).getSettings();
			if(folderProp != null) {
				items = new ArrayList<>();
				folderProp.getErroredPropItems(items, true);
			}
		}
		else {
			items = new ArrayList<>();
			propertyContainer.getErroredPropItems(items, true);
		}
		
		List<PropErrorMarkerEntry> entries = getErrorMarkers(false);
		if(entries != null) {
			for(Iterator<PropErrorMarkerEntry> it = entries.iterator(); it.hasNext(); ) {
				PropErrorMarkerEntry entry = it.next();
				check: {
					if(items != null) {
						for(PropErrorItemOrigin item : items) {
							if(entry.matchesOrigin(item)) {
								break check;
							}
						}
					}
					it.remove();
					entry.disposeMarker(resource);
				}
			}
		}

		if(items != null) {
			// The labelled continue skips items that already have an entry, so each distinct
			// origin gets one marker, even when it is listed twice.
			write: for(PropErrorItemOrigin item : items) {
				if(entries == null) {
					entries = getErrorMarkers(true);
				}
				for(PropErrorMarkerEntry entry : entries) {
					if(entry.matchesOrigin(item)) {
						continue write;
					}
				}
				entries.add(new PropErrorMarkerEntry(item, resource));
			}
		}
	}
	
	
	/**
	 * Ignored during startup, before the model has loaded, or while the workbench closes.
	 * Otherwise it queues this designer and retriggers the timer only when the designer was not
	 * already queued.
	 */
	public final void onPropErrorChanged() {
		if(Startup.isStartingUp()) return;
		ModuleModel model = getModel();
		if(model == null || !model.hasCompletedLoading()) {
			return;
		}
		IWorkbench workbench = PlatformUI.getWorkbench();
		if(workbench == null || workbench.isClosing()) {
			return;
		}
		synchronized(errorMarkerTimer) {
			if(pendingErrorProps.add(this)) {
				errorMarkerTimer.retrigger();
			}
		}
	}

	
	/**
	 * Pairs an error origin with the workspace marker created for it at construction. Entries
	 * match by origin equality, so an error reported again maps to its existing marker.
	 */
	private static class PropErrorMarkerEntry {
		private final PropErrorItemOrigin propErrorItemOrigin;
		private final PropMarker propMarker;
		
		private PropErrorMarkerEntry(PropErrorItemOrigin propErrorItemOrigin, IResource iResource) {
			this.propErrorItemOrigin = propErrorItemOrigin;
			this.propMarker = new PropMarker(propErrorItemOrigin);
			// The marker is created at once; syncErrorMarkers only runs after the model has
			// loaded.
			this.propMarker.createMarker(iResource);
		}

		private boolean matchesOrigin(PropErrorItemOrigin errorItemOrigin) {
			return errorItemOrigin.equals(this.propErrorItemOrigin);
		}

		private void disposeMarker(IResource iResource) {
			this.propMarker.dispose(iResource);
		}
	}

	public IUndoContext getUndoContextFromTree() {
		return PropHelper.getUndoContext((GProp)propertyContainer);
	}

	public boolean doSortIndexOnCategories() {
		return false;
	}
	
}
