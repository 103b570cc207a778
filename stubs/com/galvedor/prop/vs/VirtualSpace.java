// Stand-in for the runtime library type com.galvedor.prop.vs.VirtualSpace (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.IClassReferenceOwner;

/**
 * The root of a VirtualSpace tree (a ".iiziVS" file): its fields, actions, tables and groups, the
 * Java class annotated with {@code @VS} that handles its events (child {@link Atom#CLASS}), and the
 * participants connected to it (child {@link Atom#PARTICIPANTS}).
 */
public class VirtualSpace extends VSComponent implements IClassReferenceOwner {
	
	/**
	 * Class reference property: the class mapping the VirtualSpace.
	 */
	public static final Atom MAP_CLASS_PROP_ATOM = Atom.get("mapClass");
	
	/**
	 * The reference of the VirtualSpace to itself, given to the containers in it.
	 */
	private VSReference selfReference;
	
	public VirtualSpace() {
	}
	
	public VirtualSpace(Atom name) {
		super(name);
	}
	
	@Override
	public VirtualSpace clone() {
		VirtualSpace c = (VirtualSpace) super.clone();
		c.selfReference = null;
		return c;
	}
	
	/**
	 * The VirtualSpace itself.
	 */
	@Override
	public VirtualSpace getVirtualSpace() {
		return this;
	}
	
	/**
	 * A reference to this VirtualSpace (not held in the tree).
	 */
	VSReference getSelfReference() {
		if (selfReference == null) {
			VSReference ref = new VSReference(Atom.VIRTUALSPACE);
			ref.fixedTarget = this;
			selfReference = ref;
		}
		return selfReference;
	}
	
	//
	// Participants
	//
	
	protected VSParticipantsHolder createVSParticipantsHolder() {
		return new VSParticipantsHolder(Atom.PARTICIPANTS);
	}
	
	/**
	 * The participants holder; created when missing.
	 */
	public VSParticipantsHolder getParticipantsHolder() {
		VSParticipantsHolder holder = getProp(Atom.PARTICIPANTS, VSParticipantsHolder.class);
		if (holder == null) {
			holder = createVSParticipantsHolder();
			addProp2(holder);
		}
		return holder;
	}
	
	//
	// Java class
	//
	
	/**
	 * The reference to the class annotated with {@code @VS}, or null.
	 */
	public ClassReference getClassReference() {
		return getProp(Atom.CLASS, ClassReference.class);
	}
	
	/**
	 * The class reference; with create, a new one (not added) when missing.
	 */
	@Override
	public ClassReference getClassReference(String propName, boolean create) {
		ClassReference result = getClassReference();
		if ((result == null) && create) {
			result = new ClassReference(Atom.CLASS);
		}
		return result;
	}
	
	/**
	 * No interface is required of the class.
	 */
	@Override
	public String getClassReferenceImplementsInterface(String propName) {
		return null;
	}
	
	/**
	 * The referenced class must carry the {@code @VS} annotation.
	 */
	@Override
	public String getClassReferenceRequiredAnnotation(String propName) {
		return AnnotationType.VS.fqn;
	}
	
	@Override
	public boolean isClassReferenceAnnotationBackReferenceRequired(String propName) {
		return true;
	}
	
}
