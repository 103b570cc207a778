/*
 * Supplies tree content to the common navigator and to other structured viewers. A project, module
 * folder or model gets its children from the project's ModuleModel once that model has finished
 * loading; elements implementing INavigatorPresentation or adaptable to DesignerProp answer for
 * themselves, using the current flags. Whenever content reaches a model root or a DesignerProp,
 * its property container is recorded and this object listens on the container's file data, so
 * onEvent can flag changed properties in the attached viewer. The pipelined methods merge model
 * children into the resource navigator's content, putting them first and hiding the base module
 * folder.
 */
package com.zaltenex.navigator;

import com.zaltenex.Activator;
import com.zaltenex.dnd.DndHelper;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.editor.FlagProperty;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleRootPropCnr;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.PropErrorAttrEvent;
import com.galvedor.event.PropMoveEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropReference;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.navigator.ICommonContentExtensionSite;
import org.eclipse.ui.navigator.IPipelinedTreeContentProvider2;
import org.eclipse.ui.navigator.PipelinedShapeModification;
import org.eclipse.ui.navigator.PipelinedViewerUpdate;

/**
 * Content provider for the common navigator and other structured viewers.
 * <p>
 * Elements implementing {@link INavigatorPresentation} or adaptable to {@link DesignerProp} provide their own children
 * and parents. The property containers of shown properties are tracked and listened to, so that changed properties are
 * flagged in the viewer.
 */
@SuppressWarnings("static-method")
public class ContentProvider implements IProviderFlagsChangeListener, EventListener, IPipelinedTreeContentProvider2, IAdaptable, ISelectionChangedListener {

	public static final Object[] EMPTY_ARRAY = new Object[0];

	/**
	 * Shared by all instances; set by selectionChanged and read through getLastViewer.
	 */
	private static StructuredViewer lastViewer;

	/** The viewer this content provider is attached to. */
	private StructuredViewer viewer;

	/** The containers of processed properties. */
	private final HashSet<PropCnr> trackedContainers = new HashSet<>();

	/**
	 * Passed to every getCNChildren, getCNParent and hasCNChildren call; changed by setFlags,
	 * onNewFlags, the first CommonViewerEx and the folder and model branches of getElements.
	 */
	private int flags = INavigatorPresentation.FLAGS_NORMAL;
	/**
	 * Set by the first inputChanged that receives a CommonViewerEx; dispose removes the flags
	 * listener from it again.
	 */
	private CommonViewerEx commonViewer;

// Standard Content Provider.
	/** {@link #ContentProvider()} with the default flags for a navigator. */
	public ContentProvider() {
	}

	public ContentProvider(int theFlags) {
		flags = theFlags;
	}

	@Override
	public void onNewFlags(int theNewFlags) {
		flags = theNewFlags;
	}

