/*
 * Designer attached to PWA property containers, supplying the shared setupPWA editor setup and,
 * for EditorPWAProps containers, a fixed image and label while refusing to move or delete them.
 */
package com.zaltenex.pwa.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.graphics.Image;

/**
 * The PWA property designer.
 */
public class EditorPWADesignerProp extends DesignerProp {

	/**
	 * Package-private, so only classes in this package, such as EditorPWAProps, attach this
	 * designer.
	 */
	EditorPWADesignerProp(final PropCnr pc) {
		super(pc);
	}

	@Override
	protected PropertyEditorSetup getPropertyEditorSetup() {
		return Activator.setupPWA;
	}

	@Override
	public Image getCNImage(final int viewFlags) {
		// Containers of other types get no image, and their text falls back to the superclass.
		if (this.propertyContainer instanceof EditorPWAProps)
			return ApplicationUI.getInstance().getImage("pwa.png");
		return null;
	}

	@Override
	public String getCNText(final int viewFlags) {
		if (this.propertyContainer instanceof EditorPWAProps)
			return "IIZI PWA - Progressive Web App";
		return super.getCNText(viewFlags);
	}

	@Override
	public String getCNDescriptionType() {
		return "IIZI PWA - Progressive Web App";
	}

	@Override
	public String canPerform(final int action) {
		// Move and delete return a refusal text for EditorPWAProps and null for other containers;
		// other actions go to the superclass.
		switch (action) {
		case OP_MOVE: // move container
			if (this.propertyContainer instanceof EditorPWAProps)
				return "Cannot move container";
			return null;

		case OP_DELETE: // delete selected
			if (this.propertyContainer instanceof EditorPWAProps)
				return "Cannot delete container";
			return null;

		default:
			return super.canPerform(action);
		}
	}

}
