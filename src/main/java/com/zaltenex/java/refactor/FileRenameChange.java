/*
 * Performing this refactoring change passes a class or method rename in one file to the
 * JavaManager singleton. It returns a second change with the old and new names swapped, which the
 * refactoring framework keeps as the undo. The change holds no validation data: isValid reports an
 * info status on every call, and getModifiedElement returns null.
 */
package com.zaltenex.java.refactor;

import com.zaltenex.java.JavaManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

class FileRenameChange extends Change {

    private final String name;
    private final IFile file;
    private final String declaringClass;
    private final String oldName;
    private final String newName;

    FileRenameChange(String name, IFile file, String declaringClass, String oldName, String newName) {
        this.name = name;
        this.file = file;
        this.declaringClass = declaringClass;
        this.oldName = oldName;
        this.newName = newName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void initializeValidationData(IProgressMonitor pm) {}

    @Override
    public RefactoringStatus isValid(IProgressMonitor pm) {
        return RefactoringStatus.createInfoStatus("Success");
    }

    @Override
    public Change perform(IProgressMonitor pm) throws CoreException {
        JavaManager.getInstance().onRefactoringChange(file, declaringClass, oldName, newName);
        // Swapping oldName and newName makes the returned change the inverse, so performing it
        // reports the rename back in the other direction.
        return new FileRenameChange(name, file, declaringClass, newName, oldName); // undo
    }

    @Override
    public Object getModifiedElement() {
        return null;
    }
}
