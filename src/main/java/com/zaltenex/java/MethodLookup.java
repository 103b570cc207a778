/*
 * Result of method validation, holding either a Java element or a message, each with an optional
 * description. The fields are public and mutable.
 */
package com.zaltenex.java;

import org.eclipse.jdt.core.IJavaElement;

public class MethodLookup
{	public IJavaElement element;
	public String description;
	public String msg;
	
	public MethodLookup()
	{
	}
	
	public MethodLookup(IJavaElement element, String description)
	{	this.element = element;
		this.description = description;
	}
	
	public MethodLookup(IJavaElement element)
	{	this.element = element;
	}

	public MethodLookup(String msg, String description)
	{	this.msg = msg;
		this.description = description;
	}
	
	public MethodLookup(String msg)
	{	this.msg = msg;
	}
}
