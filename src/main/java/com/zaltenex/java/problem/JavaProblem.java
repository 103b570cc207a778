package com.zaltenex.java.problem;

import com.zaltenex.quickfix.IQuickFix;
import com.zaltenex.quickfix.QuickFixer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.core.compiler.CharOperation;

/**
 * Problem being reported by the Java model.
 * 
 */
public abstract class JavaProblem extends CategorizedProblem
{
	/**
	 * Listen to syntactic errors and warnings according to the protocolSeverity
	 */
	public static final int CAT_SYNTAX = 200;

	/**
	 * Category ID used by the annotation parser for problems related to finding methods etc.
	 */
	public static final int CAT_REF = 250;

	/**
	 * CAT_TYPE category ID used by the annotation parser for problems related to types.
	 */
	public static final int CAT_TYPE = 280;

	/**
	 * CAT_FIELD_VARIABLE category ID used by the annotation parser for problems related to the usage
	 * of field/method/variables - these problems can be errors only.
	 */
	public static final int CAT_FIELD_VARIABLE = 290;

	/**
	 * CAT_OPTIONAL_FIELD_VARIABLE category ID used by the annotation parser for problems related to the usage
	 * of field/method/variables - these problems can be errors or warnings.
	 */
	public static final int CAT_OPTIONAL_FIELD_VARIABLE = 300;

	/**
	 * Empty key array used when there are no attribute keys possible
	 */
	public static final String[] EMPTY_KEYS = new String[] {};

	/**
	 * Empty value array used when there are no attribute values possible
	 */
	public static final Object[] EMPTY_VALUES = new Object[] {};

	/**
	 * Any source location information is unassigned.
	 */
	public static final int UNASSIGNED = -1;

	final protected int category;
	final protected int problem;
	final private String message;

	private int sourceStart;
	private int sourceEnd;
	private int sourceLineNumber;
	/**
	 * Set after construction and compared by content in equals.
	 */
	private char[] originatingFileName;
	
	/**
	 * Both lists stay null until something is added; equals and buildMarkerAttributes rely on null
	 * meaning none.
	 */
	private List<IQuickFix> fixes;
	private List<String> fixIds;
	// Lazy build
	private Map<String, Object> markerAttributes;

	/**
	 * Instances are almost constant although some information can be passed later.
	 *
	 * @param category the category
	 * @param problem the problem ID within the category
	 * @param message the context specific message
	 * @param start start locator, see {@link #getSourceStart()}
	 * @param end end locator, see {@link #getSourceEnd()}
	 * @param lineNumber source line index, see {@link #getSourceLineNumber()}
	 */
	public JavaProblem(int category, int problem, String message, int start, int end, int lineNumber)
	{
		this.category = category;
		this.problem = problem;
		this.message = message;
		this.sourceStart = start;
		this.sourceEnd = end;
		this.sourceLineNumber = lineNumber;
	}
	
	/**
	 * Instances are almost constant although some information can be passed later.
	 *
	 * @param category the category
	 * @param problem the problem ID within the category
	 * @param message the context specific message
	 * @param start start locator, see {@link #getSourceStart()}
	 * @param end end locator, see {@link #getSourceEnd()}
	 * @param lineNumber source line index, see {@link #getSourceLineNumber()}
	 * @param fixIds quick fix IDs, ignored if null or empty
	 */
	public JavaProblem(int category, int problem, String message, int start, int end, int lineNumber, String... fixIds)
	{
		this.category = category;
		this.problem = problem;
		this.message = message;
		this.sourceStart = start;
		this.sourceEnd = end;
		this.sourceLineNumber = lineNumber;
		// A null or empty fixIds leaves the list null instead of holding an empty list.
		if (fixIds != null && fixIds.length != 0)
			this.fixIds = new ArrayList<>(Arrays.asList(fixIds));
	}

	/**
	 * Instances are almost constant although some information can be passed later.
	 *
	 * @param category the category
	 * @param problem the problem ID within the category
	 * @param message the context specific message
	 * @param start start locator, see {@link #getSourceStart()}
	 * @param end end locator, see {@link #getSourceEnd()}
	 * @param lineNumber source line index, see {@link #getSourceLineNumber()}
	 * @param fixes quick fix instances, ignored if null or empty
	 */
	public JavaProblem(int category, int problem, String message, int start, int end, int lineNumber, IQuickFix... fixes)
	{
		this.category = category;
		this.problem = problem;
		this.message = message;
		this.sourceStart = start;
		this.sourceEnd = end;
		this.sourceLineNumber = lineNumber;
		if (fixes != null && fixes.length != 0)
			this.fixes = new ArrayList<>(Arrays.asList(fixes));
	}

