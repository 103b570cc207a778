// Stand-in for the runtime library type com.galvedor.actionactor.JavaActionActorBase (no registry serves it).
package com.galvedor.actionactor;

import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.IClassReferenceOwner;
import com.galvedor.prop.vs.VSAction;

/**
 * Action actor running a Java class annotated with {@code @JavaActionActor} (property
 * "actionActorClass" of the settings).
 */
public class JavaActionActorBase implements IActionActor<JavaActionActorBase.Settings> {
	
	/**
	 * Class reference property: the Java action actor class.
	 */
	static final Atom ACTION_ACTOR_CLASS = Atom.get("actionActorClass");
	
	protected final VSAction action;
	protected final Settings settings;
	
	public JavaActionActorBase(VSAction action, Settings settings) {
		this.action = action;
		this.settings = settings;
	}
	
	@Override
	public String getDefaultDescription() {
		return "Java action actor";
	}
	
	/**
	 * The settings: the reference to the Java class.
	 */
	public static class Settings extends AbstractSettings implements IClassReferenceOwner {
		
		public Settings() {
		}
		
		public Settings(Atom name) {
			super(name);
		}
		
		@Override
		public Settings clone() {
			return (Settings) super.clone();
		}
		
		@Override
		public IActionActor<?> getActionActor(VSAction action) {
			return new JavaActionActorBase(action, this);
		}
		
		/**
		 * The reference to the Java class, or null.
		 */
		public ClassReference getClassReference() {
			return getProp(ACTION_ACTOR_CLASS, ClassReference.class);
		}
		
		/**
		 * The class reference; with create, a new one (not added) when missing.
		 */
		@Override
		public ClassReference getClassReference(String propName, boolean create) {
			ClassReference result = getClassReference();
			if ((result == null) && create) {
				result = new ClassReference(ACTION_ACTOR_CLASS);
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
		 * The referenced class must carry the {@code @JavaActionActor} annotation.
		 */
		@Override
		public String getClassReferenceRequiredAnnotation(String propName) {
			return AnnotationType.JavaActionActor.fqn;
		}
		
		@Override
		public boolean isClassReferenceAnnotationBackReferenceRequired(String propName) {
			return true;
		}
		
	}
	
}
