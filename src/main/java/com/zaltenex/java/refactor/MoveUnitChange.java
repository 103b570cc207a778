/*
 * Performing this refactoring change reports a compilation unit going from one workspace path to
 * another to the JavaManager singleton. It returns a new change with source and destination
 * swapped, which the framework uses to undo the step. Validation keeps no data and yields an info
 * status on every call.
 */
package com.zaltenex.java.refactor;

import com.zaltenex.java.JavaManager;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

class MoveUnitChange extends Change {

    private final String name;
    private final IPath sourcePath;
    private final IPath destinationPath;

    MoveUnitChange(String name, IPath source, IPath destination) {
        this.name = name;
        this.sourcePath = source;
        this.destinationPath = destination;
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
        JavaManager.getInstance().onRefactoringChange(sourcePath, destinationPath);
        // Performing the returned change reports the move from destinationPath back to sourcePath.
        return new MoveUnitChange(name, destinationPath, sourcePath); // undo
    }

    @Override
    public Object getModifiedElement() {
        return null;
    }
}
