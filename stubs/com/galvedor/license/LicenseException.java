// Stand-in for the runtime library type com.galvedor.license.LicenseException (no registry serves it).
package com.galvedor.license;

public class LicenseException extends Exception {
	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}
}
