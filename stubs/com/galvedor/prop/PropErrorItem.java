// Stand-in for the runtime library type com.galvedor.prop.PropErrorItem (no registry serves it).
package com.galvedor.prop;

import java.util.Arrays;
import java.util.Objects;

/**
 * An error or warning item with an ID, a message and a severity.
 */
public class PropErrorItem implements IPropErrorItem {

	protected final String id;
	protected final String message;
	protected final int severity;
	protected int index = -1;
	protected String childPropName;
	protected String location;
	protected String[] quickFixes = new String[0];

	public PropErrorItem(String id, String message, int severity) {
		this.id = id;
		this.message = message;
		this.severity = severity;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public int getSeverity() {
		return severity;
	}

	@Override
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public String getChildPropName() {
		return childPropName;
	}

	@Override
	public boolean isChildPropError() {
		return childPropName != null;
	}

	@Override
	public String getLocationOrName() {
		return location != null ? location : (childPropName != null ? childPropName : id);
	}

	@Override
	public String[] getQuickFixes() {
		return quickFixes;
	}

	@Override
	public String getText(boolean withID) {
		return withID ? id + ": " + message : message;
	}

	@Override
	public PropErrorItem clone() {
		try {
			PropErrorItem c = (PropErrorItem) super.clone();
			c.quickFixes = quickFixes.clone();
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		PropErrorItem e = (PropErrorItem) o;
		return severity == e.severity && index == e.index && Objects.equals(id, e.id) && Objects.equals(message, e.message)
			&& Objects.equals(childPropName, e.childPropName) && Objects.equals(location, e.location)
			&& Arrays.equals(quickFixes, e.quickFixes);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, message, severity, index);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + ", severity " + severity + ": " + message + "]";
	}

}
