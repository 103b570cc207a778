/*
 * Carries out edits on the property tree and its workspace resources, such as copy, cut, paste,
 * insert, delete, rename, move, value, flag and error changes, and most of them are recorded as
 * undoable operations in the workbench operation history. An edit method usually checks the
 * selection or its arguments first, shows a warning and returns the text when it refuses, and
 * otherwise builds an operation that gets the caller's undo context plus that of the nearest
 * IPropUndoContext ancestor. Resource-based elements are deleted in a background job or renamed
 * inside a workspace run, while plain properties go through a ComplexOperation that also removes
 * their virtual-space participants. Other helpers find, expand and select elements in JFace
 * viewers, save and restore viewer state in mementos or state files, open editors and check
 * reference names. Verification requests go into a shared insertion-ordered queue, one entry per
 * container, which a scheduled runnable drains one entry at a time.
 */
package com.zaltenex.editor;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.Startup;
import com.zaltenex.dnd.ClipboardHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.ContainerSelection;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.java.JavaManager;
import com.zaltenex.link.LinkData;
import com.zaltenex.navigator.DropAdapterAssistant;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.ModuleFolderPropCnr;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleRootPropCnr;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FilePropSaveable;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.ICopyOperation;
import com.zaltenex.prop.IDeleteOperation;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropRenameable;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.PasteFeedback;
import com.zaltenex.prop.ResourceDesignerProp;
import com.zaltenex.swt.InvokeSWTLater;
import com.zaltenex.vs.VSParticipantAndHolderHelper;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.ILog;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropTypeException;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.virtual.VirtualThreads;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.ide.undo.DeleteResourcesOperation;
import org.eclipse.ui.ide.undo.MoveResourcesOperation;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;

public class PropHelper {

	/**
	 * Containers waiting for verification, mapped to their optional completion callback; insertion
	 * order makes the drain first-in first-out, and every read and write, in queueVerify and in
	 * the drain, synchronizes on this map itself.
	 */
	private static final LinkedHashMap<PropCnr,Runnable> pendingVerifies = new LinkedHashMap<>();
	/**
	 * Concurrent key set handed to every pcnr.verifyInternalUseOnly call made through doVerify, so
	 * all verifications started here share the same set.
	 */
	private static final Set<PropCnr> verifyingProps = ConcurrentHashMap.newKeySet();

	/**
	 * The runnable is started through trigger() from queueVerify. It takes the lock only to remove
	 * the head entry, so the verification itself runs without the lock held and new requests can
	 * be queued meanwhile.
	 */
	private static InvokeSWTLater verifyScheduler = new InvokeSWTLater(500, new Runnable() {
		// waiting holds what Startup.isStartingUp returns; the lambda passed to it clears the flag
		// and, when entries are already queued, starts this same runnable on a virtual thread
		// named "VerifyProps", so requests made while waiting get drained then.
		private boolean waiting = Startup.isStartingUp(() -> {
			waiting = false;
			synchronized (pendingVerifies) {
				if (pendingVerifies.size() > 0) {
					VirtualThreads.getVirtualThreads().startThread(this, "VerifyProps");
				}
			}
		});
		@Override
		public void run() {
			// While waiting is set the drain does nothing, and the entries stay queued for the
			// startup lambda to pick up.
			if (waiting) return;
			for (;;) {
				// The workbench is checked again on each pass, so a workbench that starts closing
				// midway stops the drain with the rest of the queue left in place.
				IWorkbench workbench = PlatformUI.getWorkbench();
				if (workbench == null || workbench.isClosing()) {
					return;
				}
				Map.Entry<PropCnr,Runnable> entry;
				synchronized (pendingVerifies) {
					Iterator<Map.Entry<PropCnr,Runnable>> it = pendingVerifies.entrySet().iterator();
					if (!it.hasNext()) {
						return; // Done for now
					}
					entry = it.next();
					// The entry is removed before it is verified, so a queueVerify for the same
					// container during verification is accepted as a new request instead of being
					// rejected as a duplicate.
					it.remove();
				}
				PropCnr cnr = entry.getKey();
				// A disposed container is skipped and the drain goes on with the next entry.
				if (cnr.isDisposed()) {
					continue;
				}
				//
				// Ignore if in a closing project
				//
				if (cnr instanceof IPropDesigner ide) {
					DesignerProp dp = ide.getDesigner();
					if (dp != null) {
						IProject project = dp.getProject();
						// An inaccessible project ends the drain and leaves the remaining entries
						// queued.
						if (project != null && !project.isAccessible()) {
							ILog.FINE(getClass(), "Ignoring verification of property in project \"" + project.getName() + "\", it is being closed", cnr);
							// The entry taken for this container has already left the queue, so it
							// is not verified later unless it is queued again.
							return;
						}
					}
				}
				//
				// Perform the verify
				//
				Runnable callback = entry.getValue();
				// A null callback comes from queueVerify(pcnr) or queueVerify(pcnr, null):
				// verification uses the default provider and nothing runs afterwards.
				if (callback == null) {
					doVerify(cnr);
					continue;
				}
				//
				// Allow callers to get the KStringInfoProvider used for verifying
				//
				IKStringInfoProvider provider;
				// Only the three-argument queueVerify builds VerifyCallback instances; any other
				// Runnable, and a VerifyCallback whose provider is null, leads to doVerify(cnr)
				// with the default provider.
				if (callback instanceof VerifyCallback vcb) {
					provider = vcb.getInfoProvider();
				} else {
					provider = null;
				}
				if (provider != null) {
					doVerify(cnr, provider);
				} else {
					doVerify(cnr);
				}
				//
				// Run the completion callback, if any
				//
				try {
					// The callback runs after verification on the drain's thread; a throw is
					// logged so one failing callback does not stop the entries behind it.
					callback.run();
				} catch (Throwable e) {
					ILog.SEVERE(PropHelper.class, "Failed queued verify callback", e);
				}
			}
		}
	});
	//
	// Special VM instance to detect multiple different values
	//
	public static final Object MANY_VALUES = new Object();

