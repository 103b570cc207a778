package com.zaltenex.event;

import com.zaltenex.Activator;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PrivProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.IJavaElement;

/**
 * The event class is used for querying references to a given list of props and Java elements.
 */
public class QueryReferences extends QueryDesignerPropEvent {

	/**
	 * The query props together with their data props, paired by index in isReferenceValid.
	 */
	private final GProp<?>[] props;
	private final GProp<?>[] dataProps;
	private final IJavaElement[] javaElements;
	private final boolean childrenIncluded;
	
	/* records of referenced props */
	private LinkedHashSet<QueryPropReference> referencedProps = new LinkedHashSet<>();
	/**
	 * Java references are kept in a list, so duplicates stay.
	 */
	private ArrayList<QueryJavaReference> referencedJavaElements = new ArrayList<>();
	
	
	/**
	 * Construct a query event with a list of props.
	 * @param props the properties to query for, cannot be null
	 * @param javaElements the Java elements to query for
	 * @param includeChildren true if children of the selected props must also be searched
	 */
	public QueryReferences(final GProp<?>[] props,final IJavaElement[] javaElements,boolean includeChildren) {
		// The event starts from a placeholder SYSTEM prop with no monitor and designer awareness
		// off.
		super(new PrivProp(Atom.SYSTEM),null,false);
		this.props = props;
		this.javaElements = javaElements;
		this.childrenIncluded = includeChildren;
		int i = props.length;
		// Each prop's data counterpart is stored at the same index, so a match on either returns
		// the queried prop.
		this.dataProps = new GProp[i];
		while (--i >= 0) dataProps[i] = Activator.fileToData(props[i]);
	}
	
	/**
	 * {@inheritDoc}
	 * @see com.zaltenex.event.QueryDesignerPropEvent#getType
	 */
	@Override
	public Type getType() {
		return Type.QUERY_REFERENCES;
	}
	

	/**
	 * Returns the props to query references for.
	 * @return the array of properties
	 */
	public GProp<?>[] getProps() {
		return props;
	}
	
	/**
	 * @return the Java elements to query references for
	 */
	public IJavaElement[] getJavaElements() {
		return this.javaElements;
	}
	
	public boolean areChildrenIncluded() {
		return this.childrenIncluded;
	}
	
	/**
	 * Checks whether the given prop is one of the queried props, their data props or,
	 * if children are included, a child of one of them.
	 * @param referenced
	 * @return the matching prop in this event, or null if none matches the given referenced.
	 */
	public GProp<?> isReferenceValid(GProp<?> referenced) {
		// The search runs from last to first, so when several props match, the one latest in the
		// array is returned.
		int i = props.length;
		while (--i >= 0) {
			GProp<?> test = props[i];
			if ((referenced == test) || (referenced == dataProps[i])) return test;
			else if (childrenIncluded && (test instanceof PropCnr cnr)) {
				/* check referenced against all children of our selected nodes */
				if (cnr.isChild(referenced)) return test;
			}
		}
		return null;		
	}
	
	/**
	 * Register a referenced prop.
	 * @param ref the reference, not null
	 */
	public void add(QueryPropReference ref) {
		if (ref == null) throw new NullPointerException("ref=null");
		this.referencedProps.add(ref);
	}
	
	/**
	 * Register a referenced Java element.
	 * @param ref
	 */
	public void add(QueryJavaReference ref) {
		if (ref == null) throw new NullPointerException("ref=null");
		this.referencedJavaElements.add(ref);		
	}
	
	
	public Set<QueryPropReference> getReferencedProps() {
		// The live set is returned, so callers see later additions.
		return this.referencedProps;
	}
	
	
	public List<QueryJavaReference> getReferencedJavaElements() {
		return this.referencedJavaElements;
	}
	
	
	
	
	
}
