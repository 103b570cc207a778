// Stand-in for the runtime library type com.galvedor.IDisposedPart (no registry serves it).
package com.galvedor;

/**
 * A part that knows whether it has been disposed of.
 */
public interface IDisposedPart {

	boolean isDisposed();

}
