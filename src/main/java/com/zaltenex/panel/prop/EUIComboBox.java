/*
 * Defines the editor-side combobox component, which adds styles, a preview image and a designer
 * helper to the base UIComboBox and reports its creator, icon, supported styles and transferable
 * properties. Its verify adds design-time errors about its VS column links and selected row, and
 * it queues a new verify of the owning panel when a linked table's selection mode changes. The
 * designer helper is tied to one instance, so clone makes a new one for the copy. Edit property
 * lists come from EUIComboBox0 through getTransferProps.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.vs.IVSFieldLinkEnabler;
import com.zaltenex.panel.prop.creator.UIComboBoxCreator;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.zaltenex.panel.wizards.IUICompCreator;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.style.prop.EditorStyles0;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIComboBox;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSColumnReference;
import com.galvedor.prop.vs.VSTable;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIComboBox extends UIComboBox implements IVSFieldLinkEnabler, IEUIComp, IAddUICompProvider<EUIComboBox> {
	/**
	 * Style groups shown in the style editor for this component; getSupportedStyles returns this
	 * shared array itself, not a copy.
	 */
	private static final String SUPPORTED_STYLES[] = {
		"*extends", "*font", "*bg", EditorStyles0.GROUP_TEXT__NO_ALIGN_WRAP_DIRECTION, "*border", "*outline", "*margin",
			"*padding", "*box", "*opacity", "*transform" };

	/**
	 * Designer helper built around this instance; clone replaces it so that a copy never shares
	 * the original's helper.
	 */
	private UICompDesignerProp designerProp = new UICompDesignerProp(this);
	private ImagePreview imagePreview;

	public EUIComboBox() {
		super();
	}

	public EUIComboBox(Atom atom) {
		super(atom);
	}

	protected Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		// Creates the styles and preview props through maybeAddProp and keeps references to them,
		// while getPredefinedProps below only looks the preview up again by Atom.UI_PREVIEW, so
		// imagePreview is null if that prop is missing.
		styles = maybeAddProp(createStyles());
		imagePreview = maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
	}

	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();
		imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}

	@Override
	public ImagePreview getImagePreview() {
		return imagePreview;
	}

	@Override
	public UICompDesignerProp getDesigner() {
		return designerProp;
	}

	@Override
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageUIComboBox;
	}

	@Override
	public String getCNDescriptionType() {
		return "Combobox";
	}

	@Override
	public IUICompCreator<EUIComboBox> getCreator() {
		return new UIComboBoxCreator();
	}

	@SuppressWarnings("unchecked")
	@Override
	public EUIComboBox clone() {
		// The copy gets its own designer bound to itself, instead of a reference to the helper
		// built for this instance.
		EUIComboBox clone = (EUIComboBox) super.clone();
		clone.designerProp = new UICompDesignerProp(clone);
		return clone;
	}

	@Override
	public String getStylesName(EditorStyles editorStyles) {
		return "Combination box styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles editorStyles) {
		return SUPPORTED_STYLES;
	}

	@Override
	public Object[] getTransferProps() {
		// Shares the property list that EUIComboBox0 also uses for the non-mobile editor.
		return EUIComboBox0.props;
	}

	// Extends support

	private static final Class<?>[] extendsClasses = { EUIComboBox.class };

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Combobox";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsClasses);
	}

	// Method references

	private static final AnnotationType[] referenceAnnotationTypes = {
		AnnotationType.OnUICreate,
		AnnotationType.OnUIDestroy,
		AnnotationType.OnUIFocus,
		AnnotationType.OnUISelection,
		AnnotationType.OnUITextChange,
	};

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return referenceAnnotationTypes;
	}

	// VS field link enabler

	@Override
	public IStatus isLinkCapable(LinkData info) {
		return isUIComponentLinkCapable(info);
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData info) {
		return getUIComponentLinkOperations(info);
	}

	@Override
	public boolean verify(PropVerification verification) {
		// A failed base check ends verification with false; the checks below only add errors, and
		// the method then still returns true.
		if (!super.verify(verification))
			return false;

		// Both column references are looked up by name and may be absent; the table check runs
		// only when both exist and both resolve to a column.
		VSColumnReference reference = getProp("vsColumn", VSColumnReference.class);
		VSColumnReference referenceX = getProp("vsColumnX", VSColumnReference.class);
		if (reference != null && referenceX != null) {
			VSColumnHeader column = reference.getVSTarget();
			VSColumnHeader columnX = referenceX.getVSTarget();
			// Tables are compared by reference, and on a mismatch one error is added on each of
			// the two references so that both fields show the problem.
			if (column != null && columnX != null && column.getTable() != columnX.getTable()) {
				verification.add(new PropVerificationError("c1", PropVerificationError.Severity.ERROR, "Drop-down VS Column", reference,
					"Drop-down VS Column must use the same VS Table as Translation VS Column"));
				verification.add(new PropVerificationError("c2", PropVerificationError.Severity.ERROR, "Translation VS Column", referenceX,
					"Translation VS Column must use the same VS Table as Drop-down VS Column"));
			}
		}

		BoolProp vsTableSel = getProp("vsTableSel", BoolProp.class);
		// The single-selection rule applies only when the vsTableSel flag is set and a drop-down
		// column resolves to a table.
		if (vsTableSel != null && vsTableSel.getBool() && reference != null) {
			VSColumnHeader column = reference.getVSTarget();
			if (column != null) {
				VSTable table = column.getTable();
				if (table != null) {
					// 1 is the 'single' selection type
					if (table.getSelectionType() != 1) {
						verification.add(new PropVerificationError("ts", PropVerificationError.Severity.ERROR, "VS Table selection", vsTableSel,
								"The option requires the VS Table to use 'single' selection type"));
					}
				}
			}
		}

		int selIndex = getSelectedIndex();
		// A negative selected index is never reported; for example, with 3 items an index of 5
		// gives "must be -1 to 2", and with 0 items any index of 0 or more gives the empty-list
		// message.
		if (selIndex >= 0) {
			int count = getItemCount();
			if (selIndex >= count) {
				// The error is attached to the selected-row prop when it exists, otherwise to the
				// combobox itself, and the offered repair deletes that property.
				GProp<?> sel = getProp(SELECTED_ROW_ATOM);
				if (sel == null)
					sel = this;
				String message;
				if (count > 0)
					message = "Range out of bounds: must be -1 to " + (count - 1);
				else
					message = "Range out of bounds: can only be -1 as drop-down list is empty";
				String[] reparationId = new String[] { "DeleteProperty" };
				verification.add(new PropVerificationError("sel", PropVerificationError.Severity.ERROR,
						"Selected item", sel, message, reparationId));
			}
		}

		return true;
	}

	@Override
	public void onStateChanged(VSColumnHeader field, IVSComponentState.State state, boolean isSet) {
		super.onStateChanged(field, state, isSet);

		// A selection-mode change can make the single-selection check in verify pass or fail, so
		// the owning panel is queued for verification; if the component has no panel yet, nothing
		// is queued.
		if (state == IVSComponentState.State.SELECTION_MODE_CHANGED) {
			UIPanelBase panel = getUIPanel();
			if (panel != null)
				PropHelper.queueVerify(panel);
		}
	}

}
