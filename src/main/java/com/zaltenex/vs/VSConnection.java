/*
 * Holds one connection as a fixed master parent, property and base reference, plus a fixed
 * suggested name and a separately settable name that stays null until setName is called.
 */
package com.zaltenex.vs;

import com.galvedor.prop.PropCnr;

public class VSConnection {

	public final PropCnr masterParent;
	public final PropCnr property;
	public final String vsBaseReference;
	public final String suggestedName;
	
	private String name;
	
	public VSConnection(PropCnr masterParent,PropCnr property,String vsBaseReference) {
		this(masterParent,property,vsBaseReference,null);
	}
	
	public VSConnection(PropCnr masterParent,PropCnr property,String vsBaseReference,String preferredName) {
		this.masterParent = masterParent;
		this.property = property;
		this.vsBaseReference = vsBaseReference;
		// A null preferredName falls back to the property's own name, so property must be non-null
		// here.
		this.suggestedName = (preferredName != null) ? preferredName : property.getPropName();
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
}
