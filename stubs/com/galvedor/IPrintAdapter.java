// Stand-in for the runtime library type com.galvedor.IPrintAdapter (no registry serves it).
package com.galvedor;

/**
 * Text output target.
 */
public interface IPrintAdapter {

	void print(String string);

	void println(String string);

	void println();

}