	public void setFlags(int theNewFlags) {
		flags = theNewFlags;
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * HashSet.add returns true only for a new container, so the listener is added once per
	 * container and a module root refreshes its project only the first time it is seen; the cast
	 * requires each tracked container to be a GProp.
	 */
	private void trackContainer(PropCnr container) {
		if (trackedContainers.add(container)) {
			final GProp<?> prop = (GProp<?>) container;
			Activator.dataToFile(prop).addPropListener(this);
			if (container instanceof ModuleRootPropCnr) {
				refreshProject(((ModuleRootPropCnr) container).getModel().getProject());
			}
		}
	}

	/**
	 * Does nothing while no viewer has been set by inputChanged.
	 */
	private void refreshProject(IProject project) {
		if (viewer != null)
			FlagProperty.refresh(viewer, project);
	}

	@Override
	public void init(ICommonContentExtensionSite aConfig) {
		DndHelper.saveNavigatorContentService(aConfig.getService());
	}

	@Override
	public void restoreState(IMemento aMemento) {
	}

	@Override
	public void saveState(IMemento aMemento) {
	}

	@Override
	public void dispose() {
		// Undoes what trackContainer and inputChanged registered: the listeners on every tracked
		// container, the post-selection listener and the flags listener.
		for (PropCnr container : trackedContainers) {
			Activator.dataToFile((GProp<?>) container).removePropListener(this);
		}
		final StructuredViewer v = viewer;
		if (v != null)
			v.removePostSelectionChangedListener(this);
		if (commonViewer != null)
			commonViewer.removeFlagsListener(this);
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A provider serves a single viewer, and that viewer must be a StructuredViewer.
		assert this.viewer == null || this.viewer == viewer : "Viewer already set";
		assert viewer instanceof StructuredViewer : "Viewer not instanceof StructuredViewer";
		this.viewer = (StructuredViewer) viewer;
		this.viewer.addPostSelectionChangedListener(this);
		DndHelper.register(this.viewer);
		StructuredViewer v;
		// Only the first CommonViewerEx is adopted; its provider flags replace the current flags,
		// and later changes arrive through onNewFlags.
		if (this.commonViewer == null && ((v = this.viewer) instanceof CommonViewerEx)) {
			this.commonViewer = (CommonViewerEx) v;
			flags = this.commonViewer.getProviderFlags();
			this.commonViewer.addFlagsListener(this);
		}
		// Tracks the containers of the new input at once, so their changes are flagged even before
		// any children are requested.
		if (newInput instanceof DesignerProp) {
			trackContainer(((DesignerProp) newInput).getPropCnr());
		} else if (newInput instanceof Object[]) {
			Object[] elements = (Object[]) newInput;
			for (Object element : elements) {
				if (element instanceof DesignerProp) {
					trackContainer(((DesignerProp) element).getPropCnr());
				}
			}
		}
	}

	@SuppressWarnings("unused")
	@Override
	public Object[] getElements(Object input) {
		// A project shows no elements until its ModuleModel exists and has completed loading.
		if (input instanceof IProject) {
			final ModuleModel m = ProjectManager.getInstance().getModuleModel((IProject) input);
			if (m == null || !m.hasCompletedLoading())
				return EMPTY_ARRAY;
			trackContainer(m.getRootContainer());
			return m.getCNChildren();
		}
		// Folder and model inputs overwrite the shared flags with FLAGS_ONLY_FOLDERS, which then
		// also apply to later getChildren, getParent and hasChildren calls.
		if (input instanceof ModuleFolder) {
			flags = INavigatorPresentation.FLAGS_ONLY_FOLDERS;
			return ((ModuleFolder) input).getCNChildren();
		}
		if (input instanceof ModuleModel) {
			flags = INavigatorPresentation.FLAGS_ONLY_FOLDERS;
			return ((ModuleModel) input).getCNChildren();
		}
		if (input instanceof INavigatorPresentation) {
			if (input instanceof DesignerProp) {
				trackContainer(((DesignerProp) input).getPropCnr());
			}
			return ((INavigatorPresentation) input).getCNChildren(flags);
		}
		// Other inputs fall back to the Eclipse adapter manager; an Object[] input reaches the
		// array branch only when it does not adapt to DesignerProp.
		final DesignerProp prop = Platform.getAdapterManager().getAdapter(input, DesignerProp.class);
		if (prop != null)
			return prop.getCNChildren(flags);
		if (input instanceof Object[]) {
			Object[] elements = (Object[]) input;
			for (Object element : elements) {
				if (element instanceof DesignerProp) {
					trackContainer(((DesignerProp) element).getPropCnr());
				}
			}
			return elements;
		}
		return EMPTY_ARRAY;
	}

	@Override
	public Object[] getChildren(Object element) {
		if (element instanceof IProject) {
			final ModuleModel m = ProjectManager.getInstance().getModuleModel((IProject) element);
			if (m == null || !m.hasCompletedLoading())
				return EMPTY_ARRAY;
			trackContainer(m.getRootContainer());
			return m.getCNChildren();
		}
		if (element instanceof INavigatorPresentation)
			return ((INavigatorPresentation) element).getCNChildren(flags);
		final DesignerProp prop = Platform.getAdapterManager().getAdapter(element, DesignerProp.class);
		if (prop != null)
			return prop.getCNChildren(flags);
		return EMPTY_ARRAY;
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof INavigatorPresentation)
			return ((INavigatorPresentation) element).getCNParent(flags);
		// A plain GProp is resolved through the static DesignerProp helper with the same flags.
		if (element instanceof GProp<?>)
			return DesignerProp.getCNParent((GProp<?>) element, flags);
		final DesignerProp prop = Platform.getAdapterManager().getAdapter(element, DesignerProp.class);
		if (prop != null)
			return prop.getCNParent(flags);
		return null;
	}

