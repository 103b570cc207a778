/*
 * Maps a character range of a string literal to a designer property.
 */
package com.zaltenex.java;

import com.zaltenex.prop.DesignerProp;

public class StringLiteralToDesignerProp
{	private final int start;
	private final int length;
	private final DesignerProp prop;
	
	public StringLiteralToDesignerProp(int start, int length, DesignerProp prop)
	{	this.start = start;
		this.length = length;
		this.prop = prop;
	}

	/**
	 * Matches the half-open range [start, start + length). Example: start 10 and length 5 match
	 * offsets 10 to 14. A match returns null once the prop's container is disposed.
	 */
	public DesignerProp getProp(int exactWorldLocation)
	{	return exactWorldLocation >= start && exactWorldLocation < start + length && !prop.getPropCnr().isDisposed() ? prop: null;
	}
}
