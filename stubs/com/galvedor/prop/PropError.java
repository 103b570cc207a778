// Stand-in for the runtime library type com.galvedor.prop.PropError (no registry serves it).
package com.galvedor.prop;

/**
 * The errors of a property at one moment: its error items.
 */
public class PropError {

	private final IPropErrorItem[] items;

	public PropError(IPropErrorItem[] items) {
		this.items = items.clone();
	}

	/**
	 * @return the error items.
	 */
	public IPropErrorItem[] getAll() {
		return items.clone();
	}

	/**
	 * @return the highest severity of the items.
	 */
	public int getSeverity() {
		int s = 0;
		for (IPropErrorItem item : items) {
			s = Math.max(s, item.getSeverity());
		}
		return s;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PropError e && java.util.Arrays.equals(items, e.items);
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(items);
	}

	@Override
	public String toString() {
		return "PropError" + java.util.Arrays.toString(items);
	}

}
