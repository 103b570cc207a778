/*
 * Edits a PKCS#12 identity across one or more selected parent containers. It shows a read-only
 * label, and a menu entry opens a selection dialog. Each identity is stored with a companion
 * PasswordProp named by the options, and assigning or removing changes both inside one undoable
 * ComplexOperation. An optional extender can veto undefine and replace, supply label text and
 * drive the tooltip. It comes from the first parent when that parent provides one and every parent
 * has the same class. updateStates refreshes the label, menu states and tooltip after each change.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.editor.dialog.SelectPKCS12IdentityDialog;
import com.zaltenex.swt.IzToolTip;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.widget.IZ_Label;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Event;

public class PKCS12IdentityPropEditor extends BaseEditor<PKCS12IdentityProp, byte[]>  {
	
	private String passwordPropName;
	private IZ_Label label;
	private String selectButtonText = "Select PKCS#12 Identity file";
	private String definedText = "Identity defined";
	private IzToolTip toolTip;
	private IPropEditorExtender<PKCS12IdentityPropEditor, PKCS12IdentityProp, byte[]> editorExtender;

	public PKCS12IdentityPropEditor() {
	}

	@Override
	protected void create() {
		if (options == null) {
			throw new InternalError("No options specified");
		}
		String buttonText = "Click to select PKCS#12 Identity file";
		// A lone option is used whole as the password property name. With several options, each
		// must be name=value and unknown names are skipped, for example {"passwordProp=pw",
		// "definedText=Set"}.
		if (options.length == 1)
			passwordPropName = options[0];
		else {
			for (String s : options) {
				// Only the first '=' splits, so a value may itself contain '='.
				int i = s.indexOf('=');
				if (i < 0)
					throw new InternalError("Invalid option: " + s);
				String name = s.substring(0, i);
				String value = s.substring(i + 1);
				switch (name) {
				case "passwordProp":
					passwordPropName = value;
					break;
				case "definedText":
					definedText = value;
					break;
				case "selectText":
					selectButtonText = value;
					break;
				case "buttonText":
					buttonText = value;
					break;
				}
			}
		}
		if (passwordPropName == null) {
			throw new InternalError("Missing password property definition in options");
		}
		// Two columns hold the more button and the label. The label is the editor's control, and
		// double-clicking it opens the menu.
		createGridLayout(2, 2);
		createMoreButton(buttonText);
		
		control = label = new IZ_Label(parent, SWT.NONE);
		label.setBackground(appUI.propEditorBackground);
		GridData od = new GridData(GridData.FILL, GridData.FILL, true, true);
		label.setLayoutData(od);
		label.addListener(SWT.MouseDoubleClick, event->onMore());
		
		//more
		IzMenu morePopup = createMoreIzMenu();

		new IzMenuItem(morePopup, selectButtonText, appUI.imageOpen, event-> {
			chooseKeyStore();
		});
		
		// the extender is taken from the first parent; all parents must be of the same class
		PropCnr firstParent = null;
		// The first parent decides the extender. If its provider returns null or throws, the loop
		// stops with no extender. A later parent of a different class clears it.
		for (PropCnr parent : propController.getParents()) {
			if (firstParent == null) {
				firstParent = parent;
				if (firstParent instanceof IPropEditorExtenderProvider) {
					IPropEditorExtenderProvider<PKCS12IdentityPropEditor, PKCS12IdentityProp, byte[]> provider = (IPropEditorExtenderProvider<PKCS12IdentityPropEditor, PKCS12IdentityProp, byte[]>)firstParent;
					try {
						editorExtender = provider.getEditorExtender(this, info.atom);
						if (editorExtender == null)
							break;
					} catch (Exception e) {
						//does not support any extension
						break;
					}
				}
			} else if (!parent.getClass().equals(firstParent.getClass())) {
				//do not support propEditor
				editorExtender = null;
				break;
			}
			
		}
		
		// The tooltip is only created with an extender. Without one, getNativeToolTip returns null
		// and setToolTipText falls back to the base tooltip.
		if (editorExtender != null) {
			toolTip = new IzToolTip(label);
			editorExtender.initialize(this, morePopup);
			editorExtender.updateTooltip(toolTip, getEditedProps());
		}

		updateLabel();
	}
	
	@Override
	public IzToolTip getNativeToolTip() {
		return toolTip;
	}

	private void updateStates() {
		updateLabel();
		if (editorExtender != null) {
			editorExtender.updateMenuItemStates();
			editorExtender.updateTooltip(toolTip, getEditedProps());
		}
	}

	@Override
	protected void setToolTipText(String text) {
		updateLabel();
		int severity = getSeverity();
		
		// With no problem and an extender, the extender writes the tooltip. Otherwise the given
		// text is shown, with an error icon when severity is above zero.
		if (severity == 0  && editorExtender != null) {
			editorExtender.updateTooltip(toolTip, getEditedProps());
		} else if (toolTip != null) {
			toolTip.setText(text, severity > 0 ? SWT.ICON_ERROR : SWT.NONE);
		} else
			super.setToolTipText(text);
	}

	/**
	 * The result is parallel to the parents array. An entry is null where that parent has no
	 * identity property.
	 */
	public PKCS12IdentityProp[] getEditedProps() {
		PropCnr parents[] = propController.getParents();
		int len = parents.length;
		PKCS12IdentityProp parentProps[] = new PKCS12IdentityProp[len];
		Atom atom = info.atom;
		while (--len >= 0) {
			parentProps[len] = parents[len].getProp(atom, PKCS12IdentityProp.class);
		}
		return parentProps;
	}
	
	/**
	 * Only answers for a single non-null parent. A multi-selection yields null.
	 */
	public PKCS12IdentityProp getEditedProp() {
		PropCnr parents[] = propController.getParents();
		if (parents.length == 1 && parents[0] != null) {
			return parents[0].getProp(info.atom, PKCS12IdentityProp.class);
		} else
			return null;
	}
	
	public PropCnr getEditedPropParent() {
		PropCnr parents[] = propController.getParents();
		if (parents.length == 1) {
			return parents[0];
		} else
			return null;
	}
	
	public PropCnr[] getEditedPropParents() {
		return propController.getParents();
	}

	@Override
	protected String getToolTipText() {
		return "Select PKCS#12 identity";
 	}

	/**
	 * The value is never typed as text, so any path that reaches this or getValue throws.
	 */
	@Override
	public byte[] getDefaultValue() {
		throw new InternalError("Shouldn't be called");
	}
	
	@Override
	protected boolean doUndefineIfEmpty(boolean force) {
		if (!force) {
			return false;
		}
		// Undefines only when forced, and then only if the property was defined at focus gain and
		// has been modified, or was undefined and is untouched.
		if ((hasBeenModified && wasDefinedAtFocusGained) || (!hasBeenModified && !wasDefinedAtFocusGained)) {
			return true;
		}
		return false;
	}

	@Override
	protected byte[] getValue(String value) {
		throw new InternalError("Shouldn't be called");
	}
	
	/**
	 * Returns the label text rather than the bytes, and updates the label as a side effect.
	 */
	@Override
	public String formatValue(byte[] value) {
		return updateLabelText(value != null);
	}

	private void updateLabel() {
		boolean hasValue = false;
		// The label shows as defined if any one parent has a non-null identity value.
		for (PKCS12IdentityProp prop : getEditedProps()) {
			if (prop != null && prop.getPropValue() != null) {
				hasValue = true;
				break;
			}
		}
		
		updateLabelText(hasValue);
	}
	
	private String updateLabelText(boolean hasValue) {
		String displayText = null;
		// Extender text takes precedence over definedText. The '&' is doubled only for the SWT
		// label, where a single '&' marks a mnemonic, and the plain text is returned.
		if (editorExtender != null) {
			displayText = editorExtender.getLabelText(getEditedProps());
		}
		if (displayText == null) {
			displayText = hasValue ? definedText : "";
		}
		String labelText = displayText.replace("&", "&&");
		label.setText(labelText);
		return displayText;
	}

	/**
	 * Defines the property by showing the menu, or removes the identity
	 * and its {@link PasswordProp}.
	 * 
	 * @param defined boolean true calls onMore, otherwise removes the properties
	 */
	@Override
	public void onDefine(boolean defined) {
		if (defined) {
			// The defined button returns to undefined until a selection is actually made from the
			// menu.
			definedButton.setUndefined(SWT.NONE);
			onMore();
		} else {
			// A veto restores the defined state and leaves the properties untouched.
			if (editorExtender != null && !editorExtender.isUndefinedOperationAllowed(shell)) {
				definedButton.setDefinedOK();
				return;
			}
			beginProcessEvent();
			try {
				PropCnr parents[] = propController.getParents();
				ComplexOperation cmd = new ComplexOperation(
						"Edit PKCS#12 identity", null,
						controller.getUndoRedo());
				// Both the identity and its password property are removed from every parent in one
				// operation, so a single undo restores both.
				for (PropCnr cnr : parents) {
					GProp prop = cnr.getProp(info.atom);
					if (prop != null) {
						cmd.removeProp(prop);
					}
					prop = cnr.getProp(passwordPropName);
					if (prop != null) {
						cmd.removeProp(prop);
					}
				}
				PropHelper.executeOperation(shell, cmd);
				label.setText("");
			} finally {
				endProcessEvent();
			}
		}
		setColors();

		updateStates();
	}
	
	/**
	 * Prevents an edit to occur in the textbox, 
	 * instead shows {@link #onMore()}.
	 */
	@Override
	protected void onDoubleClick(Event event) {
		event.doit = false;
		onMore();
	}

	@Override
	public void onMore() {
		more.setFocus();
		showMenu();
	}
	
	private void chooseKeyStore() {
		// first step: select identity
		Object result[] = new SelectPKCS12IdentityDialog(shell).open();
		if (result != null) {
			PKCS12IdentityProp cnrProp = (PKCS12IdentityProp)result[0];
			cnrProp = cnrProp.clone();
			
			if (editorExtender != null && !editorExtender.isReplaceOperationAllowed(shell, cnrProp, cnrProp.getPropValue())) { 
					return;
			}

			assignKeyStore(cnrProp, (String)result[1]);
			
			updateStates();
		}
	}

	public void assignKeyStore(PKCS12IdentityProp cnrProp, String password) {
		beginProcessEvent();
		try {
			ComplexOperation cmd = new ComplexOperation(
					"Edit PKCS#12 identity", null,
					controller.getUndoRedo());
			
			// remove old props
			PropCnr parents[] = propController.getParents();
			// For each parent, the old identity and password are removed and new ones are added in
			// the same command.
			for (PropCnr cnr : parents) {
				GProp prop = cnr.getProp(info.atom);
				if (prop != null) {
					cmd.removeProp(prop);
				}
				prop = cnr.getProp(passwordPropName);
				if (prop != null) {
					cmd.removeProp(prop);
				}
				
				// A fresh clone per parent keeps parents from sharing one instance, and renaming
				// gives it this editor's atom.
				cnrProp = cnrProp.clone();
				cnrProp.renameProp2(info.atom);
				cmd.addProp(cnr, cnrProp);
			
				PasswordProp pwProp = new PasswordProp(Atom.get(passwordPropName));
				try {
					pwProp.setPropValue(password);
				} catch (Exception e) {
					throw new InternalError("Shoulnd't be", e);
				}
				cmd.addProp(cnr, pwProp);
			}
			
			PropHelper.executeOperation(shell, cmd);
			// The label is set directly here. The updateStates call below may replace it with
			// extender text.
			label.setText(definedText.replace("&", "&&"));
			if (editorExtender != null) {
				setToolTipText(null);
			}

			updateStates();
		} finally {
			endProcessEvent();
		}
	}
}
