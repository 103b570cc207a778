/*
 * This rename participant reads the element being renamed in initialize and turns it into a change
 * in createChange. A compilation-unit rename becomes a MoveUnitChange from the old path to a
 * sibling path with the new name. Type and method renames become a FileRenameChange that carries
 * the file holding the element plus the old and new names. Which fields get filled depends on
 * kind, so createChange depends on initialize having returned true first.
 */
package com.zaltenex.java.refactor;

import com.zaltenex.java.JavaHelper;
import com.galvedor.ILog;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;

public class Rename extends RenameParticipant {

    /**
     * Picks which change createChange builds; initialize sets it for each element it accepts.
     */
    private enum RenameKind {
        CU,
        TYPE,
        METHOD;
    }

    /**
     * Old and new paths of the compilation unit, filled only for CU renames.
     */
    private IPath sourcePath;
    private IPath destinationPath;
    private String displayName;
    private RenameKind kind;

    /**
     * For TYPE these are fully qualified class names; for METHOD they are the method name and its
     * simple signature joined by a comma.
     */
    private String oldName;
    private String newName;
    /**
     * Filled only for METHOD renames; a TYPE rename passes whatever this field holds, unset on a
     * fresh participant.
     */
    private String declaringClass;
    private IFile file;

    /**
     * Virtually rename a java file.
     */
    public Rename() {}

    @Override
    protected boolean initialize(Object element) {

        // rename a java-file
        if (element instanceof ICompilationUnit) {
            ICompilationUnit source = (ICompilationUnit) element;

            sourcePath = source.getPath();
            // Only the last path segment is replaced, so the unit stays in its folder: renaming
            // /p/src/a/Foo.java with new name Bar.java gives /p/src/a/Bar.java.
            destinationPath = sourcePath.removeLastSegments(1).append(super.getArguments().getNewName());
            displayName = "Rename compilation unit " + sourcePath.lastSegment();
            kind = RenameKind.CU;

            return true;
        }

        // rename a java class
        else if (element instanceof IType) {
            IType type = (IType) element;
            try {
                // The rename is declined when the type's underlying resource is not a file or
                // cannot be read.
                IResource resource = type.getUnderlyingResource();
                if (!(resource instanceof IFile))
                    return false; // not found, ignore.

                file = (IFile) resource;
            } catch (JavaModelException e) {
                return false;
            }

            oldName = type.getFullyQualifiedName('.');
            newName = getArguments().getNewName();

            // find the pure java classname, since this is the one that is saved.
            int index = oldName.lastIndexOf('.');
            // The argument holds only the simple name, so the prefix up to the last dot is kept:
            // renaming a.b.Foo to Bar gives a.b.Bar, while a name without a dot gives index -1 and
            // keeps the bare new name.
            if (index > 0)
                newName = oldName.substring(0, index + 1) + newName;

            displayName = "Rename class " + oldName;
            kind = RenameKind.TYPE;

            return true;
        }

        // rename a java method
        else if (element instanceof IMethod) {
            IMethod method = (IMethod) element;
            try {
                IResource resource = method.getUnderlyingResource();
                if (!(resource instanceof IFile))
                    return false; // not found, ignore.

                file = (IFile) resource;
            } catch (JavaModelException e) {
                return false;
            }

            // The declaring type's qualified name tells which class holds the method.
            declaringClass = method.getDeclaringType().getFullyQualifiedName('.');

            String simpleSignature = JavaHelper.getSimpleSignature(method);
            // When no signature can be built, a warning is logged and the participant declines.
            if (simpleSignature == null) {
                ILog.WARNING(Rename.class, "Failed getting the method '" + method + "' signature, ignoring rename refactor operation for the IIZI Project");
                return false;
            }

            // Both names share the same signature, so only the name part differs: renaming foo
            // with signature S gives oldName "foo,S" and newName "bar,S".
            oldName = method.getElementName() + "," + simpleSignature;
            newName = getArguments().getNewName() + "," + simpleSignature;
            displayName = "Rename method " + oldName + " in class " + declaringClass;
            kind = RenameKind.METHOD;

            return true;
        }

        // not interested in other renames
        return false;
    }

    @Override
    public String getName() {
        return displayName;
    }

    @Override
    public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext cc) throws OperationCanceledException {
        return null; // accept
    }

    @Override
    public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
        // kind is null unless initialize accepted an element, and a switch on a null enum throws a
        // NullPointerException.
        switch (kind) {
            case CU:
                return new MoveUnitChange(displayName, sourcePath, destinationPath);

            case METHOD:
            case TYPE:
                return new FileRenameChange(displayName, file, declaringClass, oldName, newName);
        }

        // Not reached for the three kinds, but the compiler does not treat the switch statement as
        // exhaustive.
        return null;
    }
}
