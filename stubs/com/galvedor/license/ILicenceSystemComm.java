// Stand-in for the runtime library type com.galvedor.license.ILicenceSystemComm (no registry serves it).
package com.galvedor.license;

/**
 * A connection to the licence server.
 */
public interface ILicenceSystemComm {
}
