// Stand-in for the runtime library type com.galvedor.api.AnnotationType (no registry serves it).
package com.galvedor.api;

import com.galvedor.NotFoundException;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropTypeException;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * The annotations of the runtime API that the Java checks look for: the scope annotations of
 * VirtualSpace and UI panel classes, the event method annotations, the actor annotations and the
 * plain property reference.
 * Each carries its fully qualified name, its scope annotation, the property classes its reference
 * may name and, for method annotations, the required method signature ("returnType(argTypes)").
 */
public enum AnnotationType {
	
	VS("com.galvedor.api.vs.VS", null, true, false, null, "VirtualSpace", VirtualSpace.class),
	OnVSCreate("com.galvedor.api.vs.OnVSCreate", VS, false, false, "void(com.galvedor.api.vs.VSCreateEvent)", "VirtualSpace component", VSComponent.class),
	OnVSDestroy("com.galvedor.api.vs.OnVSDestroy", VS, false, false, "void(com.galvedor.api.vs.VSDestroyEvent)", "VirtualSpace component", VSComponent.class),
	OnVSFocus("com.galvedor.api.vs.OnVSFocus", VS, false, false, "void(com.galvedor.api.vs.VSFocusEvent)", "VirtualSpace component", VSComponent.class),
	OnVSChange("com.galvedor.api.vs.OnVSChange", VS, false, false, "void(com.galvedor.api.vs.VSChangeEvent)", "VirtualSpace component", VSComponent.class),
	OnVSState("com.galvedor.api.vs.OnVSState", VS, false, false, "void(com.galvedor.api.vs.VSStateEvent)", "VirtualSpace component", VSComponent.class),
	OnVSAction("com.galvedor.api.vs.OnVSAction", VS, false, false, "void(com.galvedor.api.vs.VSActionEvent)", "VirtualSpace action", VSAction.class),
	OnVSField("com.galvedor.api.vs.OnVSField", VS, false, false, "void(com.galvedor.api.vs.VSFieldEvent)", "VirtualSpace field or column", VSField.class, VSColumnHeader.class),
	OnVSFieldStatic("com.galvedor.api.vs.OnVSFieldStatic", null, false, true, "void(com.galvedor.api.vs.VSFieldEvent)", "VirtualSpace field or column", VSField.class, VSColumnHeader.class),
	JavaActionActor("com.galvedor.api.vs.JavaActionActor", null, true, false, null, "VirtualSpace action", VSAction.class),
	
	PropRef("com.galvedor.api.PropRef", null, false, false, null, "property", (Class<?>[]) null),
	
	UI("com.galvedor.api.ui.UI", null, true, false, null, "UI panel", UIPanelBase.class),
	OnUIConnect("com.galvedor.api.ui.OnUIConnect", UI, false, false, "void(com.galvedor.api.ui.UIConnectEvent)", "UI panel", UIPanelBase.class),
	OnUICreate("com.galvedor.api.ui.OnUICreate", UI, false, false, "void(com.galvedor.api.ui.UICreateEvent)", "UI component", UIComp.class),
	OnUIDestroy("com.galvedor.api.ui.OnUIDestroy", UI, false, false, "void(com.galvedor.api.ui.UIDestroyEvent)", "UI component", UIComp.class),
	OnUIFocus("com.galvedor.api.ui.OnUIFocus", UI, false, false, "void(com.galvedor.api.ui.UIFocusEvent)", "UI component", UIComp.class),
	OnUIAction("com.galvedor.api.ui.OnUIAction", UI, false, false, "void(com.galvedor.api.ui.UIActionEvent)", "UI component", UIComp.class),
	OnUIBack("com.galvedor.api.ui.OnUIBack", UI, false, false, "void(com.galvedor.api.ui.UIBackEvent)", "UI panel", UIPanelBase.class),
	OnUITextChange("com.galvedor.api.ui.OnUITextChange", UI, false, false, "void(com.galvedor.api.ui.UITextChangeEvent)", "UI component", UIComp.class),
	OnUIValueChange("com.galvedor.api.ui.OnUIValueChange", UI, false, false, "void(com.galvedor.api.ui.UIValueChangeEvent)", "UI component", UIComp.class),
	OnUISelection("com.galvedor.api.ui.OnUISelection", UI, false, false, "void(com.galvedor.api.ui.UISelectionEvent)", "UI component", UIComp.class);
	
	/**
	 * Resolves the string references of a reference annotation.
	 */
	public interface IReferenceProcessor {
		/** The class the scope reference must resolve to, or null when references are absolute. */
		Class<?> getScopeClass();
		
		GProp<?> resolveReference(GProp<?> scope, String reference) throws PropTypeException, NotFoundException;
		
		/**
		 * The reference path of the property as written in an annotation.
		 */
		String getReferencePath(GProp<?> prop) throws PropTypeException;
	}
	
	/** Fully qualified name of the annotation type. */
	public final String fqn;
	/** The scope annotation that must be on the enclosing class, or null. */
	public final AnnotationType scope;
	/** True for an annotation that gives the scope of the annotations inside its class. */
	public final boolean isScope;
	/** True when the annotated method must be static. */
	public final boolean isStatic;
	/** Required method signature, or null for annotations that are not on methods. */
	public final String signature;
	/** What the reference names, for messages. */
	public final String refDescription;
	/** Property classes the reference may resolve to, or null for any property. */
	public final Class<?>[] refPropClasses;
	/** Reference processor of reference annotations; none of these types has one. */
	public final IReferenceProcessor processor;
	
	private AnnotationType(String fqn, AnnotationType scope, boolean isScope, boolean isStatic, String signature, String refDescription, Class<?>... refPropClasses) {
		this.fqn = fqn;
		this.scope = scope;
		this.isScope = isScope;
		this.isStatic = isStatic;
		this.signature = signature;
		this.refDescription = refDescription;
		this.refPropClasses = refPropClasses;
		this.processor = null;
	}
	
	/**
	 * The atom of the method reference property that stores the event method, "$" and the name.
	 */
	public Atom getEventAtom() {
		return Atom.get("$" + name());
	}
	
	/**
	 * The annotation type of an event property atom ("$OnVSChange"), or null.
	 */
	public static AnnotationType fromEventAtom(Atom atom) {
		String name = atom.getAtomName();
		if (!name.startsWith("$")) {
			return null;
		}
		try {
			return valueOf(name.substring(1));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	/**
	 * True when a reference of this type may resolve to an instance of the class.
	 */
	public boolean isReferenceClassAllowed(Class<?> clazz) {
		if (refPropClasses == null) {
			return true;
		}
		for (Class<?> c : refPropClasses) {
			if (c.isAssignableFrom(clazz)) {
				return true;
			}
		}
		return false;
	}
	
}
