package com.zaltenex.link;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.link.java.JavaElementLinkAdapter;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.PasteFeedback;
import com.zaltenex.swt.WizardDialog;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;

/**
 * Data object that provides target/context and the initial source data for Link operations. Note the source
 * object can be an Array with 1 or more elements depending on the type of operation.
 * 
 */
public class LinkData {

	private final IAdaptable target;

	private final GProp<?> targetProperty;

	private final List<IAdaptable> sources;

	private List<GProp<?>> sourceProperties;

	private List<ILinkCapable> linkSources;

	private HashMap<ILinkCapable, HashSet<IAdaptable>> processed;

	/**
	 * @param target The target context where the operation is performed on.
	 * @param source The Source (or Array of <code>IAdaptable</code> sources) that this data instance contains.
	 */
	private LinkData(final IAdaptable target, final IAdaptable source) {
		// Used for the per-source check in doLink, where each source is tested alone against the
		// target.
		super();
		this.target = target;
		this.sources = new ArrayList<>();
		this.sources.add(source);
		this.targetProperty = target.getAdapter(GProp.class);
	}

	public LinkData(final IAdaptable target, final GProp<?>[] sources) {
		super();
		this.target = target;
		// Keeps every GProp, including those that are not IAdaptable, while sources holds only the
		// adaptable ones.
		this.sourceProperties = Arrays.asList(sources);
		this.sources = new ArrayList<>();
		for (final GProp<?> source : sources) {
			if (source instanceof IAdaptable) {
				this.sources.add((IAdaptable) source);
			}
		}
		this.targetProperty = target.getAdapter(GProp.class);
	}

	public LinkData(final IAdaptable target, final IStructuredSelection sources) {
		super();
		this.target = target;
		this.sources = new ArrayList<>();
		for (final Object source : sources.toArray()) {
			if (source instanceof IAdaptable) {
				this.sources.add((IAdaptable) source);
			}
		}
		this.targetProperty = target.getAdapter(GProp.class);
	}

	/**
	 * @param target
	 *            The target context where the operation is performed on.
	 * @param array
	 *            The List of <code>IAdaptable</code> sources that this data instance contains.
	 */
	public LinkData(final IAdaptable target, final List<IAdaptable> array) {
		super();
		this.target = target;
		// The list is stored, not copied, so later changes by the caller show through getSources.
		this.sources = array;
		this.targetProperty = target.getAdapter(GProp.class);
	}

	/**
	 * @return the target
	 */
	public IAdaptable getTarget() {
		return this.target;
	}

	/**
	 * @return the targetProperty
	 */
	public GProp<?> getTargetProperty() {
		return this.targetProperty;
	}

	/**
	 * @return Array (or one element in the list) with the source <code>IAdaptable</code>s where operations are performed with the target.
	 */
	public List<IAdaptable> getSources() {
		return this.sources;
	}

	@SuppressWarnings("unchecked")
	public <T> T adapt(final IAdaptable source, final Class<T> adaptable) {
		Object result;
		// 1st check if IAdaptable itself is already an instance of T
		if (adaptable.isInstance(source)) {
			result = source;
		} else {
			// Now try the native IAdaptable#getAdapter(Class)
			result = source.getAdapter(adaptable);
			if (!adaptable.isInstance(result)) {
				// Now try the IDE IAdapterManager#getAdapter(Class)
				result = Platform.getAdapterManager().getAdapter(source, adaptable);
			}
		}
		return adaptable.cast(result);
	}

	/**
	 * @return adapted ArrayList
	 */
	public <T> ArrayList<T> getSources(final Class<T> adaptable) {
		final ArrayList<T> adapted = new ArrayList<>();
		for (final IAdaptable a : this.sources) {
			final T res = adapt(a, adaptable);
			if (res != null) {
				adapted.add(res);
			}
		}
		return adapted;
	}

	/**
	 * @return the sourceProperties
	 */
	public List<GProp<?>> getSourceProperties() {
		// Built once and cached; sources added afterwards are not reflected.
		if (this.sourceProperties == null) {
			this.sourceProperties = new ArrayList<>();
			for (final IAdaptable a : this.sources) {
				final GProp<?> sp = a.getAdapter(GProp.class);
				if (sp != null) {
					this.sourceProperties.add(sp);
				}
			}
			this.sourceProperties = Collections.unmodifiableList(this.sourceProperties);
		}
		return this.sourceProperties;
	}

