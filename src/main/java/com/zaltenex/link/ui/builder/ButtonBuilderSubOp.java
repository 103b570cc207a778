/*
 * Wizard step that turns one VSAction into a push button in a UI container. The constructor sets
 * the page title, description and large image. createControl builds a label and a prompt editor,
 * handing itself to the editor as the Runnable, and run then re-checks the prompt whenever the
 * editor reports a change. executeOperation reads the prompt from that editor, so it depends on
 * createControl having run first. It makes an EUIButton under a new atom, sets the prompt as its
 * text, links it back to the action and adds it through the shared build data.
 */
package com.zaltenex.link.ui.builder;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.prop.EUIButton;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.editor.dialog.RawTextEditorComposite;
import com.zaltenex.text.prop.EditorTextTable;
import com.zaltenex.vs.prop.EditorVSAction;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VSActionReference;
import com.galvedor.text.KString;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ButtonBuilderSubOp extends VSActionBuilderSubOp implements Runnable {
    
    /**
     * Assigned only in createControl and null before then, so run and executeOperation rely on the
     * page having been built.
     */
    private RawTextEditorComposite promptEditor;
    
    ButtonBuilderSubOp(IEUIContainer container, EditorVSAction action) {
        super(container, action);
        setTitle("Create button from VSAction '" + reference + "'");
        setDescription("Enter the text prompt for the button.");
        setImageDescriptor(ImageRegistry.getInstance().get("large/ui_button.png"));
    }
    
    @Override
    public String getBuilderComponent() {
        return "Button";
    }
    
    @Override
    public Image getBuilderImage() {
        return appUI.imageUIButton;
    }
    
    @Override
    public void createControl(Composite parent) {
        
        GridLayout layout = new GridLayout();
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(layout);
        setControl(panel);
        
        Label l = new Label(panel, SWT.NONE);
        // Ampersands are doubled because an SWT Label treats a single & as a mnemonic marker. A
        // reference such as a&b therefore shows as a&b rather than ab with an underlined b.
        l.setText("Enter text prompt for the push button for VSAction '" + reference.replace("&", "&&") + "':");
        ModuleModel model = action.getDesigner().getModel();
        UIPanelBase uiPanel = container.getUIPanel();
        promptEditor = new RawTextEditorComposite(
                panel, SWT.BORDER, KString.DEFAULT, true, false,
                model, uiPanel, (EditorTextTable) uiPanel.getDefaultTextTable(), this);
        promptEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        promptEditor.setDialogMode();
        promptEditor.updateStates();
        
        // The page starts incomplete whatever updateStates did. It becomes complete only when run
        // finds promptEditor.isOK() true.
        setPageComplete(false);
    }
    
    @Override
    public void run() {
        // Text prompt editor changed.
        setPageComplete(promptEditor.isOK());
    }
    
    @Override
    public IStatus executeOperation(ComplexOperation executeOp) throws CoreException {
        
        Atom uiAtom = container.getCompsCnr().createUniqueAtom(action.getPropName(), " from VSAction");
        EUIButton button = new EUIButton(uiAtom);
        button.setText(promptEditor.getKString());
        // The button refers to the action it is made from, as an action link onto it does.
        button.addProp2(new VSActionReference(Atom.ACTION, reference));
        
        // A PropException from adding the button is wrapped in a CoreException with an error
        // status, matching the exception type the method declares. On success OK_STATUS is
        // returned.
        try {
            getUIBuildData().addComponent(button, executeOp);
        } catch (PropException e) {
            throw new CoreException(Activator.createErrorStatus("Failed adding component", e));
        }
        return Status.OK_STATUS;
    }
}
