/*
 * Editor-side view of a parsed selector expression that reuses the inherited token list to map
 * caret offsets and whole tokens to tooltips and SWT style ranges. getToken and getTooltipObject
 * both look for the operand token whose span, from its first to its last recorded position, holds
 * the offset. getTooltipObject then checks that token against the current environment, the
 * property container's references or the Java project. getStyleRanges walks every token once and
 * colours each piece of its syntax, using error colours for unknown names and warning colours for
 * mismatches. With an empty token list the first two return null and getStyleRanges returns an
 * empty array.
 */
package com.zaltenex.selector.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.EditorStyleRange;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ISelectorExpression;
import com.galvedor.prop.SelectorExpression;
import com.galvedor.selector.DeviceMatch;
import com.galvedor.selector.LanguageMatch;
import com.galvedor.util.WindowsLikeFilenameFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.swt.custom.StyleRange;

public class EditorSelectorExpression extends SelectorExpression
{
	public EditorSelectorExpression(String expression)
	{
		super(expression);
	}
	
	/**
	 * Returns the first operand token whose span contains the offset, inclusive at both ends;
	 * operators and parentheses are never returned. For example, a token with pos {10, 11, 17, 19,
	 * 30} is found for any offset from 10 to 30.
	 */
	public TokenData getToken(int offset)
	{
		TokenData token;
		Iterator<TokenData> iter;
		
		iter = tokens.iterator();
		while (iter.hasNext())
		{
			token = iter.next();
			switch (token.token)
			{
				case DEVICE:
				case LANGUAGE:
				case SELECTOR:
				case WILD_CARD:
				case REG_EXP:
				case JAVA_CLASS:
					if ((offset >= token.pos[0]) && (offset <= token.pos[token.pos.length - 1]))
						return token;
			}
		}
		return null;
	}
	
	/**
	 * Returns a String message, an EditorSelector's designer or an IType for the first operand
	 * token under the offset, or null when no token covers it; the prop supplies the environment,
	 * the references and the Java project.
	 */
	public Object getTooltipObject(int offset, DesignerProp prop)
	{
		TokenData token;
		String varName, varValue;
		Iterator<TokenData> iter;
		
		iter = tokens.iterator();
		while (iter.hasNext())
		{
			token = iter.next();
			switch (token.token)
			{
				case DEVICE:
				case LANGUAGE:
				case SELECTOR:
				case WILD_CARD:
				case REG_EXP:
				case JAVA_CLASS:
					if ((offset >= token.pos[0]) && (offset <= token.pos[token.pos.length - 1]))
					{
						Object tooltipObject = null;
						
						switch (token.token)
						{
							case DEVICE:
							{
								// An unknown device gives a message; a known one gives its
								// description followed by whether the current environment matches
								// it.
								String descr = DeviceMatch.getDescription(token.text);
								if (descr == null)
									tooltipObject = "Device '" + token.text + "' is unknown";
								else
									tooltipObject = descr + (DeviceMatch.match(prop.getPropCnr().getEnvironment(), token.text) ? "\nMatches" : "\nDoes not match");
							}
							break;
							case LANGUAGE:
							{
								String descr = LanguageMatch.getDescription(token.text);
								if (descr == null)
									tooltipObject = "Language '" + token.text + "' is unknown";
								else
									tooltipObject = descr + (LanguageMatch.match(prop.getPropCnr().getEnvironment(), token.text) ? "\nMatches" : "\nDoes not match");
							}
							break;
							case SELECTOR:
								{
								// A reference that resolves to an EditorSelector yields its
								// designer object; anything else yields text that tells a missing
								// reference apart from one of another type.
								GProp ref = prop.getPropCnr().getPropFromReference(token.text);
								if (ref instanceof EditorSelector)
									tooltipObject = ((EditorSelector)ref).getDesigner();
								else
									tooltipObject = (ref == null) ? "Selector '" + token.text + "' is not found" : "Reference '" + token.text + "' is not a Selector";
							}
							break;
							case WILD_CARD:
							case REG_EXP:
							{
								varName  = token.text;
								// The token text is the environment variable name, and its value
								// comes from the client environment of the prop's container.
								varValue = prop.getPropCnr().getEnvironment().getClientEnv().getValue(varName);
								
								String tip = "Environment variable '" + varName + "'";
								if (varValue == null)
									tooltipObject = tip + " is not found in the current Browser environment";
								else
								{
									String matcherExp = token.match;
									// Apostrophes are doubled only in the text shown to the user;
									// the match below still uses token.match unchanged.
									matcherExp = matcherExp.replace("'", "''");
									tip += " = '" + varValue + "'\n";

									if (token.token == Token.WILD_CARD)
									{
										tooltipObject = tip + "Wild card string '" + matcherExp + "' " +
												(WindowsLikeFilenameFilter.isMatching(varValue, token.match, true, false) ? "matches" : "does not match");
									}
									else
									{
										// A null pattern means the regular expression could not be
										// compiled, so the tip reports that instead of a match
										// result.
										tooltipObject = (token.pattern == null) ? tip + "Regular expression '" + matcherExp + "' cannot be parsed" :
													tip  + "Regular expression '" + matcherExp + "' " + (token.pattern.matcher(varValue).matches() ? "matches" : "does not match");
									}
								}
							}
							break;
							case JAVA_CLASS:
							{
								// A JavaModelException leaves tooltipObject null, so the method
								// returns null for this token.
								try
								{
									IJavaProject  project = prop.getModel().getJavaProject();
									// A found type is returned itself when validateClass against
									// ISelectorExpression gives no message; otherwise that message
									// is returned.
									IType         type    = project.findType(token.text);
									if (type == null)
										tooltipObject = "Class '" + token.text + "' is not found";
									else
									{
										String error = JavaHelper.validateClass(type, ISelectorExpression.class.getName());
										tooltipObject = (error != null) ? error : type;
									}
								}
								catch (JavaModelException e) {}
							}
							break;
						}
						return tooltipObject;
					}
				// Reached only when the offset lies outside this operand, so the search moves on
				// to the next token.
				break;
			}
		}
		return null;
	}