	/**
	 * Two instances are identical if they have the same parameters and attributes.
	 * The internal category ID is included in the equals method!
	 */
	@Override
	public boolean equals(Object object)
	{
		// Subclass marker type and isError take part in the comparison, so an AnnotationProblem
		// and a TypeProblem that otherwise match are never equal.
		if (object == this)
			return true;

		if (object instanceof JavaProblem)
		{
			JavaProblem other = (JavaProblem)object;

			//@formatter:off
			if (sourceStart == other.sourceStart &&
					sourceEnd == other.sourceEnd &&
					sourceLineNumber == other.sourceLineNumber &&
					category == other.category &&
					problem == other.problem &&
					isError() == other.isError() &&
					Arrays.equals(originatingFileName, other.originatingFileName) &&
					getMarkerType().equals(other.getMarkerType()) &&
					message.equals(other.message) &&
					Objects.equals(buildMarkerAttributes(), other.buildMarkerAttributes()) &&
					(fixes != null ? fixes.equals(other.fixes) : other.fixes == null) &&
					(fixIds != null ? fixIds.equals(other.fixIds) : other.fixIds == null))
				return true;
			//@formatter:on
		}
		return false;
	}
	
	/**
	 * Marker type and isError are left out of the hash, which is still consistent with equals
	 * because equal objects share every hashed field.
	 */
	@Override
	public int hashCode()
	{
		//@formatter:off
		return 31 * Objects.hash(category, sourceEnd, fixes, fixIds, sourceLineNumber, buildMarkerAttributes(), message, problem, sourceStart)
				+ Arrays.hashCode(originatingFileName);
		//@formatter:on
	}
	
	public int getCategoryID()
	{
		return category;
	}

	/**
	 * Return the marker type of this problem.
	 * 
	 * @see org.eclipse.jdt.core.compiler.CategorizedProblem#getMarkerType()
	 */
	abstract public String getMarkerType();

	/**
	 * Add an effect to {@link #getExtraMarkerAttributeNames()} and
	 * {@link #getExtraMarkerAttributeValues()} caused by a list of Strings.
	 * 
	 * @param fixIds the string IDs to add
	 */
	public void addFixId(String... fixIds)
	{
		// A null argument array makes Arrays.asList and List.of throw; List.of also rejects null
		// elements.
		if (this.fixIds == null)
			this.fixIds = new ArrayList<>(Arrays.asList(fixIds));
		else
			this.fixIds.addAll(List.of(fixIds));
		
		// This will clear any existing attributes
		markerAttributes = null;
	}

	/**
	 * Add an effect to {@link #getExtraMarkerAttributeNames()} and
	 * {@link #getExtraMarkerAttributeValues()} caused by a list of
	 * {@link IQuickFix} instances.
	 * 
	 * @param fixes the quick fix instances to add
	 */
	public void addFixId(IQuickFix... fixes)
	{
		if (this.fixes == null)
			this.fixes = new ArrayList<>(Arrays.asList(fixes));
		else
			this.fixes.addAll(List.of(fixes));
		
		// This will clear any existing attributes
		markerAttributes = null;
	}

	/**
	 * Instantiate a new instance of the effects caused by the fix IDs that have been 
	 * set so far.
	 */
	private Map<String, Object> buildMarkerAttributes()
	{
		if (markerAttributes == null)
		{
			// When both kinds of fixes are present they are merged in a single call; when neither
			// is present the result stays null.
			if (this.fixIds != null && this.fixes != null)
				markerAttributes = QuickFixer.getMarkerAttributes(this.fixes.toArray(new IQuickFix[this.fixes.size()]), this.fixIds.toArray(new String[this.fixIds.size()]));
			else if (this.fixIds != null)
				markerAttributes = QuickFixer.getMarkerAttributes(this.fixIds.toArray(new String[this.fixIds.size()]));
			else if (this.fixes != null)
				markerAttributes = QuickFixer.getMarkerAttributes(this.fixes.toArray(new IQuickFix[this.fixes.size()]));
		}
		return markerAttributes;
	}

	public String[] getExtraMarkerAttributeNames()
	{
		Map<String, Object> attr = buildMarkerAttributes();
		// With no fixes at all the shared empty arrays are returned.
		if (attr != null)
			return attr.keySet().toArray(new String[attr.size()]);
		else
			return EMPTY_KEYS;
	}

	public Object[] getExtraMarkerAttributeValues()
	{
		Map<String, Object> attr = buildMarkerAttributes();
		// Values are copied into a String array, so every attribute value must be a String or
		// toArray throws ArrayStoreException.
		if (attr != null)
			return attr.values().toArray(new String[attr.size()]);
		else
			return EMPTY_VALUES;
	}

	public String[] getArguments()
	{
		return CharOperation.NO_STRINGS;
	}

	public int getID()
	{
		return this.problem;
	}

	public String getMessage()
	{
		return this.message;
	}

	public void setOriginatingFileName(char[] fileName)
	{
		this.originatingFileName = fileName;
	}

	public void setOriginatingFileName(String fileName)
	{
		// A null file name throws here, whereas the char[] overload accepts null.
		this.originatingFileName = fileName.toCharArray();
	}

	public char[] getOriginatingFileName()
	{
		return this.originatingFileName;
	}

	public void setSourceEnd(int sourceEnd)
	{
		this.sourceEnd = sourceEnd;
	}

	public void setSourceLineNumber(int lineNumber)
	{
		this.sourceLineNumber = lineNumber;
	}

	public void setSourceStart(int sourceStart)
	{
		this.sourceStart = sourceStart;
	}

	public int getSourceEnd()
	{
		return this.sourceEnd;
	}

	public int getSourceLineNumber()
	{
		return this.sourceLineNumber;
	}

	public int getSourceStart()
	{
		return this.sourceStart;
	}
}
