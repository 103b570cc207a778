/*
 * Edits a container property's name through a single-line text field. Typing and focus gain
 * validate the text, first its syntax through Atom.validateName and then its uniqueness among
 * siblings, and flag any failure with colours, a tooltip and the defined button. An invalid name
 * is stored as the property's errored name. Enter and focus loss also perform the rename through
 * PropHelper, with the controller as the undo target. Property events redisplay the name on the UI
 * thread, and the updating flag makes the handlers ignore changes this editor makes itself.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.DefinedButton;
import com.zaltenex.prop.EditedPropController;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IEditedPropertyEntry;
import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.MultiPropEditor;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.PropertyEditorInfo;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropTypeException;
import com.galvedor.swt.widget.IZ_Text;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * An editor that represents the (possibly-errored) name of an Atom.
 */
public class AtomNamePropEditor implements IEditedPropertyEntry<PropCnr, Object>, EventListener, FocusListener, ModifyListener {
	private DefinedButton button;
	private IPropertyEditorController controller;
	private ApplicationUI appUI;
	private boolean updating;
	private boolean disposed;
	private PropCnr editedProp;
	/**
	 * This is the parent captured at creation; later display updates are skipped once the property
	 * reports a different parent.
	 */
	private PropCnr parentCnr;

	private IZ_Text nameText;

	@Override
	public MultiPropEditor createControls(final PropertyEditor editor, final PropertyEditorInfo editorInfo, final String[] editorOptions,
			final Composite propparent, final PropCnr[] props, final Atom atom, final DefinedButton button) {
		this.appUI = ApplicationUI.getInstance();

		propparent.setLayout(new FillLayout());

		// Only the first entry of props is edited.
		this.editedProp = (PropCnr) Activator.dataToFile(props[0]);
		this.parentCnr = this.editedProp.getParent();

		this.controller = editor.getController();
		this.button = button;

		/* Disable the widget if the property is read-only or extended */
		final var disableWidget = EditedPropController.isPropReadOnly(this.editedProp) || this.editedProp.isPropExtended();

		this.nameText = new IZ_Text(propparent, disableWidget ? SWT.SINGLE | SWT.READ_ONLY : SWT.SINGLE);

		editor.addFocusInfo(this.nameText);

		// Fills the field before the listeners are attached, so the initial text triggers no
		// commit.
		updateNameDisplay();

		this.nameText.addModifyListener(this);
		this.nameText.addFocusListener(this);
		this.nameText.addListener(SWT.KeyDown, e -> {
			if ((e.keyCode == SWT.CR) || (e.keyCode == SWT.KEYPAD_CR))
				commitName(false, true);
		});

		this.editedProp.addPropListener(this);

		// No MultiPropEditor is supplied for this row.
		return null;
	}

	@Override
	public void dispose() {
		// The flag makes disposal remove the listener only once, and it also stops later events.
		if (!this.disposed) {
			this.disposed = true;
			this.editedProp.removePropListener(this);
		}
	}

	private void updateNameDisplay() {
		final var parentCnr = this.editedProp.getParent();

		if (parentCnr != this.parentCnr) {
			/* We now refer to an old parent */
			return;
		}

		if (this.nameText.isDisposed())
			return;

		if (this.editedProp.isDisposed())
			return;

		if (parentCnr.isDisposed())
			return;

		this.updating = true;

		final var propAtom = this.editedProp.getPropAtom();
		// Display precedence is the errored name first. If there is none, a FilePropCnr whose
		// designer reports a naming error shows the resource's name. Otherwise the atom name is
		// shown.
		var propName = this.editedProp.getPropErroredName();
		final IPropErrorItem propError = this.editedProp.getPropError("PropCnr.dup.name");
		var toolTip = (propError != null) ? propError.getMessage() : null;

		if (propName == null) {
			if (this.editedProp instanceof FilePropCnr) {
				final var filePropCnr = (FilePropCnr) this.editedProp;
				final var designer = filePropCnr.getDesigner();

				if (designer.hasNamingError()) {
					propName = designer.getIResource().getName();
					if (toolTip == null)
						toolTip = "Invalid file name";
				} else {
					propName = propAtom.getAtomName();
				}
			} else {
				propName = propAtom.getAtomName();
			}
		} else {
			// An errored name that passes validation is reported as read-only or duplicate; one
			// that fails gets the validator's message.
			final var nameError = Atom.validateName(propName, false);

			if (nameError == null) {
				if (this.editedProp.isPropReadOnly())
					toolTip = "Property is read-only";
				else
					toolTip = "Duplicate name: " + propName;
			} else {
				toolTip = "Name " + nameError;
			}
		}

		// The text is only replaced when it differs, which leaves the caret alone when nothing
		// changed.
		if (!propName.equals(this.nameText.getText()))
			this.nameText.setText(propName);

		if (toolTip != null) {
			this.nameText.setToolTipText(toolTip);
			this.nameText.setBackground(this.appUI.errorBackground);
			this.nameText.setForeground(this.appUI.errorForeground);
			this.button.setDefined(2);
		} else {
			showNameHint();
			this.nameText.setForeground(this.appUI.entryFieldForeground);
			this.nameText
					.setBackground(this.nameText.isFocusControl() ? this.appUI.entryFieldFocusBackground : this.appUI.entryFieldBackground);
			this.button.setDefinedOK();
		}

		this.updating = false;
	}

