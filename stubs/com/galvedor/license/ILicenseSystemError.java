// Stand-in for the runtime library type com.galvedor.license.ILicenseSystemError (no registry serves it).
package com.galvedor.license;

/**
 * Told when the licence system reports an error.
 */
public interface ILicenseSystemError {
	void onError(LicenseException exception);
}
