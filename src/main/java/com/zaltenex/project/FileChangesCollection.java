/*
 * Walks Eclipse resource deltas, or plain resource trees, and turns each file or folder event into
 * a call on an overridable hook for added, moved, changed or removed. process creates a fresh
 * MultiStatus and lets the delta visit this object. Every resource then goes through
 * visitResource2, which picks the hook by resource type and delta kind, catches any exception from
 * it, logs it and merges it into the shared status, and tells the ProjectManager what kind of
 * change happened. The folders array decides which moves count as moves. After the walk, a status
 * that is not OK is thrown as one CoreException.
 */
package com.zaltenex.project;

import com.zaltenex.project.refactor.RefactoringOperation;
import com.galvedor.ILog;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * A collection of files in FileChangeListener. Used to process batches of
 * workspace resource deltas.
 *
 */
public class FileChangesCollection implements IFolderFileChangeListener, IResourceDeltaVisitor, IResourceVisitor {

    /**
     * Used as the MultiStatus message and inside error texts, so each failure names the batch it
     * came from.
     */
    public final String description;

    /**
     * Containers whose full paths decide what counts as a move; empty with the short constructor,
     * and replaced whole by setNewFolders.
     */
    private IContainer[] folders;
    protected final ProjectManager projectManager;
    /**
     * Checked before every resource so a cancel request stops the walk; null means no cancel
     * checks are made.
     */
    protected IProgressMonitor monitor;
    /**
     * Collects one ERROR entry per failed hook or failed walk; recreated at the start of each
     * process call.
     */
    private MultiStatus multiStatus;

    /**
     * With no folders, getMovedPath never matches, so every move is reported as a plain add and a
     * plain remove until setNewFolders is called.
     */
    public FileChangesCollection(String description, ProjectManager manager) {
        this(description, new IContainer[0], manager);
    }

    public FileChangesCollection(String description, IContainer[] folders, ProjectManager projectManager) {
        this.description = description;
        this.folders = folders;
        this.projectManager = projectManager;
    }

