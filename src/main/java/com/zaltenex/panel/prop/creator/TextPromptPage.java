/*
 * Lets the user enter a text prompt for a new component in a RawTextEditorComposite, then stores
 * it as the component's text. The page passes itself to the editor as a Runnable, and run
 * recomputes page completion from editor.isOK(). performFinish copies the editor's KString into
 * the component.
 */
package com.zaltenex.panel.prop.creator;

import com.zaltenex.panel.wizards.IPagePerformFinish;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.editor.dialog.RawTextEditorComposite;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.text.KString;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

class TextPromptPage extends WizardPage implements IPagePerformFinish, Runnable
{
	private final UIComp comp;
	private final ModuleModel model;
	/**
	 * May be null; then the editor gets no default text table.
	 */
	private final UIPanelBase base;
	private RawTextEditorComposite editor;

	
	TextPromptPage(ModuleModel _model, UIPanelBase _base, UIComp _comp)
	{
		super(TextPromptPage.class.getName());
		model = _model;
		base = _base;
		comp = _comp;
		// The component must implement IPropDesigner, or this cast throws ClassCastException.
		String type = ((IPropDesigner)_comp).getDesigner().getCNDescriptionType();
		String lowerType = type.toLowerCase();
		setTitle("New " + type);
		setDescription("Enter the text prompt for the " + lowerType + ".");
	}
	
	@Override
	public void createControl(Composite parent)
	{
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 5;
		gridLayout.marginHeight = 5;
		
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(gridLayout);
		setControl(panel);
		
		// Starts from KString.DEFAULT; the text table is the panel's default cast to
		// EditorTextTable, or null when there is no panel.
		editor = new RawTextEditorComposite(panel, SWT.BORDER, KString.DEFAULT, true, false, model, base,
				base != null ? (EditorTextTable) base.getDefaultTextTable() : null, this);
		editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		editor.setDialogMode();
		// Runs after setDialogMode, so it works on an editor already in dialog mode.
		editor.updateStates();
	}

	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);		
		if (visible == true)
		{
			editor.setFocus();
		}
	}

	@Override
	public void run()
	{
		// Completion is not reset in createControl, so the page keeps WizardPage's default until
		// this runs.
		setPageComplete(editor.isOK());
	}
	
	@Override
	public boolean performFinish()
	{
		KString keystring = editor.getKString();
		// Always returns true after storing the text.
		comp.setText(keystring);
		return true;
	}
}
