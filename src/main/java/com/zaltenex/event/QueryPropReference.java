package com.zaltenex.event;

import com.galvedor.prop.GProp;

/**
 * Specifies that a prop is referenced from a specific property.
 */
public class QueryPropReference {

	/**
	 * Record of a prop referenced from a source prop, with an optional index.
	 */
	private final GProp<?> prop;
	private final GProp<?> source;
	private final int index;
	
	
	/**
	 * Constructor for referenced prop without index
	 * @param prop the prop that is referenced
	 * @param source the source of the reference
	 */
	public QueryPropReference(final GProp<?> prop,GProp<?> source) {
		// An index of -1 marks a reference without an index.
		this(prop,-1,source);
	}
	
	
	/**
	 * Basic constructor
	 * @param prop the referenced prop
	 * @param index index of prop (-1 if unknown or not applicable)
	 * @param source the source of the reference (not null)
	 */
	public QueryPropReference(final GProp<?> prop,int index,GProp<?> source) {
		if (prop == null) throw new NullPointerException("prop=null");
		if (source == null) throw new NullPointerException("source=null");
		this.prop = prop;
		this.index = index;
		this.source = source;
	}
	
	
	/**
	 * The referenced prop
	 * @return a prop (never null)
	 */
	public GProp<?> getProp() {
		return this.prop;
	}
	
	
	/**
	 * The prop which has the reference
	 * @return a GProp
	 */
	public GProp<?> getSource() {
		return this.source;
	}
	

	/**
	 * The index of the referenced prop in case this prop is properties-indexed
	 * @return index or -1 if a property not properties indexed
	 */
	public int getIndex() {
		return this.index;
	}
	
	
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		else if (o instanceof QueryPropReference ref) { 
			// Props and sources are compared by identity, not equals; hashCode below stays
			// consistent with this only if GProp keeps identity hashing.
			if ((this.prop == ref.prop) && (this.source == ref.source) && (this.index == ref.index)) return true;
			else return false;
		}
		else return false;
	}
	
	
	@Override
	public int hashCode() {
		// The hash mixes index, prop and source; for example, index -1 gives (46*71 + prop
		// hash)*31 + source hash.
		int code = this.index+47;
		code *= 71;
		code += this.prop.hashCode();
		code *= 31;
		code += this.source.hashCode();
		return code;
	}
	

}
