/*
 * Plain mutable holder for one column to create: name, value type, whether null is allowed and a
 * description.
 */
package com.zaltenex.vs;

import com.galvedor.Value;

public class CreateColumnData {
	
	public String name;

	public Value.Type dataType;
	
	public boolean isNullAllowed;
	
	public String description;
	
	public CreateColumnData(String name, Value.Type dataType, boolean isNullAllowed, String description) {
		this.name = name;
		this.dataType = dataType;
		this.isNullAllowed = isNullAllowed;
		this.description = description;
	}
	
}