	/**
	 * @return the linkSources
	 */
	public List<ILinkCapable> getLinkSources() {
		if (this.linkSources == null) {
			this.linkSources = new ArrayList<>();
			for (final IAdaptable a : this.sources) {
				final ILinkCapable s = adaptLinkCapable(a);
				if (s != null) {
					this.linkSources.add(s);
				}
			}
			this.linkSources = Collections.unmodifiableList(this.linkSources);
		}
		return this.linkSources;
	}

	/**
	 * @param target the target <code>IAdaptable</code> source that already has supplied/added an operation for the <code>source</code> {@link ILinkCapable}
	 *        source instance.
	 * @param source the source that is now processed using the <code>target</code>.
	 */
	public void assignProcessed(final ILinkCapable target, final IAdaptable source) {
		if (this.processed == null) {
			this.processed = new HashMap<>();
		}
		HashSet<IAdaptable> proc = this.processed.get(target);
		if (proc == null) {
			proc = new HashSet<>();
			this.processed.put(target, proc);
		}
		proc.add(source);
	}

	/**
	 * @param target the target <code>IAdaptable</code> source that already has supplied/added an operation for the <code>source</code>'s.
	 * @param sources the array of the source that are now processed using the <code>target</code>.
	 */
	public void assignProcessed(final ILinkCapable target, final IAdaptable... sources) {
		for (final IAdaptable source : sources) {
			assignProcessed(target, source);
		}
	}

	/**
	 * @param target the target <code>IAdaptable</code> source that already has supplied/added an operation for the <code>source</code> {@link ILinkCapable}
	 *        source instances.
	 * @param sources the Collection of sources that are now processed using the <code>target</code>.
	 */
	public void assignProcessed(final ILinkCapable target, final Collection<IAdaptable> sources) {
		for (final IAdaptable source : sources) {
			assignProcessed(target, source);
		}
	}

	/**
	 * Removes duplicate operations from the supplied array
	 */
	static void removeDuplicateOperations(final ArrayList<ILinkOperation> result) {
		// The loop starts at size minus 2, because the last element has nothing after it. Going
		// backwards lets later duplicates be removed without shifting unvisited indexes; the first
		// occurrence is kept.
		for (int i = result.size() - 1; --i >= 0;) {
			final ILinkOperation linkOperation = result.get(i);
			// Counts down from the end so remove(j) only shifts entries already checked.
			for (int j = result.size(); --j > i;) {
				if (result.get(j).equalsOp(linkOperation)) {
					result.remove(j);
				}
			}
		}
	}

	/**
	 * @return The status of this LinkCapable.
	 */
	public IStatus canLink() {
		return doLink(false, null, false).getStatus();
	}

