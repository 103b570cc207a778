/*
 * Describes an on/off switch component for the designer editor. It extends MUISwitch with editor
 * styles and an image preview, can be linked to a VS field, and reports the styles and extends
 * targets it accepts. verify warns about missing or mismatched on and off value props once a VS
 * field is set. onEventSelf passes the bound field's raw value back through onValueChanged
 * whenever a prop that defines the on/off matching changes. The transfer prop list comes from
 * EMUISwitch0.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.vs.IVSFieldLinkEnabler;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.Value;
import com.galvedor.api.AnnotationType;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ValueProp;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.MUISwitch;
import com.galvedor.prop.vs.VSField;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EMUISwitch extends MUISwitch implements IVSFieldLinkEnabler, IEUIComp {

	/**
	 * The designer is bound to this switch, and clone rebinds it to the copy.
	 */
	private UICompDesignerProp designer = new UICompDesignerProp(this);
	private ImagePreview imagePreview;

	private static final String[] supportedStyles = new String[]{"*extends","*font","*bg","*text","*outline","*margin","*opacity","*transform","*align"};
	/**
	 * The array is empty because a switch accepts no child props.
	 */
	private final static Class<?>[] possibleChildren = new Class<?>[0];
	private final static Class<?>[] extendsPossibleClasses = new Class<?>[]{EMUISwitch.class};
	private final static AnnotationType[] methodReferenceAnnotationTypes = new AnnotationType[]{AnnotationType.OnUICreate,AnnotationType.OnUIDestroy,AnnotationType.OnUIFocus,AnnotationType.OnUISelection};
	
	public EMUISwitch() {
	}

	public EMUISwitch(Atom atom) {
		super(atom);
	}

	protected Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	protected void addPredefinedProps() throws PropException {
		// This class overrides the protected addPredefinedProps hook. The superclass props are
		// added first, then the styles, then the preview.
		super.addPredefinedProps();
		styles = (Styles)maybeAddProp((IGProp)createStyles());
		imagePreview = (ImagePreview) maybeAddProp((IGProp)new ImagePreview(Atom.UI_PREVIEW));
	}
	
	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();
		// The preview is looked up by the same atom that addPredefinedProps uses to add it.
		imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}
	
	public ImagePreview getImagePreview() {
		return imagePreview;
	}
	
	public UICompDesignerProp getDesigner() {
		return designer;
	}
	
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageMUISwitch;
	}
	
	public String getCNDescriptionType() {
		return "Switch";
	}

	public EMUISwitch clone() {
		EMUISwitch mUISwitch = (EMUISwitch)super.clone();
		// The copy gets a designer bound to itself, not to the switch it was cloned from.
		mUISwitch.designer = new UICompDesignerProp(mUISwitch);
		return mUISwitch;
	}

	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	public String getStylesName(EditorStyles editorStyles) {
		return "Switch styles"; 
	}
	
	public Object[] getTransferProps() {
		return EMUISwitch0.transferProps;
	}
	
	public String[] getSupportedStyles(EditorStyles editorStyles) {
		return supportedStyles;
	}
	
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}
	
	public String getSelectPropDialogTitle() {
		return "Select Extends Switch";
	}

	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsPossibleClasses);
	}
	
	public int getFixHeight() {
		// The height is read from the int prop named fixHeight, and what comes back when that prop
		// is unset is up to getInt.
		return getInt("fixHeight");
	}
	
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return methodReferenceAnnotationTypes;
	}

	public IStatus isLinkCapable(LinkData linkData) {
		return isUIComponentLinkCapable(linkData);
	}
	
	public Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
		return getUIComponentLinkOperations(linkData);
	}

	/**
	 * Warns when the on/off values are missing or of different types.
	 */
	public boolean verify(PropVerification verification) {
		
		if (!super.verify(verification))
			return false;
		
		// The checks only run when a VS field name is set; without one, verify returns the
		// superclass result with no warnings added.
		if (getString(Atom.VSFIELD) != null) {
			ValueProp checkedValueProp = (ValueProp)getProp("checkedValue");
			ValueProp uncheckedValueProp = (ValueProp)getProp("uncheckedValue");
			// The types can only be compared when both value props exist.
			if (checkedValueProp != null && uncheckedValueProp != null) {
				Value.Type checkedValueType = checkedValueProp.getValueType();
				Value.Type uncheckedValueType = uncheckedValueProp.getValueType();
				// If either type is null, no warning is added. If the types are both set and
				// differ, the same message is added twice, once on each prop, so both props show
				// the warning.
				if (checkedValueType != null && uncheckedValueType != null && checkedValueType != uncheckedValueType) {
					String errMsg = "On/off values of different type: "+checkedValueType.name()+" != "+uncheckedValueType.name();
					verification.add(new PropVerificationError("on.valueType",PropVerificationError.Severity.WARNING,"Value type",(GProp)checkedValueProp,errMsg,new String[0]));
					verification.add(new PropVerificationError("off.valueType",PropVerificationError.Severity.WARNING,"Value type",(GProp)uncheckedValueProp,errMsg,new String[0]));
				}
			} else
			{
				// With both props missing this adds two warnings; with one missing it adds one.
				if (checkedValueProp == null)
					verification.add(new PropVerificationError(this,"checkedValue",PropVerificationError.Severity.WARNING,"On value","Missing On value",new String[0]));
				if (uncheckedValueProp == null)
					verification.add(new PropVerificationError(this,"uncheckedValue",PropVerificationError.Severity.WARNING,"Off value","Missing Off value",new String[0]));
			}
		}
		
		// Warnings never fail verification, so true is returned once the superclass check passes.
		return true;
	}
	
	@Override
	public void onEventSelf(GEvent event) {
		// The superclass handles the event first, before the switch reacts to it.
		super.onEventSelf(event);

		Atom atom = event.getSource().getPropAtom();
		// Events whose source prop has no atom are ignored.
		if (atom != null) {
			String atomName = atom.getAtomName();
			// These names are the ones that EMUISwitch0's transfer list pairs with switchNoMatch,
			// onValue and offValue.
			if (atomName.equals("checkNoMatch") || atomName.equals("checkedValue") || atomName.equals("uncheckedValue")) {
				VSField vsField = getVSField();
				// With no bound field, nothing is passed on. Otherwise the field's current raw
				// value goes through onValueChanged with null as the third argument.
				if (vsField != null)
					onValueChanged(vsField,vsField.getRawValue(),null,event);
			}
		}
	}

	
}
