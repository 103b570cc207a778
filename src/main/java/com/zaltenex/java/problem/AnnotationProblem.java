package com.zaltenex.java.problem;

/**
 * Problem encountered when processing the data of an annotation.
 * 
 */
public class AnnotationProblem extends JavaProblem
{
	/**
	 * Problem identifier for this zaltenex specific category
	 */
	public static final String MARKER_TYPE = "com.zaltenex.java.annotation"; //$NON-NLS-1$
	
	/**
	 * Referenced a field or a method which cannot be resolved.
	 */
	public static final int AP_RefNotFound = 251;
	
	/**
	 * Missing the "scope" prop in the annotation.
	 */
	public static final int AP_ScopeNotDefined = 252;

	/**
	 * The property type does not match the trait.
	 */
	public static final int AP_PropType = 253;

	/**
	 * The property value does not match the threshold data type.
	 */
	public static final int AP_PropValueType = 254;

	/**
	 * Source and target are of different types.
	 */
	public static final int AP_TypeMismatch = 255;

	/**
	 * The field is defined earlier in the hierarchy.
	 */
	public static final int AP_BackReference = 256;

	/**
	 * Operators src or trg does not implement the threshold but the threshold
	 * is required.
	 */
	public static final int AP_OPS = 257;

	/**
	 * No property or type specified as source.
	 */
	public static final int AP_Source = 258;

	/**
	 * No property or type specified as target.
	 */
	public static final int AP_Target = 259;

	/**
	 * The reference of the annotated property could not be resolved.
	 */
	public static final int AP_TypeClass = 260;

	/**
	 * A method specified through the annotation does not match the expected signature. 
	 */
	public static final int AP_MethodSignature = 281;
	
	/**
	 * The annotated field/method/enum constant/local variable must be declared final.
	 */
	public static final int AP_NotFinal = 291;

	/**
	 * The annotated field is expected to carry another annotation.
	 */
	public static final int AP_NotAnnotated = 292;
	
	/**
	 * Construct a problem instance for zaltenex problems.
	 * 
	 * @param category the Error/Warning/Info category ID
	 * @param problemID one of the problem IDs defined in this class
	 * @param message text of the problem
	 * @param start start position of the expression which has caused the problem
	 * @param end end position of the expression which has caused the problem
	 * @param lineNumber the line number of the expression
	 */
	public AnnotationProblem(int category, int problemID, String message, int start, int end, int lineNumber)
	{
		// problemID is expected to be one of the AP_ constants of this class.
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
	 * Only problems of the optional category are not errors.
	 * 
	 * @return <code>true</code> if the category is not {@link JavaProblem#CAT_OPTIONAL_FIELD_VARIABLE}
	 * 
	 * @see org.eclipse.jdt.core.compiler.CategorizedProblem#isError()
	 */
	@Override
	public boolean isError()
	{
		// Only CAT_OPTIONAL_FIELD_VARIABLE problems are treated as warnings; every other category,
		// including unknown ones, counts as an error.
		if (category != JavaProblem.CAT_OPTIONAL_FIELD_VARIABLE)
			return true;
		return false;
	}
	
	/**
	 * @return inverse of {@link #isError()}
	 */
	public boolean isWarning()
	{
		// Defined in terms of isError, so the two methods can never disagree.
		return !isError();
	}
}