	@SuppressWarnings("unused")
	@Override
	public boolean hasChildren(Object element) {
		// A loaded project is reported as having children without computing them; getChildren
		// fetches them later.
		if (element instanceof IProject) {
			final ModuleModel m = ProjectManager.getInstance().getModuleModel((IProject) element);
			if (m == null || !m.hasCompletedLoading())
				return false;
			return true;
		}
		if (element instanceof INavigatorPresentation) {
			return ((INavigatorPresentation) element).hasCNChildren(flags);
		}
		final DesignerProp prop = Platform.getAdapterManager().getAdapter(element, DesignerProp.class);
		if (prop != null)
			return prop.hasCNChildren(flags);
		return false;
	}

	@SuppressWarnings({ "null" })
	@Override
	public void onEvent(GEvent aEvent) {
		final GProp<?> container = aEvent.getSource();
		// Event ids are dispatched by raw number; most cases flag the source, and cases 2 and 3
		// also or only flag the container carried by the PropCnrEvent.
		switch (aEvent.getEventID()) {
			case 0 : {
				flagProperty((container));
				PropAttrEvent attrEvent = (PropAttrEvent) aEvent;
				// Only attribute 6 is handled further, as a PropErrorAttrEvent carrying the old
				// and new maximum error levels; any other attribute ends after the source is
				// flagged.
				if (attrEvent.getAttribute() != 6)
					break;
				PropErrorAttrEvent eventE = (PropErrorAttrEvent) attrEvent;
				int oldMax = eventE.oldMaxErrorLevel;
				int newMax = eventE.newMaxErrorLevel;
				// An unchanged maximum leaves the ancestors alone; a changed one flags the
				// designer of each IPropDesigner ancestor, so a property with two such ancestors
				// gets both designers flagged.
				if (oldMax == newMax)
					break;
				// Flag every designer in the parent chain.
				for (PropCnr parent = container.getParent(); parent != null; parent = parent.getParent()) {
					if (parent instanceof IPropDesigner) {
						FlagProperty.flag(viewer, ((IPropDesigner) parent).getDesigner());
					}
				}
				break;
			}
			case 1 :
				flagProperty((container));
				break;
			case 2 :
				flagProperty((GProp<?>) ((PropCnrEvent) aEvent).getContainer());
				flagProperty(container);
				break;
			case 3 :
				flagProperty((GProp<?>) ((PropCnrEvent) aEvent).getContainer());
				break;
			case 4 :
				flagProperty(container);
				break;
			case 6 :
			case 7 : {
				// The old and new containers are each flagged at most once, and only when one
				// equals a tracked container or isChild of a tracked container accepts it; moves
				// outside tracked data cause no viewer update.
				PropCnr oldC = ((PropMoveEvent) aEvent).getOldContainer();
				final Iterator<PropCnr> iter = trackedContainers.iterator();
				while (iter.hasNext()) {
					PropCnr nextP = iter.next();
					if (oldC == nextP || nextP.isChild((IGProp) oldC)) {
						flagProperty((GProp<?>) oldC);
						break;
					}
				}
				// The new container is taken as the moved property's current parent.
				final PropCnr newC = container.getParent();
				final Iterator<PropCnr> iterator = trackedContainers.iterator();
				while (iterator.hasNext()) {
					PropCnr nextP = iterator.next();
					if (newC == nextP || nextP.isChild((IGProp) newC)) {
						flagProperty((GProp<?>) newC);
						break;
					}
				}
				break;
			}
			case 5 :
				// Only a tracked container ends its listening; FlagProperty.refresh is then called
				// with null instead of a project.
				if (trackedContainers.remove(container)) {
					Activator.dataToFile((GProp<?>) container).removePropListener(this);
					FlagProperty.refresh(viewer, null);
				}
				break;
			case 8 :
				flagProperty((container));
				break;
			case 17 :
				flagProperty((container));
				break;
			default :
				break;
		}
	}

