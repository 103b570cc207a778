// Stand-in for the runtime library type com.galvedor.prop.PropErrorItemValue (no registry serves it).
package com.galvedor.prop;

/**
 * An error on a value entered for a property: keeps the input that failed. Without an ID the item
 * takes the ID "value"; without a severity it is an error.
 */
public class PropErrorItemValue extends PropErrorItem {

	public static final String DEFAULT_ID = "value";

	private final String input;

	public PropErrorItemValue(String input, String message) {
		this(DEFAULT_ID, input, message, 2);
	}

	public PropErrorItemValue(String id, String input, String message) {
		this(id, input, message, 2);
	}

	public PropErrorItemValue(String id, String input, String message, int severity) {
		super(id, message, severity);
		this.input = input;
	}

	public PropErrorItemValue(String id, String input, String message, int severity, String[] quickFixes) {
		this(id, input, message, severity);
		if (quickFixes != null) {
			this.quickFixes = quickFixes.clone();
		}
	}

	/**
	 * @return the input text that failed.
	 */
	public String getInput() {
		return input;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && java.util.Objects.equals(input, ((PropErrorItemValue) o).input);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

}
