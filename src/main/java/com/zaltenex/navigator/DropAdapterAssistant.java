package com.zaltenex.navigator;

import com.zaltenex.Activator;
import com.zaltenex.dnd.DndHelper;
import com.zaltenex.dnd.PropertiesTransfer;
import com.zaltenex.editor.CopyFilesAndFoldersOperation;
import com.zaltenex.editor.MoveFilesAndFoldersOperation;
import com.zaltenex.java.SyncState;
import com.zaltenex.link.LinkData;
import com.zaltenex.project.IModuleProjectResourceListener;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.PasteFeedback;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.zaltenex.prop.ResourceDesignerProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.jface.window.Window;
import org.eclipse.ltk.core.refactoring.CheckConditionsOperation;
import org.eclipse.ltk.core.refactoring.PerformRefactoringOperation;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.resource.MoveResourcesDescriptor;
import org.eclipse.ltk.ui.refactoring.RefactoringUI;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ReadOnlyStateChecker;
import org.eclipse.ui.ide.dialogs.ImportTypeDialog;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.internal.navigator.resources.plugin.WorkbenchNavigatorMessages;
import org.eclipse.ui.internal.navigator.resources.plugin.WorkbenchNavigatorPlugin;
import org.eclipse.ui.navigator.CommonDropAdapter;
import org.eclipse.ui.navigator.CommonDropAdapterAssistant;
import org.eclipse.ui.part.ResourceTransfer;

/**
 * Drop assistant for resources inside the navigator.
 * 
 */
public class DropAdapterAssistant extends CommonDropAdapterAssistant {

	private static final Transfer[] supportedTransfers = new Transfer[] {
			FileTransfer.getInstance(), PropertiesTransfer.getInstance(),
			ResourceTransfer.getInstance(), };

	private static RefactoringStatus refactoringStatus;

	private static IStatus failureStatus;


	/**
	 * Pastes the clipboard into the target, or only checks it when execute is false. The
	 * workspace selection is tried first, then each supported transfer in order: file, properties,
	 * resource. The first transfer whose data is present and whose validation succeeds decides the
	 * result.
	 */
	public static PasteFeedback paste(boolean execute, DesignerProp target, int targetIndexOffset, IPropUndoRedo undoRedo) {
		// One-element out array; validation may store the operation it resolved into slot 0, which
		// the paste path itself never reads.
		int[] supportedOps = new int[1];
		
	    // A paste always acts as a copy; the same value is passed as both the requested and the
	    // available operations, so resolveOperation never needs to pick one.
	    int selectedOp = DND.DROP_COPY;
		Clipboard clipboard = Activator.getClipboard();
		try {
			// A local selection takes precedence; when one is present, the other clipboard formats
			// are never looked at, even if its validation fails.
			Object oSelection = clipboard.getContents(LocalSelectionTransfer.getTransfer());
			if (oSelection instanceof IStructuredSelection) {
				IStructuredSelection selection = (IStructuredSelection) oSelection;
				final String operationName = "Paste Elements"; //$NON-NLS-1$

				
				
				PasteFeedback response = validatePluginPropDrop(selection, target, selectedOp, targetIndexOffset, operationName, undoRedo, selectedOp, supportedOps);
				// The real paste runs only when execute is true and the check succeeded; a
				// failure in the paste replaces the OK feedback with its status.
				if(response.isOK() && execute) {
					IStatus status = handlePluginPropDrop((IStructuredSelection) oSelection, target, selectedOp, operationName, targetIndexOffset, undoRedo);
					if(!status.isOK()) {
						// Operation failed, update response to include status
						response = new PasteFeedback(status);
					}
				}
				return response;
			}
			TransferData[] allowedDataTransfers = clipboard.getAvailableTypes();
			for (Transfer transfer : supportedTransfers) {
				Object data = clipboard.getContents(transfer);
				if (data != null) {
					// The data must be present and its type must also be one the clipboard
					// advertises; a transfer that fails validation does not stop the loop, so a
					// later transfer may still succeed.
					for (TransferData dataType : allowedDataTransfers) {
						if (transfer.isSupportedType(dataType)) {
							PasteFeedback response = validatePropDrop(target, selectedOp, targetIndexOffset, dataType, data, "Paste Elements", undoRedo, selectedOp, supportedOps);
							if(response.isOK()) {
								if (execute) {
									// check paste status
									IStatus status = handlePropDrop("Paste Elements", target, targetIndexOffset, dataType, data, selectedOp, undoRedo);
									if(!status.isOK()) {
										// Operation failed, update response to include status
										response = new PasteFeedback(status);
									}
								}
								// The data can be pasted, return the response (either OK or failure)
								return response;
							}
						}
					}
				}
			}
			// No matching data paste operation found
			return PasteFeedback.ERR_TARGET_DOES_NOT_SUPPORT_OPERATION;
		} finally {
			// The clipboard is disposed on every exit, including early returns, so each call
			// starts from a fresh instance from Activator.
			Activator.disposeClipboard();
		}
	}

	/**
	 * Links the selection held in the clipboard to the target; only a local structured selection
	 * can be linked, and any other content gives the "not supported" feedback.
	 */
	public static PasteFeedback pasteLink(boolean execute, DesignerProp target, IPropUndoRedo undoRedo) {
		Clipboard clipboard = Activator.getClipboard();
		try {
			Object oSelection = clipboard
					.getContents(LocalSelectionTransfer.getTransfer());
			if (oSelection instanceof IStructuredSelection) {
				IStructuredSelection selection = (IStructuredSelection) oSelection;
				
				return new LinkData(target, selection).doLink(execute, (Shell) undoRedo.getShell(), true);
			}
			// nothing to link
			return PasteFeedback.ERR_TARGET_DOES_NOT_SUPPORT_OPERATION;
		} finally {
			Activator.disposeClipboard();
		}
	}


	private IPropUndoRedo undoRedo;

	
	
	/**
	 * The adapter is created lazily because the shell is not available at construction. The target
	 * viewer is refreshed on every call so undo and redo act on the viewer that received the
	 * current drop event.
	 */
	private IPropUndoRedo getUndoRedo() {
		if(undoRedo == null) {
			undoRedo = new PropUndoRedoAdapter(getShell(), WorkspaceUndoUtil.getWorkspaceUndoContext());
		}

		DropTargetEvent dropTargetEvent = getCurrentEvent();
		if (dropTargetEvent != null && dropTargetEvent.widget instanceof DropTarget) {
			DropTarget dropTarget = (DropTarget) dropTargetEvent.widget;
			undoRedo.setTargetViewer(DndHelper.getViewer(dropTarget.getControl()));
		}
		return undoRedo;
	}
	
	public DropAdapterAssistant() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.navigator.CommonDropAdapterAssistant#
	 * isSupportedType(org.eclipse.swt.dnd.TransferData)
	 */
	@Override
	public boolean isSupportedType(TransferData transferType) {
		// Call the super impl first, then also accept properties and file transfers.
		if (super.isSupportedType(transferType))
			return true;
		return PropertiesTransfer.getInstance().isSupportedType(transferType)
				|| FileTransfer.getInstance().isSupportedType(transferType);
	}

	/**
	 * Side effects come first: the event feedback is reset and the operation override is cleared
	 * with -1, so values left by an earlier drag-over do not leak into this one. Returns -1 for a
	 * drop before the item, +1 for a drop after it, and 0 for a drop on it.
	 */
	private int getDropLocationOffset() {
		getCurrentEvent().feedback = DND.FEEDBACK_EXPAND | DND.FEEDBACK_SCROLL
		| DND.FEEDBACK_SELECT;
		CommonDropAdapter commonDropAdapter = getCommonDropAdapter();
		commonDropAdapter.setFeedbackEnabled(false);
		commonDropAdapter.setSelectionFeedbackEnabled(true);
		commonDropAdapter.overrideOperation(-1);
		
		int targetIndexOffset = 0;
		int location = commonDropAdapter.getCurrentLocation();
		if (location == ViewerDropAdapter.LOCATION_BEFORE) {
			targetIndexOffset = -1;
		} else if (location == ViewerDropAdapter.LOCATION_AFTER) {
			targetIndexOffset = 1;
		}
		return targetIndexOffset;
	}
	