	/**
	 * Builds one StyleRange for each syntax piece of every token, in token order. Device,
	 * language, selector and class tokens store five start offsets in pos: tag symbol, keyword,
	 * ':=', quoted string and closing tag. Wild card and regular expression tokens add the
	 * variable name and a second ':=' before the string, seven positions in all.
	 */
	public StyleRange[] getStyleRanges(EditorSelector document)
	{
		TokenData token;
		StyleRange style;
		String varValue;
		ApplicationUI ui = ApplicationUI.getInstance();
		ArrayList<StyleRange> styles = new ArrayList<StyleRange>();
		Iterator<TokenData> iter;
		// Variable lookups for wild card and regular expression tokens read this map of the
		// document's client environment.
		Map<String, String> hashMap = document.getEnvironment().getClientEnv().getHashMap();
		
		iter = tokens.iterator();
		while (iter.hasNext())
		{
			token = iter.next();
			switch (token.token)
			{
				case DEVICE:
				case LANGUAGE:
				case SELECTOR:
				case JAVA_CLASS:
					style        = EditorStyleRange.createStyleRange(EditorStyleRange.SR_TAGSYMBOL);
					style.start  = token.pos[0];
					style.length = 1;
					styles.add(style);
					
					style         = EditorStyleRange.createStyleRange(EditorStyleRange.SR_KEYWORD);
					style.start   = token.pos[1];
					// The keyword range is as long as the length value of the token kind itself.
					style.length  = token.token.length;
					styles.add(style);

					style		 = EditorStyleRange.createStyleRange(EditorStyleRange.SR_COLON_EQUALS);
					style.start  = token.pos[2];
					style.length = 1;
					styles.add(style);
					
					// The quoted string keeps the plain string style unless the check below marks
					// it.
					style		= EditorStyleRange.createStyleRange(EditorStyleRange.SR_STRING);
					switch (token.token)
					{
						case DEVICE:
							if (!DeviceMatch.exists(token.text))
							{
								style.foreground = ui.errorForeground;
								style.background = ui.errorBackground;
							}
							break;
						case LANGUAGE:
							if (!LanguageMatch.exists(token.text))
							{
								style.foreground = ui.errorForeground;
								style.background = ui.errorBackground;
							}
							break;
						case SELECTOR:
						{
							GProp selector = document.getPropFromReference(token.text);

							// Error colours apply when the reference is missing or is not an
							// EditorSelector, or when it is an EditorSelector that has a prop
							// error.
							if ((!(selector instanceof EditorSelector)) || (selector instanceof EditorSelector) && selector.hasPropError())
							{
								style.foreground = ui.errorForeground;
								style.background = ui.errorBackground;
							}
						}
						break;
						case JAVA_CLASS:
						{
							// On a JavaModelException the string keeps its plain style.
							try
							{
								IJavaProject  project = document.getDesigner().getModel().getJavaProject();
								IType         type    = project.findType(token.text);
								// A missing class is shown as an error; a class that exists but
								// fails validation against ISelectorExpression is shown only as a
								// warning.
								if ((type == null) || (JavaHelper.validateClass(type, ISelectorExpression.class.getName()) != null))
								{
									if (type == null)
									{
										style.foreground = ui.errorForeground;
										style.background = ui.errorBackground;
									}
									else
									{
										style.foreground = ui.warningForeground;
										style.background = ui.warningBackground;
									}
								}
							}
							catch (JavaModelException e) {}
						}
						break;
					}
					style.start   = token.pos[3];
					// The length comes from getQuotedStringLength, not from the text length used
					// for the variable name below.
					style.length  = token.getQuotedStringLength();
					styles.add(style);

					style        = EditorStyleRange.createStyleRange(EditorStyleRange.SR_TAGSYMBOL);
					style.start  = token.pos[4];
					style.length = 1;
					styles.add(style);
				break;
				case WILD_CARD:
				case REG_EXP:
					style        = EditorStyleRange.createStyleRange(EditorStyleRange.SR_TAGSYMBOL);
					style.start  = token.pos[0];
					style.length = 1;
					styles.add(style);
					
					style        = EditorStyleRange.createStyleRange(EditorStyleRange.SR_KEYWORD);
					style.start  = token.pos[1];
					style.length = token.token.length;
					styles.add(style);

					style		 = EditorStyleRange.createStyleRange(EditorStyleRange.SR_COLON_EQUALS);
					style.start  = token.pos[2];
					style.length = 1;
					styles.add(style);
					
					style = EditorStyleRange.createStyleRange(EditorStyleRange.SR_VARIABLE);
					String key = token.text;
					// varValue is kept for the value check further down; a variable absent from
					// the environment gets warning colours on its name.
					varValue = hashMap.get(key);
					if (varValue == null)
					{
						style.foreground = ui.warningForeground;
						style.background = ui.warningBackground;
					}
					style.start   = token.pos[3];
					style.length  = token.text.length();
					styles.add(style);

					style		 = EditorStyleRange.createStyleRange(EditorStyleRange.SR_COLON_EQUALS);
					style.start  = token.pos[4];
					style.length = 1;
					styles.add(style);

					style		= EditorStyleRange.createStyleRange(EditorStyleRange.SR_STRING);
					// The value string is checked only when the variable exists, so a missing
					// variable flags the name but leaves the string plain.
					if (varValue != null)
					{
						boolean error = (token.token == Token.WILD_CARD) ? !WindowsLikeFilenameFilter.isMatching(varValue, token.match, true, false) :	// Value does not match wild card notation
									    (token.pattern == null) || !token.pattern.matcher(varValue).matches();												// or the pattern does not match the regular expression
						if (error)
						{
							style.foreground = ui.warningForeground;
							style.background = ui.warningBackground;
						}
					}
					style.start   = token.pos[5];
					style.length  = token.getQuotedStringLength();
					styles.add(style);

					style        = EditorStyleRange.createStyleRange(EditorStyleRange.SR_TAGSYMBOL);
					style.start  = token.pos[6];
					style.length = 1;
					styles.add(style);
				break;
				case AND:
				case OR:
					style		 = EditorStyleRange.createStyleRange(EditorStyleRange.SR_OPERATOR);
					style.start  = token.pos[0];
					// AND and OR are always coloured as two characters wide.
					style.length = 2;
					styles.add(style);
				break;
				case NOT:
					style        = EditorStyleRange.createStyleRange(EditorStyleRange.SR_NOT);
					style.start  = token.pos[0];
					// NOT spans from its first to its last recorded position inclusive; for pos
					// {4, 6} the length is 3.
					style.length = token.pos[token.pos.length - 1] - style.start + 1;
					styles.add(style);
				break;
				case OPEN:
				case CLOSE:
					style		 = EditorStyleRange.createStyleRange(EditorStyleRange.SR_PARENTHESIS);
					style.start  = token.pos[0];
					style.length = 1;
					styles.add(style);
				break;
			}
		}
		return styles.toArray(new StyleRange[styles.size()]);
	}
}