	/** Flag a property; for a reference its parent is flagged too. */
	private void flagProperty(GProp<?> container) {
		FlagProperty.flag(viewer, container);
		// A reference also flags its parent, recursing while parents are references, so each level
		// of nested references is flagged up to the first non-reference.
		if (container instanceof IPropReference) {
			flagProperty((GProp<?>) container.getParent());
		}
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// Only providers that track containers become the last viewer, and only while the viewer
		// still has a control.
		if (!trackedContainers.isEmpty() && viewer.getControl() != null)
			lastViewer = viewer; // Get last navigator for current processed data.
	}

	/** The viewer of the last selection change in a content provider with tracked containers. */
	public static StructuredViewer getLastViewer() {
		return lastViewer;
	}

	@Override
	public void getPipelinedElements(Object input, Set currentElements) {
		if (input instanceof IProject) {
			final ModuleModel m = ProjectManager.getInstance().getModuleModel((IProject) input);
			if (m == null || !m.hasCompletedLoading())
				return;
			trackContainer(m.getRootContainer());
			// The previous elements are copied in their order, minus the base module folder, so
			// the model children can be put first; with {base, A, B} and model children {M}, an
			// insertion-ordered set ends as {M, A, B}.
			final LinkedHashSet linkedSet = new LinkedHashSet(currentElements);
			linkedSet.remove(m.getBaseModuleFolder());
			currentElements.clear();
			// Fill with model children first.
			for (final Object o : m.getCNChildren()) {
				currentElements.add(o);
			}
			// Add the remaining previous elements.
			currentElements.addAll(linkedSet);
			return;
		}
		// Non-project inputs only add their own children to the elements already collected.
		if (input instanceof INavigatorPresentation) {
			for (final Object o : ((INavigatorPresentation) input).getCNChildren(flags)) {
				currentElements.add(o);
			}
			return;
		}
		final DesignerProp prop = Platform.getAdapterManager().getAdapter(input, DesignerProp.class);
		if (prop != null) {
			for (final Object o : prop.getCNChildren(flags)) {
				currentElements.add(o);
			}
			return;
		}
	}

	@Override
	public void getPipelinedChildren(Object parent, Set currentChildren) {
		if (parent instanceof IProject) {
			final ModuleModel m = ProjectManager.getInstance().getModuleModel((IProject) parent);
			if (m == null || !m.hasCompletedLoading())
				return;
			trackContainer(m.getRootContainer());
			// The base module folder and the module settings are removed before the model children
			// are added.
			currentChildren.remove(m.getBaseModuleFolder());
			currentChildren.remove(m.moduleSettings);
			final ArrayList<Object> additionalItems = new ArrayList<>();
			for (final Iterator iterator = currentChildren.iterator(); iterator.hasNext();) {
				final Object nextObj = iterator.next();
				// Hide resources starting with a dot.
				if (nextObj instanceof IResource) {
					// Hides resources such as .settings.
					if (((IResource) nextObj).getName().charAt(0) == '.') {
						iterator.remove();
						continue;
					}
				}
				// Other elements are moved behind the model children.
				if (!(nextObj instanceof INavigatorPresentation)) {
					iterator.remove();
					additionalItems.add(nextObj);
				}
			}
			for (final Object o : m.getCNChildren()) {
				currentChildren.add(o);
			}
			currentChildren.addAll(additionalItems);
			return;
		}
		if (parent instanceof INavigatorPresentation) {
			for (final Object o : ((INavigatorPresentation) parent).getCNChildren(flags)) {
				currentChildren.add(o);
			}
			return;
		}
		final DesignerProp prop = Platform.getAdapterManager().getAdapter(parent, DesignerProp.class);
		if (prop != null) {
			for (final Object o : prop.getCNChildren(flags)) {
				currentChildren.add(o);
			}
			return;
		}
	}

