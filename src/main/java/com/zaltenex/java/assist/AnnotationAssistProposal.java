/*
 * Offers a completion proposal whose label doubles as the inserted text. Applying it rebuilds the
 * whole document string with that label spliced in at the invocation offset, then moves the caret
 * in the invocation context's viewer.
 */
package com.zaltenex.java.assist;

import com.zaltenex.ApplicationUI;

import java.util.List;

import org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

class AnnotationAssistProposal implements ICompletionProposal {
    private ContentAssistInvocationContext invocationContext;

    static void addProposals(List<ICompletionProposal> list, ContentAssistInvocationContext invocationContext, String lineText, int invocationOffset) {
    }

    public String getDisplayString() {
        return "IIZI Assist";
    }

    public String getAdditionalProposalInfo() {
        return "Adds IIZI @VS(...) or @UI(...) Annotations on the class";
    }

    public IContextInformation getContextInformation() {
        return null;
    }

    public void apply(IDocument document) {
        // The caret base is read from the viewer selection before the document is replaced.
        int documentOffset = this.invocationContext.getViewer().getSelectedRange().x;
        String text = document.get();
        int offset = this.invocationContext.getInvocationOffset();
        // For example, offset 10 in "0123456789ab" gives "0123456789" and "ab", with the label
        // placed between them.
        String firstPart = text.substring(0, offset);
        String laterPart = text.substring(offset);
        String nameText = getDisplayString();
        // Replaces the entire document content rather than inserting a range.
        document.set(firstPart + nameText + laterPart);
        // Move the cursor to the end of the inserted text
        this.invocationContext.getViewer().setSelectedRange(documentOffset + nameText.length() + 1, -1);
    }

    // No new selection is made after applying the edit.
    public Point getSelection(IDocument document) {
        return null;
    }

    /**
     * The icon comes from the shared ApplicationUI instance.
     */
    public Image getImage() {
        return ApplicationUI.getInstance().imageIizi;
    }
}