	/**
	 * Validate drop operation.
	 * 
	 * Simple resources or PropCnrArrays from a DesignerProp.
	 * 
	 * @param target the target object for a validate drop.
	 * @param operation the drop operation
	 * @param transferType the transfer type
	 */
	public IStatus validateDrop(Object target, int operation, TransferData transferType) {
		int targetIndexOffset = getDropLocationOffset();
		// The detail field holds the operation the user is currently asking for, such as copy when
		// the modifier key is held; the operation parameter is not used.
		int operation1 = getCurrentEvent().detail;
		
		// Drops are refused while the workspace is still being synchronised.
		if (!SyncState.isSynchronized()) {
			// Creating module links etc. so no drag and drop allowed
			return Activator.createErrorStatus("Busy"); //$NON-NLS-1$
		}
		
		if (target == null) 
			return Activator.createErrorStatus("Undefined drop target"); //$NON-NLS-1$
			
		// Navigator plug-in transfers of resources for Eclipse or Properties belonging to Plug-ins
		if (LocalSelectionTransfer.getTransfer().isSupportedType(transferType)) {
			ISelection oSelection = LocalSelectionTransfer.getTransfer().getSelection();
			if (oSelection instanceof IStructuredSelection) {
				return validatePluginTransferDrop((IStructuredSelection) oSelection, target);
			}
		}

		DesignerProp targetParent = null;
		IPropUndoRedo undoRedo = getUndoRedo();
		DropTargetEvent dropTargetEvent = getCurrentEvent();
		Object data = dropTargetEvent.data;
		// This is the bit mask of operations the drag source allows; it is used to choose an
		// operation when the user chose none.
		int availableOperations = dropTargetEvent.operations; // all allowed operations for drag source
		String operationName = getDNDOperation(operation1);
		int[] supportedOps = new int[1];
		PasteFeedback response;

		if (target instanceof IResource) {
			IResource targetResource = (IResource) target;
			String errorMessage = validateResourceDrop(targetResource, operation1, targetIndexOffset, transferType, data, operationName, undoRedo, availableOperations, supportedOps);
			response = errorMessage != null ? new PasteFeedback(errorMessage) : PasteFeedback.OK_PASTE_IN_TARGET;
		} else if (target instanceof DesignerProp) {
			targetParent = (DesignerProp) target;
			response = validatePropDrop(targetParent, operation1, targetIndexOffset, transferType, data, operationName, undoRedo, availableOperations, supportedOps);
		} else {
			// Unsupported target type
			return Activator.createErrorStatus("Unsupported drop target"); //$NON-NLS-1$
		}
		// targetParent stays null for resource targets, which turns off the before/after insertion
		// feedback.
		return applyFeedback(targetParent, response, "validateDrop", supportedOps[0]);
	}

	/**
	 * Common code for updating feedback and enable indicator on the result of a drag over.
	 * @param targetParent the drop target, if it is a DesignerProp
	 * @param response the target supported options
	 * @param title name of the calling validation
	 * @param supportedOp the operation supported by the target
	 * @return a summary status for the validation operation
	 */
	private IStatus applyFeedback(DesignerProp targetParent, PasteFeedback response, String title, int supportedOp) {
		CommonDropAdapter commonDropAdapter = getCommonDropAdapter();

		// PasteFeedback defines whether we can issue one of the possible actions when
		// dropping the selection over the given target.
		if (response.isOK()) {
			// Linking a module is only reported as OK, so the operation is forced to LINK unless
			// the current operation already includes it.
			if (response == PasteFeedback.OK_LINK_WITH_TARGET) {
				// Special link case for modules, indicate that the Link operation was supported
				if((commonDropAdapter.getCurrentOperation() & DND.DROP_LINK) == 0) {
					// Current operation does not include link, so update it
					supportedOp = DND.DROP_LINK;
				}
			}
			// A value of 0 means the user's own operation stands and nothing is overridden.
			if (supportedOp > 0) {
				getCurrentEvent().detail = supportedOp;
				commonDropAdapter.overrideOperation(supportedOp);
			}
			
			int over = DND.FEEDBACK_SELECT;
			if (response == PasteFeedback.OK_PASTE_AFTER_TARGET_IN_PARENT) {
				over = DND.FEEDBACK_INSERT_AFTER;
			} else if (response == PasteFeedback.OK_PASTE_AFTER_TARGET_IN_PARENT) {
				over = DND.FEEDBACK_INSERT_BEFORE;
			} else if(response instanceof PasteFeedback.DropValidationFeedback) {
				over = ((PasteFeedback.DropValidationFeedback)response).options;
			}
			getCurrentEvent().feedback = over | DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND; 			
			commonDropAdapter.setSelectionFeedbackEnabled((over & DND.FEEDBACK_SELECT) != 0);
		}
		// Before and after insertion feedback is shown only for DesignerProp targets that are
		// index based, for both valid and invalid drops.
		commonDropAdapter.setFeedbackEnabled(targetParent != null && targetParent.isBeforeAfterDropTarget());

		return response.getStatus();
	}

	
	/**
	 * Return the DesignerProp to drop file to, or null if drop for file should
	 * not be allowed.
	 * 
	 * @param target
	 * @return parent prop that allows drops of files
	 */
	private static DesignerProp getFolderDropTarget(DesignerProp target) {
		PropCnr propCnr = target.getPropCnr();
		if(propCnr instanceof FilePropCnr && target.getIResource() instanceof IFile) {
			// Drop of file on file
			DesignerProp parentProp = target.getParent();
			if(parentProp != null && parentProp.getPropCnr() instanceof FolderPropCnr && 
					parentProp.getIResource() instanceof IContainer) {
				return parentProp;
			}
			// File does not have a folder parent
			 return null;
		}
		if(propCnr instanceof FolderPropCnr && target.getIResource() instanceof IContainer) {
			// Drop of file on folder or root
			return target;
		}
		return null;
	}
	
	/**
	 * Validation twin of handlePropDrop; the two must apply the same rules so that the drag-over
	 * feedback matches what the drop will do.
	 */
	private static PasteFeedback validatePropDrop(DesignerProp targetProp, int operation, int targetIndexOffset, TransferData transferType, Object data, String operationName, IPropUndoRedo undoRedo, int availableOperations, int[] supportedOps) {
		// Drop to resources nested inside Properties?
		if(targetProp.isRoot) {
			return new PasteFeedback("Cannot drop to Module Root"); //$NON-NLS-1$
		}
		ModuleFolder targetFolder = targetProp.getFolder();
		// An assets folder holds plain resources, so the resource checks are used instead of the
		// property paste.
		if(targetFolder != null && targetFolder.isAssets) {
			if (targetIndexOffset != 0) {
				return new PasteFeedback("Drop Before or After is not supported for resources"); //$NON-NLS-1$
			}
			String errorMessage = validateResourceDrop(targetProp.getIResource(), operation, targetIndexOffset, transferType, data, operationName, undoRedo, availableOperations, supportedOps);
			return errorMessage != null ? new PasteFeedback(errorMessage) : PasteFeedback.OK_PASTE_IN_TARGET_FOLDER;
		}
		boolean isProperties = PropertiesTransfer.getInstance().isSupportedType(transferType);
		boolean isFiles = FileTransfer.getInstance().isSupportedType(transferType);
		if(!isProperties && !isFiles) {
			return new PasteFeedback("Unsupported transfer type"); //$NON-NLS-1$
		}
		PasteFeedback response = PasteFeedback.ERR_TARGET_DOES_NOT_SUPPORT_OPERATION;
		if (isProperties) {
			GProp<?>[] cachedFrom = null;
			if (cachedFrom == null) {
				// Data is often null while dragging over on many platforms, so the native transfer
				// is converted when no Java array is present.
				if(data instanceof GProp<?>[]) {
					cachedFrom = (GProp<?>[]) data;
				} else {
					cachedFrom = (GProp<?>[]) PropertiesTransfer.getInstance().nativeToJava(transferType);
				}
			}
			if (cachedFrom != null) {
				response = validatePropsPaste(cachedFrom, targetProp, operation, targetIndexOffset, operationName, undoRedo, availableOperations, supportedOps);
			}
		} else if(isFiles) {
			DesignerProp folderTarget = getFolderDropTarget(targetProp);	
			if(folderTarget != null) {
				IResource targetResource = folderTarget.getIResource();
				if(targetResource != null) {
					String[] cachedFiles = null;
					if (cachedFiles == null) {
						if(data instanceof String[]) {
							cachedFiles = (String[]) data;
						} else {
							cachedFiles = (String[]) FileTransfer.getInstance().nativeToJava(transferType);
						}
					}
					// An empty or missing file list falls through to the default "not supported"
					// response.
					if (cachedFiles != null && cachedFiles.length > 0) {
						// Verify that all files dropped are of correct extension
						String extension = folderTarget.getFolder().extension;
						int extLength = extension.length();
						for (String file : cachedFiles) {
							// A name must end with the folder extension and be longer than it, so
							// a bare extension such as ".x" on its own is rejected. ".empty" is
							// the only exception allowed.
							if (!file.endsWith(extension) || file.length() <= extLength) {
								// Not a file to be imported, abort drop
								if(!file.equals(".empty")) { //$NON-NLS-1$
									// Unless it is the special .empty file
									return new PasteFeedback("Invalid file extension for file drop"); //$NON-NLS-1$
								}
							}
						}
						
						// Hand the validate request over to the resource for files
						String errorMessage = validateResourceDrop(targetResource, operation, targetIndexOffset, transferType, data, operationName, undoRedo, availableOperations, supportedOps);
						return errorMessage != null ? new PasteFeedback(errorMessage) : PasteFeedback.OK_PASTE_IN_TARGET_FOLDER;
					}
				}
			}
			
			
		}
		return response;
	}

