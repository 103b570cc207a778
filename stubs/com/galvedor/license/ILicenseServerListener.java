// Stand-in for the runtime library type com.galvedor.license.ILicenseServerListener (no registry serves it).
package com.galvedor.license;

/**
 * Told when the connection to the licence server opens or closes.
 */
public interface ILicenseServerListener {
	void onConnected(ILicenceSystemComm comm);

	void onClosed(ILicenceSystemComm comm);
}
