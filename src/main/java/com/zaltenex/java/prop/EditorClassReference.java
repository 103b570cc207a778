package com.zaltenex.java.prop;

import com.zaltenex.java.JavaClass;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.JavaManager;
import com.zaltenex.java.event.JavaClassEvent;
import com.zaltenex.java.event.JavaMethodEvent;
import com.zaltenex.java.parser.ParsedJavaSource;
import com.galvedor.event.GEvent;
import com.galvedor.event.ResolveReferencesEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.IClassReferenceOwner;
import com.galvedor.prop.IClassReferenceOwnerUpdates;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItem;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Prop holding a fully qualified class name that keeps a live JavaClass link and receives resolve,
 * rename and change callbacks for it. The link is swapped under the object lock, but onDispose and
 * resolve on the old or new link are always called after the lock is released.
 */
public class EditorClassReference extends ClassReference implements IClassReferenceListener {
    public final static String ERROR_ID = "ref";

    private JavaClass javaClass;

    public EditorClassReference() {
    }

    public EditorClassReference(Atom atom) {
        super(atom);
    }

    public EditorClassReference(Atom atom, String defaultValue) {
        super(atom, defaultValue);
    }


    /**
     * Clones this prop.
     *
     * @return clone of the prop
     */
    @Override
    public EditorClassReference clone() {
        EditorClassReference clone = (EditorClassReference) super.clone();
        // The clone must not share the link: each JavaClass tracks its listeners, so a shared one
        // would be disposed twice or report to the wrong prop. The clone makes its own link on its
        // next resolve.
        clone.javaClass = null;

        return clone;
    }


    /**
     * Optional required interface.
     * <p/>
     * Only classes who implement this interface are valid.
     */
    public void setRequiredInterface(String requiredInterface) {
        // Stored in the inherited field that getRequiredInterface returns, so the two names refer
        // to the same value.
        this.implementsInterface = requiredInterface;
    }

    @Override
    public String getRequiredInterface() {
        return this.implementsInterface;
    }


    /**
     * Optional required Annotation.
     * <p/>
     * Only classes annotated with this Annotation are valid.
     */
    public void setRequiredClassAnnotation(String requiredClassAnnotation) {
        this.requiredAnnotation = requiredClassAnnotation;
    }

    @Override
    public String getRequiredClassAnnotation() {
        return this.requiredAnnotation;
    }

    @Override
    public boolean isAnnotationBackReferenceRequired() {
        // Only an IClassReferenceOwner parent can ask for the back reference; with any other
        // parent, or with none, it is not required.
        if (getParent() instanceof IClassReferenceOwner) {
            return ((IClassReferenceOwner) getParent()).isClassReferenceAnnotationBackReferenceRequired(getPropName());
        }
        return false;
    }

    @Override
    public String getAnnotationBackReference() {
        return getParent().getReferencePropName();
    }

    /**
     * Gets the property that holds the back reference.
     *
     * @return the parent of this prop
     */
    @Override
    public PropCnr getBackReferenceProperty() {
        return getParent();
    }


    /**
     * Handles events targeting this prop.
     *
     * @param e the event
     */
    public void onEventSelf(GEvent e) {
        // Event 1 rebuilds the link from the current value. Event 16 passes a query on to the
        // linked class, if there is one.
        switch (e.getEventID()) {
            case 1:
                JavaClass oldClass = null;
                JavaClass newClass = null;

                // resolve the reference
                synchronized (this) {
                    String className = getString("");

                    // check if reference is enmpty
                    if (className.isEmpty()) {
                        // An empty name drops the link and clears the error, and newClass stays
                        // null, so resolveJavaClass below does nothing.
                        oldClass = javaClass;
                        javaClass = null;
                        removePropError(ERROR_ID);
                    } else {
                        // check if we already have a class
                        if (javaClass != null && className.equals(javaClass.getClassName())) {
                            // Same class already linked: leave early so the existing link is
                            // neither disposed nor resolved again.
                            return;
                        }

                        // create the reference
                        oldClass = javaClass;
                        newClass = javaClass = JavaHelper.createClassReference(this, className, this);
                    }
                }

                // trigger dispose
                if (oldClass != null) {
                    // Disposed outside the lock because onDispose may call back into this prop.
                    oldClass.onDispose(this);
                }

                // resolve the class reference
                resolveJavaClass(newClass);

                // the annotations of the unlinked and the linked class check their back-reference
                // to this prop: their sources are compiled again
                for (JavaClass jc : new JavaClass[] { oldClass, newClass }) {
                    if (jc != null && jc.getJavaSource() instanceof ParsedJavaSource source) {
                        source.triggerRecompile();
                    }
                }
                break;

            case 16:
                // trigger query event
                JavaClass jc = javaClass;
                // javaClass is read once into a local so a concurrent dispose cannot set it to
                // null between the check and the call.
                if (jc != null) {
                    jc.onQuery(this, e);
                }
                break;
        }
    }