    public void setProgressMonitor(IProgressMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Final so the onNewFolders hook always runs after the field is updated; the array is stored
     * as given.
     */
    public final void setNewFolders(IContainer[] newFolders) {
        folders = newFolders;
        onNewFolders(newFolders);
    }

    /**
     * Empty hook for subclasses; getFolders already returns the new array when it runs.
     */
    public void onNewFolders(IContainer[] newFolders) {
    }

    public IContainer[] getFolders() {
        return folders;
    }

    /**
     * Matches by equals against the tracked containers themselves, not their contents: a file
     * inside a tracked folder gives false.
     */
    public final boolean isProcessed(IResource resource) {
        for (IContainer folder : folders) {
            if (folder.equals(resource)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Synchronized so two batches cannot share the one multiStatus field. Hook failures do not
     * stop the walk; they pile up and are thrown together at the end. A CoreException escaping
     * accept, such as the cancel status, is logged and merged as an ERROR, so a cancelled walk
     * also ends in a thrown CoreException.
     */
    public final synchronized void process(IResourceDelta delta) throws CoreException {
        multiStatus = new MultiStatus("com.zaltenex",
                1, description, null);
        try {
            delta.accept(this);
        } catch (CoreException e) {
            ILog.SEVERE(getClass(), "process(delta) failed", e);
            // The null check covers a subclass having cleared the status through setMultiStatus
            // during the walk.
            if (multiStatus != null) {
                multiStatus.merge(new Status(IStatus.ERROR,
                        "com.zaltenex",
                        "Visit failed: " + description,
                        e));
            }
        }
        // isOK turns false once any ERROR is merged, so one failed resource is enough to throw.
        if ((multiStatus != null) && (!multiStatus.isOK())) {
            throw new CoreException(multiStatus);
        }
    }

    /**
     * Lets a subclass swap or clear the collector; process replaces it on its next call, and a
     * null status means nothing is thrown at the end.
     */
    public void setMultiStatus(MultiStatus multiStatus) {
        this.multiStatus = multiStatus;
    }

    public MultiStatus getMultiStatus() {
        return multiStatus;
    }

    /**
     * Used for full tree walks: every resource is treated as ADDED with no delta, so getMovedPath
     * returns null and only onFileAdded or onFolderAdded can fire.
     */
    @Override
    public final boolean visit(IResource resource) throws CoreException {
        return visitResource2(resource, IResourceDelta.ADDED, null);
    }

    @Override
    public final boolean visit(IResourceDelta delta) throws CoreException {
        return visitResource2(delta.getResource(), delta.getKind(), delta);
    }

    /**
     * Returns true in every case, so the walk descends into the children of each resource, ignored
     * ones included. Files must pass isFileProcessed first; folders are not filtered. A hook
     * failure is kept, the ProjectManager is still notified, and the failure is logged and merged
     * after the switch.
     */
    private boolean visitResource2(IResource resource, int kind, IResourceDelta delta) throws CoreException {

        // Throwing here aborts accept; process catches it and reports it as an error status.
        if ((monitor != null) && (monitor.isCanceled())) {
            throw new CoreException(Status.CANCEL_STATUS);
        }

        Exception error = null;

        if (resource instanceof IFile) {
            IFile file = (IFile) resource;
            // The default isFileProcessed returns false, so no file hook fires unless a subclass
            // overrides it.
            if (isFileProcessed(file)) {
                switch (kind) {
                    case IResourceDelta.ADDED: {
                        // Non-null only when the old path lies under a tracked folder: moving a/x
                        // to b/x with a tracked gives onFileMoved(b/x, a/x) and FILE_RENAMED,
                        // while a source outside every tracked folder gives a plain add.
                        IPath movedPath = getMovedPath(delta);
                        if (movedPath != null) {
                            try {
                                IWorkspaceRoot root = resource.getWorkspace().getRoot();
                                IFile movedFile = root.getFile(movedPath);
                                onFileMoved(file, movedFile);
                            } catch (Exception e) {
                                error = e;
                            }
                            if (projectManager != null) {
                                projectManager.onWorkspaceChange(RefactoringOperation.FILE_RENAMED);
                            }
                        } else {
                            try {
                                onFileAdded(file);
                            } catch (Exception e) {
                                error = e;
                            }
                            if (projectManager != null) {
                                projectManager.onWorkspaceChange(RefactoringOperation.FILE_ADDED);
                            }
                        }
                        break;
                    }

                    case IResourceDelta.CHANGED: {
                        try {
                            // delta.getFlags() cannot meet a null delta here, because only
                            // visit(IResourceDelta) can pass CHANGED; visit(IResource) always
                            // passes ADDED.
                            onFileChanged(file, delta.getFlags());
                        } catch (Exception e) {
                            error = e;
                        }
                        if (projectManager != null) {
                            projectManager.onWorkspaceChange(RefactoringOperation.FILE_CHANGED);
                        }
                        break;
                    }

                    case IResourceDelta.REMOVED: {
                        // When the destination lies under a tracked folder, the matching ADDED
                        // delta reports the move, so nothing is done here; a move out of every
                        // tracked folder is reported as a removal.
                        IPath movedPath = getMovedPath(delta);
                        if (movedPath == null) { // No action if the file is beeing moved
                            try {
                                onFileRemoved(file);
                            } catch (Exception e) {
                                error = e;
                            }
                            if (projectManager != null) {
                                projectManager.onWorkspaceChange(RefactoringOperation.FILE_REMOVED);
                            }
                        }
                        break;
                    }
                }
            }
        } else if (resource instanceof IFolder) {
            IFolder folder = (IFolder) resource;
            // Folders have no CHANGED case, so folder changes fire nothing; isFileProcessed is not
            // consulted for folders.
            switch (kind) {
                case IResourceDelta.ADDED: {
                    // Same move rule as for files: FOLDER_RENAMED only when the old path lies
                    // under a tracked folder.
                    IPath movedPath = getMovedPath(delta);
                    if (movedPath != null) {
                        try {
                            IWorkspaceRoot root = resource.getWorkspace().getRoot();
                            IFolder movedFolder = root.getFolder(movedPath);
                            onFolderMoved(folder, movedFolder);
                        } catch (Exception e) {
                            error = e;
                        }
                        if (projectManager != null) {
                            projectManager.onWorkspaceChange(RefactoringOperation.FOLDER_RENAMED);
                        }
                    } else {
                        try {
                            onFolderAdded(folder);
                        } catch (Exception e) {
                            error = e;
                        }
                        if (projectManager != null) {
                            projectManager.onWorkspaceChange(RefactoringOperation.FOLDER_ADDED);
                        }
                    }
                    break;
                }

                case IResourceDelta.REMOVED: {
                    IPath movedPath = getMovedPath(delta);
                    if (movedPath == null) { // No action if the folder is beeing moved
                        try {
                            onFolderRemoved(folder);
                        } catch (Exception e) {
                            error = e;
                        }
                        if (projectManager != null) {
                            projectManager.onWorkspaceChange(RefactoringOperation.FOLDER_REMOVED);
                        }
                    }
                    break;
                }
            }
        }
        // At most one hook runs per call, so error holds that hook's exception; it is logged and
        // added to the status without stopping the walk.
        if (error != null) {
            String extraMessage = "Visit resource '" + resource.getFullPath() + "' failed";
            ILog.SEVERE(getClass(), extraMessage, error);
            if (multiStatus != null) {
                multiStatus.merge(new Status(IStatus.ERROR,
                        "com.zaltenex",
                        extraMessage, error));
            }
        }
        return true; // Continue visiting children.
    }

    /**
     * Takes the moved-from path if there is one, else the moved-to path, and returns it only if a
     * tracked folder's full path is a prefix of it; no delta, no move or no matching folder gives
     * null.
     */
    private IPath getMovedPath(IResourceDelta delta) {
        if (delta == null) {
            return null;
        }
        IPath p = delta.getMovedFromPath();
        if (p != null) {
        } else {
            p = delta.getMovedToPath();
            if (p == null) {
                return null;
            }
        }
        for (IContainer folder : folders) {
            if (folder.getFullPath().isPrefixOf(p)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Override to choose which files reach the file hooks; folders never pass through it.
     */
    protected boolean isFileProcessed(IFile file) {
        return false;
    }

    /**
     * Empty defaults, so subclasses override only the events they need.
     */
    @Override
    public void onFileAdded(IFile file) throws CoreException {
    }

    @Override
    public void onFileMoved(IFile newFile, IFile oldFile) throws CoreException {
    }

    @Override
    public void onFileChanged(IFile file, int flags) throws CoreException {
    }

    @Override
    public void onFileRemoved(IFile file) throws CoreException {
    }

    @Override
    public void onFolderAdded(IFolder folder) throws CoreException {
    }

    @Override
    public void onFolderMoved(IFolder newFolder, IFolder oldFolder) throws CoreException {
    }

    @Override
    public void onFolderRemoved(IFolder folder) throws CoreException {
    }
}