	/**
	 * Returns the selected properties as GProp values, or null when the selection is not
	 * structured, holds anything other than a DesignerProp or GProp, ends up empty, or holds an
	 * entry that is an instance of none of classes. With no classes given, any non-empty selection
	 * therefore gives null.
	 */
	public static GProp<?>[] getProps (ISelection selection, Class<?> ...classes) {

		ArrayList<GProp<?>> data = new ArrayList<GProp<?>>();
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection sel = (IStructuredSelection)selection;
			Iterator<?> iterator = sel.iterator();
			while (iterator.hasNext()) {
				Object next = iterator.next();
				if (next instanceof DesignerProp) {
					// A DesignerProp stands for its container, so the result holds model
					// properties only.
					data.add(((DesignerProp)next).getPropCnr());
				} else if (next instanceof GProp) {
					data.add((GProp<?>)next);
				} else {
					return null;
				}
			}
		}
		// Drops a container when an entry earlier in the list lies inside it; entries after it are
		// not checked. For example [C, F], where C is inside container F, gives [C]. After a
		// removal i stays put, because the next entry has shifted into that index.
		for (int i = 0; i < data.size();) {
			GProp<?> rem = data.get(i);
			boolean remove = false;
			if (rem instanceof PropCnr) {
				PropCnr remCnr = (PropCnr)rem;
				// j walks from i - 1 down to 0.
				for (int j = i; --j >= 0;) {
					GProp<?> check = data.get(j);
					if ((remove = check.isPropChildOf(remCnr))) {
						break;
					}
				}
			}
			if (remove) {
				data.remove(i);
			} else {
				++i;
			}
		}
		for (GProp<?> gp: data) {
			boolean ok = false;
			for (Class<?> cls: classes) {
				if (cls.isInstance(gp)) {
					ok = true;
					break;
				}
			}
			if (!ok) {
				return null;
			}
		}
		return data.isEmpty() ? null : data.toArray(new GProp<?>[data.size()]);
	}

	/**
	 * Each selected element is mapped through Activator.fileToData to its data property, and a
	 * property implementing ICopyOperation supplies its own copy property instead; the array goes
	 * to the clipboard together with the original selection. completeCallback runs only when
	 * something was copied, while an empty selection shows a warning and leaves the clipboard as
	 * it was.
	 */
	public static void doCopy (Shell shell, ISelection selection, Runnable completeCallback) {

		ArrayList<DesignerProp> files = Activator.getSelectedProps(selection);
		if (!files.isEmpty()) {
			int cnt = files.size();
			GProp<?>[] gprops = new GProp<?>[cnt];
			for (int i = 0; i < cnt;) {
				GProp<?> prop = Activator.fileToData(files.get(i).getPropCnr());
				gprops[i] = prop instanceof ICopyOperation ? ((ICopyOperation)prop).getCopyProperty() : prop;
				++i;
			}
			ClipboardHelper.setClipboard(gprops, selection, true);
			if (completeCallback != null) {
				completeCallback.run();
			}
		} else {
			String message = "No element is selected for the copy operation.";
			Activator.messageBox(shell, "Copy Element", message, SWT.ICON_WARNING | SWT.OK);
		}
	}

	/**
	 * Accepts exactly one target; for zero or several selected elements a warning is shown and its
	 * text returned, otherwise the target overload's result is returned unchanged.
	 */
	public static String doPaste (ISelection selection, int dnd, IPropUndoRedo redo) {

		String message = null;
		ArrayList<DesignerProp> data = Activator.getSelectedProps(selection);
		if (data.isEmpty()) {
			message = "No element is selected for the paste operation.";
		} else if (data.size() > 1) {
			message = "Cannot paste into multiple targets.";
		} else {
			return doPaste(data.get(0), dnd, redo);
		}
		Activator.messageBox((Shell)redo.getShell(), "Paste Elements", message, SWT.ICON_WARNING | SWT.OK);
		return message;
	}

	/**
	 * Calls DropAdapterAssistant.paste twice, first with false and, only when that reports OK,
	 * with true. A first call that is not OK ends the method with null and no dialog; a failing
	 * second call opens an error dialog and returns the feedback message.
	 */
	public static String doPaste (DesignerProp target, int dnd, IPropUndoRedo redo) {

		PasteFeedback feedback = DropAdapterAssistant.paste(false, target, dnd, redo);
		if (feedback.isOK()) {
			feedback = DropAdapterAssistant.paste(true, target, dnd, redo);
			if (!feedback.isOK()) {
				Activator.openError((Shell)redo.getShell(), "Paste Elements", feedback.getStatus());
				return feedback.message;
			}
		}
		return null;
	}

	/**
	 * Same single-target check as doPaste, with "Paste-Link Elements" as the warning title.
	 */
	public static String doPasteLink (ISelection selection, IPropUndoRedo redo) {

		String message = null;
		ArrayList<DesignerProp> data = Activator.getSelectedProps(selection);
		if (data.isEmpty()) {
			message = "No element is selected for the paste operation.";
		} else if (data.size() > 1) {
			message = "Cannot paste into multiple targets.";
		} else {
			return doPasteLink(data.get(0), redo);
		}
		Activator.messageBox((Shell)redo.getShell(), "Paste-Link Elements", message, SWT.ICON_WARNING | SWT.OK);
		return message;
	}

	/**
	 * Same two-call flow as doPaste(DesignerProp, ...), using DropAdapterAssistant.pasteLink.
	 */
	public static String doPasteLink (DesignerProp target, IPropUndoRedo redo) {

		PasteFeedback feedback = DropAdapterAssistant.pasteLink(false, target, redo);
		if (feedback.isOK()) {
			feedback = DropAdapterAssistant.pasteLink(true, target, redo);
			if (!feedback.isOK()) {
				Activator.openError((Shell)redo.getShell(), "Paste-Link Elements", feedback.getStatus());
				return feedback.message;
			}
		}
		return null;
	}

	/**
	 * Passes index -1 to doInsert together with a one-element array, so the single child gets the
	 * same cloning and undo handling as a batch.
	 */
	@SuppressWarnings("unchecked")
	public static String doAdd (String text, PropCnr parent, GProp<?> child, IPropUndoRedo redo, boolean autoName) {

		return doInsert(text, parent, -1, new GProp[] { child }, redo, autoName);
	}

	@SuppressWarnings("unchecked")
	public static String doAdd (String text, PropCnr parent, GProp<?>[] children, IPropUndoRedo redo, boolean autoName) {

		return doInsert(text, parent, -1, children, redo, autoName);
	}

	/**
	 * The operation receives clones, not the given objects; they are made from the last child to
	 * the first, and any clone failure turns into an "Internal error" warning with nothing
	 * executed. An empty array also gives a warning. On success the result of executeOperation is
	 * returned: null, or the error text it showed in a dialog.
	 */
	public static String doInsert (String text, PropCnr parent, int index, GProp<?>[] children, IPropUndoRedo redo, boolean autoName) {

		String message = null;
		int cnt = children.length;
		if (cnt == 0) {
			message = "No elements to insert";
		} else {
			GProp<?>[] props = new GProp<?>[cnt];
			try {
				while (--cnt >= 0) {
					props[cnt] = children[cnt].clone();
				}
			} catch (Exception e) {
				message = "Internal error: " + e;
			}
			if (message == null) {
				AbstractOperation operation = new CopyPropsOperation(text, parent, index, props, autoName, redo);
				// The operation carries the caller's undo context and, through addUndoContext, the
				// one found from parent upwards, so it shows in the undo history of each.
				operation.addContext((IUndoContext)redo.getUndoContext());
				addUndoContext(parent, operation);
				return executeOperation((Shell)redo.getShell(), operation);
			}
		}
		Activator.messageBox((Shell)redo.getShell(), text, message, SWT.ICON_WARNING | SWT.OK);
		return message;
	}

	/**
	 * Runs an operation through the workbench operation history with a NullProgressMonitor and the
	 * shell as UI info. Returns null on success; on failure logs it, opens an error dialog titled
	 * with the operation label and returns the error message.
	 */
	public static String executeOperation (Shell shell, AbstractOperation operation) {

		try {
			try {
				IStatus status = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(operation, new NullProgressMonitor(), WorkspaceUndoUtil.getUIInfoAdapter(shell));
				// A non-OK status is logged and thrown as CoreException; the outer handler, not
				// the ExecutionException one, catches it, so the dialog shows that status
				// unchanged.
				if (!status.isOK()) {
					ILog.SEVERE(PropHelper.class, operation.getLabel() + " failed", status);
					throw new CoreException(status);
				}
			} catch (ExecutionException e) {
				ILog.SEVERE(PropHelper.class, operation.getLabel() + " failed", e);
				Throwable ex = e.getCause();
				// An ExecutionException whose cause is a CoreException passes that status on; any
				// other cause is wrapped into an ERROR status under the plug-in id "com.zaltenex".
				if (ex instanceof CoreException) {
					throw (CoreException)ex;
				}
				throw new CoreException(new Status(IStatus.ERROR, "com.zaltenex", e.getMessage(), e));
			}
		} catch (CoreException e) {
			Activator.openError(shell, operation.getLabel(), e.getStatus());
			return e.getMessage();
		}
		return null;
	}

	public static String doDelete (ISelection selection, IPropUndoRedo redo, Runnable completeCallback) {

		return deleteOrCut(true, selection, redo, completeCallback);
	}

	public static String doCut (ISelection selection, IPropUndoRedo redo, Runnable completeCallback) {

		return deleteOrCut(false, selection, redo, completeCallback);
	}

	/**
	 * Shared by delete and cut: delete true deletes, false also places the elements on the
	 * clipboard. Refuses an empty selection, a mix of resource-based and plain elements, the
	 * module root and folder roots. Resource-based elements need confirmation and are deleted in a
	 * background job; plain properties go to doDelete(String, ...).
	 */
	private static String deleteOrCut (boolean delete, ISelection selection, IPropUndoRedo redo, Runnable completeCallback) {

		boolean isRes = false;
		ArrayList<DesignerProp> dp = Activator.getSelectedProps(selection);
		String message = null;
		String action = delete ? "delete" : "cut";
		String was = delete ? "deleted" : "cut";

		if (!dp.isEmpty()) {
			// isRes becomes true when any element has a resource; the next loop then rejects a
			// mix, for example one file selected with one plain property.
			for (DesignerProp prop: dp) {
				if (prop.getIResource() != null) {
					isRes = true;
					break;
				}
			}
			for (DesignerProp prop: dp) {
				boolean fail = (prop.getIResource() != null) != isRes;
				if (fail) {
					message = "Resource based elements cannot be " + was + " together with non-resource based elements.";
					break;
				}
			}
			if (message == null) {
				// Only reached when the resource check passed; the first root or folder root found
				// stops the loop with its message.
				for (DesignerProp prop: dp) {
					if (prop.isRoot) {
						message = "The Module Root cannot be " + was + ".";
						break;
					}
					if (prop.isFolder) {
						message = "The Folder Root cannot be " + was + ".";
						break;
					}
				}
			}
		} else {
			message = delete ? "No elements to delete." : "No elements to cut.";
		}
		// The singular title is used only for exactly one element, so an empty selection gets the
		// plural title.
		String title = dp.size() == 1 ? (delete ? "Delete Element" : "Cut Element") : (delete ? "Delete Elements" : "Cut Elements");
		if (message != null) {
			Activator.messageBox((Shell)redo.getShell(), title, message, SWT.ICON_WARNING | SWT.OK);
			return message;
		}
		int cnt = dp.size();
		// Resource-based elements are confirmed first; plain properties skip the dialog.
		if (isRes) {
			String message1;
			if (cnt == 1) {
				DesignerProp prop = dp.get(0);
				// For one element the prompt names the folder's item title and the element's CN
				// text; otherwise it gives the count, e.g. "these 3 elements".
				message1 = "Are you sure you want to " + action + " " + prop.getFolder().itemTitle + " '" + prop.getCNText(0) + "'?";
			} else {
				message1 = "Are you sure you want to " + action + " these " + cnt + " elements?";
			}
			String title1;
			String description;
			if (delete) {
				title1 = "Confirm Delete";
				description = "Confirm elements to delete.";
			} else {
				title1 = "Confirm Cut";
				description = "Confirm elements to cut.";
			}
			// Button order is Show Details, OK, Cancel; default index 1 makes OK the default
			// button.
			MessageDialog mdialog = new MessageDialog((Shell)redo.getShell(), title1, ApplicationUI.getInstance().getWorkBenchImage("IMG_TOOL_DELETE"), message1, MessageDialog.QUESTION,
				new String[] { IDialogConstants.SHOW_DETAILS_LABEL, IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL }, 1);
			int dialogResult = mdialog.open();
			// Button 1 is OK, button 0 shows the details dialog
			boolean ok = dialogResult == 1;
			// Cancel gives 2 and closing the dialog another value, both leaving ok false.
			if (dialogResult == 0) {
				// The details dialog receives dp itself, and its boolean result replaces ok.
				ok = new DeleteCutDialog(title1, description, ApplicationUI.getInstance().getWorkBenchImage(delete ? "IMG_TOOL_DELETE" : "IMG_TOOL_CUT"), (Shell)redo.getShell(), dp).open();
			}
			if (ok && !dp.isEmpty()) {
				// The count is read again after the dialogs because dp was handed to the details
				// dialog; an empty list skips the delete entirely.
				cnt = dp.size();
				GProp<?>[] children = new GProp<?>[cnt];
				while (--cnt >= 0) {
					children[cnt] = (GProp<?>)dp.get(cnt).getPropCnr();
				}
				if (!delete) {
					// The cut elements go on the clipboard as the selection too, as Copy puts them, so
					// Paste creates the files from their properties once the files are deleted.
					ClipboardHelper.setClipboard(children, new StructuredSelection(dp), !delete);
				}
				// Participants are collected now, while the properties still exist, because the
				// removal runs only after the resources are gone.
				ArrayList<VSParticipantAndHolderHelper> participants = collectParticipants(children);
				IResource[] resources = new IResource[dp.size()];
				cnt = resources.length;
				while (--cnt >= 0) {
					resources[cnt] = dp.get(cnt).getIResource();
				}
				// The participant removal is the job's completion callback, which
				// scheduleDeleteJob runs on the display thread after the delete; completeCallback
				// runs inside it. The method returns null at once, before the job has run.
				scheduleDeleteJob(title, (Shell)redo.getShell(), resources, true, (IUndoContext)redo.getUndoContext(), () -> {
					removeParticipants(participants, redo, completeCallback);
				});
			}
		} else {
			// Plain properties: a cut puts them on the clipboard with no selection, then both cut
			// and delete go through doDelete, whose result is returned.
			GProp<?>[] children = new GProp<?>[cnt];
			while (--cnt >= 0) {
				children[cnt] = (GProp<?>)dp.get(cnt).getPropCnr();
			}
			if (!delete) {
				ClipboardHelper.setClipboard(children, null, true);
			}
			return doDelete(title, children, redo, completeCallback);
		}
		// Also reached when the confirmation is refused, so a cancelled delete returns null just
		// like a scheduled one.
		return null;
	}

	/**
	 * Gathers IVSParticipant properties inside file and folder containers, nested ones included
	 * via getAllProps(..., true); other kinds of property are not searched. Only participants
	 * whose virtual space is an EditorVirtualSpace are kept, each as a helper with the space and
	 * the participant's reference name. Returns null instead of an empty list when none qualify,
	 * which callers test for.
	 */
	private static ArrayList<VSParticipantAndHolderHelper> collectParticipants (GProp<?>[] props) {

		ArrayList<IVSParticipant> list = new ArrayList<>();
		for (GProp<?> prop: props) {
			if (prop instanceof FolderPropCnr || prop instanceof FilePropCnr) {
				// Also look for nested participants
				PropCnr pcnr = (PropCnr)prop;
				pcnr.getAllProps(IVSParticipant.class, list, true);
			}
		}
		if (list.isEmpty()) {
			return null;
		}
		//
		// Replace with helper class to keep references even if the prop is deleted
		//
		ArrayList<VSParticipantAndHolderHelper> result = new ArrayList<>();
		for (IVSParticipant participant: list) {
			if (participant.getVirtualSpace() instanceof EditorVirtualSpace ws) {
				VSParticipantAndHolderHelper helper = new VSParticipantAndHolderHelper();
				helper.virtualSpace = ws;
				helper.participantReference = participant.getReferencePropName();
				result.add(helper);
			}
		}
		return result.isEmpty() ? null : result;
	}

	/**
	 * Builds one ComplexOperation without selection handling, records a removal per participant,
	 * and executes it only when at least one removal was recorded; a failure is logged, not
	 * returned. completeCallback runs in every case, also for a null list, with its exceptions
	 * logged.
	 */
	private static void removeParticipants (ArrayList<VSParticipantAndHolderHelper> participants, IPropUndoRedo redo, Runnable completeCallback) {

		if (participants != null) {
			Shell shell = (Shell)redo.getShell();
			ComplexOperation operation = new ComplexOperation("Remove VirtualSpace participants", null, redo);
			addParticipantRemovals(shell, participants, operation);
			if (operation.hasPerformedAnOperation()) {
				String error = PropHelper.executeOperation(shell, operation);
				if (error != null) {
					ILog.SEVERE(PropHelper.class, "Failed removing VirtualSpace participants: " + error);
				}
			}
		}
		if (completeCallback != null) {
			try {
				completeCallback.run();
			} catch (Throwable e) {
				ILog.SEVERE(PropHelper.class, "Failed invoking 'completeCallback'", e);
			}
		}
	}

	/**
	 * Each removal is recorded into the given operation instead of running on its own, so it joins
	 * the caller's undo step; a failure for one participant is logged and the loop goes on with
	 * the next.
	 */
	private static void addParticipantRemovals (Shell shell, ArrayList<VSParticipantAndHolderHelper> participants, ComplexOperation operation) {

		for (VSParticipantAndHolderHelper participant: participants) {
			try {
				participant.virtualSpace.getParticipantsHolder().remove(participant.participantReference, operation);
			} catch (Throwable e) {
				ILog.SEVERE(PropHelper.class, "Failed removing VirtualSpace participant " + participant.participantReference, e);
			}
		}
	}

	/**
	 * Deletes resources in a user job through DeleteResourcesOperation in the operation history.
	 * The method returns right after scheduling; completion is signalled only through
	 * completeCallback.
	 */
	public static void scheduleDeleteJob (String title, Shell shell, IResource[] resources, boolean deleteContent, IUndoContext undoContext, Runnable completeCallback) {

		Job job = new Job(title) {
			@Override
			public IStatus run (IProgressMonitor monitor) {
				monitor.beginTask(title, 1);
				// An UndoTransaction is opened only when an undo context is given; it is committed
				// after the callback, rolled back when anything throws, and disposed in finally
				// either way.
				UndoTransaction undoTransaction = undoContext != null ? new UndoTransaction(title, undoContext) : null;
				// The JavaManager refactor hold is entered before the try and left in finally, so
				// each entry is matched by one exit even when the delete throws.
				JavaManager.getInstance().enterRefactorHold();
				try {
					DeleteResourcesOperation operation = new DeleteResourcesOperation(resources, title, deleteContent);
					IStatus status = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(operation, monitor, WorkspaceUndoUtil.getUIInfoAdapter(shell));
					if (completeCallback != null) {
						// syncExec makes the job thread wait until the callback has finished on
						// the display thread before committing; the callback also runs when
						// execute returned a non-OK status, since only a throw skips it.
						Display.getDefault().syncExec(completeCallback);
					}
					if (undoTransaction != null) {
						undoTransaction.commit();
					}
					return status;
				} catch (Throwable e) {
					if (undoTransaction != null) {
						undoTransaction.rollback(shell, true);
					}
					// A thrown exception becomes the status of its CoreException cause when there
					// is one, otherwise an ERROR status holding the exception.
					Throwable ex = e.getCause();
					if (ex instanceof CoreException) {
						return ((CoreException)ex).getStatus();
					}
					return new Status(IStatus.ERROR, "com.zaltenex", e.getMessage(), e);
				} finally {
					if (undoTransaction != null) {
						undoTransaction.dispose();
					}
					JavaManager.getInstance().exitRefactorHold();
					monitor.done();
				}
			}
			@Override
			public boolean belongsTo (Object family) {
				// Matching the title as family lets job manager queries by the title string find
				// this job.
				return title.equals(family) || super.belongsTo(family);
			}
		};
		job.setUser(true);
		job.schedule();
	}

	/**
	 * Deletes plain properties as one ComplexOperation; the assertion rejects designer-backed
	 * properties whose designer has a resource, which deleteOrCut sends to scheduleDeleteJob
	 * instead.
	 */
	public static String doDelete (String text, GProp<?>[] children, IPropUndoRedo redo, Runnable completeCallback) {

		for (GProp<?> prop: children) {
			assert (!(prop instanceof IPropDesigner ide)) || ide.getDesigner().getIResource() == null : "Property to delete is resource based";
		}
		//
		// Attempt to retrieve selection information
		//
		StructuredViewer viewer = viewerContainingAllProperties(redo.getTargetViewer(), null, children);
		IComplexOperationSelection complexSelection = null;
		if (viewer != null) {
			complexSelection = new IComplexOperationSelection() {
				@Override
				public void doComplexOperationSelection (GProp<?>[] replaceSelection) {

					PropHelper.selectPropsAndFocusTreeViewer(replaceSelection, viewer);
				}
				@Override
				public boolean isDisposed() {
					return viewer.getControl().isDisposed();
				}
				@Override
				public boolean isReturningSelectionBeforeOperation() {
					return true;
				}
				// One ContainerSelection per deleted property, built by the operation itself.
				@Override
				public ContainerSelection[] getSelectionBefore (ComplexOperation forOperation) {
					ArrayList<ContainerSelection> oldSelection = new ArrayList<>();
					for (GProp<?> prop: children) {
						oldSelection.add(forOperation.newContainerSelection(prop));
					}
					return oldSelection.toArray(new ContainerSelection[oldSelection.size()]);
				}
			};
		}

		ArrayList<VSParticipantAndHolderHelper> participants = collectParticipants(children);

		ComplexOperation operation = new ComplexOperation(text, complexSelection, redo);
		LinkedHashSet<GProp<?>> deleteOrder = new LinkedHashSet<>();
		// Disposed properties are skipped. An IDeleteOperation may add related properties to
		// deleteOrder and record extra steps; when it returns false the loop stops at once, so
		// that property and all later ones are not removed, while steps already recorded stay in
		// the operation.
		for (GProp<?> prop: children) {
			if (!prop.isDisposed()) {
				if (prop instanceof IDeleteOperation del) {
					if (!del.performDelete(deleteOrder, operation)) {
						break;
					}
				}
				//
				// Finally perform delete of this property last
				//
				operation.removeProp(prop);
			}
		}
		// The selection after the operation comes from the properties the delete operations put
		// into deleteOrder, in insertion order; with none, no selection-after is set.
		if (!deleteOrder.isEmpty()) {
			ArrayList<ContainerSelection> selectionAfter = new ArrayList<>();
			for (GProp<?> prop: deleteOrder) {
				selectionAfter.add(operation.newContainerSelection(prop));
			}
			operation.setSelectionAfter(selectionAfter.toArray(new ContainerSelection[selectionAfter.size()]));
		}
		Shell shell = (Shell)redo.getShell();
		// Participant removals go into the same operation, so one execution carries both the
		// delete and the removals.
		if (participants != null) {
			addParticipantRemovals(shell, participants, operation);
		}
		// Errors surface in executeOperation's dialog; the callback still runs afterwards and the
		// method returns null in every case.
		executeOperation(shell, operation);

		if (completeCallback != null) {
			try {
				completeCallback.run();
			} catch (Throwable e) {
				ILog.SEVERE(PropHelper.class, "Failed invoking 'completeCallback'", e);
			}
		}
		return null;
	}

	/**
	 * Opens RenameDialog for a single element that has a resource or whose container is
	 * IPropRenameable; roots, folder roots, other elements and wrong counts get a warning whose
	 * text is returned. After the dialog null is returned, whatever the user chose.
	 */
	public static String doRename (ISelection selection, IPropUndoRedo redo) {

		String message = null;
		ArrayList<DesignerProp> data = Activator.getSelectedProps(selection);
		if (data.isEmpty()) {
			message = "No element is selected for the rename operation.";
		} else if (data.size() != 1) {
			message = "Only a single element can be selection for the rename operation.";
		} else {
			DesignerProp prop = data.get(0);
			if (prop.isRoot) {
				message = "The Module Root cannot be renamed.";
			} else if (prop.isFolder) {
				message = "The Folder Root cannot be renamed.";
			} else if (prop.getIResource() != null || prop.getPropCnr() instanceof IPropRenameable) {
				RenameDialog dialog = new RenameDialog((Shell)redo.getShell(), prop, (IUndoContext)redo.getUndoContext());
				dialog.open();
			} else {
				message = "Only resource based elements can be renamed.";
			}
		}
		if (message != null) {
			Activator.messageBox((Shell)redo.getShell(), "Rename Element", message, SWT.ICON_WARNING | SWT.OK);
		}
		return message;
	}

	@SuppressWarnings("unchecked")
	public static String setValue (String text, GProp<?> props, Object value, IPropUndoRedo redo) {

		return setValue(text, new GProp[] { props }, new Object[] { value }, redo);
	}

	/**
	 * child acts as a template: when parent has no property with child's atom, child is added with
	 * autoName false, which inserts a clone; otherwise the existing property takes child's value,
	 * and the assertion requires both to be of the same class.
	 */
	public static String setValue (String text, PropCnr parent, GProp<?> child, IPropUndoRedo redo) throws PropException {

		GProp<?> prop = parent.getProp(child.getPropAtom());
		if (prop == null) {
			return doAdd(text, parent, child, redo, false);
		} else {
			assert prop.getClass().equals(child.getClass()) :
				"Not same property class: " + prop.getClass().getName() + " != " + child.getClass().getName();
			return setValue(text, new GProp[] { prop }, new Object[] { child.getPropValue() }, redo);
		}
	}

	/**
	 * flags 8 selects the "Private" label and any other value the "Final" one; flags and set go
	 * unchanged to PropExtendsOperation. Error handling matches executeOperation, with the label
	 * as dialog title.
	 */
	public static String setAttribute (GProp<?> props, int flags, boolean set, IPropUndoRedo redo) {

		String label = flags == 8 ? "Change Extends Private flag" : "Change Extends Final flag";
		PropExtendsOperation operation = new PropExtendsOperation(label, props, flags, set, redo);
		operation.addContext((IUndoContext)redo.getUndoContext());
		addUndoContext(props, operation);
		try {
			try {
				IStatus status = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(operation, new NullProgressMonitor(), WorkspaceUndoUtil.getUIInfoAdapter((Shell)redo.getShell()));
				if (!status.isOK()) {
					ILog.SEVERE(PropHelper.class, label + " failed", status);
					throw new CoreException(status);
				}
			} catch (ExecutionException e) {
				ILog.SEVERE(PropHelper.class, label + " failed", e);
				Throwable ex = e.getCause();
				if (ex instanceof CoreException) {
					throw (CoreException)ex;
				}
				throw new CoreException(new Status(IStatus.ERROR, "com.zaltenex", e.getMessage(), e));
			}
		} catch (CoreException e) {
			Activator.openError((Shell)redo.getShell(), label, e.getStatus());
			return e.getMessage();
		}
		return null;
	}

	/**
	 * Skips the operation when nothing would change: removing an error that is not there, or
	 * setting an item equal to the current one for that path. Otherwise a PropErrorOperation makes
	 * the change undoable like a value edit.
	 */
	public static String setError (GProp<?> props, String fullValuePath, IPropErrorItem errorItem, IPropUndoRedo redo) {

		String label;
		if (errorItem == null) {
			if (props.getPropError(fullValuePath) == null) {
				return null;
			}
			label = "Edit input removing error";
		} else if (errorItem.equals(props.getPropError(fullValuePath))) {
			return null;
		} else {
			label = "Edit input with error";
		}
		PropErrorOperation operation = new PropErrorOperation(label, props, fullValuePath, errorItem, redo);
		operation.addContext((IUndoContext)redo.getUndoContext());
		addUndoContext(props, operation);
		try {
			try {
				IStatus status = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(operation, new NullProgressMonitor(), WorkspaceUndoUtil.getUIInfoAdapter((Shell)redo.getShell()));
				if (!status.isOK()) {
					ILog.SEVERE(PropHelper.class, label + " failed", status);
					throw new CoreException(status);
				}
			} catch (ExecutionException e) {
				ILog.SEVERE(PropHelper.class, label + " failed", e);
				Throwable ex = e.getCause();
				if (ex instanceof CoreException) {
					throw (CoreException)ex;
				}
				throw new CoreException(new Status(IStatus.ERROR, "com.zaltenex", e.getMessage(), e));
			}
		} catch (CoreException e) {
			Activator.openError((Shell)redo.getShell(), label, e.getStatus());
			return e.getMessage();
		}
		return null;
	}

	/**
	 * Executes only when at least one property differs from its new value per equalsPropValue;
	 * setting [a, b] to their current values returns null without touching the history. Each
	 * property's own undo context is added, so the change shows in every owner's history.
	 */
	public static String setValue (String text, GProp<?>[] props, Object[] value, IPropUndoRedo redo) {

		int cnt = props.length;
		assert cnt == value.length : "Different array length";
		boolean change = false;
		for (int x = 0; x < cnt; ++x) {
			if (!((GProp<Object>)props[x]).equalsPropValue(value[x])) {
				change = true;
				break;
			}
		}
		if (!change) {
			return null;
		}
		AbstractOperation operation = new PropChangeOperation(text, props, value, redo);
		operation.addContext((IUndoContext)redo.getUndoContext());
		addUndoContexts(props, operation);
		try {
			try {
				IStatus status = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(operation, new NullProgressMonitor(), WorkspaceUndoUtil.getUIInfoAdapter((Shell)redo.getShell()));
				if (!status.isOK()) {
					ILog.SEVERE(PropHelper.class, text + " failed", status);
					throw new CoreException(status);
				}
			} catch (ExecutionException e) {
				ILog.SEVERE(PropHelper.class, text + " failed", e);
				Throwable ex = e.getCause();
				if (ex instanceof CoreException) {
					throw (CoreException)ex;
				}
				throw new CoreException(new Status(IStatus.ERROR, "com.zaltenex", e.getMessage(), e));
			}
		} catch (CoreException e) {
			Activator.openError((Shell)redo.getShell(), "Set Value Error", e.getStatus());
			return e.getMessage();
		}
		return null;
	}

	/**
	 * Writes memento keys sel.0, sel.1, ... for selected designer elements by full property name
	 * and, for trees, exp.0, exp.1, ... for expanded ones. Trees and tables both add dir (sort
	 * direction), sort (column index, -1 when there is no sort column), and hs and vs for scroll
	 * positions where a bar exists. restoreState reads the same keys.
	 */
	public static void saveState(Viewer viewer, IMemento memento) {
		int vint;

		vint = 0;
		for (Object o : (IStructuredSelection)viewer.getSelection()) {
			if (o instanceof DesignerProp) {
				String vp = ((DesignerProp)o).getPropCnr().getFullPropName();
				// The counter advances only for DesignerProp entries, so the keys have no gaps and
				// restoreState can stop at the first missing one.
				memento.putString("sel." + vint++, vp);
			}
		}
		if (viewer instanceof TreeViewer) {
			TreeViewer tree = (TreeViewer)viewer;
			Tree swt = tree.getTree();
			vint = 0;
			for (Object o : tree.getExpandedElements()) {
				if (o instanceof DesignerProp) {
					String vp = ((DesignerProp)o).getPropCnr().getFullPropName();
					memento.putString("exp." + vint++, vp);
				}
			}
			vint = -1;
			TreeColumn tmp = swt.getSortColumn();
			if (tmp != null) {
				for (int i = 0; i < swt.getColumnCount(); i++) {
					if (tmp == swt.getColumn(i)) {
						vint = i;
						break;
					}
				}
			}
			memento.putInteger("dir", swt.getSortDirection());
			memento.putInteger("sort", vint);
			ScrollBar sb = swt.getHorizontalBar();
			if (sb != null) {
				memento.putInteger("hs", sb.getSelection());
			}
			sb = swt.getVerticalBar();
			if (sb != null) {
				memento.putInteger("vs", sb.getSelection());
			}
		}
		if (viewer instanceof TableViewer) {
			TableViewer table = (TableViewer)viewer;
			Table swt = table.getTable();
			vint = -1;
			TableColumn tmp = swt.getSortColumn();
			if (tmp != null) {
				for (int i = 0; i < swt.getColumnCount(); i++) {
					if (tmp == swt.getColumn(i)) {
						vint = i;
						break;
					}
				}
			}
			memento.putInteger("dir", swt.getSortDirection());
			memento.putInteger("sort", vint);
			ScrollBar sb = swt.getHorizontalBar();
			if (sb != null) {
				memento.putInteger("hs", sb.getSelection());
			}
			sb = swt.getVerticalBar();
			if (sb != null) {
				memento.putInteger("vs", sb.getSelection());
			}
		}
	}

	/**
	 * Stored names are resolved against rpc with getPropFromPath; names that no longer lead to an
	 * IPropDesigner are skipped. A null memento does nothing.
	 */
	public static void restoreState (Viewer viewer, ModuleRootPropCnr rpc, IMemento memento) {
		if (memento == null) {
			return;
		}
		if (viewer instanceof TreeViewer) {
			TreeViewer tree = (TreeViewer)viewer;
			Tree swt = tree.getTree();
			int ct = 0;
			ArrayList<Object> list = new ArrayList<>();
			// Reads exp.N until the first missing key, then applies expansion, sort and scroll
			// positions together, expansion first.
			for (;;) {
				String expandedPath = memento.getString("exp." + ct++);
				if (expandedPath == null) {
					if (!list.isEmpty()) {
						tree.setExpandedElements(list.toArray());
					}
					Integer direction = memento.getInteger("dir");
					if (direction != null) {
						swt.setSortDirection(direction);
					}
					Integer columnIndex = memento.getInteger("sort");
					// An index of -1, saved when there was no sort column, is skipped.
					if (columnIndex != null && columnIndex >= 0) {
						swt.setSortColumn(swt.getColumn(columnIndex));
					}
					ScrollBar horizontalBar = swt.getHorizontalBar();
					Integer horizontalSelection = memento.getInteger("hs");
					if (horizontalBar != null && horizontalSelection != null) {
						horizontalBar.setSelection(horizontalSelection);
					}
					ScrollBar verticalBar = swt.getVerticalBar();
					Integer verticalSelection = memento.getInteger("vs");
					if (verticalBar != null && verticalSelection != null) {
						verticalBar.setSelection(verticalSelection);
					}
					break;
				}
				GProp<?> prop = rpc.getPropFromPath(expandedPath);
				if (prop instanceof IPropDesigner) {
					list.add(((IPropDesigner)prop).getDesigner());
				}
			}
		}
		if (viewer instanceof TableViewer) {
			TableViewer table = (TableViewer)viewer;
			Table swt = table.getTable();
			Integer direction = memento.getInteger("dir");
			if (direction != null) {
				swt.setSortDirection(direction);
			}
			Integer columnIndex = memento.getInteger("sort");
			if (columnIndex != null && columnIndex >= 0) {
				swt.setSortColumn(swt.getColumn(columnIndex));
			}
			ScrollBar horizontalBar = swt.getHorizontalBar();
			Integer horizontalSelection = memento.getInteger("hs");
			if (horizontalBar != null && horizontalSelection != null) {
				horizontalBar.setSelection(horizontalSelection);
			}
			ScrollBar verticalBar = swt.getVerticalBar();
			Integer verticalSelection = memento.getInteger("vs");
			if (verticalBar != null && verticalSelection != null) {
				verticalBar.setSelection(verticalSelection);
			}
		}
		// Selection is restored last, after expansion, with reveal true; an empty list leaves the
		// current selection as it is.
		int ct = 0;
		ArrayList<Object> list = new ArrayList<>();
		for (;;) {
			String mement = memento.getString("sel." + ct++);
			if (mement == null) {
				if (!list.isEmpty()) {
					viewer.setSelection(new StructuredSelection(list), true);
				}
				return;
			}
			GProp<?> prop = rpc.getPropFromPath(mement);
			if (prop instanceof IPropDesigner) {
				list.add(((IPropDesigner)prop).getDesigner());
			}
		}
	}

	/**
	 * Entries without a designer are left out, so the list can be shorter than children.
	 */
	public static ArrayList<DesignerProp> getDesignerProps (GProp<?>[] children) {

		ArrayList<DesignerProp> inputs = new ArrayList<DesignerProp>();
		for (GProp<?> prop: children) {
			if (prop instanceof IPropDesigner) {
				inputs.add(((IPropDesigner)prop).getDesigner());
			}
		}
		return inputs;
	}

	/**
	 * The designer list is built on the calling thread, and the viewer work runs through syncExec
	 * on the default display, so the call returns only after the selection is set. A disposed
	 * control skips refresh, focus and selection.
	 */
	public static void selectPropsAndFocusTreeViewer (GProp<?>[] files, StructuredViewer viewer) {

		ArrayList<DesignerProp> inputs = getDesignerProps(files);
		Display.getDefault().syncExec(() -> {
			Control tree = viewer.getControl();
			if (!tree.isDisposed()) {
				viewer.refresh();
				tree.setFocus();
				setSelection(viewer, inputs);
			}
		});
	}

	/**
	 * True only when exactly one element ends up selected.
	 */
	public static boolean setSelection (StructuredViewer viewer, DesignerProp input) {

		ArrayList<DesignerProp> data = new ArrayList<DesignerProp>();
		data.add(input);
		if (setSelection(viewer, data) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Looks up a tree path for each element, sharing one done set across lookups. When all are
	 * found, every path is expanded and selected as a TreeSelection. When any lookup fails, the
	 * found paths are dropped and only the elements the viewer already has an item for are
	 * revealed and selected. Returns how many were selected; an empty input returns 0.
	 */
	public static int setSelection (StructuredViewer viewer, Collection<DesignerProp> input) {

		boolean found = true;
		HashSet<Object> set = new HashSet<Object>();
		ArrayList<TreePath> paths = new ArrayList<TreePath>();
		for (DesignerProp prop: input) {
			TreePath path = getSelectionPath(viewer, prop, set);
			if (path != null) {
				paths.add(path);
			} else {
				found = false;
			}
		}
		int cnt = 0;
		if (!found) {
			ArrayList<DesignerProp> data = new ArrayList<DesignerProp>(input);
			Iterator<DesignerProp> iterator = data.iterator();
			while (iterator.hasNext()) {
				Widget testFindItem = viewer.testFindItem(iterator.next());
				if (testFindItem == null) {
					iterator.remove();
				}
			}
			if ((cnt = data.size()) > 0) {
				for (DesignerProp prop: data) {
					viewer.reveal(prop);
				}
				viewer.setSelection(new StructuredSelection(data), true);
			}
		} else if ((cnt = paths.size()) > 0) {
			TreePath[] array = paths.toArray(new TreePath[cnt]);
			expandAllInPaths(viewer, array);
			viewer.setSelection(new TreeSelection(array), true);
		}
		return cnt;
	}

	/**
	 * Expands every segment, including the first, which is the viewer input for paths built here,
	 * and the last, the element itself; other viewers are left unchanged.
	 */
	public static void expandAllInPath (StructuredViewer viewer, TreePath path) {

		// Only a TreeViewer can expand
		if (viewer instanceof TreeViewer) {
			TreeViewer tree = (TreeViewer)viewer;
			for (int i = 0, c = path.getSegmentCount(); i < c; ++i) {
				tree.setExpandedState(path.getSegment(i), true);
			}
		}
	}

	public static void expandAllInPaths (StructuredViewer viewer, TreePath[] paths) {

		for (TreePath path: paths) {
			expandAllInPath(viewer, path);
		}
	}

	public static TreePath getSelectionPath (TreeViewer viewer, Object vpos) {

		return findSelectionPath(viewer, vpos, true);
	}

	/**
	 * Searches the content provider's tree for vpos or its file/data counterpart, applying the
	 * viewer's filters except EndNodeTextFilter, so elements hidden only by the text filter can
	 * still be found.
	 */
	private static TreePath findSelectionPath (StructuredViewer viewer, Object vpos, boolean root) {

		if (viewer.getContentProvider() instanceof ITreeContentProvider) {
			ITreeContentProvider provider = (ITreeContentProvider)viewer.getContentProvider();
			EndNodeTextFilter filter = null;
			LinkedHashSet<ViewerFilter> filters = new LinkedHashSet<ViewerFilter>();
			for (ViewerFilter f: viewer.getFilters()) {
				if (f instanceof EndNodeTextFilter) {
					filter = (EndNodeTextFilter)f;
				} else {
					filters.add(f);
				}
			}
			DesignerProp resp = null;
			if (vpos instanceof DesignerProp) {
				DesignerProp designerProp = (DesignerProp)vpos;
				resp = Activator.dataToFile(designerProp);
			}
			// resp is the counterpart of vpos: dataToFile first, and when that gives back vpos
			// itself, fileToData; when both give vpos there is none. Matching is by identity only.
			if (resp == vpos) {
				resp = Activator.fileToData(resp);
				if (resp == vpos) {
					resp = null;
				}
			}
			Object in = viewer.getInput();
			Object[] elements = provider.getElements(in);
			if (elements != null) {
				ArrayList<Object> path;
				for (Object child: elements) {
					path = findPathInChildren(viewer, filters, provider, child, vpos, resp);
					if (path != null) {
						// When the text filter is active, clearing its component and refreshing
						// makes the found element visible before the path is returned.
						if (filter != null && filter.getFilterText() != null && filter.getFilterComponent() != null) {
							filter.getFilterComponent().setText("");
							// Refresh
							viewer.refresh();
						}
						// findPathInChildren returns the path leaf first; the input is appended
						// and the list reversed to give input, ..., element.
						path.add(in);
						Collections.reverse(path);
						return new TreePath(path.toArray());
					}
				}
			}
		}
		// At root level a failed search falls back to getSelectionPath's reference-name search
		// with a fresh done set.
		if (root && vpos instanceof DesignerProp) {
			DesignerProp dp = (DesignerProp)vpos;
			return getSelectionPath(viewer, dp, new HashSet<Object>());
		}
		return null;
	}

	/**
	 * Tries the filtered search that also matches reference names first; only on failure does it
	 * use findSelectionPath, with root false so that method does not call back here.
	 */
	public static TreePath getSelectionPath (StructuredViewer viewer, DesignerProp prop) {

		TreePath tp = getSelectionPath(viewer, prop, new HashSet<Object>());
		if (tp == null) {
			tp = findSelectionPath(viewer, prop, false);
		}
		return tp;
	}

	/**
	 * Depth-first search by identity for vpos or resp; a child rejected by any filter is skipped
	 * with its whole subtree. Returns the path leaf first, each level adding its parent on the way
	 * back, or null.
	 */
	private static ArrayList<Object> findPathInChildren (StructuredViewer viewer, Set<ViewerFilter> filters, ITreeContentProvider provider, Object parent, Object vpos, DesignerProp resp) {

		if (parent == vpos || parent == resp) {
			ArrayList<Object> path = new ArrayList<Object>();
			path.add(parent);
			return path;
		}
		if (provider.hasChildren(parent)) {
			Object[] t2 = provider.getChildren(parent);
			if (t2 != null) {
				children: for (Object v2: t2) {
					for (ViewerFilter filter: filters) {
						if (!filter.select(viewer, parent, v2)) {
							continue children;
						}
					}
					ArrayList<Object> path = findPathInChildren(viewer, filters, provider, v2, vpos, resp);
					if (path != null) {
						path.add(parent);
						return path;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Selects input, or its nearest designer-backed ancestor the viewer can show, after expanding
	 * the path; false when none is found.
	 */
	public static boolean setNearestSelection (StructuredViewer viewer, DesignerProp input) {

		TreePath tp = getNearestSelectionPath(viewer, input);
		if (tp == null) {
			return false;
		}
		expandAllInPath(viewer, tp);
		viewer.setSelection(new TreeSelection(tp), true);
		return true;
	}

	/**
	 * For each candidate it tries getSelectionPath, then climbs parent containers until one
	 * implements IPropDesigner, which becomes the next candidate. A container without a parent
	 * ends with null. The done set is shared, so elements that already passed the filters are not
	 * filtered again.
	 */
	public static TreePath getNearestSelectionPath (StructuredViewer viewer, DesignerProp input) {
		// @formatter:off
		HashSet<Object> done = new HashSet<Object>();
		for (DesignerProp parent = input; parent != null;) {
			TreePath path = getSelectionPath(viewer, parent, done);
			if (path != null) {
				return path;
			}
			PropCnr tpt = parent.getPropCnr();
			do {
				tpt = tpt.getParent();
				if (tpt == null) {
					return null;
				}
				if (tpt instanceof IPropDesigner) {
					parent = ((IPropDesigner)tpt).getDesigner();
					break;
				}
			} while (true);
		}
		return null;
		// @formatter:on
	}

	/**
	 * Searches for vpos, its file/data counterpart, or any element whose reference property name
	 * equals that of vpos's container, applying the viewer's filters. Needs an input and a tree
	 * content provider; otherwise, or when nothing matches, returns null.
	 */
	public static TreePath getSelectionPath (StructuredViewer viewer, DesignerProp vpos, HashSet<Object> done) {

		Object i = viewer.getInput();
		if (vpos != null && i != null && viewer.getContentProvider() instanceof ITreeContentProvider) {
			ITreeContentProvider provider = (ITreeContentProvider)viewer.getContentProvider();
			Object[] elements = provider.getElements(i);
			if (elements != null) {
				ArrayList<Object> path = new ArrayList<>();
				//
				// Alternative element that also matches the search
				//
				Object resp = null;
				// The counterpart is dataToFile's result when it is a different non-null object,
				// otherwise fileToData's result when that differs from vpos.
				DesignerProp data = Activator.dataToFile(vpos);
				if (vpos != data && data != null) {
					resp = data;
				} else {
					data = Activator.fileToData(vpos);
					if (data != vpos) resp = data;
				}
				if (searchElements(viewer, provider, viewer.getFilters(), i, elements, vpos, resp,
					vpos.getPropCnr().getReferencePropName(), path, done)) {
					path.add(i);
					Collections.reverse(path);
					return new TreePath(path.toArray());
				}
			}
		}
		return null;
	}

	/**
	 * Depth-first search that fills path leaf first and returns true at the first match.
	 */
	private static boolean searchElements (StructuredViewer viewer, ITreeContentProvider provider, ViewerFilter[] filters, Object i, Object[] elements, Object search, Object related,
		String propRef, ArrayList<Object> path, HashSet<Object> done) {
		// @formatter:off
		if (EndNodeTextFilter.isElementOmitted(elements)) return false;
		skip: for (Object child: elements) {
			if (EndNodeTextFilter.isElementOmitted(child)) continue;
			// A child that passes all filters is recorded in done, and later searches sharing the
			// set skip the filter check for it; a child that fails is skipped with its subtree.
			if (filters.length > 0 && !done.contains(child)) {
				for (ViewerFilter filter: filters) {
					if (!filter.select(viewer, i, child)) {
						continue skip;
					}
				}
				done.add(child);
			}
			if (!path.contains(child)) {
				// A match by reference name is tested before identity, so an element with the same
				// reference name is found even when it is a different object from search.
				if (propRef != null) {
					if (child instanceof DesignerProp && propRef.equals(((DesignerProp)child).getPropCnr().getReferencePropName())) {
						path.add(child);
						return true;
					} else if (child instanceof GProp && propRef.equals(((GProp<?>)child).getReferencePropName())) {
						path.add(child);
						return true;
					}
				}
				if (child == search || child == related) {
					path.add(child);
					return true;
				}
				// On success each level adds its own child, leaving path as element, ...,
				// top-level element, which the caller reverses after adding the input.
				if (searchElements(viewer, provider, filters, child, provider.getChildren(child), search, related, propRef, path, done)) {
					path.add(child);
					return true;
				}
			}
		}
		return false;
		// @formatter:on
	}

	/**
	 * Returns false without change when the atom is the same, and throws PropTypeException for a
	 * read-only property or a sibling already holding newAtom. A FilePropCnr is renamed as its
	 * resource, the atom name plus the folder extension becoming the file name, e.g. "B" with ".x"
	 * gives "B.x"; that branch returns true and shows its own errors. Other properties use
	 * PropRenameOperation and return false after an error dialog.
	 */
	public static boolean doRename (GProp<?> prop, Atom newAtom, IPropUndoRedo redo) throws PropTypeException {

		if (prop.getPropAtom().equals(newAtom)) {
			return false;
		}
		if (prop.isPropReadOnly()) {
			throw new PropTypeException(prop, "Property is read-only");
		}
		if (prop.getParent().getProp(newAtom) != null) {
			throw new PropTypeException(prop, "Duplicate name");
		}
		if (prop instanceof FilePropCnr) {
			DesignerProp designer = ((FilePropCnr)prop).getDesigner();
			ModuleFolder mf = designer.getFolder();
			String name = newAtom.getAtomName() + mf.extension;
			doRename((Shell)redo.getShell(), designer.getIResource(), name, (IUndoContext)redo.getUndoContext());
			return true;
		}
		AbstractOperation operation = new PropRenameOperation(prop, newAtom, redo);
		operation.addContext((IUndoContext)redo.getUndoContext());
		addUndoContext(prop, operation);
		try {
			try {
				IStatus status = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(operation, new NullProgressMonitor(), WorkspaceUndoUtil.getUIInfoAdapter((Shell)redo.getShell()));
				if (!status.isOK()) {
					ILog.SEVERE(PropHelper.class, "Rename property failed", status);
					throw new CoreException(status);
				}
			} catch (ExecutionException e) {
				ILog.SEVERE(PropHelper.class, "Rename property failed", e);
				Throwable ex = e.getCause();
				if (ex instanceof CoreException) {
					throw (CoreException)ex;
				}
				throw new CoreException(new Status(IStatus.ERROR, "com.zaltenex", e.getMessage(), e));
			}
		} catch (CoreException e) {
			Activator.openError((Shell)redo.getShell(), "Rename property error", e.getStatus());
			return false;
		}
		return true;
	}

	// @formatter:off
	public static void doRename (final Shell shell, final IResource resource, final String name, IUndoContext context) {
		// Runs inside IWorkspace.run with AVOID_UPDATE and no scheduling rule, so change
		// notifications are held back during the run. The new path keeps the parent folder and
		// replaces the last segment with name, so callers pass the full file name, extension
		// included. Failures become CoreException and are shown in a "Rename error" dialog.
		try {
			ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
				@Override
				public void run (final IProgressMonitor monitor) throws CoreException {
					try {
						IPath oldPath = resource.getFullPath();
						IPath newPath = oldPath.removeLastSegments(1).append(name);
						MoveResourcesOperation operation = new MoveResourcesOperation(resource, newPath, "Rename Element");
						if (context != null) {
							operation.addContext(context);
						}
						IStatus status = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(operation, monitor, WorkspaceUndoUtil.getUIInfoAdapter(shell));
						if (!status.isOK()) {
							throw new CoreException(status);
						}
					} catch (ExecutionException e) {
						Throwable ex = e.getCause();
						if (ex instanceof CoreException) {
							throw (CoreException)ex;
						}
						throw new CoreException(new Status(IStatus.ERROR, "com.zaltenex", e.getMessage(), e));
					}
				}
			}, null, IWorkspace.AVOID_UPDATE, null);
		} catch (CoreException e) {
			Activator.openError(shell, "Rename error", e.getStatus());
		}
	}
	// @formatter:on

	public static void syncExec (GEvent event, EventListener listener) {

		// Runs the listener on the display thread, directly if already on it
		IWorkbench wbench = PlatformUI.getWorkbench();
		// Without a workbench, or with a missing or disposed display, the listener is not called
		// at all.
		if (wbench != null) {
			Display display = wbench.getDisplay();
			if (display != null && !display.isDisposed()) {
				if (display.getThread() == Thread.currentThread()) {
					listener.onEvent(event);
				} else {
					display.syncExec(() -> listener.onEvent(event));
				}
			}
		}
	}

	/**
	 * Names already used in the parent, and names handed out earlier in this call, are avoided.
	 * For example, with "A" taken and prev "Copy of ", the name is "Copy_of_A"; if that is also
	 * taken, with pre "Copy " and post " of " the next tries are "Copy_2_of_A", "Copy_3_of_A",
	 * and so on.
	 */
	@SuppressWarnings("unchecked")
	public static String[] autoRename (PropCnr parent, GProp<?>[] children, String prev, String pre, String post) {

		// names2 starts with every name in parent and grows with each name handed out, so two
		// children with the same name get different results.
		HashSet<String> names2 = new HashSet<String>();
		for (GProp<?> prop: parent.getProps()) {
			names2.add(prop.getPropName());
		}
		// The parent's folder decides whether it is an assets folder and supplies ext; a parent
		// without a designer or folder leaves isAssetsFolder false.
		boolean isAssetsFolder = false;
		String ext = "";
		if (parent instanceof IPropDesigner) {
			DesignerProp dp = ((IPropDesigner)parent).getDesigner();
			ModuleFolder mf = dp.getFolder();
			if (mf != null) {
				isAssetsFolder = mf.isAssets;
				ext = mf.extension;
			}
		}
		String names[] = new String[children.length];
		for (int i = 0; i < names.length; ++i) {
			GProp<?> prop = children[i];
			String n = prop.getPropName();
			// Stripping happens only when a child from an assets folder goes into a parent that is
			// not one; ext is the parent folder's extension, not the child's.
			if (!isAssetsFolder && prop instanceof IPropDesigner) {
				DesignerProp dp = ((IPropDesigner)prop).getDesigner();
				ModuleFolder mf = dp.getFolder();
				if (mf != null && mf.isAssets) {
					if (n.endsWith(ext)) {
						// Strip the extension from asset names
						n = n.substring(0, n.length() - ext.length());
					}
				}
			}
			if (names2.contains(n)) {
				// the model accepts only valid names (Atom.validateName): "Copy of A" becomes "Copy_of_A"
				String t2 = Atom.createValidName(prev + n, false);
				int x = 2;
				boolean ok;
				// x starts at 2 and grows on each clash; the loop ends at the first name not in
				// names2.
				for (;;) {
					ok = true;
					if (names2.contains(t2)) {
						t2 = Atom.createValidName(pre + x++ + post + n, false);
						ok = false;
					}
					if (ok) {
						break;
					}
				}
				names[i] = t2;
				names2.add(t2);
			} else {
				names[i] = n;
				names2.add(n);
			}
		}
		return names;
	}

	/**
	 * Returns the context of prop or of its nearest ancestor implementing IPropUndoContext, or
	 * null when none does.
	 */
	public static IUndoContext getUndoContext (GProp<?> prop) {

		while (prop != null) {
			if (prop instanceof IPropUndoContext) {
				return ((IPropUndoContext)prop).getUndoContext();
			}
			prop = (GProp<?>)prop.getParent();
		}
		return null;
	}

	/**
	 * A property with no such ancestor adds nothing; contexts already on the operation stay.
	 */
	public static void addUndoContext (GProp<?> prop, IUndoableOperation operation) {

		IUndoContext context = getUndoContext(prop);
		if (context != null) {
			operation.addContext(context);
		}
	}

	public static void addUndoContexts (GProp<?>[] props, IUndoableOperation operation) {

		for (GProp<?> prop: props) {
			IUndoContext context = getUndoContext(prop);
			if (context != null) {
				operation.addContext(context);
			}
		}
	}

	/**
	 * Returns the ModuleFolder shared by all designer-backed entries, or null when any designer
	 * has no folder, is a folder itself, or lies in a different folder. Entries without a designer
	 * are ignored, and with none at all the result is null.
	 */
	public static ModuleFolder getFolder (GProp<?>[] data) {

		ModuleFolder mf = null;
		for (GProp<?> prop: data) {
			if (prop instanceof IPropDesigner) {
				DesignerProp dp = ((IPropDesigner)prop).getDesigner();
				if (mf == null) {
					mf = dp.getFolder();
					if (mf == null) {
						// Not in a folder
						return null;
					}
					if (dp.isFolder) {
						// A folder
						return null;
					}
				} else if (dp.isFolder || dp.getFolder() != mf) {
					// Not same folder
					return null;
				}
			}
		}
		return mf;
	}

	/**
	 * Returns the designer of prop or its nearest designer-backed ancestor, or null.
	 */
	public static DesignerProp getDesignerProp (GProp<?> prop) {

		while (prop != null) {
			if (prop instanceof IPropDesigner) {
				return ((IPropDesigner)prop).getDesigner();
			}
			prop = (GProp<?>)prop.getParent();
		}
		return null;
	}

	/**
	 * Each child contributes itself when it is a container, otherwise its parent, and getAncestor
	 * folds these in order; a null intermediate result stops the loop. Two properties inside P
	 * give P; a container Q and a property inside Q give Q.
	 */
	public static PropCnr getCommonParent (GProp<?>[] children) {

		if (children.length == 0) {
			return null;
		}
		GProp<?> prop = children[0];
		PropCnr first = prop instanceof PropCnr ? (PropCnr)prop : children[0].getParent();
		for (int i = 1; (i < children.length) && (first != null); ++i) {
			prop = children[i];
			GProp<?> next = prop instanceof PropCnr ? (PropCnr)prop : (GProp<?>)prop.getParent();
			first = getAncestor(next, first);
		}
		return first;
	}

	/**
	 * Identical arguments return the argument when it is a container, otherwise its parent.
	 * Otherwise the getPropPath(true) arrays are compared from index 0 while entries are
	 * identical, and the last shared entry is returned; a mismatch at index 0 gives null.
	 */
	public static PropCnr getAncestor (GProp<?> v1, GProp<?> v2) {

		if (v1 == v2) {
			return v1 instanceof PropCnr ? (PropCnr)v1 : v1.getParent();
		}
		PropCnr[] v1Tree = v1.getPropPath(true);
		PropCnr[] v2Tree = v2.getPropPath(true);
		int t = 0;
		int v1Length = v1Tree.length;
		int v2Length = v2Tree.length;
		while (t < v1Length && t < v2Length && v1Tree[t] == v2Tree[t]) {
			++t;
		}
		return t == 0 ? null : v1Tree[t - 1];
	}

	/**
	 * Opens the move dialog for the selection in data form when every item allows
	 * DesignerProp.OP_MOVE that way, otherwise in file form; when neither form passes nothing
	 * happens and no message is shown.
	 */
	public static void doMove (DesignerProp dsgn, ISelection selection, IPropUndoRedo editorHook) {
		// @formatter:off
		GProp<?>[] children = Activator.getSelectedGProps(selection);
		if (children.length > 0) {
			GProp<?>[] children2 = Activator.fileToData(children);
			if (canPerform(children2, DesignerProp.OP_MOVE) != null) {
				children2 = Activator.dataToFile(children);
				if (canPerform(children2, DesignerProp.OP_MOVE) != null) {
					return;
				}
			}
			MoveDialog dialog = new MoveDialog(dsgn, children2, editorHook);
			dialog.open();
		}
		// @formatter:on
	}

	/**
	 * With execute false it only validates, returning the first problem as text or null; with
	 * execute true it also runs a MoveOperation or ReorderPropsOperation. Execution failures are
	 * shown in an error dialog titled text, and null is returned after execution.
	 */
	public static String doMove (boolean execute, String text, PropCnr targetParent, GProp<?> targetPoint, boolean below, GProp<?>[] children, boolean breakSame, IPropUndoRedo redo) {

		if (targetParent.isPropReadOnly()) {
			return "Target is read-only";
		}
		GProp<?> prop = null;
		boolean orderedModel = targetParent.usesPropIndex();
		// A parent that does not use a property index has no order, so the insertion point is
		// ignored.
		if (!orderedModel) {
			targetPoint = null;
		}
		Atom targetPropAtom = null;
		if (targetPoint != null) {
			if (targetParent.getPropIndex(targetPoint) < 0) {
				return "Move reference property not found";
			}
			for (GProp<?> child: children) {
				if (child == targetPoint) {
					return "Move reference property is included in the moved properties";
				}
			}
			targetPropAtom = targetPoint.getPropAtom();
		}
		//
		// Verify the property names before updating
		//
		try {
			for (GProp<?> mp: children) {
				prop = mp;
				GProp<?> parent = mp.getParent();
				if (mp.isPropReadOnly()) {
					return "Source is read-only";
				}
				if (parent == null) {
					return "Cannot move orphan object";
				}
				if (parent.isPropReadOnly()) {
					return "Parent to source is read-only";
				}
			}
			// targetParent and each moved property must be the very instance its own full name
			// resolves to; an unresolved name or another instance gives an error text, also
			// printed to System.err. Any exception here becomes a "Cannot move property" message
			// naming the property held in prop.
			prop = targetParent;
			String path = targetParent.getFullPropName();
			GProp<?> assRef = targetParent.getPropFromPath(path);
			if (assRef == null) {
				// @formatter:off
				String s = "Move property " + targetParent + " with full name " + path + " is not found";
				System.err.println(s); return s;
			} if (assRef != targetParent) {
				// @formatter:off
				String s = "Move property " + targetParent + " with full name " + path + " is not of the same instance as " + assRef + " of the workspace";
				System.err.println(s); return s;
			}
			for (GProp<?> mp: children) {
				prop = mp;
				String path_ = mp.getFullPropName();
				GProp<?> assRef_ = mp.getPropFromPath(path_);
				if (assRef_ == null) {
					// @formatter:off
					String s = "Move property " + mp + " with full name " + path_ + " is not found";
					System.err.println(s); return s;
				}
				if (assRef_ != mp) {
					// @formatter:off
					String s = "Move property " + mp + " with full name " + path_ + " is not of the same instance as " + assRef_ + " of the workspace";
					System.err.println(s); return s;
				}
			}
		} catch (Throwable e) {
			return "Cannot move property " + prop + ": " + e;
		}
		//
		// Verify that targetParent is not amongst children or among the children of children.
		//
		boolean sameParent = true;
		// sameParent stays true only when every moved property already sits in targetParent, which
		// turns the move into a reorder.
		for (GProp<?> mp: children) {
			if (mp == targetParent) {
				return "Cannot move to itself";
			}
			GProp<?> parent = mp.getParent();
			// Moving a container into itself or into one of its descendants is refused.
			if (mp instanceof PropCnr && targetParent.isPropChildOf((PropCnr)mp)) {
				return "Cannot move to itself, target is a child element of the element to move";
			}
			if (parent == null) {
				return "Source element not in tree";
			}
			sameParent &= parent == targetParent;
		}
		//
		// Make sure the target is unique in the target-parent
		//
		int paramlen = children.length;
		Atom[] moveAtoms = new Atom[paramlen];
		for (int i = 0; i < paramlen; ++i) {
			moveAtoms[i] = children[i].getPropAtom();
		}

		AbstractOperation operation = null;
		if (!sameParent) {
			//
			// Ensure all target names are unique when in targetParent
			//
			int count = 0;
			// map starts with every atom in targetParent and gains each chosen atom, so two moved
			// properties with the same name also get different atoms.
			HashSet<Atom> map = new HashSet<Atom>(Arrays.asList(targetParent.getPropIndexes()));
			for (int x = 0; x < paramlen; ++x) {
				Atom atom = moveAtoms[x];
				Atom base = atom;
				// A child already in targetParent keeps its atom.
				if (children[x].getParent() == targetParent) {
					// Can stay unchanged
				} else {
					// Clashing names get " Moved" appended: for "A" the tries are "A Moved", then
					// "A Moved 3", "A Moved 5", as z is increased twice per pass; count grows with
					// each try.
					int z = 0;
					while (targetParent.getProp(atom) != null || map.contains(atom)) {
						count++;
						String test = base.getAtomName() + " Moved";
						if (z++ > 0) {
							test += " " + z;
						}
						atom = Atom.get(test);
						z++;
					}
				}
				map.add(atom);
				moveAtoms[x] = atom;
			}
			// Any rename needed is refused unless breakSame is set.
			if (count != 0 && !breakSame) {
				return "Only auto-rename is currently supported";
			}
			if (execute) {
				operation = new MoveOperation(text, targetParent, targetPropAtom, below, children, moveAtoms, redo);
			}
		} else {
			// @formatter:off
			if (!orderedModel) {
				return children.length > 1 ? "All source elements are already in target" : "Source element is already in target";
			}
			// For a reorder the moved atoms are removed from the current index; the size check
			// catches duplicates, e.g. parent [A, B, C] with children [A, A] leaves [B, C], two
			// entries where 3 - 2 = 1 was expected.
			Atom[] atomIndexes = targetParent.getPropIndexes();
			ArrayList<Atom> list = new ArrayList<Atom>(Arrays.asList(atomIndexes));
			list.removeAll(Arrays.asList(moveAtoms));
			if (list.size() != targetParent.getPropCount() - moveAtoms.length) {
				return "Duplicate source elements in operation";
			}
			if (targetPoint == null) {
				list.addAll(Arrays.asList(moveAtoms));
			} else {
				// With index [A, B, C, D], moving A with targetPoint C: [B, C, D] gets A at 1,
				// giving [B, A, C, D]; with below at 2, giving [B, C, A, D]. Without targetPoint
				// the moved atoms go to the end.
				int idx = list.indexOf(targetPoint.getPropAtom());
				if (idx < 0) return "Move reference property not found";
				if (below) {
					idx++;
				}
				list.addAll(idx, Arrays.asList(moveAtoms));
			}
			Atom[] newIndex = list.toArray(new Atom[list.size()]);
			// A reorder that leaves the index as it was is refused with a message.
			if (Arrays.equals(atomIndexes, newIndex)) {
				return "The move operation would not result in any changes";
			}
			if (execute) {
				operation = new ReorderPropsOperation(text, targetParent, newIndex, moveAtoms, redo);
			}
			// @formatter:on
		}
		if (operation != null) {
			operation.addContext((IUndoContext)redo.getUndoContext());
			// The target's own undo context is added besides the caller's.
			addUndoContext(targetParent, operation);
			try {
				try {
					IStatus status = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(operation, new NullProgressMonitor(), WorkspaceUndoUtil.getUIInfoAdapter((Shell)redo.getShell()));
					if (!status.isOK()) {
						ILog.SEVERE(PropHelper.class, text + " failed", status);
						throw new CoreException(status);
					}
				} catch (ExecutionException e) {
					ILog.SEVERE(PropHelper.class, text + " failed", e);
					Throwable ex = e.getCause();
					if (ex instanceof CoreException) {
						throw (CoreException)ex;
					}
					throw new CoreException(new Status(IStatus.ERROR, "com.zaltenex", e.getMessage(), e));
				}
			} catch (CoreException e) {
				Activator.openError((Shell)redo.getShell(), text, e.getStatus());
			}
		}
		return null;
	}

	/**
	 * Opens the link dialog for the selection in data form, only when LinkData.isLinkable accepts
	 * the selection; an empty selection does nothing.
	 */
	public static void doLink (Shell shell, DesignerProp dp, ISelection selection) {
		// @formatter:off
		GProp<?>[] children = Activator.getSelectedGProps(selection);
		if (children.length > 0) {
			children = Activator.fileToData(children);
			if (LinkData.isLinkable(selection)) {
				new LinkElementsDialog(shell, dp, children).open();
			}
		}
		// @formatter:on
	}

	/**
	 * With action false nothing is opened and the result is true as soon as one entry lies in an
	 * openable file. With action true each entry's file is opened; entries belonging to that file
	 * are cleared from the working copy so it opens once, and the non-file ones among them are
	 * collected.
	 */
	public static boolean doOpen (boolean action, GProp<?>[] data) {
		// @formatter:off
		boolean hit = false;
		PropEditorPart editor = null;
		PropEditorPart[] ret = new PropEditorPart[1];
		ArrayList<GProp<?>> selChildren = new ArrayList<>();
		GProp<?>[] props = data.clone();
		if (action) {
			for(int i = 0; i < props.length; i++) {
				GProp<?> prop = props[i];
				if (prop == null) continue;
				FilePropCnr file = doOpen(action, prop, ret);
				if (file != null) {
					editor = ret[0];
					// selChildren is cleared on each file opened, so only the entries of the last
					// file opened are selected, in the editor taken from ret after that open.
					selChildren.clear();
					hit = true;
					for(int j = 0; j < props.length; j++) {
						GProp<?> child = props[j];
						if (child == null) continue;
						if (file == child || file.isChild(child)) {
							props[j] = null;
							if (child != file) {
								selChildren.add(child);
							}
						}
					}
				}
			}
			// Viewers are refreshed before the collected children are opened in the editor.
			if (editor != null) {
				if (!selChildren.isEmpty()) {
					editor.refreshViewers();
					editor.doOpen(selChildren.toArray(new GProp<?>[selChildren.size()]));
				}
			}
			return hit;
		}
		for (GProp<?> prop: props) {
			if (prop == null) continue;
			if (doOpen(action, prop, ret) != null) {
				hit = true; break;
			}
		}
		return hit;
	}
	// @formatter:on

	public static FilePropCnr doOpen (boolean action, GProp<?> prop, PropEditorPart[] ret) {
		// @formatter:off
		GProp<?> oprop = prop;
		// Walks up to the first FilePropCnr; a module folder or folder container on the way ends
		// with null. Only a file whose resource is an IFile and that has a module folder
		// qualifies; without action it is returned without opening anything.
		while (prop != null) {
			if (prop instanceof ModuleFolderPropCnr || prop instanceof FolderPropCnr) {
				break;
			}
			if (prop instanceof FilePropCnr) {
				FilePropCnr fp = (FilePropCnr)prop;
				DesignerProp dp = fp.getDesigner();
				IResource res = dp.getIResource();
				ModuleFolder mf = dp.getFolder();
				if (res instanceof IFile && mf != null) {
					if (!action) {
						return fp;
					}
					IFile file = (IFile)res;
					IEditorPart editorPart = doOpen(file);
					// ret[0] is set only when the start property lies inside the file, not when it
					// is the file itself, and the editor is a PropEditorPart; otherwise ret keeps
					// its earlier value.
					if (ret != null && prop != oprop && editorPart instanceof PropEditorPart) {
						ret[0] = (PropEditorPart)editorPart;
					}
					if (editorPart == null) {
						return null;
					}
					IWorkbenchPage page = editorPart.getEditorSite().getPage();
					page.activate(editorPart);
					editorPart.setFocus();
					return fp;
				}
				break;
			}
			prop = (GProp<?>)prop.getParent();
		}
		// Leaving the loop without a qualifying file clears ret[0].
		if (ret != null) ret[0] = null;
		return null;
	}
	// @formatter:on

	public static boolean doOpenAndFocus (boolean action, GProp<?> child, int index) {
		// @formatter:off
		PropEditorPart[] ret = new PropEditorPart[1];
		// With action the child is opened at index in the PropEditorPart recorded for its file,
		// false when none was recorded, as when child is the file container itself. Without
		// action, true when child lies in an openable file.
		FilePropCnr fp = doOpen(action, child, ret);
		if (action) {
			PropEditorPart editor = ret[0];
			if (editor == null) return false;
			editor.refreshViewers();
			return editor.doOpen(child, index, null);
		}
		if (fp != null) return true;
		return false;
	}
	// @formatter:on

	public static IEditorPart doOpen (final IFile file) {
		// @formatter:off
		if (file == null || !file.isAccessible()) return null;
		// Null for a missing or inaccessible file or without an active window or page. Tries, in
		// order, the editor shown by the file's saveable, an editor already open on the file
		// (activated), then IDE.openEditor; an open failure shows an error and gives null.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) return null;
		IWorkbenchPage page = window.getActivePage();
		if (page == null) return null;

		// Prefer the editor of the file's saveable, if any
		ResourceDesignerProp designerProp = DesignerProp.getInstance(file);
		if (designerProp != null) {
			FilePropSaveable saveable = designerProp.getFilePropCnr().getSaveable();
			if (saveable != null) {
				IEditorPart editor = saveable.showEditor(page);
				if (editor != null) {
					return editor;
				}
			}
		}
		IEditorPart findEditor = ResourceUtil.findEditor(page, file);
		if (findEditor != null) {
			page.activate(findEditor);
			return findEditor;
		}
		try {
			return IDE.openEditor(page, file, true, true);
		} catch (PartInitException e) {
			Activator.openError(window.getShell(), "Open Editor Error", e.getMessage(), e);
			return null;
		}
		// @formatter:on
	}

	/**
	 * Returns the first refusal in array order; an entry without a designer is refused outright.
	 * An empty array gives null.
	 */
	public static String canPerform (GProp<?>[] children, int action) {

		for (GProp<?> prop: children) {
			if (!(prop instanceof IPropDesigner)) {
				return "Not a DesignerProp instance";
			}
			DesignerProp dp = ((IPropDesigner)prop).getDesigner();
			String test = dp.canPerform(action);
			if (test != null) {
				return test;
			}
		}
		return null;
	}

	/**
	 * Same as the array form for designers already at hand.
	 */
	public static String canPerform (ArrayList<DesignerProp> children, int action) {

		String test;
		for (DesignerProp dp: children) {
			test = dp.canPerform(action);
			if (test != null) {
				return test;
			}
		}
		return null;
	}

	/**
	 * Collects, for each loaded module project with a model, the project, the root container's
	 * designer and each module folder's designer, then calls expandToLevel with level 0 on each,
	 * in that order.
	 */
	public static void expandModuleItems (TreeViewer viewer) {

		ArrayList<Object> elements = new ArrayList<Object>();
		ProjectManager manager = ProjectManager.getInstance();
		for (String projectName: manager.getLoadedModuleProjects()) {
			ModuleModel model = manager.getModuleModel(projectName);
			if (model != null) {
				elements.add(model.getProject());
				elements.add(model.getRootContainer().getDesigner());
				for (ModuleFolder mf: model.getModuleFolders()) {
					elements.add(mf.getContainer().getDesigner());
				}
			}
		}
		for (Object element: elements) {
			viewer.expandToLevel(element, 0);
		}
	}

	/**
	 * Redraw is off while expanding and back on in finally, even when an expansion throws. For
	 * each loaded model the project is expanded, then the root container's designer down to 999
	 * levels.
	 */
	public static void expandAll (TreeViewer viewer) {

		Control control = viewer.getControl();
		control.setRedraw(false);
		try {
			ProjectManager manager = ProjectManager.getInstance();
			for (String projectName: manager.getLoadedModuleProjects()) {
				ModuleModel model = manager.getModuleModel(projectName);
				if (model == null) {
					continue;
				}
				viewer.expandToLevel(model.getProject(), 0);
				viewer.expandToLevel(model.getRootContainer().getDesigner(), 999);
			}
		} finally {
			control.setRedraw(true);
		}
	}

	/**
	 * Checks the form project:/segment/segment..., validating the project name and each segment
	 * with Atom.validateName and returning the first error text or null. resolve also requires a
	 * loaded module model; itemExists further requires the reference to resolve, and with types
	 * given its class must equal one of them exactly, so subclasses do not match.
	 */
	public static String validateReferenceNameFormat (String name, boolean resolve, boolean itemExists, Class<?>[] types) {
		// @formatter:off
		if (name.isEmpty()) {
			return "Reference cannot be empty";
		}
		int pos = name.indexOf(':');
		// Rejects a missing colon or one at index 0, a colon at the end, and a colon not followed
		// by '/'; "p:/a/b" passes with project "p", while "p:a" and ":/a" fail.
		if (pos <= 0 || pos + 1 == name.length() || name.charAt(pos + 1) != '/') {
			return "Reference must begin with a project reference as 'project:/xxx'";
		}
		String errorValue;
		String projectName = name.substring(0, pos);
		if ((errorValue = Atom.validateName(projectName)) != null) {
			return "The project name '" + projectName + "' " + errorValue;
		}
		// For "p:/a/b" pos starts at 3, the segment "a" ends at the slash at 4, pos becomes 5, and
		// "b" runs to the end, where nextPos is -1 and the final checks run.
		for (pos += 2;;) {
			int nextPos = name.indexOf('/', pos);
			String check = nextPos < 0 ? name.substring(pos) : name.substring(pos, nextPos);
			if ((errorValue = Atom.validateName(check)) != null) {
				return "Reference path segment '" + check + "' " + errorValue;
			}
			if (nextPos < 0) {
				if (resolve || itemExists) {
					ProjectManager manager = ProjectManager.getInstance();
					ModuleModel model = manager.getModuleModel(projectName);
					if (model == null) {
						return "The project '" + projectName + "' is not found";
					}
					if (itemExists) {
						GProp<?> value = model.getRootContainer().getPropFromReference(name);
						if (value == null) {
							return "Reference not found";
						}
						if (types != null) {
							Class<?> vtype = value.getClass();
							for (Class<?> type: types) {
								if (vtype.equals(type)) {
									return null;
								}
							}
							return "Reference is not of valid type";
						}
					}
				}
				return null;
			}
			pos = nextPos + 1;
		}
		// @formatter:on
	}

	/**
	 * Uses the activator's general provider, the no-argument getKStringInfoProvider, when the
	 * workbench runs and the activator exists; otherwise does nothing.
	 */
	public static void doVerify (PropCnr pcnr) {
		// @formatter:off
		IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench != null && !workbench.isClosing()) {
			Activator activator = Activator.getInstance();
			if (activator != null) {
				IKStringInfoProvider kstringInfoProvider = activator.getKStringInfoProvider();
				doVerify(pcnr, kstringInfoProvider);
			}
		}
		// @formatter:on
	}

	/**
	 * Skips disposed containers and ones whose reference tree is not valid. A null provider is
	 * looked up per container through getKStringInfoProvider(pcnr), and a NullPointerException is
	 * thrown when that too is null.
	 */
	public static void doVerify (PropCnr pcnr, IKStringInfoProvider kstringInfoProvider) {
		// @formatter:off
		IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench != null && !workbench.isClosing() && !pcnr.isDisposed() && pcnr.isPropReferenceTreeValid()) {
			if (kstringInfoProvider == null) {
				Activator activator = Activator.getInstance();
				if (activator == null) {
					return;
				}
				kstringInfoProvider = activator.getKStringInfoProvider(pcnr);
				if (kstringInfoProvider == null) {
					throw new NullPointerException("kstringInfoProvider is null");
				}
			}
			pcnr.verifyInternalUseOnly(verifyingProps, kstringInfoProvider);
		}
		// @formatter:on
	}

	/**
	 * Queues with no callback, so the drain uses the default provider.
	 */
	public static boolean queueVerify (PropCnr pcnr) {

		return queueVerify(pcnr, (Runnable)null);
	}

	/**
	 * Returns false when the container is disposed, the workbench is missing or closing, the
	 * activator is absent, or the container is already queued; in that last case the new callback
	 * is dropped and the queued one kept. Otherwise the entry goes to the end of the queue, the
	 * scheduler is triggered and true is returned.
	 */
	public static boolean queueVerify (PropCnr pcnr, Runnable callback) {
		// @formatter:off
		if (pcnr.isDisposed()) return false;
		IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench != null && !workbench.isClosing()) {
			Activator activator = Activator.getInstance();
			if (activator != null) {
				synchronized(pendingVerifies) {
					if (pendingVerifies.containsKey(pcnr)) {
						return false;
					}
					pendingVerifies.put(pcnr, callback);
				}
				// trigger runs after the lock is released.
				verifyScheduler.trigger();
				return true;
			}
		}
		return false;
		// @formatter:on
	}

	/**
	 * Wraps callback in a VerifyCallback carrying the provider, which the drain uses instead of
	 * the default; the wrapper is queued even when callback is null, then doing nothing. A null
	 * provider throws only while the workbench runs; otherwise false is returned first.
	 */
	public static boolean queueVerify (PropCnr pcnr, IKStringInfoProvider kstringInfoProvider, Runnable callback) {
		// @formatter:off
		if (pcnr.isDisposed()) return false;
		IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench != null && !workbench.isClosing()) {
			if (kstringInfoProvider == null) {
				throw new NullPointerException("kstringInfoProvider is null");
			}
			return queueVerify(pcnr, new VerifyCallback() {
				@Override
				public IKStringInfoProvider getInfoProvider() {
					return kstringInfoProvider;
				}
				@Override
				public void run() {
					if (callback != null) {
						callback.run();
					}
				}
			});
		}
		return false;
		// @formatter:on
	}

	/**
	 * Stores two tab-separated lists under prefix.sel and prefix.exp; a null tree stores empty
	 * strings, which restoreTree treats as nothing to restore.
	 */
	public static void saveViewer (IMemento memento, String prefix, TreeViewer tree) {
		// @formatter:off
		StringBuilder selStr = new StringBuilder();
		StringBuilder expStr = new StringBuilder();
		if (tree != null) {
			saveViewer(tree, selStr, expStr);
		}
		memento.putString(prefix + ".sel", selStr.toString());
		memento.putString(prefix + ".exp", expStr.toString());
		// @formatter:on
	}

	/**
	 * Writes the same two lists as two lines to a state file named by the file's full path with
	 * each '/' and '\' replaced by '%', e.g. "/p/a.x" gives "%p%a.x". Write failures are logged.
	 */
	public static void saveViewer (IFile file, TreeViewer tree) {
		// @formatter:off
		if (tree != null) {
			StringBuilder selStr = new StringBuilder();
			StringBuilder expStr = new StringBuilder();
			saveViewer(tree, selStr, expStr);
			File stateLocation = Activator.getStateLocationFile(file.getFullPath().toString().replace('\\','%').replace('/','%'));
			if (stateLocation != null) {
				try {
					try (FileWriter writer = new FileWriter(stateLocation)) {
						writer.write(selStr.toString());
						writer.write('\n');
						writer.write(expStr.toString());
						writer.write('\n');
					}
				} catch (IOException e) {
					ILog.SEVERE(PropHelper.class, "Failed saving tree viewer settings for file", new Object[] { stateLocation, e });
				}
			}
		}
		// @formatter:on
	}

	/**
	 * Memento values win; the state file fills only what the memento lacks, its first line being
	 * the selection and its second the expansion. Names are resolved as reference names against
	 * rpc, skipping unresolved and non-designer ones. Expansion collapses the tree first; the
	 * selection goes through setSelection, which expands the path to each element.
	 */
	public static void restoreTree (IFile file, IMemento memento, String prefix, TreeViewer viewer, PropCnr rpc) {
		// @formatter:off
		String exp = null;
		String sel = null;
		if (memento != null) {
			sel = memento.getString(prefix + ".sel");
			exp = memento.getString(prefix + ".exp");
		}
		if (file != null && (sel == null || exp == null)) {
			File stateLocation = Activator.getStateLocationFile(file.getFullPath().toString().replace('\\','%').replace('/','%'));
			if (stateLocation != null && stateLocation.isFile()) {
				try (BufferedReader reader = new BufferedReader(new FileReader(stateLocation))) {
					String s1 = reader.readLine();
					// The second line is read only when a first one exists.
					String s2 = s1 != null ? reader.readLine() : null;
					if (sel == null) sel = s1;
					if (exp == null) exp = s2;
				} catch (IOException e) {
					ILog.SEVERE(PropHelper.class, "Failed reading tree viewer settings for file", new Object[] { stateLocation, e });
				}
			}
		}
		if (exp != null && !exp.isEmpty()) {
			ArrayList<Object> arge = new ArrayList<>();
			for (java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(exp, "\t"); tokenizer.hasMoreTokens();) {
				GProp<?> prop = rpc.getPropFromReference(tokenizer.nextToken());
				if (prop instanceof IPropDesigner) {
					arge.add(((IPropDesigner)prop).getDesigner());
				}
			}
			viewer.collapseAll();
			viewer.setExpandedElements(arge.toArray());
		}
		if (sel != null && !sel.isEmpty()) {
			ArrayList<DesignerProp> arge = new ArrayList<>();
			for (java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(sel, "\t"); tokenizer.hasMoreTokens();) {
				GProp<?> prop = rpc.getPropFromReference(tokenizer.nextToken());
				if (prop instanceof IPropDesigner) {
					arge.add(((IPropDesigner)prop).getDesigner());
				}
			}
			if (!arge.isEmpty()) {
				setSelection(viewer, arge);
			}
		}
		// @formatter:on
	}

	/**
	 * Appends reference names with a tab only between entries, skipping disposed containers; for
	 * the selection getReferencePropNameNoAssert is used and a null name is left out.
	 */
	public static void saveViewer (TreeViewer tree, StringBuilder sel, StringBuilder exp) {
		// @formatter:off
		if (tree.getSelection() instanceof StructuredSelection) {
			StructuredSelection structuredSelection = (StructuredSelection)tree.getSelection();
			@SuppressWarnings("unchecked")
			Iterator<Object> iterator = structuredSelection.iterator();
			while (iterator.hasNext()) {
				Object next = iterator.next();
				if (next instanceof DesignerProp) {
					DesignerProp prop = (DesignerProp)next;
					PropCnr pcnr = prop.getPropCnr();
					if (pcnr.isDisposed()) continue;
					String referencePropName = pcnr.getReferencePropNameNoAssert();
					if (referencePropName != null) {
						if (sel.length() > 0) {
							sel.append('\t');
						}
						sel.append(referencePropName);
					}
				}
			}
		}
		for(Object o: tree.getExpandedElements()) {
			if (o instanceof DesignerProp) {
				DesignerProp prop = (DesignerProp)o;
				PropCnr pcnr = prop.getPropCnr();
				if (pcnr.isDisposed()) continue;
				if (exp.length() > 0) {
					exp.append('\t');
				}
				exp.append(pcnr.getReferencePropName());
			}
		}
		// @formatter:on
	}

	/**
	 * Returns target as a StructuredViewer when prop, if given, and every entry of props are
	 * designer-backed and each has an item in the viewer, or its CN parent at index 0 does. With
	 * props null the viewer is returned after the prop check, even for a null prop; with a null
	 * prop and empty props, null is returned.
	 */
	public static StructuredViewer viewerContainingAllProperties (Object target, GProp<?> prop, GProp<?>[] props) {
		// @formatter:off
		if (target instanceof StructuredViewer) {
			StructuredViewer viewer = (StructuredViewer)target;
			boolean found = false;
			if (prop != null) {
				if (!(prop instanceof IPropDesigner)) {
					return null;
				}
				DesignerProp dp = ((IPropDesigner)prop).getDesigner();
				if (viewer.testFindItem(dp) == null) {
					Object root = dp.getCNParent(0);
					if (root == null || viewer.testFindItem(root) == null) {
						return null;
					}
				}
				found = true;
			}
			if (props == null) {
				return viewer;
			}
			for (GProp<?> child: props) {
				if (!(child instanceof IPropDesigner)) {
					return null;
				}
				DesignerProp dp = ((IPropDesigner)child).getDesigner();
				if (viewer.testFindItem(dp) == null) {
					Object root = dp.getCNParent(0);
					if (root == null || viewer.testFindItem(root) == null) {
						return null;
					}
				}
				found = true;
			}
			if (found) return viewer;
		}
		return null;
		// @formatter:on
	}

	/**
	 * Returns the value of propAtom shared by the items that have it, ignoring the rest: 1,
	 * absent, 1 give 1; 1 and 2 give MANY_VALUES; none having it gives null. Values are compared
	 * with equals, two nulls counting as equal.
	 */
	public static Object getPropsValue (PropCnr[] items, Atom propAtom) {
		Object value = null;
		boolean hit = false;
		for (PropCnr pcnr: items) {
			GProp<?> prop = pcnr.getProp(propAtom);
			if (prop == null) continue;
			Object in = prop.getPropValue();
			if (hit) {
				if (!(in != null ? in.equals(value) : value == null)) {
					return MANY_VALUES;
				}
			} else {
				value = in;
				hit = true;
			}
		}
		return hit ? value : null;
	}

	/**
	 * For example, "A" with pre " copy" tries "A copy", then "A copy 3", then "A copy 5". Unless
	 * this is a copy, children already in pcnr keep their atom.
	 */
	public static Atom[] getUniqueNames (PropCnr pcnr, GProp<?>[] children, String pre, boolean copyOperation) {
		// @formatter:off
		HashSet<Atom> allAtoms = new HashSet<Atom>(Arrays.asList(pcnr.getPropIndexes()));
		// allAtoms starts with every atom in pcnr and grows with each atom handed out, so children
		// sharing a name get different atoms.
		int len = children.length;
		Atom[] next = new Atom[len];
		for(int i = 0; i < len; i++) {
			GProp<?> child = children[i];
			Atom atom = child.getPropAtom();
			next[i] = atom;
			String name = child.getPropName() + pre;
			if (!copyOperation && child.getParent() == pcnr) continue;
			int ix = 0;
			// The child's own atom is tested first and kept when free; pre is appended only after
			// a clash.
			while (allAtoms.contains(atom)) {
				String name2 = name;
				if (ix++ > 0) {
					name2 += " " + ix;
				}
				atom = Atom.get(name2);
				++ix;
			}
			allAtoms.add(atom);
			next[i] = atom;
		}
		return next;
		// @formatter:on
	}

	/**
	 * Looks up the model through ProjectManager for a single property.
	 */
	public static ModuleModel getModuleModel (GProp<?> prop) {
		// @formatter:off
		ProjectManager instance = ProjectManager.getInstance();
		return instance.getModuleModel(prop);
		// @formatter:on
	}

	/**
	 * Returns the model shared by the children, or null when two of them map to different models;
	 * an empty argument list gives null.
	 */
	public static ModuleModel getModuleModel (GProp<?>... children) {
		// @formatter:off
		ProjectManager instance = ProjectManager.getInstance();
		ModuleModel model = null;
		for(GProp<?> child: children) {
			ModuleModel m1 = instance.getModuleModel(child);
			if (model == null) {
				model = m1;
			} else if (model != m1) {
				return null;
			}
		}
		return model;
		// @formatter:on
	}

	/**
	 * Marks a queued callback that also names the provider to verify with; the default null makes
	 * the drain use the default provider.
	 */
	private interface VerifyCallback extends Runnable {
		default IKStringInfoProvider getInfoProvider () {
			return null;
		}
	}
}
