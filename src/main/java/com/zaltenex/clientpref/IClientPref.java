/*
 * Contract for one preference row: createContents builds and loads it, setDefaults resets it, and
 * apply stores it and returns an error or null.
 */
package com.zaltenex.clientpref;

import com.zaltenex.validator.ValidatorManager;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.widgets.Composite;

public interface IClientPref {
	default String getHeading() { return null; }

	void createContents(Composite parent, PropCnr propCnr, ValidatorManager validatorManager);

	void setDefaults();

	String apply(PropCnr propCnr);
}
