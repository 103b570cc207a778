// Stand-in for the runtime library type com.galvedor.RunMode (no registry serves it).
package com.galvedor;

/**
 * Where the library runs. In this plug-in it runs in the designer.
 */
public final class RunMode {

	private RunMode() {
	}

	/**
	 * @return true: the library is running inside the designer (the Eclipse plug-in).
	 */
	public static boolean isDesignerRunMode() {
		return true;
	}

}
