package com.zaltenex.java.refactor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.MoveParticipant;

/**
 * Here we handle refactor events
 */
public class Move extends MoveParticipant {

    private IPath sourcePath;
    private IPath destinationPath;
    private String displayName;

    public Move() {}

    @Override
    protected boolean initialize(Object element) {

        // we only handle moving of java sources.
        // This is a "virtual" move, since its the java project filename that keeps track of the UI in java.
        // As long as the user doesn't change the java filename, it will work.
        // The same goes if the user changes the package name action, since this will move the java file to another directory.
        if (element instanceof ICompilationUnit) {
            ICompilationUnit source = (ICompilationUnit) element;
            String sourceName = source.getElementName();
            // A move into a plain folder (no package fragment) is not a Java source move.
            if (!(getArguments().getDestination() instanceof IPackageFragment destination)) {
                return false;
            }

            sourcePath = source.getPath();
            // The file keeps its own name, so the new path is the target package folder plus that
            // name.
            destinationPath = destination.getPath().append(sourceName);
            displayName = "Move compilation unit " + sourceName;

            return true;
        }

        return false;
    }

    @Override
    public String getName() {
        return displayName;
    }

    @Override
    public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext cc) throws OperationCanceledException {
        // Null means no problems, so the move is never blocked by this participant.
        return null; // accept
    }

    @Override
    public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
        // The change only reports the old and new paths; the actual file move is done by the Java
        // refactoring itself.
        return new MoveUnitChange(displayName, sourcePath, destinationPath);
    }
}
