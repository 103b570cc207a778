// Stand-in for the runtime library type com.galvedor.prop.RuntimeBuilderProps (no registry serves it).
package com.galvedor.prop;

/**
 * Runtime builder settings.
 */
public class RuntimeBuilderProps extends PropCnr {

	public RuntimeBuilderProps() {
		super();
	}

	public RuntimeBuilderProps(Atom atom) {
		super(atom);
	}

	/**
	 * @return the folder the runtime is built into, relative to the project ("outputPath"; "output"
	 *         when not set).
	 */
	public String getOutputPath() {
		return getString("outputPath", "output");
	}

	/**
	 * @return the text table of the runtime ("app_textTable"), or null when none is set or found.
	 */
	public TextTable getTextTable() {
		TextTableReference ref = getProp("app_textTable", TextTableReference.class);
		if (ref == null || ref.getString() == null) {
			return null;
		}
		TextTable t = ref.getTargetReference();
		if (t == null) {
			GProp<?> p = ref.getPropFromReference(ref.getString());
			t = p instanceof TextTable tt ? tt : null;
		}
		return t;
	}

	/**
	 * @return a deep copy (see {@link PropCnr#clone()}).
	 */
	@Override
	public RuntimeBuilderProps clone() {
		try {
			return (RuntimeBuilderProps) super.clone();
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
