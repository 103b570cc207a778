/*
 * Computes Java editor completion proposals. For a Java invocation context inside a
 * compilation-unit element, it passes the text of the cursor line and the cursor column to
 * AnnotationAssistProposal. Failures while reading the document or the Java model are recorded and
 * printed, and the proposals gathered so far are returned.
 */
package com.zaltenex.java.assist;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposalComputer;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;

public class JavaCodeCompletion implements IJavaCompletionProposalComputer {
    /**
     * Holds the text returned by getErrorMessage; sessionStarted clears it.
     */
    private String lastErrorMessage;

    @Override
    public void sessionStarted() {
        this.lastErrorMessage = null;
    }

    @Override
    public List<ICompletionProposal> computeCompletionProposals(ContentAssistInvocationContext context, IProgressMonitor monitor) {
        List<ICompletionProposal> proposals = new ArrayList<>();
        // Contexts that are not Java contexts get an empty list.
        if (context instanceof JavaContentAssistInvocationContext javaContext) {
            int offset = javaContext.getInvocationOffset();
            IDocument doc = javaContext.getViewer().getDocument();
            try {
                ICompilationUnit unit = javaContext.getCompilationUnit();
                if (unit != null) {
                    // A null element means the offset lies outside any Java element, so no
                    // proposals are added.
                    IJavaElement elem = unit.getElementAt(offset);
                    if (elem != null) {
                        // For example, with the line starting at offset 120 and the cursor at 125,
                        // the line text (including its delimiter) and column 5 are passed on.
                        int line = doc.getLineOfOffset(offset);
                        int startOffs = doc.getLineOffset(line);
                        AnnotationAssistProposal.addProposals(proposals, javaContext, doc.get(startOffs, doc.getLineLength(line)), offset - startOffs);
                    }
                }
            } catch (BadLocationException | JavaModelException e) {
                // The message is kept for getErrorMessage and also printed, so the editor can
                // report it.
                this.lastErrorMessage = "Failed IIZI content assist: " + e.getMessage();
                System.err.println(this.lastErrorMessage); 
                e.printStackTrace(System.err);
            }
        }
        return proposals;
    }

    @Override
    public List<IContextInformation> computeContextInformation(ContentAssistInvocationContext context, IProgressMonitor monitor) {
        // No context information is offered, only an empty list.
        return new ArrayList<>();
    }

    @Override
    public String getErrorMessage() {
        return this.lastErrorMessage;
    }

    @Override
    public void sessionEnded() {
    }
}
