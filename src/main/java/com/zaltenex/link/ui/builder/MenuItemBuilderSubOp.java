/*
 * Wizard step that turns one VSAction into a menu item in a UI container. The constructor sets the
 * page title, description and large image. createControl builds a label and a prompt editor,
 * passing itself as the Runnable, and run re-checks the prompt whenever the editor reports a
 * change. executeOperation reads the prompt from that editor, so createControl must have run
 * first. It then makes an EUIMenuItem under a new atom, gives it the prompt text and an action
 * reference, and adds it through the shared build data.
 */
package com.zaltenex.link.ui.builder;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.prop.EUIMenuItem;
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

public class MenuItemBuilderSubOp extends VSActionBuilderSubOp implements Runnable {
    
    /**
     * Created only by createControl and null until then. Both run and executeOperation dereference
     * it.
     */
    private RawTextEditorComposite promptEditor;
    
    MenuItemBuilderSubOp(IEUIContainer container, EditorVSAction action) {
        super(container, action);
        setTitle("Create menu item from VSAction '" + reference + "'");
        setDescription("Enter the text prompt for the menu item.");
        setImageDescriptor(ImageRegistry.getInstance().get("large/ui_menuitem.png"));
    }
    
    @Override
    public String getBuilderComponent() {
        return "Menu item";
    }
    
    @Override
    public Image getBuilderImage() {
        return appUI.imageUIMenuItem;
    }
    
    @Override
    public void createControl(Composite parent) {

        GridLayout layout = new GridLayout();
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(layout);
        setControl(panel);
        
        Label l = new Label(panel, SWT.NONE);
        // Each & is doubled so the SWT Label shows it literally instead of treating it as a
        // mnemonic marker. For example, Save&Exit stays Save&Exit on screen.
        l.setText("Enter text prompt for the menu item for VSAction '" + reference.replace("&", "&&") + "':");
        ModuleModel model = action.getDesigner().getModel();
        UIPanelBase uiPanel = container.getUIPanel();
        promptEditor = new RawTextEditorComposite(
                panel, SWT.BORDER, KString.DEFAULT, true, false,
                model, uiPanel, (EditorTextTable) uiPanel.getDefaultTextTable(), this);
        promptEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        promptEditor.setDialogMode();
        promptEditor.updateStates();
        
        // The page stays incomplete until run sees promptEditor.isOK() return true. This blocks
        // finishing before a valid prompt is entered.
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
        EUIMenuItem menuItem = new EUIMenuItem(uiAtom);
        menuItem.setText(promptEditor.getKString());
        // The menu item refers to the action it is made from, as an action link onto it does.
        menuItem.addProp2(new VSActionReference(Atom.ACTION, reference));
        
        // A PropException from adding the menu item is rethrown as a CoreException with an error
        // status. Success returns OK_STATUS.
        try {
            getUIBuildData().addComponent(menuItem, executeOp);
        } catch (PropException e) {
            throw new CoreException(Activator.createErrorStatus("Failed adding component", e));
        }
        return Status.OK_STATUS;
    }
}
