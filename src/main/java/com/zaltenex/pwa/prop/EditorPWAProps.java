package com.zaltenex.pwa.prop;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PWAProps;

/**
 * Property container for the Progressive Web App.
 */
public class EditorPWAProps extends PWAProps implements IPropDesigner {

	private DesignerProp designer;
	private ModuleModel moduleModel;

	/**
	 * Constructor
	 */
	public EditorPWAProps() {
		// Like the atom constructor, this constructor attaches the PWA
		// designer with its image, text and move/delete rules.
		this.designer = new EditorPWADesignerProp(this);
	}

	/**
	 * Constructor
	 * @param atom
	 */
	public EditorPWAProps(final Atom atom) {
		super(atom);
		this.designer = new EditorPWADesignerProp(this);
	}

	@Override
	public EditorPWAProps clone() {
		// The cast narrows the return type for callers such as the saved-copy snapshot in the
		// property page.
		return (EditorPWAProps)super.clone();
	}

	@Override
	public DesignerProp getDesigner() {
		return this.designer;
	}

	/**
	 * @return the moduleModel (can be null)
	 */
	public ModuleModel getModuleModel() {
		// Nothing in this class assigns the model, so callers must handle null.
		return this.moduleModel;
	}

}
