// Stand-in for the runtime library type com.galvedor.prop.StylesReferences (no registry serves it).
package com.galvedor.prop;

import java.util.HashMap;
import java.util.HashSet;

/**
 * References to styles: each child is a text property holding the reference name of a
 * {@link Styles}, or the name of a predefined styles.
 */
public class StylesReferences extends PropCnr {

	private static volatile HashSet<String> predefined = new HashSet<>();

	/** Runtime names by reference name, set by {@link #resolveRuntime}. */
	private final HashMap<String, String> runtimeNames = new HashMap<>();

	public StylesReferences() {
		super();
	}

	public StylesReferences(Atom atom) {
		super(atom);
	}

	/**
	 * Sets the names of the predefined styles (not references).
	 */
	public static void setPredefined(HashSet<String> names) {
		predefined = new HashSet<>(names);
	}

	void resolveRuntime(IRuntimeResolver resolver) {
		synchronized (runtimeNames) {
			runtimeNames.clear();
			for (GProp<?> p : getProps()) {
				Object v = p.getPropValue();
				String ref = v != null ? v.toString() : null;
				if (ref != null && !predefined.contains(ref)) {
					String name = resolver.resolveStylesReference(ref);
					if (name != null) {
						runtimeNames.put(ref, name);
					}
				}
			}
		}
	}

}