	@Override
	public boolean hasPipelinedChildren(Object element, boolean currentHasChildren) {
		// A positive answer from another provider is kept; only a negative one is reconsidered,
		// and a project then has children once its model is loaded.
		if (!currentHasChildren) {
			if (element instanceof INavigatorPresentation)
				return ((INavigatorPresentation) element).hasCNChildren(flags);
			if (element instanceof IProject) {
				final ModuleModel m = ProjectManager.getInstance().getModuleModel((IProject) element);
				return (m != null && m.hasCompletedLoading());
			}
			final DesignerProp prop = Platform.getAdapterManager().getAdapter(element, DesignerProp.class);
			if (prop != null)
				return prop.hasCNChildren(flags);
		}
		return currentHasChildren;
	}

	@Override
	public Object getPipelinedParent(Object element, Object suggestedParent) {
		// The suggested parent is used only for elements this provider cannot place itself.
		if (element instanceof INavigatorPresentation)
			return ((INavigatorPresentation) element).getCNParent(flags);
		final DesignerProp prop = Platform.getAdapterManager().getAdapter(element, DesignerProp.class);
		if (prop != null)
			return prop.getCNParent(flags);
		return suggestedParent;
	}

// IPipelinedTreeContentProvider2
	@Override
	public boolean interceptUpdate(PipelinedViewerUpdate anUpdate) {
		// A refresh of the base module folder is replaced by a refresh of its whole project; after
		// the target is removed the method returns at once, so iteration never continues over the
		// changed set.
		final Set refreshTargets = anUpdate.getRefreshTargets();
		for (final Object target : refreshTargets) {
			if (target instanceof IFolder) {
				final IProject project = ((IResource) target).getProject();
				if (project != null) {
					final ModuleModel m = ProjectManager.getInstance().getModuleModel(project);
					// A missing or still loading model ends the scan, leaving this and any later
					// targets to the normal update.
					if (m == null || !m.hasCompletedLoading())
						break;
					if (target.equals(m.getBaseModuleFolder())) {
						refreshTargets.remove(target);
						refreshProject(project);
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public PipelinedShapeModification interceptAdd(PipelinedShapeModification anAddModification) {
		if (anAddModification.getParent() instanceof IProject) {
			final ModuleModel m = ProjectManager.getInstance().getModuleModel((IProject) anAddModification.getParent());
			if (m == null || !m.hasCompletedLoading())
				return anAddModification;
			// A refresh shows what was added, base folder and module settings hidden as in getPipelinedChildren:
			// an add misses the shown resources, which the module sorter orders as equals, and adds them twice.
			anAddModification.getChildren().clear();
			refreshProject(m.getProject());
		}
		return anAddModification;
	}

	@Override
	public PipelinedShapeModification interceptRemove(PipelinedShapeModification anRemoveModification) {
		return anRemoveModification; // No remove interception
	}

	@Override
	public boolean interceptRefresh(PipelinedViewerUpdate aRefreshSynchronization) {
		// No refresh interception
		return false;
	}

// IAdaptable:
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// No adapter is offered for any type.
		return null;
	}
}