	/**
	 * @param doRun when <code>true</code> the link is performed, otherwise it is only checked whether it can be performed.
	 * @param parentShell the parent shell that the wizard will attach itself to.
	 * @param asSource currently unused.
	 * @return the {@link PasteFeedback}
	 */
	public PasteFeedback doLink(final boolean doRun, final Shell parentShell, final boolean asSource) {
		// Operations are gathered three ways: from the target, from each source against all
		// sources, and from each source against the target alone. Duplicates are then removed.
		final ILinkCapable target = adaptLinkCapable(this.target);
		if (doRun) {
			System.err.println("CNR");
		}
		final ArrayList<ILinkOperation> result = new ArrayList<>();
		IStatus aborted = null;
		if (target != null) {
			aborted = target.isLinkCapable(this);
			// Severity at or below INFO counts as capable, so an INFO status still yields
			// operations.
			if (aborted.getSeverity() <= IStatus.INFO) {
				final Collection<ILinkOperation> operations = target.getLinkOperations(this);
				result.addAll(operations);
			}
		}
		for (final ILinkCapable s : getLinkSources()) {
			if (s.isLinkCapable(this).getSeverity() <= IStatus.INFO) {
				final Collection<ILinkOperation> operations = s.getLinkOperations(this);
				result.addAll(operations);
			}
		}

		for (final ILinkCapable s : getLinkSources()) {
			final LinkData data = new LinkData(this.target, s);
			if (s.isLinkCapable(data).getSeverity() <= IStatus.INFO) {
				final Collection<ILinkOperation> operations = s.getLinkOperations(data);
				result.addAll(operations);
			}
		}
		removeDuplicateOperations(result);

		// In check-only mode one enabled operation is enough. Otherwise the first operation's status
		// is reported.
		if (!doRun) {
			// when at least one operation can run
			IStatus failure = null;
			for (final ILinkOperation operation : result) {
				if (operation.isOperationEnabled().isOK()) {
					return PasteFeedback.OK_LINK_WITH_TARGET;
				}
				if (failure == null) {
					failure = operation.isOperationEnabled();
				}
			}
			if (failure != null) {
				return new PasteFeedback(failure);
			}
		}

		if (result.isEmpty()) {
			if (aborted != null) {
				return new PasteFeedback(aborted);
			}
			return PasteFeedback.ERR_TARGET_DOES_NOT_SUPPORT_OPERATION;
		}

		// Only enabled operations go on to the wizard; an empty result is reported as info rather
		// than as an error.
		final ArrayList<ILinkOperation> enabledOperations = new ArrayList<>(result);
		Iterator<ILinkOperation> operationIterator = enabledOperations.iterator();
		while (operationIterator.hasNext()) {
			final ILinkOperation operation = operationIterator.next();
			if (!operation.isOperationEnabled().isOK()) {
				operationIterator.remove();
			}
		}
		if (enabledOperations.isEmpty()) {
			return new PasteFeedback(Activator.createInfoStatus("Nothing to perform"));
		}

		// While this is true the direct-run branch below never runs, and a wizard is always
		// opened.
		boolean alwaysUseWizard = true;
		final LinkWizardOperations linkWizardOperations = new LinkWizardOperations(this, enabledOperations);

		if (!alwaysUseWizard && !linkWizardOperations.anyNeedsWizardDialog()) {
			// Directly run the complex operation
			return linkWizardOperations.performOperations(parentShell) ? PasteFeedback.OK_LINK_WITH_TARGET
					: PasteFeedback.OK_CANCELED_BY_USER;
		}

		final LinkWizard linkWizard = new LinkWizard(linkWizardOperations);
		final WizardDialog wizardDialog = new WizardDialog(parentShell, linkWizard);
		wizardDialog.create();
		wizardDialog.getShell().setImage(ApplicationUI.getInstance().imageWizard);
		if (wizardDialog.open() == Dialog.OK) {
			return PasteFeedback.OK_LINK_WITH_TARGET;
		}
		return PasteFeedback.OK_CANCELED_BY_USER;
	}

	/**
	 * @param obj the source or target Object that must be {@link ILinkCapable}
	 * @return The ILinkSource or ILinkTarget related object or else <code>null</code>'.
	 */
	public static ILinkCapable adaptLinkCapable(final Object obj) {
		// Resolution order matters: a DesignerProp or IResource resolves through its container,
		// and Java elements get a JavaElementLinkAdapter.
		if (obj instanceof ILinkCapable) {
			return (ILinkCapable) obj;
		}
		if (obj instanceof DesignerProp) {
			final PropCnr propCnr = ((DesignerProp) obj).getPropCnr();
			if (propCnr instanceof ILinkCapable) {
				return (ILinkCapable) propCnr;
			}
			if (propCnr instanceof FilePropCnr) {
				final FilePropCnr fileCnr = (FilePropCnr) propCnr;
				final Object container = fileCnr.getDataContainer();
				if (container instanceof ILinkCapable) {
					return (ILinkCapable) container;
				}
			}
			return null;
		}
		if (obj instanceof IMethod) {
			return new JavaElementLinkAdapter((IMethod) obj);
		}
		if (obj instanceof IAdaptable) {
			final IType iType = JavaHelper.getIType((IAdaptable) obj);
			if (iType != null) {
				return new JavaElementLinkAdapter(iType);
			}
		}
		if (obj instanceof IResource) {
			final DesignerProp prop = DesignerProp.getInstance((IResource) obj, false);
			if (prop != null) {
				final PropCnr propCnr = prop.getPropCnr();
				if (propCnr instanceof ILinkCapable) {
					return (ILinkCapable) propCnr;
				}
				if (propCnr instanceof FilePropCnr) {
					final FilePropCnr fileCnr = (FilePropCnr) propCnr;
					final Object container = fileCnr.getDataContainer();
					if (container instanceof ILinkCapable) {
						return (ILinkCapable) container;
					}
				}
			}
		}
		return null;
	}

