/*
 * Adds designer support to PushProps so the editor can show the push settings container: each
 * constructor gives the instance its own EditorPushDesignerProp, which the property page uses to
 * list property errors. clone narrows the return type to this class.
 */
package com.zaltenex.push.prop;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PushProps;

/**
 * Server Push notification settings container.
 */
public class EditorPushProps extends PushProps implements IPropDesigner {
	
	private DesignerProp designer;
	private ModuleModel moduleModel;
	
	/**Constructor. */
	public EditorPushProps() {
		designer = new EditorPushDesignerProp(this);
	}

	/**Constructor.
	 * @param atom
	 */
	public EditorPushProps(Atom atom) {
		super(atom);
		designer = new EditorPushDesignerProp(this);
	}

	@Override
	public EditorPushProps clone() {
		return (EditorPushProps) super.clone();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public DesignerProp getDesigner() {
		return designer;
	}
	
	public ModuleModel getModuleModel() {
		return moduleModel;
	}
	
	
}
