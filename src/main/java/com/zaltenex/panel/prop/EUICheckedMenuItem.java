/*
 * Editor-side checked menu item: it extends UICheckedMenuItem and adds a menu designer, an image
 * preview prop, a creator, link hooks, sample text and verification. It may only sit in EUIMenu or
 * EUIContextMenu. verify checks that checked and unchecked values share a declared type when a
 * VSField is bound. It also warns about swipe and color props when the enclosing container is not
 * a context menu. onEventSelf re-applies the VSField value when checkNoMatch changes.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.vs.IVSFieldLinkEnabler;
import com.zaltenex.panel.prop.creator.TextPromptCreator;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.zaltenex.panel.wizards.IUICompCreator;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.Value;
import com.galvedor.api.AnnotationType;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ValueProp;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UICheckedMenuItem;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.vs.VSField;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUICheckedMenuItem extends UICheckedMenuItem
	implements IVSFieldLinkEnabler, IEUIComp, IInitializeSampleData, IAddUICompProvider<EUICheckedMenuItem> {

	/**
	 * Bound to this instance; clone replaces it so a copy gets its own.
	 */
	private UIMenuCompDesignerProp designer = new UIMenuCompDesignerProp (this);
	
	private ImagePreview imagePreview;

	private static final Class<?>[] possibleChildren = new Class[] {
	};
	
	/**
	 * Only these two container types may hold this item.
	 */
	private static final Class<?>[] possibleContainerParents = new Class[] {
		EUIMenu.class,
		EUIContextMenu.class,
	};

	private static final Class<?>[] extendsClasses = new Class<?>[] {
		EUICheckedMenuItem.class
	};
	
	/**
	 * Matches the four $On... entries in EUICheckedMenuItem0's lists.
	 */
	private static final AnnotationType methodReferenceTypes[] = new AnnotationType[] {
		AnnotationType.OnUICreate,
		AnnotationType.OnUIDestroy,
		AnnotationType.OnUISelection,
		AnnotationType.OnUITextChange,
	};	
	
	public EUICheckedMenuItem () {
	}

	public EUICheckedMenuItem (Atom propName) {
		super (propName);
	}
	
	protected Styles createStyles () {
		return new EditorStyles (Atom.STYLES);
	}
	
	@Override
	protected void addPredefinedProps ()
	throws PropException {
		super.addPredefinedProps();
		
		//
		// Inspector options
		//
		imagePreview = (ImagePreview) maybeAddProp ((IGProp) new ImagePreview (Atom.UI_PREVIEW));
	}

	@Override
	public void getPredefinedProps () {
		super.getPredefinedProps();
		
		imagePreview = getProp (Atom.UI_PREVIEW, ImagePreview.class);
	}

	@Override
	public ImagePreview getImagePreview() {
		return imagePreview;
	}

	@Override
	public UIMenuCompDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public Image getCNImage (boolean mobile) {
		// Returns the same image whether or not mobile is requested.
		return ApplicationUI.getInstance().imageUICheckedMenuItem;
	}

	@Override
	public String getCNDescriptionType () {
		return "Checked menu item";
	}

	@Override
	public IUICompCreator<EUICheckedMenuItem> getCreator () {
		// A new creator per call, given only an image name, unlike the checkbox creator, which
		// also takes a value type.
		return new TextPromptCreator<> ("ui_menuitem.png");
	}

	@Override
	public EUICheckedMenuItem clone () {
		// The copy's designer field may otherwise still refer to the original's designer.
		EUICheckedMenuItem cnr = (EUICheckedMenuItem) super.clone();
		
		// A menu item should have its own designer
		cnr.designer = new UIMenuCompDesignerProp (cnr);
		
		return cnr;
	}

	@Override
	public void initializeSampleData (int operation) {
		setText ("New checked menu item");
	}

	@Override
	public Class<?>[] getPossibleChildren () {
		return possibleChildren;
	}

	@Override
	public Class<?>[] getPossibleContainerParents () {
		return possibleContainerParents;
	}
	
	/**
	 * Retrieve style name.
	 */
	@Override
	public String getStylesName (EditorStyles editorStyles) {
		return "Menu item styles";
	}
	
	@Override
	public String[] getSupportedStyles (EditorStyles editorStyles) {
		// Shares EUIMenuItem's array, so both menu item kinds offer the same styles.
		return EUIMenuItem.supportedStyles;
	}
	
	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}
	
	@Override
	public String getSelectPropDialogTitle () {
		return "Select Extends Checked menu item";
	}
	
	@Override
	public ViewerFilter getSelectPropViewerFilter () {
		return new SelectPropViewerFilter (extendsClasses);
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes () {
		return methodReferenceTypes;
	}
	
	@Override
	public IStatus isLinkCapable (LinkData linkData) {
		return isUIComponentLinkCapable (linkData);
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations (LinkData linkData) {
		return getUIComponentLinkOperations (linkData);
	}
	
	@Override
	public boolean verify (PropVerification verification) {
		if (!super.verify (verification)) {
			return false;
		}
		
		// Only bound items are checked, and only the declared types are compared; values are not
		// tested for equality or null as in EUICheckBox.
		if (getString (Atom.VSFIELD) != null) {
			ValueProp checkValueProp = (ValueProp) getProp ("checkedValue");
			ValueProp uncheckValueProp = (ValueProp) getProp ("uncheckedValue");
			if (checkValueProp != null && uncheckValueProp != null) {
				Value.Type type = checkValueProp.getValueType();
				Value.Type uncheckValueType = uncheckValueProp.getValueType();
				// A missing type on either side skips the comparison.
				if (type != null && uncheckValueType != null) {
					if (type != uncheckValueType) {
						String msg = "Checked and unchecked values of different type: " + type.name() + " != " + uncheckValueType.name();
						verification.add (new PropVerificationError ("check.valueType", PropVerificationError.Severity.WARNING, "Value type", 
							(GProp) checkValueProp, msg, new String[0]));
						verification.add (new PropVerificationError ("uncheck.valueType", PropVerificationError.Severity.WARNING, "Value type", 
							(GProp) uncheckValueProp, msg, new String[0]));
					}
				}
				
			} else {
				// Reached when at least one prop is missing; a warning is added for each missing
				// one.
				if (checkValueProp == null) {
					verification.add (new PropVerificationError (this, "checkedValue", PropVerificationError.Severity.WARNING, 
						"Checked value", "Missing Checked value", new String[0]));
				}
				
				if (uncheckValueProp == null) {
					verification.add (new PropVerificationError (this, "uncheckedValue", PropVerificationError.Severity.WARNING, 
						"Unchecked value", "Missing Unchecked value", new String[0]));
				}
			}
		}
		
		// Swipe and color properties are only for menu items in context menus
		UIComps comps = getParent (UIComps.class);
		// The wrapper is the parent of the nearest UIComps ancestor; with no UIComps ancestor or
		// no parent, the swipe and color checks are skipped.
		PropCnr wrapper = comps != null ? comps.getParent() : null;
		// Example: an item inside an EUIMenu with a bg prop gets one bg warning offering the
		// DeleteProperty action.
		if (wrapper != null && !(wrapper instanceof EUIContextMenu)) {
			GProp prop = getProp ("lead");
			if (prop != null) {
				verification.add (new PropVerificationError ("lead", PropVerificationError.Severity.WARNING, "Leading swipe", 
					prop, "Option 'Leading swipe' is not allowed for menu items in menus", new String[] {"DeleteProperty"}));
			}
			
			prop = getProp ("default");
			if (prop != null) {
				verification.add (new PropVerificationError ("default", PropVerificationError.Severity.WARNING, "Default choice", 
					prop, "Default choice option should not be specified for menu items in menus", new String[] {"DeleteProperty"}));
			}
			
			prop = getProp ("bg");
			if (prop != null) {
				verification.add (new PropVerificationError ("bg", PropVerificationError.Severity.WARNING, "Background", 
					prop, "Background color should not be specified for menu items in menus", new String[] {"DeleteProperty"}));
			}

			prop = getProp ("fg");
			if (prop != null) {
				verification.add (new PropVerificationError ("fg", PropVerificationError.Severity.WARNING, "Text color", 
					prop, "Text color should not be specified for menu items in menus", new String[] {"DeleteProperty"}));
			}
		}
		
		// Returns true even after adding warnings; only the inherited check can make it fail.
		return true;
	}
	
	@Override
	public void onEventSelf (GEvent event) {
		super.onEventSelf (event);
		
		Atom propAtom = event.getSource().getPropAtom();
		if (propAtom != null) {
			String propName = propAtom.getAtomName();
			// Only checkNoMatch triggers the refresh here, whereas the checkbox also refreshes on
			// checkedValue and uncheckedValue.
			if (propName.equals ("checkNoMatch")) {
				
				VSField vsField = getVSField();
				if (vsField != null) {
					onValueChanged (vsField, vsField.getRawValue(), null, event);
				}
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object[] getTransferProps() {
		// Returns the general list, so lead, default, bg and fg are not among the transfer props.
		return EUICheckedMenuItem0.editorPropNames;
	}

}
