package com.zaltenex.prop.editor;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.galvedor.prop.AbstractReference;
import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.ReferenceString;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

/**
 * Editor for reference properties: a text field with the reference, and a button that selects the
 * referenced property in a dialog. Subclasses set the texts, the image, the filter and the classes
 * of the selection in {@link #setup()}.
 *
 * @param <TARGET> the type of the referenced properties
 */
public class ReferencePropEditor<TARGET extends IPropCnr> extends BaseEditor<AbstractReference<TARGET>, ReferenceString> {

	/** The tooltip of the text field. */
	protected String TEXT_MESSAGE = "Enter a reference";
	/** The title of the selection dialog and the tooltip of its button. */
	protected String SELECT_MESSAGE = "Select reference";
	/** The image of the selection dialog. */
	protected Image image;
	/** Which properties the selection dialog shows and accepts. */
	protected ViewerFilter filter;
	/** The classes of the properties the selection dialog shows. */
	protected Class<?>[] classes;
	/** The root of the selection dialog's tree; null for the workspace. */
	protected DesignerProp selectionRoot;
	/** Used as the root of the selection dialog when selectionRoot is null. */
	protected DesignerProp alternateSelection;

	/** Sets the texts, the image, the filter, the classes and the roots of the selection. */
	protected void setup() {
	}

	@Override
	protected void create() {
		// Runs first because the layout, the button's tooltip and the dialog read the fields that
		// setup sets.
		setup();
		createGridLayout(2, 0);
		createMoreButton(SELECT_MESSAGE);
		createText();
	}

	@Override
	public void onMore() {
		onList(false);
	}

	/**
	 * Opens the selection dialog at the current reference; a selected reference becomes the input.
	 *
	 * @param commit true to apply the selected reference to the property at once
	 * @return true when a reference was selected
	 */
	public boolean onList(boolean commit) {
		ModuleModel moduleModel = controller.getModuleModel();
		String current = getCurrentInput();
		// When both roots are null, the dialog gets a null root.
		Object root = selectionRoot != null ? selectionRoot : alternateSelection;
		// A null input is looked up as an empty reference.
		SelectPropDialog dialog = new SelectPropDialog(shell, SELECT_MESSAGE, image, moduleModel, root, filter, classes,
			getLookupPropReference(current != null ? current : ""), 5);
		String value = dialog.open();
		// Null means the dialog was closed without a selection; the input and the property stay
		// unchanged.
		if (value == null) {
			return false;
		}
		// The dialog's form is turned back into the input's form, the reverse of
		// getLookupPropReference.
		setInput(setLookedUpReference(value));
		// Without commit, only the text of the input changes.
		if (commit) {
			checkInput(true);
		}
		return true;
	}

	/** The reference to look up in the selection dialog for the reference of the input. */
	protected String getLookupPropReference(String ref) {
		// The identity here. A subclass that overrides it overrides setLookedUpReference as well,
		// so a selected reference comes back in the input's form.
		return ref;
	}

	/** The reference of the input for the reference selected in the dialog. */
	protected String setLookedUpReference(String ref) {
		return ref;
	}

	@Override
	protected String getToolTipText() {
		return TEXT_MESSAGE;
	}

	@Override
	public ReferenceString getDefaultValue() {
		return new ReferenceString("");
	}

	@Override
	protected ReferenceString getValue(String input) {
		return new ReferenceString(input);
	}

	@Override
	public String formatValue(ReferenceString value) {
		// Null is shown as an empty text, the same text as the default value.
		return value != null ? value.toString() : "";
	}
}