	/**
	 * @param obj the source or target Object that is {@link ILinkCapable}
	 * @return <code>true</code> The ILinkSource or ILinkTarget related object or else <code>false</code>'.
	 */
	public static boolean isLinkCapableAdaptable(final Object obj) {
		if (obj instanceof ILinkCapable) {
			return true;
		}
		if (obj instanceof DesignerProp) {
			final PropCnr propCnr = ((DesignerProp) obj).getPropCnr();
			if (propCnr instanceof ILinkCapable) {
				return true;
			}
			if (propCnr instanceof FilePropCnr) {
				final FilePropCnr fileCnr = (FilePropCnr) propCnr;
				if (fileCnr.getDataContainer() instanceof ILinkCapable) {
					return true;
				}
			}
			return false;
		}
		if (obj instanceof IResource) {
			final DesignerProp prop = DesignerProp.getInstance((IResource) obj, false);
			if (prop != null) {
				final PropCnr propCnr = prop.getPropCnr();
				if (propCnr instanceof ILinkCapable) {
					return true;
				}
				if (propCnr instanceof FilePropCnr) {
					final FilePropCnr fileCnr = (FilePropCnr) propCnr;
					if (fileCnr.getDataContainer() instanceof ILinkCapable) {
						return true;
					}
				}
				return false;
			}
		}
		if (obj instanceof IMethod) {
			return true;
		}
		if (obj instanceof IAdaptable) {
			final IType iType = JavaHelper.getIType((IAdaptable) obj);
			if (iType != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param sel the source {@link ISelection}
	 * @return <code>true</code> when the elements can be linked using the Link wizard'.
	 */
	public static boolean isLinkable(final ISelection sel) {
		// True as soon as one selected element is linkable; mixed selections count.
		if (!sel.isEmpty() && (sel instanceof IStructuredSelection)) {
			final IStructuredSelection structSel = (IStructuredSelection) sel;
			final Object[] array = structSel.toArray();
			for (final Object elem : array) {
				if (isLinkCapableAdaptable(elem)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @param mainPanel The {@link UIPanelBase} which's {@link UIComp} are checked for link eliment when the source array is supplied using <code>uiSources</code>
	 * @param uiSources the source components that can link to other components
	 * @return all linkable UIComp based on <code>uiSources</code> for <code>mainPanel</code>'.
	 */
	public static List<UIComp> getLinkTargets(final UIPanelBase mainPanel, final List<ILinkCapable> uiSources) {
		final List<UIComp> result = new ArrayList<UIComp>();
		final ArrayList<IAdaptable> array = new ArrayList<IAdaptable>();
		array.addAll(uiSources);
		collectLinkTargets(mainPanel, array, result);
		return result;
	}

	/**
	 * Walks the component tree depth first and runs a check-only link of all sources against each
	 * adaptable component.
	 */
	private static void collectLinkTargets(final UIComp uiComp, final List<IAdaptable> uiSources, final List<UIComp> result) {
		if (uiComp instanceof IAdaptable) {
			final LinkData link = new LinkData((IAdaptable) uiComp, uiSources);
			final PasteFeedback doLink = link.doLink(false, null, false);
			System.err.println("     ? link " + uiComp.getReferencePropName() + " = " + doLink);
			if (doLink.isOK()) {
				result.add(uiComp);
			}
		}
		if (uiComp instanceof UIContainer) {
			final UIComp[] components = ((UIContainer) uiComp).getComponents();
			for (final UIComp cc : components) {
				collectLinkTargets(cc, uiSources, result);
			}
		}
	}

}