	/**
	 * @see org.eclipse.ui.navigator.CommonDropAdapterAssistant#handleDrop(org.eclipse.ui.navigator.CommonDropAdapter, org.eclipse.swt.dnd.DropTargetEvent, java.lang.Object)
	 */
	public IStatus handleDrop(CommonDropAdapter dropAdapter,
			DropTargetEvent dropTargetEvent, Object aTarget) {
		TransferData currentTransfer = dropAdapter.getCurrentTransfer();
		
		
		if (LocalSelectionTransfer.getTransfer().isSupportedType(currentTransfer)) {
			ISelection lSelection = LocalSelectionTransfer.getTransfer().getSelection();
			if (lSelection instanceof IStructuredSelection) {
				return handlePluginTransferDrop((IStructuredSelection) lSelection, aTarget);
			}
		}
		
		int operation = getCurrentEvent().detail;
		Object data = dropTargetEvent.data;
		String operationName = getDNDOperation(operation);

		IStatus status = null;
		IPropUndoRedo undoRedo = getUndoRedo();  

		if(aTarget instanceof IResource) {
			status = handleResourceDrop(operationName, (IResource) aTarget, currentTransfer, data, operation, operationName, undoRedo);
		} else if(aTarget instanceof DesignerProp) {
			// Determine where relative to widget we dropped onto
			int targetIndexOffset = 0;// -1=before, 0=drop on, +1=after
			int location = dropAdapter.getCurrentLocation();

			if (location == ViewerDropAdapter.LOCATION_BEFORE) {
				
				targetIndexOffset = -1;
			} else if (location == ViewerDropAdapter.LOCATION_AFTER) {
				
				targetIndexOffset = 1;
			}
			DesignerProp targetParent = (DesignerProp) aTarget;

			status = handlePropDrop(operationName, targetParent, targetIndexOffset, currentTransfer, data, operation, undoRedo);
		} else {
			status = Activator.createErrorStatus("Unsupported drop target"); //$NON-NLS-1$
		}
		return status;
	}

	
	/**
	 * Performs the drop that validatePropDrop approved; the checks run in the same order. Asset
	 * targets accept only a drop directly on the item (offset 0), because resources have no order.
	 */
	private static IStatus handlePropDrop(String title, DesignerProp targetProp, int targetIndexOffset, TransferData currentTransfer, Object data, int operation, IPropUndoRedo undoRedo) {
		if(targetProp.isRoot) {
			return Activator.createErrorStatus("Cannot drop to Module Root"); //$NON-NLS-1$
		}
		ModuleFolder targetFolder = targetProp.getFolder();
		if(targetFolder != null && targetFolder.isAssets) {
			// Reference inside Resources, hand it over to resource handling
			return targetIndexOffset == 0 ? 
					handleResourceDrop(title, targetProp.getIResource(), currentTransfer, data, operation, title, undoRedo) :
				 	Activator.createErrorStatus("Unsupported operation: resources do not handle Before or After"); //$NON-NLS-1$
		}
		boolean isProperties = PropertiesTransfer.getInstance().isSupportedType(currentTransfer);
		boolean isFiles = FileTransfer.getInstance().isSupportedType(currentTransfer);
		if(!isProperties && !isFiles) {
			return Activator.createErrorStatus("Unsupported transfer type"); //$NON-NLS-1$
		}
		 
		PasteFeedback response = PasteFeedback.ERR_TARGET_DOES_NOT_SUPPORT_OPERATION;
		if (isProperties) {
			GProp<?>[] cachedFrom = null;
			if (cachedFrom == null) {
				if(data instanceof GProp<?>[]) {
					cachedFrom = (GProp<?>[]) data;
				} else {
					cachedFrom = (GProp<?>[]) PropertiesTransfer.getInstance().nativeToJava(currentTransfer);
				}
			}
			if (cachedFrom != null) {
				// The first argument, true, performs the paste; validation passes false to the
				// same method.
				response = targetProp.paste(true, targetIndexOffset, cachedFrom, convertDNDOperation(operation), title, undoRedo);
			}
		} else if(isFiles) {
			// Files can only be dropped onto a container; before or after positions skip this
			// block and return the default "not supported" status.
			if(targetIndexOffset == 0) { // Only valid for drop on parent
				DesignerProp folderTarget = getFolderDropTarget(targetProp);	
				if(folderTarget != null) {
					IResource targetResource = folderTarget.getIResource();
					if(targetResource != null) {
						String[] cachedFiles = null;
						if (cachedFiles == null) {
							if(data instanceof String[]) {
								cachedFiles = (String[]) data;
							} else {
								cachedFiles = (String[]) FileTransfer.getInstance().nativeToJava(currentTransfer);
							}
						}
						if (cachedFiles != null && cachedFiles.length > 0) {
							// Verify that all files dropped are of correct extension
							String extension = folderTarget.getFolder().extension;
							int extLength = extension.length();
							for (String file : cachedFiles) {
								if (!file.endsWith(extension) || file.length() <= extLength) {
									// Not a file to be imported, abort drop
									if(!file.equals(".empty")) { //$NON-NLS-1$
										// Unless it is the special .empty file
										return Activator.createErrorStatus("Invalid file extension for file drop"); //$NON-NLS-1$
									}
								}
							}
							
							// Hand the drop over to the resource for files
							return importFilesOnDrop(currentTransfer, operation, cachedFiles, targetResource, title, undoRedo);
						}
					}
				}
			}
		}
		return response.getStatus();
	}
	
	
	
	
	/**
	 * Handle case where plug-in resources or Properties are dropped, from this or other plugin.
	 * 
	 * @param selection the dropped selection
	 * @param target the drop target
	 * @return the status of the validation
	 */
	public IStatus validatePluginTransferDrop(IStructuredSelection selection, Object target) {
		int targetIndexOffset = getDropLocationOffset();
		int operation = getCurrentEvent().detail;
		
		if (!SyncState.isSynchronized()) {
			// Creating module links etc. so no drag and drop allowed
			return Activator.createErrorStatus("Busy"); //$NON-NLS-1$
		}
		if (target == null) 
			return Activator.createErrorStatus("Undefined drop target"); //$NON-NLS-1$
		int availableOperations = getCurrentEvent().operations; // all allowed operations for drag source
		int[] supportedOps = new int[1];
		IPropUndoRedo undoRedo = getUndoRedo();
		String operationName = getDNDOperation(operation);
		DesignerProp targetParent = null;

		// Be as specific as possible, checking if handled by resources or Properties in that order
		PasteFeedback response = PasteFeedback.ERR_TARGET_DOES_NOT_SUPPORT_OPERATION;
		if (target instanceof IResource) {
			IResource targetResource = (IResource) target;
			String errorMessage = validatePluginResourceDrop(selection, targetResource, operation, targetIndexOffset, operationName, undoRedo, availableOperations, supportedOps);
			response = errorMessage != null ? new PasteFeedback(errorMessage) : PasteFeedback.OK_PASTE_IN_TARGET;
		} else if (target instanceof DesignerProp) {
			targetParent = (DesignerProp) target;
			response = validatePluginPropDrop(selection, targetParent, operation, targetIndexOffset, operationName, undoRedo, availableOperations, supportedOps);
		}
		
		if(!response.isOK() && target instanceof IAdaptable) {
			// Check if the Dropped interfaces can be linked to the adaptable target
			LinkData linkData = new LinkData((IAdaptable) target, selection);
			// Dry run: validate is false and there is no shell, so nothing is linked and no report
			// is shown during drag-over.
			response = linkData.doLink(false, null, false);
		}

		return applyFeedback(targetParent, response, "validatePluginTransferDrop", supportedOps[0]);
	}

