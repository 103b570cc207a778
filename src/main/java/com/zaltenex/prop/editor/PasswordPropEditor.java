/*
 * Edits a password property in a masked single-line text field that warns when caps lock is on.
 * The typed string is stored and shown unchanged, and the default falls back to an empty string.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.galvedor.prop.PasswordProp;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.widget.IZ_Text;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

/**
 * Editor for password properties, using a masked text field.
 */
public class PasswordPropEditor extends BaseEditor<PasswordProp, String> {
	
	public PasswordPropEditor() {
		super();
	}

	@Override
	protected void create() {
		createGridLayout(1, 0);
		control = text = new IZ_Text(parent, SWT.SINGLE | SWT.PASSWORD);
		GridData tod = new GridData(GridData.FILL, SWT.CENTER, true, true);
		text.setLayoutData(tod);
		text.addModifyListener(getModifyListener());
		text.addFocusListener(focusListener);
		SWTHelper.addCapsLockWarning(text);
	}
	
	
	@Override
	protected String getToolTipText() {
		return "Enter a password as a string value";
	}
	
	@Override
	public String getDefaultValue() {
		String value = info.defaultPropertyValue;
		return value != null ? value : "";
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
	
	
	/**
	 * No parsing or checks are done, so an empty string is returned as is.
	 */
	@Override
	protected String getValue(String svalue) {
		return svalue;
	}
	
	@Override
	public String formatValue(String value) {
		return value;
	}

}
