/*
 * Finds the designer property under the hovered offset in a file that has a parsed source, and
 * shows it in a custom information control. getHoverInfo2 returns the property, JFace hands it to
 * TooltipControl.setInput, and that call builds the content. The hover creator makes a plain
 * control with the affordance text. The presenter creator makes a resizable one that scrolls and
 * offers links to open the property in its editor or refit the shell.
 */
package com.zaltenex.java;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.java.parser.ParsedJavaSource;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.prop.GProp;
import com.galvedor.swt.widget.IZ_Link;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.internal.ui.text.java.hover.AbstractJavaEditorTextHover;
import org.eclipse.jface.text.AbstractInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.EditorsUI;

/**
 * Java editor hover showing the designer property at the hovered position.
 * The result of getHoverInfo2 is passed as input to the information control created by the control creators.
 */
public class JavaEditorTextHover extends AbstractJavaEditorTextHover {
    private DesignerProp hoverProp;

    public JavaEditorTextHover() {
    }

    @Override
    public Object getHoverInfo2(ITextViewer textViewer, IRegion hoverRegion) {
        // Cleared first, so a hover outside a file with a parsed source, or at an offset with no
        // property, yields null and no hover is shown.
        hoverProp = null;

        ITypeRoot element = getEditorInputJavaElement();
        if (element != null) {
            IResource resource = element.getResource();
            if (resource != null && resource.getType() == IResource.FILE) {
                ParsedJavaSource parsedJavaSource = JavaManager.getInstance().getParsedJavaSource(resource);
                if (parsedJavaSource != null) {
                    hoverProp = parsedJavaSource.getDesignerPropFromPositionInString(hoverRegion.getOffset());
                }
            }
        }

        return hoverProp;
    }

    @Override
    public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
        // No text hover is ever produced; only the object from getHoverInfo2 is shown.
        hoverProp = null;

        return null;
    }

    @Override
    public IInformationControlCreator getHoverControlCreator() {
        return new IInformationControlCreator() {
            @Override
            public IInformationControl createInformationControl(Shell parent) {
                return new TooltipControl(parent, EditorsUI.getTooltipAffordanceString());
            }
        };
    }

    @Override
    public IInformationControlCreator getInformationPresenterControlCreator() {
        return new IInformationControlCreator() {
            @Override
            public IInformationControl createInformationControl(Shell parent) {
                return new TooltipControl(parent);
            }
        };
    }

    /**
     * Builds its content from a DesignerProp each time input is set.
     */
    private static class TooltipControl extends AbstractInformationControl implements IInformationControlExtension2 {
        private Composite toolTipComposite;
        private DesignerProp designerProp;
        // set for the resizable presenter control: scrollable content with an editor link
        private boolean openInEditor;

        private TooltipControl(Shell parent) {
            // The boolean makes the control resizable, which selects the scrolling layout with the
            // link row.
            super(parent, true);
            openInEditor = true;
        }

        private TooltipControl(Shell parent, String labelText) {
            // The label text fills the status area of the non-resizable hover variant;
            // openInEditor stays false.
            super(parent, labelText);
        }

        @Override
        public void setInput(Object object) {
            designerProp = (DesignerProp) object;
            // create() rebuilds the content for the new property.
            create();
        }

        @Override
        public Point computeSizeHint() {
            // The shell is packed first, so the hint is the content's own preferred size.
            Shell shell = getShell();
            shell.pack();
            return shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        }

        @Override
        public boolean hasContents() {
            return designerProp != null;
        }

        @Override
        public Point computeSizeConstraints(int widthHint, int heightHint) {
            return super.computeSizeConstraints(widthHint, heightHint);
        }

        @Override
        protected void createContent(Composite parent) {
            // Old children are disposed so that repeated content creation does not stack controls.
            for (Control child : parent.getChildren()) {
                child.dispose();
            }
            if (openInEditor) {
                GridLayout layout = new GridLayout();
                layout.marginHeight = 0;
                layout.marginWidth = 0;
                layout.verticalSpacing = 0;
                parent.setLayout(layout);

                int style = SWT.V_SCROLL | SWT.H_SCROLL;
                ScrolledComposite sc = new ScrolledComposite(parent, style);
                sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

                toolTipComposite = designerProp.createCNToolTip(null, null, sc);
                // The content needs an explicit size, or the ScrolledComposite would show it at
                // zero size.
                Point size = toolTipComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                toolTipComposite.setSize(size);
                sc.setContent(toolTipComposite);

                Label labelHorizontalLine = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
                labelHorizontalLine.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

                GridData gd2 = new GridData(SWT.LEFT, SWT.FILL, true, false);
                gd2.verticalIndent = 1;
                gd2.horizontalIndent = 4;
                IZ_Link labelLink = new IZ_Link(parent, 0);
                labelLink.setLayoutData(gd2);
                labelLink.setForeground(parent.getForeground());
                labelLink.setBackground(parent.getBackground());

                GProp prop = (GProp) designerProp.getPropCnr();
                // Called with false here; its result decides whether the link offers the open
                // action as well as fit to size.
                boolean isInEditor = PropHelper.doOpenAndFocus(false, prop, SWT.DEFAULT);
                labelLink.setText(isInEditor ? "<a href=\"o\">Open in editor</a> or <a href=\"f\">fit to size</a>" : "<a href=\"f\">Fit to size</a>");

                labelLink.addListener(SWT.Selection, event -> {
                    // The "o" link opens the property in its editor with a true first argument;
                    // the other link repacks the shell to fit its content.
                    if ("o".equals(event.text)) {
                        PropHelper.doOpenAndFocus(true, (GProp) designerProp.getPropCnr(), SWT.DEFAULT);
                    } else {
                        getShell().pack();
                    }
                });

                Point linkSize = labelLink.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                // The row height is set from the measured link height plus 3 pixels.
                gd2.heightHint = linkSize.y + 3;
            } else {
                designerProp.createCNToolTip(null, null, parent);
            }

            Shell shell = getShell();
            shell.pack();
        }

        /**
         * Framework colours are ignored here and in setBackgroundColor, so the built content keeps
         * its own colours.
         */
        @Override
        public void setForegroundColor(Color foreground) {
        }

        @Override
        public void setBackgroundColor(Color background) {
        }

        @Override
        public IInformationControlCreator getInformationPresenterControlCreator() {
            // Enriched mode switches to the resizable variant with scrolling and links.
            return parent -> new TooltipControl(parent);
        }
    }
}
