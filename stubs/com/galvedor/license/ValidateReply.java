// Stand-in for the runtime library type com.galvedor.license.ValidateReply (no registry serves it).
package com.galvedor.license;

/**
 * The answers of a licence validation.
 */
public enum ValidateReply {
	NOT_INITIALIZED("The license system is not initialized"),
	VALIDATING("The license is being validated"),
	LICENSEE_MISSING("The licensee is missing"),
	NOT_REGISTERED("The installation is not registered"),
	BROKEN("The license installation is broken"),
	VALID("The license is valid"),
	REGISTERED_VALID_OFFLINE("The license is registered off-line and valid"),
	VALID_TRIAL("The trial license is valid"),
	TRAIL_EXPIRED("The trial period has expired"),
	ACTIVATION_PERIOD_EXHAUSTED("The activation period is exhausted"),
	VALID_ACTIVATION_REQUIRED("The license must be activated"),
	BEFORE_VALIDITY_PERIOD("The license validity period has not started"),
	AFTER_VALIDITY_PERIOD("The license validity period has ended");

	public final String description;

	ValidateReply(String description) {
		this.description = description;
	}

	public boolean isValid() {
		return this == VALID || this == REGISTERED_VALID_OFFLINE || this == VALID_TRIAL;
	}
}
