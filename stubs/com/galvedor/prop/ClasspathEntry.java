// Stand-in for the runtime library type com.galvedor.prop.ClasspathEntry (no registry serves it).
package com.galvedor.prop;

import java.util.Objects;

/**
 * An entry of a module's class path: its kind and path.
 */
public class ClasspathEntry {

	public enum Type {
		SOURCE_DIRECTORY, PROJECT, PROJECT_DIRECTORY, PROJECT_LIBRARY, EXTERNAL_DIRECTORY, EXTERNAL_LIBRARY, CONTAINER
	}

	private final Type type;
	private final String path;

	public ClasspathEntry(Type type, String path) {
		this.type = type;
		this.path = path;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ClasspathEntry e && e.type == type && Objects.equals(e.path, path);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, path);
	}

	@Override
	public String toString() {
		return type + ":" + path;
	}

}