	/**
	 * When an assets target fails the resource check, the code continues to the property handling
	 * instead of returning the error.
	 */
	private static PasteFeedback validatePluginPropDrop(IStructuredSelection selection, DesignerProp targetParent, int operation, int targetIndexOffset, String operationName, IPropUndoRedo undoRedo, int availableOperations, int[] supportedOps) {
		if(targetParent.isRoot) {
			return new PasteFeedback("Cannot drop to Module Root"); //$NON-NLS-1$
		}
		ModuleFolder targetFolder = targetParent.getFolder();
		if(targetFolder != null && targetFolder.isAssets) {
			// Reference inside Resources, hand it over to resource handling
			String errorMessage = validatePluginResourceDrop(selection, targetParent.getIResource(), operation, targetIndexOffset, operationName, undoRedo, availableOperations, supportedOps);
			if(errorMessage == null) {
				return PasteFeedback.OK_PASTE_IN_TARGET_FOLDER;
			}
		}
		// Fall though to handle inside Properties project
		
		PasteFeedback response = PasteFeedback.ERR_TARGET_DOES_NOT_SUPPORT_OPERATION;
		ArrayList<DesignerProp> selectedProperties = Activator.getSelectedProps(selection);
		// Selected properties are pasted as properties. Otherwise the selection is treated as
		// files to import into a folder target, but only when every file has the folder's
		// extension.
		if (!selectedProperties.isEmpty()) {
			GProp<?>[] props = Activator.getPropCnrs(selectedProperties);
			response = validatePropsPaste(props, targetParent, operation, targetIndexOffset, operationName, undoRedo, availableOperations, supportedOps);
		} else {
			// No properties, check if we have resources can handle a drop for them
			DesignerProp folderTarget = getFolderDropTarget(targetParent);	
			if(folderTarget != null) {
				IResource targetResource = folderTarget.getIResource();
				if(targetResource != null) {
					// Verify extensions for the Properties dropped
					String errorMessage = getExtensionError(folderTarget.getFolder(), Activator.getSelectedResources(selection));
					if(errorMessage == null) {
						// Hand the validate request over to the resource for files
						errorMessage = validatePluginResourceDrop(selection, targetResource, operation, targetIndexOffset, operationName, undoRedo, availableOperations, supportedOps);
						return errorMessage == null ? PasteFeedback.OK_PASTE_IN_TARGET_FOLDER : new PasteFeedback(errorMessage);
					}
				}
			}
		}
		return response;
	}

	/**
	 * Each position is tried with a dry-run paste: bit 1 means on the item, bit 2 before it, and
	 * bit 4 after it. For example, a drop after an item that accepts it gives 4. Only the position
	 * given by the offset is tested, so at most one bit is set. A before or after drop on a target
	 * that is not index based is refused before it is tested.
	 */
	private static PasteFeedback validatePropsPaste(GProp<?>[] props, DesignerProp targetParent, int operation, int targetIndexOffset, String operationName, IPropUndoRedo undoRedo, int availableOperations, int[] supportedOps) {
		int op = resolveOperation(operation, availableOperations, supportedOps, "properties transfer", DND.DROP_MOVE, DND.DROP_LINK, DND.DROP_COPY); //$NON-NLS-1$
		int paste = 0;
		// The test on the item runs before the index check, so drops on non-index targets are
		// still validated.
		if(targetIndexOffset == 0 && targetParent.paste(false, 0, props, convertDNDOperation(op), operationName, undoRedo).isOK()) {
			paste=1;
		}
		if(targetIndexOffset != 0 && !targetParent.isBeforeAfterDropTarget()) {
			return new PasteFeedback("Parent target is not index based and do not accept Before/After drops"); //$NON-NLS-1$
		}
		if(targetIndexOffset < 0 && targetParent.paste(false, -1, props, convertDNDOperation(op), operationName, undoRedo).isOK()) {
			paste|=2;
		}
		if(targetIndexOffset > 0 && targetParent.paste(false, 1, props, convertDNDOperation(op), operationName, undoRedo).isOK()) {
			paste|=4;
		}
		if(paste != 0) {
			// Supports to paste before, after or inside the target
			return new PasteFeedback.DropValidationFeedback(paste);
		}
		return PasteFeedback.ERR_TARGET_DOES_NOT_SUPPORT_OPERATION;
				
	}

	/**
	 * Checks the given resources against the folder extension and returns the first problem found
	 * or null. An empty array counts as an error.
	 */
	private static String getExtensionError(ModuleFolder folder, IResource[] resources) {
		String extension = folder.extension;
		int extLength = extension.length();
		if(resources.length == 0) {
			return "No resources selected"; //$NON-NLS-1$
		}
		// Verify that all files dropped are of correct extension
		for (IResource fileRes : resources) {
			String name = fileRes.getName();
			if (!name.endsWith(extension) || name.length() <= extLength) {
				// Not a file to be imported, abort drop
				if(!name.equals(".empty")) { //$NON-NLS-1$
					// Unless it is the special .empty file
					return "Invalid file extension for file drop"; //$NON-NLS-1$
				}
			}
				
		}
		return null;
	}

	/**
	 * Handle case where plug-in resources or Properties are dropped, from
	 * this or other plugin.
	 * 
	 * @param selection the dropped selection
	 * @param target the drop target
	 * @return the status of the drop
	 */
	public IStatus handlePluginTransferDrop(IStructuredSelection selection, Object target) {
		CommonDropAdapter dropAdapter = getCommonDropAdapter();

		int operation = getCurrentEvent().detail;
		
		// Determine where relative to widget we dropped onto
		int targetIndexOffset = 0;// -1=before, 0=drop on, +1=after
		int location = dropAdapter.getCurrentLocation();
		
		String operationName = getDNDOperation(operation);
		IPropUndoRedo undoRedo = getUndoRedo();
		if(operation == DND.DROP_LINK && target instanceof IAdaptable) {
			// Create link data and display a result report
			LinkData linkData = new LinkData((IAdaptable) target, selection);
			// Runs the real link with a shell so the result report can be shown.
			return linkData.doLink(true, (Shell) undoRedo.getShell(), true).getStatus();
		}		
		
		if (location == ViewerDropAdapter.LOCATION_BEFORE) {
			
			targetIndexOffset = -1;
		} else if (location == ViewerDropAdapter.LOCATION_AFTER) {
			
			targetIndexOffset = 1;
		}
		IStatus status = null;
		if(target instanceof IResource) {
			status = handlePluginResourceDrop(selection, (IResource) target, operation, operationName, undoRedo);
		} else if(target instanceof DesignerProp) {
			DesignerProp targetParent = (DesignerProp) target;
			status = handlePluginPropDrop(selection, targetParent, operation, operationName, targetIndexOffset, undoRedo);
		} else {
			status = Activator.createErrorStatus("Unsupported drop target"); //$NON-NLS-1$
		}
		return status;
	}

