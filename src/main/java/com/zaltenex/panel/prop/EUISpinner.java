/*
 * Editor-side spinner component built on UISpinner, adding an editor styles prop and an image
 * preview prop and supplying the designer with its icon, labels, style list, "extends" candidates
 * and event annotation types. addPredefinedProps creates the extra props, while getPredefinedProps
 * only looks up the preview prop that already exists. verify runs the base checks first and then
 * reports VS table, range, step, nullability and index-selection problems into the given
 * PropVerification. onStateChanged re-queues panel verification when a VS table's selection mode
 * changes, because one of those checks depends on it.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.vs.IVSFieldLinkEnabler;
import com.zaltenex.panel.prop.creator.NameVSFieldCreator;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.zaltenex.panel.wizards.IUICompCreator;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.style.prop.EditorStyles0;
import com.galvedor.Value;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.NumberProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.UISpinner;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSColumnReference;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSTable;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUISpinner extends UISpinner
		implements IVSFieldLinkEnabler, IEUIComp, IAddUICompProvider<EUISpinner> {

	/**
	 * Each instance needs its own designer bound to itself, which is why clone replaces this field
	 * on the copy.
	 */
	private UICompDesignerProp designer = new UICompDesignerProp(this);
	private ImagePreview imagePreview;

	/**
	 * Called from addPredefinedProps to create the editor-specific styles prop under Atom.STYLES.
	 */
	protected Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	public EUISpinner() {
		super();
	}

	public EUISpinner(Atom atomSetup) {
		super(atomSetup);
	}

	/**
	 * Base props are added first, then the styles and preview props through maybeAddProp, and the
	 * returned props are kept in the fields that the getters read.
	 */
	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		styles = maybeAddProp(createStyles());
		imagePreview = maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
	}

	/**
	 * Rebinds imagePreview by looking the prop up under Atom.UI_PREVIEW instead of creating it.
	 */
	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();
		this.imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}

	@Override
	public ImagePreview getImagePreview() {
		return imagePreview;
	}

	@Override
	public UICompDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageUISpinner;
	}

	@Override
	public String getCNDescriptionType() {
		return "Spinner";
	}

	@Override
	public IUICompCreator<EUISpinner> getCreator() {
		// A new creator is built on every call, and the spinners it creates are tied to a
		// Double-typed VS field.
		return new NameVSFieldCreator<EUISpinner>("ui_textarea.png", Value.Type.Double);
	}

	@Override
	public EUISpinner clone() {
		// The copy gets a fresh designer bound to itself, so it does not reuse this instance's
		// designer.
		EUISpinner cloned = (EUISpinner) super.clone();
		cloned.designer = new UICompDesignerProp(cloned);
		return cloned;
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	@Override
	public String getStylesName(EditorStyles editorStyles) {
		return "Spinner styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles editorStyles) {
		return supportedStyles;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Spinner";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsClasses);
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return methodReferenceAnnotationTypes;
	}

	/**
	 * Empty, so the spinner accepts no child props.
	 */
	private static final Class<?>[] possibleChildren = new Class<?>[] {};

	/**
	 * Returned for every EditorStyles argument, because getSupportedStyles ignores its parameter.
	 */
	private static final String[] supportedStyles = new String[] { "*extends", "*font", "*bg", EditorStyles0.GROUP_TEXT__NO_ALIGN_WRAP_DIRECTION, "*border", "*outline", "*margin", "*padding",
			"*box", "*opacity", "*transform" };

	private static final Class<?>[] extendsClasses = new Class<?>[] { EUISpinner.class };

	private static final AnnotationType[] methodReferenceAnnotationTypes = new AnnotationType[] {
			AnnotationType.OnUICreate,
			AnnotationType.OnUIDestroy,
			AnnotationType.OnUIFocus, 
			AnnotationType.OnUIValueChange,
	};

	@Override
	public IStatus isLinkCapable(LinkData ld) {
		return isUIComponentLinkCapable(ld);
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData ld) {
		return getUIComponentLinkOperations(ld);
	}

	/**
	 * Returns false only when the base verification fails; every problem found here is added to
	 * verification, and the method still returns true.
	 */
	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification)) {
			return false;
		}
		// The cross-table check runs only when both column references exist and both resolve to a
		// header.
		VSColumnReference vsColRef = getProp("vsColumn", VSColumnReference.class);
		VSColumnReference vsColRef2 = getProp("vsColumnX", VSColumnReference.class);
		if (vsColRef != null && vsColRef2 != null) {
			VSColumnHeader col = vsColRef.getVSTarget();
			VSColumnHeader col2 = vsColRef2.getVSTarget();
			if (col != null && col2 != null) {
				VSTable table = col.getTable();
				VSTable table2 = col2.getTable();
				// Tables are compared by identity, and one error is added for each reference so
				// that both props are flagged.
				if (table != table2) {
					verification.add(new PropVerificationError(
							"c1",
							PropVerificationError.Severity.ERROR,
							"Drop-down VS Column",
							vsColRef,
							"Drop-down VS Column must use the same VS Table as Translation VS Column"));
					verification.add(new PropVerificationError(
							"c2",
							PropVerificationError.Severity.ERROR,
							"Translation VS Column",
							vsColRef2,
							"Translation VS Column must use the same VS Table as Drop-down VS Column"));
				}
			}
		}

		{
			BoolProp vsSelP = getProp("vsTableSel", BoolProp.class);
			// vsSel is false when the vsTableSel prop is absent.
			boolean vsSel = vsSelP != null && vsSelP.getBool();
			if (vsSel && vsColRef != null) {
				VSColumnHeader col = vsColRef.getVSTarget();
				if (col != null) {
					VSTable table = col.getTable();
					// 1 is the single selection type
					if (table != null && table.getSelectionType() != 1) {
						verification.add(new PropVerificationError("ts", PropVerificationError.Severity.ERROR,
								"VS Table selection",
								vsSelP,
								"The option requires the VS Table to use 'single' selection type"));
					}
				}
			}
		}
		// Missing props fall back to a range of 0 to 100; the same defaults are passed to
		// getDouble.
		NumberProp maxProp = getProp("max", NumberProp.class);
		NumberProp minProp = getProp("min", NumberProp.class);
		double maxV = maxProp != null ? maxProp.getDouble(100) : 100;
		double minV = minProp != null ? minProp.getDouble(0) : 0;
		// Equal bounds also warn. If both props exist, the warning goes on max. If only min
		// exists, for example min=150 against the default max 100, it goes on min. If neither
		// exists, no warning is added.
		if (minV >= maxV) {
			if (maxProp != null) {
				verification.add(new PropVerificationError("range", PropVerificationError.Severity.WARNING,
						"Maximum value", maxProp, "Maximum value must be larger than minimum value (" + minProp + ")",
						new String[] { "DeleteProperty" }));
			} else if (minProp != null) {
				verification.add(new PropVerificationError("range", PropVerificationError.Severity.WARNING,
						"Minimum value", minProp, "Minumum value must be smaller than maximum value (" + maxProp + ")",
						new String[] { "DeleteProperty" }));
			}
		}
		// A value of NaN (no usable number) skips the check. With min 0, max 10 and value 12, the
		// message reads "Value must be equal or smaller than 10.0".
		NumberProp value = getProp(Atom.VALUE, NumberProp.class);
		if (value != null) {
			double val = value.getDouble(Double.NaN);
			if (!Double.isNaN(val)) {
				String valMsg = null;
				if (val < minV) {
					valMsg = "Value must be equal or greater than " + minV;
				} else if (val > maxV) {
					valMsg = "Value must be equal or smaller than " + maxV;
				}
				if (valMsg != null) {
					verification.add(new PropVerificationError("valueRange", PropVerificationError.Severity.WARNING,
							"Value", value, valMsg,
							new String[] { "DeleteProperty" }));
				}
			}
		}

		// The step defaults to 1. With min 0 and max 0.5 and no step prop, 1 > 0.5, so the warning
		// is attached to the component itself. When min >= max the span is not positive, so any
		// positive step also warns.
		NumberProp stepProp = getProp("step", NumberProp.class);
		double stepV = stepProp != null ? stepProp.getDouble(1) : 1;
		if (stepV > maxV - minV) {
			if (stepProp != null) {
				verification.add(new PropVerificationError("step", PropVerificationError.Severity.WARNING,
						"Step", stepProp,
						"Step larger than value span",
						new String[] { "DeleteProperty" }));
			} else {
				verification.add(new PropVerificationError(this, "step", PropVerificationError.Severity.WARNING,
						"Step",
						"Step larger than value span"));
			}
		}

		{
			VSField vsf = getVSField();
			BoolProp nullAlow = getProp(Atom.NULL, BoolProp.class);
			// Warns only when a VS field is linked, that field rejects null, and the component's
			// null option is explicitly on.
			if (vsf != null && !vsf.isNullAllowed() && nullAlow != null && nullAlow.getBool()) {
				verification.add(new PropVerificationError("nullable",
						PropVerificationError.Severity.WARNING,
						"",
						nullAlow,
						"The value should be required if connected to a non-nullable VS field"));

			}
		}

		{
			BoolProp index = getProp("vsfSel", BoolProp.class);
			// Index selection needs a list data column; getListDataColumn() returning null means
			// no VS-connected selection list exists.
			if (index != null && index.getBool() && getListDataColumn() == null) {
				verification.add(new PropVerificationError("indexSelect", PropVerificationError.Severity.ERROR,
						"", index, "Index selection cannot be used on a component without VS-connected selection list"));
			}
		}
		return true;
	}

	/**
	 * The single-selection check in verify depends on the table's selection type, so a change to
	 * it triggers re-verification of the whole panel, when the component sits in one.
	 */
	@Override
	public void onStateChanged(VSColumnHeader changedField, IVSComponentState.State state, boolean isSet) {
		super.onStateChanged(changedField, state, isSet);
		if (state == IVSComponentState.State.SELECTION_MODE_CHANGED) {
			UIPanelBase panel = getUIPanel();
			if (panel != null) {
				PropHelper.queueVerify(panel);
			}
		}
	}

	/**
	 * The list is shared with EUISpinner0, which also feeds it to the editor properties.
	 */
	@Override
	public Object[] getTransferProps() {
		return EUISpinner0.transferProps;
	}
}
