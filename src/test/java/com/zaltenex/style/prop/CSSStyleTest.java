package com.zaltenex.style.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CSSStyleTest
{
	@Test
	void sideIsSplicedAfterFirstDashAndNameLowerCased()
	{
		CSSStyle style = new CSSStyle("border-Color", "top", "red");
		assertEquals("border-top-color", style.cssName);
		assertEquals("top", style.jsName);
		assertEquals("red", style.value);
	}

	@Test
	void ampersandFormWrapsValue()
	{
		CSSStyle style = new CSSStyle("transform", "transform&rotate", "45deg");
		assertEquals("transform", style.cssName);
		assertEquals("rotate (45deg)", style.value);
	}
}
