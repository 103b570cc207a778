/*
 * Splits a box-shadow string on spaces and parses its parts into public fields: an optional
 * "inset" keyword, horizontal and vertical offsets, optional blur and spread radii, and a color.
 * Parse failures are collected into error instead of being thrown. tooManyParams marks extra input
 * after the color. Callers read these fields after construction and can rebuild the text with
 * getCSSValue.
 */
package com.zaltenex.prop.editor;

import com.galvedor.prop.GColor;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.GUnitException;

import java.text.ParseException;
import java.util.StringTokenizer;

public class BoxShadowValidator
{

	public final String input;
	public boolean inset;
	public GUnit horz;
	public GUnit vert;
	public GUnit blur;
	public GUnit spread;
	public GColor color;
	public String error;
	private boolean singleError;
	public boolean tooManyParams;

	public BoxShadowValidator(final String value)
	{
		input = value;
		// A null value leaves every field unset, so getCSSValue then returns an empty string.
		if (value == null)
			return;
		boolean parsedHorz = false;
		boolean parsedVert = false;
		boolean parsedBlur = false;
		boolean parsedSpread = false;
		boolean parsedColor = false;
		final StringTokenizer tk = new StringTokenizer(value, " ");
		while (tk.hasMoreTokens())
		{
			final String p = tk.nextToken().trim();
			// Ignore blank parameters
			if (p.isEmpty())
				continue;
			// The keyword is matched before any position check, so it may appear anywhere, even
			// after the color.
			if (p.equalsIgnoreCase("inset"))
			{
				inset = true;
			}
			else if (!parsedHorz)
			{
				parsedHorz = true;
				try
				{
					horz = GUnit.createGUnit(p);
				}
				catch (GUnitException e)
				{
					addError("Horizontal offset", e.getLocalizedMessage());
				}
			}
			else if (!parsedVert)
			{
				parsedVert = true;
				try
				{
					vert = GUnit.createGUnit(p);
				}
				catch (GUnitException e)
				{
					addError("Vertical offset", e.getLocalizedMessage());
				}
			}
			else if (parsedColor)
			{
				tooManyParams = true;
				break;
			}
			else
			{
				// After the two offsets, tokens not starting with '#' or 'R' fill blur and then
				// spread. For example the tokens 2px 3px 4px #000 go to horz, vert, blur and then
				// the color branch, leaving spread unset.
				final char c = Character.toUpperCase(p.charAt(0));
				// A leading '#' or 'R' marks a color value
				if (c == '#' || c == 'R')
				{
					parsedColor = true;
					try
					{
						color = GColor.parseGColor(p);
					}
					catch (final ParseException e)
					{
						addError("Color", e.getLocalizedMessage());
					}
				}
				else if (!parsedBlur)
				{
					parsedBlur = true;
					try
					{
						blur = GUnit.createGUnit(p);
					}
					catch (final GUnitException e)
					{
						addError("Blur radius", e.getLocalizedMessage());
					}
				}
				else if (!parsedSpread)
				{
					parsedSpread = true;
					try
					{
						spread = GUnit.createGUnit(p);
					}
					catch (final GUnitException e)
					{
						addError("Spread radius", e.getLocalizedMessage());
					}
				}
				else
				{
					// We're expecting a color
					addError("Color", "Expected color after Spread radius");
					break;
				}
			}
		}
	} // ctor

	/**
	 * Adds an error, switching to a multiple error list on the second one.
	 */
	private void addError(final String err1, final String err2)
	{
		// singleError being true means exactly one error is stored so far. The second error
		// adds the "Multiple errors" header once.
		if (error == null)
		{
			singleError = true;
			error = err1 + ":\t" + err2;
		}
		else
		{
			if (singleError)
			{
				error = "Multiple errors:\n - " + error;
				singleError = false;
			}
			// Later entries join the two parts with a tab only. For example, two failures give
			// "Multiple errors:\n - Horizontal offset:\t...\n - Vertical offset\t...".
			error += "\n - " + err1 + "\t" + err2;
		}
	} // addError

	public String getCSSValue()
	{
		final StringBuilder sb = new StringBuilder();
		if (inset)
			sb.append("inset ");
		// Parts are appended in a nested chain: vert needs horz, blur needs vert, spread needs
		// blur and the color needs vert, so a missing earlier part drops the ones after it.
		if (horz != null)
		{
			sb.append(horz);
			if (vert != null)
			{
				sb.append(' ').append(vert);
				if (blur != null)
				{
					sb.append(' ').append(blur);
					if (spread != null)
						sb.append(' ').append(spread);
				}
				if (color != null)
					sb.append(' ').append(color.getCSSValue());
			}
		}
		return sb.toString();
	}
} // BoxShadowValidator