	/**
	 * When the assets resource path fails, the code falls through to the property handling, so its
	 * error status is not returned.
	 */
	private static IStatus handlePluginPropDrop(IStructuredSelection selection, DesignerProp targetProp, int operation, String operationName, int targetIndexOffset,
			IPropUndoRedo undoRedo) {
		if(targetProp.isRoot) {
			return Activator.createErrorStatus("Cannot drop to Module Root"); //$NON-NLS-1$
		}
		ModuleFolder targetFolder = targetProp.getFolder();
		IStatus status;
		if(targetFolder != null && targetFolder.isAssets) {
			// Reference inside Resources, hand it over to resource handling
			status = handlePluginResourceDrop(selection, targetProp.getIResource(), operation, operationName, undoRedo);
			if(status.isOK()) {
				return status;
			}
		}
		// Fall though to handle inside Properties
		PasteFeedback response = PasteFeedback.ERR_TARGET_DOES_NOT_SUPPORT_OPERATION;

		ArrayList<DesignerProp> selectedProperties = Activator.getSelectedProps(selection);
		if (!selectedProperties.isEmpty()) {
			GProp<?>[] props = Activator.getPropCnrs(selectedProperties);
			// The paste runs directly; validation already confirmed this position.
			response = targetProp.paste(true, targetIndexOffset, props, convertDNDOperation(operation), operationName, undoRedo);
		} else {
			// No properties, check if we have resources can handle a drop for them
			DesignerProp folderTarget = getFolderDropTarget(targetProp);	
			if(folderTarget != null) {
				IResource targetResource = folderTarget.getIResource();
				if(targetResource != null) {
					// Verify extensions for the Properties dropped
					String errorMessage = getExtensionError(folderTarget.getFolder(), Activator.getSelectedResources(selection));
					if(errorMessage == null) {
						// Hand the drop over to the resource for files
						return handlePluginResourceDrop(selection, targetResource, operation, operationName, undoRedo);
					}
				}
			}
		}
		return response.getStatus();
	}

	
	/**
	 * Validates a drop of data to a target resource.
	 * 
	 * @param targetResource the resource that the drop is targeted to
	 * @param transferType the transfer type
	 * @param operation the drop operation
	 * @param undoRedo the DropAdapter undo/redo context
	 * @param errorMessage receives the error message, if any
	 * @return the module folder of the target, or null
	 */
	private static ModuleFolder validateDropTarget(IResource targetResource, TransferData transferType,
			int operation, IPropUndoRedo undoRedo, StringBuilder errorMessage) {
		String error = null;
		try {
			if (targetResource != null && !targetResource.isAccessible()) {
				error = "Cannot drop into closed project"; //$NON-NLS-1$
				return null;
			}
			IContainer targetContainer = DndHelper.getActualTarget(targetResource);
			if (targetContainer.getType() == IResource.ROOT) {
				error = "Resources cannot be siblings"; //$NON-NLS-1$
				return null;
			}
			// findModuleFolder writes straight into errorMessage; if it wrote anything, the method
			// returns at once and the finally block adds nothing more.
			ModuleFolder targetFolder = findModuleFolder(targetContainer, errorMessage);
			if (errorMessage.length() > 0) {
				return targetFolder;
			}
			// This default is recorded if no branch below replaces it, for example for a transfer
			// type that is neither local selection nor file.
			error = "Target does not support operation"; //$NON-NLS-1$
			
			if (LocalSelectionTransfer.getTransfer().isSupportedType(transferType)) {
				ISelection lSelection = LocalSelectionTransfer.getTransfer()
						.getSelection();
				IResource[] selectedResources = Activator
						.getSelectedResources(lSelection);
				
				if (selectedResources.length == 0) {
					error = WorkbenchNavigatorMessages.DropAdapter_dropOperationErrorOther;
				} else {
					switch (operation) {
					case DND.DROP_COPY:
					case DND.DROP_LINK:
						CopyFilesAndFoldersOperation copyOperation = new CopyFilesAndFoldersOperation(
								null, undoRedo);
						error = copyOperation.validateDestination(targetContainer,
								selectedResources);
						// A destination that is refused for a normal copy is accepted if it would
						// be allowed with virtual folders.
						if (error != null) {
							copyOperation.setVirtualFolders(true);
							if(copyOperation.validateDestination(targetContainer,
									selectedResources) == null) {
								error = null;
							}
						}
						break;
					case DND.DROP_MOVE:
						error = checkReservedResources(selectedResources);

						if(error == null) {
							MoveFilesAndFoldersOperation moveOperation = new MoveFilesAndFoldersOperation(
									null, undoRedo);
							error = moveOperation.validateDestination(targetContainer,
									selectedResources);
							if (error != null) {
								moveOperation.setVirtualFolders(true);
								if(moveOperation.validateDestination(targetContainer,
										selectedResources) == null) {
									error = null;
								}
							}
						}
						break;
					default:
						error = "Invalid drag-drop operation: " + getDNDOperation(operation); //$NON-NLS-1$
					}
				}
			} else if (FileTransfer.getInstance().isSupportedType(transferType)) {
				// data is an array of String that represent filenames
				if(operation == DND.DROP_COPY) {
					String[] names = (String[]) FileTransfer.getInstance()
							.nativeToJava(transferType);
					if (names == null) {
						names = new String[0];
					}
					CopyFilesAndFoldersOperation copyOperation = new CopyFilesAndFoldersOperation(
							null, undoRedo);
					error = copyOperation.validateImportDestination(targetContainer, names);
				}
			}
			return targetFolder;
		} finally {
			if (error != null)
				errorMessage.append(error);
		}
	}

	/**
	 * Validates a drop of data to a target resource.
	 * 
	 * @param targetFolder the resource that the drop is targeted to
	 * @param operation1 the drop operation
	 * @param targetIndexOffset -1=before, 0=drop on, +1=after
	 * @param transferType the transfer type
	 * @return an error message, or null if the drop is valid
	 */
	private static String validateResourceDrop(IResource targetFolder, int operation1, int targetIndexOffset, TransferData transferType, Object data, String operationName, IPropUndoRedo undoRedo, int availableOperations, int[] supportedOps) {
		if (targetFolder != null && !targetFolder.isAccessible()) {
			return "Cannot drop into closed project"; //$NON-NLS-1$
		}
		
		IContainer targetContainer = DndHelper.getActualTarget(targetFolder);
		if (targetContainer.getType() == IResource.ROOT) {
			return "Resources cannot be siblings"; //$NON-NLS-1$
		}
		if (LocalSelectionTransfer.getTransfer().isSupportedType(transferType)) {
			ISelection lSelection = LocalSelectionTransfer.getTransfer()
					.getSelection();
			IResource[] selectedResources = Activator
					.getSelectedResources(lSelection);
			for (IResource resource : selectedResources) {
				if (resource instanceof IProject) {
					return "Cannot drop project into project"; //$NON-NLS-1$
				}
			}
			if (selectedResources.length == 0) {
				return "Drop operation error, no resources selected"; //$NON-NLS-1$
			}

			// With no explicit operation, the order is MOVE, then COPY, then LINK, which matches a
			// normal navigator drag.
			int op1b = resolveOperation(operation1, availableOperations, supportedOps, "plug-in resources", DND.DROP_MOVE, DND.DROP_COPY, DND.DROP_LINK); //$NON-NLS-1$
			switch (op1b) {
			case DND.DROP_COPY:
			case DND.DROP_LINK:
				CopyFilesAndFoldersOperation copyOperation = new CopyFilesAndFoldersOperation(
						operationName, undoRedo);
				String errorMessage = copyOperation.validateDestination(targetContainer,
						selectedResources);
				if (errorMessage != null) {
					copyOperation.setVirtualFolders(true);
					errorMessage = copyOperation.validateDestination(targetContainer,
							selectedResources);
				}
				return errorMessage;
			case DND.DROP_MOVE:
				String reservedError = checkReservedResources(selectedResources);
				if(reservedError == null) {
					MoveFilesAndFoldersOperation moveOperation = new MoveFilesAndFoldersOperation(
							operationName, undoRedo);
					if (moveOperation.validateDestination(targetContainer,
							selectedResources) != null) {
						// Assume target may have a parent with another module name
						moveOperation.setVirtualFolders(true);
						return moveOperation.validateDestination(targetContainer,
								selectedResources);
					}
				} else {
					return reservedError;
				}
				// Reached when the move destination was valid on the first check.
				return null;
			default:
				return "Invalid drag-drop operation for "+operationName; //$NON-NLS-1$
			}
		}

		// External files can only be copied.
		if (FileTransfer.getInstance().isSupportedType(transferType)) {
			// data is an array of String that represent filenames
			int op1b = resolveOperation(operation1, availableOperations, supportedOps, "file transfer", DND.DROP_COPY); //$NON-NLS-1$
			if (op1b != DND.DROP_COPY) {
				if((availableOperations & DND.DROP_COPY) != 0) {
					return "Invalid drag-drop operation for "+operationName; //$NON-NLS-1$
				} else {
					supportedOps[0] = DND.DROP_COPY;
				}
			}
			String[] names = null;
			if (names == null) {
				if(data instanceof String[]) {
					names = (String[]) data;
				} else {
					names = (String[]) FileTransfer.getInstance()
							.nativeToJava(transferType);
				}
			}
			if (names == null) {
				names = new String[0];
			}
			CopyFilesAndFoldersOperation copyOperation = new CopyFilesAndFoldersOperation(
					operationName, undoRedo);
			// Returns null for an accepted import, which the caller treats as a valid drop.
			return copyOperation.validateImportDestination(targetContainer, names);
		}
		return null;
	}

