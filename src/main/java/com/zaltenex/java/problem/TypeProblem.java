package com.zaltenex.java.problem;

/**
 * Problem encountered when processing a type.
 * 
 */
public class TypeProblem extends JavaProblem
{
	/**
	 * Problem identifier for this zaltenex specific category
	 */
	public static final String MARKER_TYPE = "com.zaltenex.java.type"; //$NON-NLS-1$

	/**
	 * Construct a problem instance for zaltenex problems.
	 * 
	 * @param category the Error/Warning/Info category ID
	 * @param problemID the problem ID within the category
	 * @param message text of the problem
	 * @param start start position of the expression which has caused the problem
	 * @param end end position of the expression which has caused the problem
	 * @param lineNumber the line number of the expression
	 */
	public TypeProblem(int category, int problemID, String message, int start, int end, int lineNumber)
	{
		// Every problem of this class is an error whatever its category, unlike AnnotationProblem.
		super(category, problemID, message, start, end, lineNumber);
	}

	/**
	 * @return {@link #MARKER_TYPE}
	 * 
	 * @see org.eclipse.jdt.core.compiler.CategorizedProblem#getMarkerType()
	 * @see com.zaltenex.java.problem.JavaProblem#getMarkerType()
	 */
	@Override
	public String getMarkerType()
	{
		return MARKER_TYPE;
	}

	/**
	 * This specific problem related to types is always an error
	 * 
	 * @return TRUE
	 */
	@Override
	public boolean isError()
	{
		// The category is never consulted, so no TypeProblem can be reported as a warning.
		return true;
	}

	/**
	 * @return inverse of {@link #isError()}
	 */
	public boolean isWarning()
	{
		return !isError();
	}
}
