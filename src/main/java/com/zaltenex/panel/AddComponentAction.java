/*
 * Offers a palette action that adds one kind of UI component to the panel editor's current
 * Structure selection. The constructor builds the action's own instance of the component and
 * starts the action disabled. The editor then calls refreshEnabled or refreshEnabledFor to decide
 * whether it is available. refreshEnabledFor calls paste with its first flag false, and run calls
 * it with the flag true on a renamed clone of the editor's registered sample. Both try the second
 * argument 0, then 1, then -1, and run shows an error dialog when no attempt reports OK.
 */
package com.zaltenex.panel;

import com.zaltenex.ApplicationUI;
import com.zaltenex.jface.PartAction;
import com.zaltenex.panel.prop.IEUICompBase;
import com.zaltenex.panel.prop.IEUIComponentCreationType;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PasteFeedback;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.ui.UIComp;

import java.lang.reflect.Constructor;

import org.eclipse.jface.dialogs.MessageDialog;

//
//=== Class AddComponentAction
//
class AddComponentAction extends PartAction
{
	private final PanelEditor editor;
	private final IEUICompBase component;
	
	
	AddComponentAction(PanelEditor _editor, IEUICompBase _component, boolean _mobile)
	{
		super(_editor, _component.getCNDescriptionType(),  ApplicationUI.getInstance().getNewImageDescriptor(_component.getCNImage(_mobile)));
		editor = _editor;
		
		IEUICompBase component2;
		try
		{
			// The component is rebuilt through its public Atom constructor, named after its
			// description type, so the action does not hold the caller's instance. Any failure,
			// such as a missing constructor, is logged and the given instance is used instead.
			Constructor<? extends IEUICompBase> con = _component.getClass().getConstructor(Atom.class);
			component2 = con.newInstance(Atom.get(_component.getCNDescriptionType()));
		}
		catch(Throwable t)
		{
			ILog.SEVERE(getClass(), "Failed initializing AddUIComponentAction", t);
			component2 = _component;
		}
		
		component = component2;
		// Stays disabled until the editor refreshes it for a mode or a target.
		setEnabled(false);
	}


	public String getActionId()
	{
		// The class name alone would collide for components that differ only by creation type, so
		// that type's name is appended after '-'.
		String s = component.getClass().getName();
		
		IEUICompBase comp = component;
		if(comp instanceof IEUIComponentCreationType)
			s += "-" + ((IEUIComponentCreationType)comp).getCreationTypeName();
		
		return s;
	}

	
	public IEUICompBase getComponent()
	{
		return component;
	}
	
	
	/**
	 * Device type rule: mobile mode needs type <= 0 and desktop mode needs type >= 0, so type 0 is
	 * allowed in both.
	 */
	void refreshEnabled(boolean _mobile)
	{
		int type = ((UIComp)component).getDeviceType();
		setEnabled(_mobile ? type <= 0 : type >= 0);
	}
	
	
	void refreshEnabledFor(DesignerProp _target, boolean _mobile)
	{
		int type = ((UIComp)component).getDeviceType();
		
		boolean on;
		
		// Enabled only with a target and a device type allowed in the current mode. Even then, at
		// least one of the paste calls below must report OK.
		if(_target != null && (_mobile ? type <= 0 : type >= 0))
		{
			on = true;
	
			if(on && _target != null)
			{
				// Default paste handling is switched off for the three probing calls and switched
				// back on afterwards. The calls stop at the first OK feedback.
				DesignerProp.setTransferDefaultPasteAllowed(false);
				IPropUndoRedo undoRedo = editor.getUndoRedo();
				GProp[] props = new GProp[]{(GProp)component};
	
				PasteFeedback pf;
				
				pf = _target.paste(false, 0, props, 0, "Add", undoRedo);
				on = pf.isOK();
				
				if(!on)
				{
					pf = _target.paste(false, 1, props, 0, "Add", undoRedo);
					on = pf.isOK();
				}
				
				if(!on)
				{
					pf = _target.paste(false, -1, props, 0, "Add", undoRedo);
					on = pf.isOK();
				}
				
				DesignerProp.setTransferDefaultPasteAllowed(true);
			}
		}
		else
			on = false;
		
		setEnabled(on);
	}
	
	
	@Override
	public void run()
	{
		DesignerProp target = editor.getSelectionEnabler().target;
		String errorMsg = "Invalid target selection in Structure: must be a container or component";
		
		if(target != null)
		{
			PasteFeedback pf;
			String typeName = component.getCNDescriptionType();
			UIComp comp2 = (UIComp)editor.registerSampleComponent(component);
			// The clone keeps the registered sample itself out of the structure. Renaming it to
			// the description type gives the added prop that name.
			comp2 = comp2.clone(); // Take a temporary copy of the sample component
			comp2.renameProp2(Atom.get(typeName));
			
			DesignerProp.setTransferDefaultPasteAllowed(false);
	
			if(comp2 instanceof IAddUICompProvider)
				((IAddUICompProvider)comp2).setWizardPrompting(editor);
			
			String title = "Add " + typeName;
			GProp[] props = new GProp[]{(GProp)comp2};
				
			// Same 0, 1, -1 fallback as refreshEnabledFor, recorded under the undo title "Add
			// <type>".
			pf = target.paste(true, 0, props, 0, title, editor.getUndoRedo());
			if(pf.isOK())
			{
				errorMsg = null;
			}
			else
			{
				pf = target.paste(true, 1, props, 0, title, editor.getUndoRedo());
				if(pf.isOK())
				{
					errorMsg = null;
				}
				else
				{
					pf = target.paste(true, -1, props, 0, title, editor.getUndoRedo());
					if(pf.isOK())
					{
						errorMsg = null;
					}
					else
					{
						errorMsg = "Unsuported operation";
					}
				}
			}
			
			// The final message is taken from the status of the last paste feedback, so success
			// clears it and failure reports that status text.
			errorMsg = pf.isOK() ? null : pf.getStatus().getMessage();
			
			DesignerProp.setTransferDefaultPasteAllowed(true);
		}
		
		// With no target, errorMsg still holds the invalid-selection text, so the dialog reports
		// that.
		if(errorMsg != null)
			MessageDialog.openError(editor.getShell(), "Add component", "Failed adding component.\n\nCause: " + errorMsg + ".");
	}
}