    /**
     * Resolves the class reference before the post-resolving phase.
     *
     * @param e the event
     */
    protected void onReferenceEvent(ResolveReferencesEvent e) {
        // Class references resolve before the post-resolving phase, because method references look
        // up their methods in the post-resolving phase and need the class by then.
        if (!e.isPostResolving()) {
            resolveClass();
        }
    }

    @Override
    protected void onPropDispose() {
        // dispose class prop
        JavaClass jc;

        // The field is cleared under the lock before onDispose runs, so a callback made during
        // disposal sees no link.
        synchronized (this) {
            jc = this.javaClass;
            this.javaClass = null;
        }

        // dispose prop
        if (jc != null) {
            jc.onDispose(this);
        }

        PropCnr parent = getParent();
        // Listeners are told the link is gone only while the parent is alive. A disposed parent
        // gets no event.
        if (parent != null && !parent.isDisposed()) {
            fireClassEvent();
        }

        super.onPropDispose();
    }

    /**
     * Unlike event 1, this keeps a link that is still current and unresolved and only resolves it.
     * A new link is made only when there is none or the old one needs renewing.
     */
    private void resolveClass() {
        JavaClass oldClass = null;
        JavaClass jc = null;
        JavaClass newClass = null;

        // resolve the reference
        synchronized (this) {
            String className = getString("");

            // check if reference is enmpty
            if (className.isEmpty()) {
                removePropError(ERROR_ID);
                // Empty name and no link: nothing to dispose or resolve.
                if (javaClass == null) {
                    return;
                }
                oldClass = javaClass;
                javaClass = null;
            } else if (javaClass == null || javaClass.isRenewReferenceRequired()) {
                oldClass = javaClass;
                jc = newClass = javaClass = JavaHelper.createClassReference(this, className, this);
            } else if (!javaClass.isResolved()) {
                jc = javaClass;
            }
        }

        // trigger dispose
        if (oldClass != null) {
            oldClass.onDispose(this);
        }

        // resolve the class reference
        resolveJavaClass(jc);

        // a link made here (e.g. for a reference added with its value already set) has the
        // annotations of its class check their back-reference again, as event 1 does
        if (newClass != null && newClass.getJavaSource() instanceof ParsedJavaSource source) {
            source.triggerRecompile();
        }
    }

    private void resolveJavaClass(JavaClass jc) {
        IWorkbench wb = PlatformUI.getWorkbench();
        // Resolving goes through the Eclipse workbench. It is skipped with no workbench or while
        // it is closing, and jc is then left unresolved.
        if (wb == null || wb.isClosing()) {
            return;
        }

        if (JavaManager.DEBUG) {
            String text = "<noRef>";
            if (jc != null) {
                text = jc.getJavaSource().getType().toString();
            }

            System.err.println(">>> ClassReference.resolv(" + text + "): class=" + getString() + ", interface=" + getRequiredInterface() + ", annotation=" + getRequiredClassAnnotation());
        }

        if (jc != null) {
            jc.resolve(this);
        }

        if (JavaManager.DEBUG) {
            String text = "<noRef>";
            if (jc != null) {
                text = jc.getJavaSource().getType().toString();
            }

            System.err.println("<<< ClassReference.resolv(" + text + "): class=" + getString() + ", interface=" + getRequiredInterface() + ", annotation=" + getRequiredClassAnnotation());
        }
    }


    /**
     * Gets the referenced Java class.
     *
     * @return the referenced Java class, or <code>null</code>
     */
    public JavaClass getReference() {
        return this.javaClass;
    }