	/**
	 * Siblings are compared by their errored name when they have one, so a sibling's pending
	 * invalid name also counts as taken.
	 */
	private boolean hasDuplicateName(final PropCnr parent, final String name) {
		for (final GProp childProp : parent.getProps())
			if (childProp != this.editedProp) {
				var childName = childProp.getPropErroredName();

				if (childName == null)
					childName = childProp.getPropName();

				if (name.equals(childName))
					return true;
			}

		return false;
	}

	/**
	 * Removes the duplicate error from a sibling only if it is now the sole holder of the old
	 * name. If the edited property and B were both "x" and the edited one becomes "y", B's error
	 * is cleared; two remaining matches keep it.
	 */
	private void clearDuplicateError(final PropCnr parent, final String name) {
		GProp oneMatch = null;

		for (final GProp childProp : parent.getProps())
			if (childProp != this.editedProp) {
				var childName = childProp.getPropErroredName();

				if (childName == null)
					childName = childProp.getPropName();

				if (name.equals(childName)) {
					if (oneMatch != null)
						return; // found second match so don't clear dup error
					oneMatch = childProp;
				}
			}

		if (oneMatch != null)
			oneMatch.removePropError("PropCnr.dup.name");
	}

	private void showNameHint() {
		this.nameText.setToolTipText("Enter property name");
	}

	@Override
	public void focusGained(final FocusEvent e) {
		// Focus gain only revalidates, and a focus event raised while the display is updating just
		// adjusts the background.
		if (!this.updating) {
			commitName(false, false);
		} else if (this.editedProp.getPropErroredName() == null) {
			this.nameText.setBackground(this.appUI.entryFieldFocusBackground);
		}

		this.nameText.setSelection(this.nameText.getText().length(), 0);
	}

	@Override
	public void focusLost(final FocusEvent e) {
		if (!this.updating) {
			commitName(true, true);
		}
	}

	@Override
	public void modifyText(final ModifyEvent e) {
		if (!this.updating) {
			commitName(false, false);
		}
	}

	/**
	 * isFocusLost selects the unfocused background, and rename is true only for Enter and focus
	 * loss, so typing validates without renaming.
	 */
	private void commitName(final boolean isFocusLost, final boolean rename) {
		final var parent = this.editedProp.getParent();

		if ((parent == null) || parent.isDisposed())
			return;

		var oldName = this.editedProp.getPropErroredName();

		if (oldName == null)
			oldName = this.editedProp.getPropName();

		// Set before touching the widget so that the modify and focus handlers do not recurse into
		// this method.
		this.updating = true;

		final var newName = this.nameText.getText();
		String errorMsg = null;

		try {
			errorMsg = Atom.validateName(newName, false);

			if (errorMsg != null)
				errorMsg = "Name " + errorMsg;
			else if (hasDuplicateName(this.editedProp.getParent(), newName)) {
				// When renaming into a clash, the sibling that still uses the old name may lose
				// its duplicate error.
				if (!newName.equals(oldName))
					clearDuplicateError(parent, oldName);

				errorMsg = "Duplicate name: " + newName;
			} else {
				showNameHint();
				this.nameText.setForeground(this.appUI.entryFieldForeground);
				this.nameText.setBackground(
						(!isFocusLost && this.nameText.isFocusControl()) ? this.appUI.entryFieldFocusBackground : this.appUI.entryFieldBackground);
				this.button.setDefinedOK();
				clearDuplicateError(parent, oldName);

				if (rename) {
					// The errored name is cleared before the rename so the property reports its
					// real name afterwards.
					this.editedProp.setPropErroredName(null);

					PropHelper.doRename(this.editedProp, Atom.get(newName), (IPropUndoRedo) this.controller);
				}
			}
		} catch (final PropTypeException e) {
			errorMsg = e.getMessage();
			// fall through to error handling
		}

		// Every failure path, whether syntax, duplicate or a PropTypeException, keeps the typed
		// text as the errored name so the display shows it.
		if (errorMsg != null) {
			try {
				this.editedProp.setPropErroredName(newName);
			} catch (final PropTypeException e) {
				throw new InternalError("Shouldn't be", e);
			}

			this.nameText.setToolTipText(errorMsg);
			this.nameText.setBackground(this.appUI.errorBackground);
			this.nameText.setForeground(this.appUI.errorForeground);

			this.button.setDefinedError();
		}

		this.updating = false;
	}

	@Override
	public void onEvent(final GEvent event) {
		// Guards run before any widget or property access; the updating check drops events caused
		// by this editor's own rename.
		if (this.disposed)
			return;

		if (this.nameText.isDisposed())
			return;

		if (this.updating)
			return;

		if (this.editedProp.isDisposed())
			return;

		var refresh = false;

		switch (event.getEventID()) {
		case 0:
			/* Attribute change: only the name attribute matters */
			if (((PropAttrEvent) event).getAttribute() != 5)
				return;
			refresh = true;
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			refresh = true;
			break;
		default:
		}

		// Widgets may only be touched on the display thread, so events from other threads are run
		// there with syncExec, which waits for the update to finish.
		if (refresh) {
			final Display display = this.nameText.getDisplay();

			if (display.getThread() == Thread.currentThread())
				updateNameDisplay();
			else
				display.syncExec(() -> updateNameDisplay());
		}
	}
}