	/**
	 * Rejects anything that is not a file or folder, such as projects, and any resource its module
	 * marks as reserved; the first problem found is returned.
	 */
	private static String checkReservedResources(IResource[] resources) {
		ProjectManager pm = ProjectManager.getInstance();
		for (IResource resource : resources) {
			if (!(resource instanceof IFile) && !(resource instanceof IFolder)) {
				return "Unknown resource: not file or folder: "+resource.getClass().getName(); //$NON-NLS-1$
			}
			ModuleModel moduleModel = pm.getModuleModel(resource.getProject());
			if(moduleModel != null) {
				String modulePath = moduleModel.isReservedResource(resource);
				if(modulePath != null) {
					return modulePath;
				}
			}
		}
		return null;
	}

	/**
	 * Runs a resource drop: external files are imported, and workspace resources are copied or
	 * moved. A null data value counts as a cancelled drop. The target is always refreshed
	 * afterwards, including after failures and cancels.
	 */
	private static IStatus handleResourceDrop(String title,
			IResource targetFolder,
			TransferData transferType,
			Object data,
			int operation, String operationName, IPropUndoRedo undoRedo) {
		if (data == null) {
			return Status.CANCEL_STATUS;
		}

		IStatus status = null;

		IResource[] resources = null;
		if (LocalSelectionTransfer.getTransfer().isSupportedType(transferType)) {
			ISelection lSelection = LocalSelectionTransfer.getTransfer()
					.getSelection();
			resources = Activator.getSelectedResources(lSelection);
		} else if (ResourceTransfer.getInstance()
				.isSupportedType(transferType)) {
			// ResourceTransfer data is expected to be an IResource array here.
			resources = (IResource[]) data;
		}

		if (FileTransfer.getInstance().isSupportedType(transferType)) {
			// data is an array of String that represent filenames
			status = importFilesOnDrop(transferType, operation, (String[]) data,
					targetFolder, operationName, undoRedo);
		} else if (resources != null && resources.length > 0) {
			switch (operation) {
			case DND.DROP_COPY:
			case DND.DROP_LINK:
				status = copyResourcesOnDrop(transferType, operation, resources, targetFolder, operationName, undoRedo);
				break;
			case DND.DROP_MOVE:
				status = moveResourcesOnDrop(transferType, operation, resources, targetFolder, operationName, undoRedo);
				break;
			default:
				status = Activator.createErrorStatus("Invalid drag-drop operation for "+operationName); //$NON-NLS-1$
				break;
			}
		}
			
		// Any failure is shown to the user before returning.
		showDropError((Shell) undoRedo.getShell(), title, status);

		// refresh the target, so when move/copy operation is cancelled
		// (usually by conflicting names), the tree is always refreshed
		IResource resource = DndHelper
				.getActualTarget(targetFolder);
		if (resource != null && resource.isAccessible()) {
			try {
				resource.refreshLocal(IResource.DEPTH_ONE, null);
			} catch (CoreException e) {
				// ignore exception
			}
		}
		
		return status;
	}

	/**
	 * Resource validation for a workspace selection. It refuses before or after positions and
	 * targets outside a module folder, and with no explicit operation it picks MOVE before COPY.
	 */
	private static String validatePluginResourceDrop(IStructuredSelection selection, IResource targetFolder,
			int operation1, int targetIndexOffset, String operationName, IPropUndoRedo undoRedo,
			int availableOperations, int[] supportedOps) {

		if (!targetFolder.isAccessible()) {
			return "Cannot drop into closed project"; //$NON-NLS-1$
		}
		if (targetIndexOffset != 0) {
			return "Drop Before or After is not supported for resources"; //$NON-NLS-1$
		}
		IContainer targetContainer = DndHelper.getActualTarget(targetFolder);
		if (targetContainer.getType() == IResource.ROOT) {
			return "Resources cannot be siblings"; //$NON-NLS-1$
		}
		StringBuilder errorMessage = new StringBuilder();
		findModuleFolder(targetContainer, errorMessage);
		if (errorMessage.length() > 0) {
			return errorMessage.toString();
		}
		IResource[] selectedResources = Activator.getSelectedResources(selection);
		
		if (selectedResources.length == 0) {
			return WorkbenchNavigatorMessages.DropAdapter_dropOperationErrorOther;
		} else {
			int op1b = resolveOperation(operation1, availableOperations, supportedOps, "plug-in resources", DND.DROP_MOVE, DND.DROP_COPY); //$NON-NLS-1$
			switch (op1b) {
			case DND.DROP_COPY:
			case DND.DROP_LINK:
				CopyFilesAndFoldersOperation copyOperation = new CopyFilesAndFoldersOperation(operationName, undoRedo);
				return copyOperation.validateDestination(targetContainer, selectedResources);
			case DND.DROP_MOVE:
				String reservedError = checkReservedResources(selectedResources);
				if(reservedError == null) {
					MoveFilesAndFoldersOperation moveOperation = new MoveFilesAndFoldersOperation(operationName, undoRedo);
					return moveOperation.validateDestination(targetContainer, selectedResources);
				} 
				return reservedError;
			default:
				return "Invalid drag-drop operation for "+operationName; //$NON-NLS-1$
			}
		}
	}