    public IType getType() {
        JavaClass jc = javaClass;
        // Read once into a local for the same reason as the query case.
        return jc != null ? jc.getType() : null;
    }

    public boolean canShowInJavaEditor() {
        IType type = getType();
        if (type == null) {
            return false;
        }

        try {
            IResource resource = type.getUnderlyingResource();
            if (resource == null || !resource.isAccessible()) {
                return false;
            }

            // return true if we have a java source file
            String extension = resource.getFileExtension();
            // True only for a reachable .java source file. Types from a class file or an archive
            // cannot be opened in the editor.
            return "java".equals(extension);

        } catch (JavaModelException ex) {
            return false;
        }

    }

    public boolean showInJavaEditor(Shell shell) {
        return JavaHelper.gotoJava(shell, "Go to class declaration", getType());
    }

    /**
     * Callback fired by {@link com.zaltenex.java.JavaClass} when a class is resolved.
     *
     * @param jc         the Java class that triggers the event
     * @param isValid    'true' if the Java class is successfully resolved, 'false' otherwise
     * @param failureMsg message text when the class is not resolved, 'null' otherwise
     */
    @Override
    public void onResolve(JavaClass jc, boolean isValid, String failureMsg) {
        if (JavaManager.DEBUG) {
            System.err.println("ClassReference.onResolve: class=" + getString() + ", interface=" + getRequiredInterface() + ", annotation=" + getRequiredClassAnnotation() + " --> isClassFound=" + isValid + ", msg=" + failureMsg);
        }

        // update error
        if (failureMsg == null) {
            // remove the error when the class is not selected or found
            removePropError(ERROR_ID);

        } else if (!isDisposed() && isPropReferenceTreeValid()) {
            // add/replace the error for class not found
            addPropError(new PropErrorItem(ERROR_ID, failureMsg, 2));
        }

        // fire event to notify listeners
        if (isValid) {
            fireClassEvent();
        } else if (jc.isDisposed()) {
            // resolve again
            onPropDispose();
            resolveClass();

            fireClassEvent();
        } else if (jc.isRenewReferenceRequired()) {
            // A link that needs renewing is not rebuilt here. The change event makes
            // onJavaChangedSWT rebuild it later.
            jc.triggerSWTChangeEvent();
        }
    }

    /**
     * Callback fired by {@link com.zaltenex.java.JavaClass} when a class is renamed.
     *
     * @param jc              the Java class that triggers the event
     * @param newClassNameTxt new classname for prop
     */
    @Override
    public void onRename(JavaClass jc, String newClassNameTxt) {
        String oldName = getString();
        // The value changes first, so the event and the owner already see the new name. The old
        // name is kept for the owner callback.
        setPropValue(newClassNameTxt);

        fireClassEvent();

        // notify the owner
        PropCnr parent = getParent();
        if (parent instanceof IClassReferenceOwnerUpdates) {
            IClassReferenceOwnerUpdates cronUpdates = (IClassReferenceOwnerUpdates) parent;
            cronUpdates.onClassRefactored(this, oldName, newClassNameTxt);
        }
    }

    @Override
    public void onJavaChangedSWT(JavaClass jc) {
        if (jc.isRenewReferenceRequired()) {
            // Disposing the link first makes resolveClass create a new one rather than reuse the
            // stale one.
            onPropDispose();
        }

        resolveClass();
        // a resolved link is checked again against the changed source (e.g. its annotation's back-reference)
        resolveJavaClass(javaClass);

        fireClassEvent();

        // notify the owner
        PropCnr parent = getParent();
        if (parent instanceof IClassReferenceOwnerUpdates) {
            IClassReferenceOwnerUpdates cronUpdates = (IClassReferenceOwnerUpdates) parent;
            cronUpdates.onClassReferenceChanged(this);
        }
    }

    private void fireClassEvent() {
        // the event is sent to the parent
        PropCnr parent = getParent();
        if (parent != null) {
            parent.onEvent(new JavaClassEvent(this));
        }
    }

    @Override
    public void onMethodRenamed(JavaClass jc, String oldMethodName, String newMethodName, String signature) {
        // the event is sent to the parent
        PropCnr parent = getParent();
        if (parent != null) {
            parent.onEvent(new JavaMethodEvent(this, oldMethodName, newMethodName, signature));
        }
    }
}