	/**
	 * Assumes validation already ran, so closed targets and positions are not checked again.
	 */
	private static IStatus handlePluginResourceDrop(IStructuredSelection selection, IResource targetFolder,
			int operation, String operationName, IPropUndoRedo undoRedo) {
		IContainer targetContainer = DndHelper.getActualTarget(targetFolder);
		if (targetContainer.getType() == IResource.ROOT) {
			return Activator.createErrorStatus("Resources cannot be siblings"); //$NON-NLS-1$
		}

		IResource[] selectedResources = Activator.getSelectedResources(selection);
		
		if (selectedResources.length == 0) {
			return Activator.createErrorStatus(
					WorkbenchNavigatorMessages.DropAdapter_dropOperationErrorOther);
		}
		switch (operation) {
		case DND.DROP_COPY:
		case DND.DROP_LINK:
			CopyFilesAndFoldersOperation copyOperation = new CopyFilesAndFoldersOperation(operationName, undoRedo);
			copyOperation.copyResources(selectedResources, targetContainer);
			break;
		case DND.DROP_MOVE:
			String reservedError = checkReservedResources(selectedResources);
			if(reservedError != null) {
				return Activator.createErrorStatus(reservedError);
			}
			MoveFilesAndFoldersOperation moveOperation = new MoveFilesAndFoldersOperation(operationName, undoRedo);
			// The move operation is run through copyResources.
			moveOperation.copyResources(selectedResources, targetContainer);
			break;
		default:
			return Activator.createErrorStatus("Invalid drag-drop operation for "+operationName); //$NON-NLS-1$
		}

		// refresh the target, so when move/copy operation is cancelled
		// (usually by conflicting names), the tree is always refreshed
		if (targetContainer.isAccessible()) {
			try {
				targetContainer.refreshLocal(IResource.DEPTH_ONE, null);
			} catch (CoreException e) {
				// ignore exception
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Copies or links the dropped resources into the target.
	 */
	private static IStatus copyResourcesOnDrop(TransferData transferType,
			int operation, IResource[] resources, IResource targetFolder, String operationName, IPropUndoRedo undoRedo) {

		// This status gathers problems; a dialog cancel returns it unchanged, without an error
		// added.
		MultiStatus status = new MultiStatus(
				PlatformUI.PLUGIN_ID,
				1,
				WorkbenchNavigatorMessages.DropAdapter_problemsMoving, null);

		StringBuilder errorMessage = new StringBuilder();
		validateDropTarget(targetFolder, transferType, operation, undoRedo, errorMessage);
		if (errorMessage.length() > 0) {	
			status.merge(Activator.createErrorStatus(errorMessage.toString()));
			return status;
		}
	
		IContainer targetContainer = DndHelper
				.getActualTarget(targetFolder);

		// Links are used only when the target is virtual and every dropped item is either a file
		// or has no local location.
		boolean useLinks = false;
		boolean inVirtualContainer = targetContainer.isVirtual();
		if (inVirtualContainer) {
			useLinks = true;
			for (int idx = 0; idx < resources.length; idx++) {
				IResource resource = resources[idx];
				if (resource.getType() != IResource.FILE
						&& (resource.getLocation() != null)) {
					useLinks = false;
					break;
				}
			}
		}
		CopyFilesAndFoldersOperation operation2 = new CopyFilesAndFoldersOperation(operationName, undoRedo);
		if (!useLinks) {
			boolean gotoAllLinkedMode = true;
			for (IResource resource : resources) {
				if (!resource.isVirtual() && !resource.isLinked()) {
					gotoAllLinkedMode = false;
					break;
				}
			}

			if (!gotoAllLinkedMode) {
				String mode;
				if (targetContainer.isVirtual()) {
					mode = IDEWorkbenchPlugin.getDefault().getPreferenceStore()
							.getString(
									"IMPORT_FILES_AND_FOLDERS_VIRTUAL_FOLDER_MODE"); //$NON-NLS-1$
				} else {
					mode = IDEWorkbenchPlugin.getDefault().getPreferenceStore()
							.getString(
									"IMPORT_FILES_AND_FOLDERS_MODE"); //$NON-NLS-1$
				}
				// The preference decides the import style; only "prompt" opens the dialog, and any
				// other value keeps the default copy.
				if (mode.equals("prompt")) { //$NON-NLS-1$
					ImportTypeDialog importTypeDialog = new ImportTypeDialog(
							(Shell) undoRedo.getShell(), operation, resources,
							targetContainer);
					importTypeDialog
							.setResource(targetContainer);
					if (importTypeDialog.open() != Window.OK) {
						return status;
					} else {
						// 2: virtual folders and links
						if (importTypeDialog.getSelection() == ImportTypeDialog.IMPORT_VIRTUAL_FOLDERS_AND_LINKS) {
							operation2.setVirtualFolders(true);
						}
						// 4: links
						if (importTypeDialog.getSelection() == ImportTypeDialog.IMPORT_LINK) {
							operation2.setCreateLinks(true);
						}
						if (importTypeDialog.getVariable() != null) {
							operation2.setRelativeVariable(importTypeDialog.getVariable());
						}
					}
				}
			}
		} else {
			operation2.setCreateLinks(true);
		}

		operation2.copyResources(resources, targetContainer);
		return status;
	}

	/**
	 * Moves resources by way of the move refactoring so that references are updated. Reserved
	 * resources and an invalid target are checked first. Links are used only for a virtual target
	 * when no dropped item is virtual or linked.
	 */
	private static IStatus moveResourcesOnDrop(TransferData transferType,
			int operation, IResource[] resources, IResource targetFolder, String operationName, IPropUndoRedo undoRedo) {

		MultiStatus status = new MultiStatus(
				PlatformUI.PLUGIN_ID,
				1,
				WorkbenchNavigatorMessages.DropAdapter_problemsMoving, null);

		String error = checkReservedResources(resources);
		if(error == null) {
			StringBuilder errorMessage = new StringBuilder();
			validateDropTarget(targetFolder, transferType, operation, undoRedo, errorMessage);
			if (errorMessage.length() > 0) {
				error = errorMessage.toString();
			}
		}
		if(error != null) {
			Activator.mergeStatus(status, Activator.createErrorStatus(error));
			return status;
		}
	
		IContainer targetContainer = DndHelper.getActualTarget(targetFolder);

		boolean useLinks = false;
		boolean inVirtualContainer = targetContainer.isVirtual();
		if (inVirtualContainer) {
			useLinks = true;
			for (int idx = 0; idx < resources.length; idx++) {
				IResource resource = resources[idx];
				if (resource.isVirtual() || resource.isLinked()) {
					useLinks = false;
					break;
				}
			}
		}
		if(!useLinks) {
			// Check if any resources should not be moved (e.g. read-only)
			ReadOnlyStateChecker checker = new ReadOnlyStateChecker(
					(Shell) undoRedo.getShell(),
					WorkbenchNavigatorMessages.MoveResourceAction_title,
					WorkbenchNavigatorMessages.MoveResourceAction_checkMoveMessage);
			// Read-only resources the user refuses are removed from the array before the
			// refactoring is built.
			resources = checker.checkReadOnlyResources(resources);
			// Ask to process any referential integrity changes etc.
			MoveResourcesDescriptor desc;
			try {
				// Create description of move including original location
				desc = (MoveResourcesDescriptor) RefactoringCore
					.getRefactoringContribution("org.eclipse.ltk.core.refactoring.move.resources") //$NON-NLS-1$
					.createDescriptor();
				desc.setResourcesToMove(resources);
				// Rule: supportedOps is a one-element out array shared by all the validate
				// helpers; a value of 0 means no operation was picked, and applyFeedback only
				// overrides the event when it is above 0.
				desc.setDestination(targetContainer);
				// Find and process all references to the resources being moved
				refactoringStatus = new RefactoringStatus();
				failureStatus = null;
				Refactoring refactoring = desc.createRefactoring(refactoringStatus);
				
				try {
					// Checking refactoring could be long-running operation
					PlatformUI.getWorkbench().getProgressService().run(false, false, 
							monitor -> {
								try {
									refactoringStatus = refactoring.checkAllConditions(monitor);
								} catch (CoreException e) {
									failureStatus = WorkbenchNavigatorPlugin.createErrorStatus(0, e.getLocalizedMessage(), e);
								} 
							});
					if(failureStatus != null) {
						return failureStatus;
					}
				} catch (InterruptedException e) {
					return Status.CANCEL_STATUS;
				} catch (InvocationTargetException e) {
					return WorkbenchNavigatorPlugin.createErrorStatus(0, e.getLocalizedMessage(), e);
				}

				// Warnings do not stop the move by themselves; the user must confirm them.
				if (refactoringStatus.hasEntries()) {
					// ask for user confirmation when possible issues
					Dialog dialog = RefactoringUI.createLightWeightStatusDialog(
							refactoringStatus,
							(Shell) undoRedo.getShell(),
							WorkbenchNavigatorMessages.MoveResourceAction_title);
					if (dialog.open() != IDialogConstants.OK_ID) {
						return Status.CANCEL_STATUS;
					}
				}
				final PerformRefactoringOperation op = 
					new PerformRefactoringOperation(refactoring, CheckConditionsOperation.ALL_CONDITIONS);
				failureStatus = null;
				
				try {
					// Perform the move including referential integrity changes
					PlatformUI.getWorkbench().getProgressService().run(
							false,
							false,
							pm -> {
								try {
									// The refactoring runs as one workspace operation locked on
									// the root, with AVOID_UPDATE, so resource change events are
									// batched until it completes.
									ResourcesPlugin.getWorkspace().run(
											monitor -> op.run(monitor),
											ResourcesPlugin.getWorkspace()
													.getRoot(),
											IWorkspace.AVOID_UPDATE, pm);
								} catch (CoreException e) {
									failureStatus = WorkbenchNavigatorPlugin.createErrorStatus(0, e.getLocalizedMessage(), e);
								}
							});
					if(failureStatus == null) {
						return status;
					}
					return failureStatus;
				} catch (InterruptedException e) {
					return Status.CANCEL_STATUS;
				} catch (InvocationTargetException e) {
					return WorkbenchNavigatorPlugin.createErrorStatus(0, e.getLocalizedMessage(), e);
				}
			} catch (CoreException e1) {
				return WorkbenchNavigatorPlugin.createErrorStatus(0, e1.getLocalizedMessage(), e1);
			} catch (OperationCanceledException e1) {
				return status; // user cancelled
			}
		} else {		
			// Only linking
			CopyFilesAndFoldersOperation operation2 = new CopyFilesAndFoldersOperation(operationName, undoRedo);
			operation2.setCreateLinks(true);
			operation2.copyResources(resources, targetContainer);
			return status;
		}
	}

	/**
	 * Imports the dropped files into the target, creating image definitions
	 * for files added to an assets folder.
	 */
	private static IStatus importFilesOnDrop(TransferData transferType,
			int operation, final String[] fileNames, IResource targetFolder, final String operationName, final IPropUndoRedo undoRedo) {
		MultiStatus status = new MultiStatus(PlatformUI.PLUGIN_ID,
				IStatus.OK,
				WorkbenchNavigatorMessages.DropAdapter_problemImporting, null);

		StringBuilder errorMessage = new StringBuilder();
		// Validate the target and find its module folder
		final ModuleFolder modFolder = validateDropTarget(targetFolder, transferType, operation, undoRedo, errorMessage);
		if (errorMessage.length() > 0) {	
			Activator.mergeStatus(status, Activator.createErrorStatus(errorMessage.toString()));
		}
		
		if(status.isOK()) {
			
			final IContainer targetContainer = DndHelper
					.getActualTarget(targetFolder);
			final ArrayList<String> paths = new ArrayList<>();
			Display.getDefault().asyncExec( () -> { 
				ModuleModel moduleModel = null;
				IModuleProjectResourceListener moduleResourceListener = null;
				if(modFolder != null && modFolder.isAssets) {
					moduleModel = modFolder.getModuleModel();
					// The listener records the reference names of files added to an assets folder
					// during the copy, so image definitions can be created for them afterwards.
					moduleModel.addResourceListener(moduleResourceListener = (event_type, folder2, resource) -> {
						// 1: resource added
						if(event_type == 1 && folder2 != null) {
							if(folder2.isAssets && resource instanceof IFile) {
								// Check if we can get path to file and create an image definition for it if a valid name
								ResourceDesignerProp prop = DesignerProp.getInstance(resource);
								if(prop != null) {
									paths.add(prop.getPropCnr().getReferencePropName());
								}
							}
						}
					});
				}
				try {
					Shell shell = (Shell) undoRedo.getShell();
					// The shell is activated so that any dialogs the copy shows appear in front.
					shell.forceActive(); 
					CopyFilesAndFoldersOperation op = new CopyFilesAndFoldersOperation(operationName, undoRedo);
					op.copyOrLinkFiles(fileNames, targetContainer, operation);
					if(modFolder != null && !paths.isEmpty()) {
						String errorMsg = modFolder.getContainer().getDesigner().createImageDefinitions(paths, undoRedo);
						if(errorMsg!= null) {
							MessageDialog.openError(shell, "Failed creating Image Definitions", "Failure to create image definitions.\n\nCause: "+errorMsg); //$NON-NLS-1$
						}
					}
				} finally {
					// The listener is always removed, even if the copy throws, so it does not
					// record later, unrelated additions.
					if(moduleModel != null)
						moduleModel.removeResourceListener(moduleResourceListener);
				}
			});
		}
		return status;
}

	/**
	 * @param targetFolder the resource to find the module folder for
	 * @param errorMessage receives the error message, if any
	 */
	private static ModuleFolder findModuleFolder(IResource targetFolder, StringBuilder errorMessage) {
		if(targetFolder == null) {
			return null;
		}
		ModuleModel moduleModel = ProjectManager.getInstance().getModuleModel(targetFolder);
		if(moduleModel == null) {
			errorMessage.append("Target is not a Module project"); //$NON-NLS-1$
			return null;
		}
		ModuleFolder[] folders = moduleModel.getModuleFolders();
		IFolder moduleRoot = moduleModel.getBaseModuleFolder();
		IResource resource = targetFolder;
		while(resource != null) { 
			// The root folder and module folders are both matched with equals.
			if(resource.equals(moduleRoot)) {
				// Target is the module root
				return null;
			}
			for (ModuleFolder folder : folders) {
				if(folder.getDirectory().equals(resource)) {
					// Found matching folder
					return folder;
				}
			}
			resource = resource.getParent();
		}
		errorMessage.append("Target is not inside the Module root"); //$NON-NLS-1$
		return null;
	}

	/**
	 * @param shell the parent shell
	 * @param title the dialog title, or null for the default
	 * @param status the status to show
	 */
	private static void showDropError(Shell shell, String title, IStatus status) {
		if (title == null) {
			title = WorkbenchNavigatorMessages.DropAdapter_title;
		}
		Activator.openError(shell, title, status);
	}


	/**
	 * Only fills in an operation when none was chosen by a listener (DROP_NONE or DROP_DEFAULT);
	 * the first of the defaults, in the order given, that the drag source allows wins and is also
	 * written to supportedOps[0] so the caller can push it back into the event. For example, with
	 * defaults MOVE, LINK, COPY and a source that allows COPY|LINK, LINK is picked. If no default
	 * is allowed, the operation is returned unchanged and supportedOps is left as it was.
	 */
	private static int resolveOperation(int operation1, int availableOperations, int[] supportedOps, String msg, int... defaults) {
		if(operation1 == DND.DROP_NONE || operation1 == DND.DROP_DEFAULT) {
			// No operations listener did set the type of drop, check supported and pick one
			for (int op : defaults) {
				if((availableOperations & op) != 0) {
					// This operation is supported by the drag source
					operation1 = op;
					supportedOps[0] = op;
					break;
				}
			}
		}
		return operation1;
	}


	/**
	 * Convert a DND operation to the paste type to request for paste.
	 * @param currentOperation
	 * @return 0 for copy, 1 for move, otherwise -1
	 */
	public static int convertDNDOperation(int currentOperation) {
		switch (currentOperation) {
		case DND.DROP_COPY:
			return 0;
		case DND.DROP_MOVE:
			return 1;
		default:
		}
		return -1;
	}
	
	/**
	 * @param operation the DND operation
	 */
	public static String getDNDOperation(int operation) {
		switch (operation) {
		case DND.DROP_COPY:
			return "Drag-drop Copy"; //$NON-NLS-1$
		case DND.DROP_MOVE:
			return "Drag-drop Move"; //$NON-NLS-1$
		case DND.DROP_LINK:
			return "Drag-drop Link"; //$NON-NLS-1$
		case DND.DROP_NONE:
		case DND.DROP_DEFAULT:
			return "Drag-drop Default operation"; //$NON-NLS-1$
		default:
			break;
		}
		return "Unknown or combined operation bit for DnD: "+operation; //$NON-NLS-1$
	}

}
