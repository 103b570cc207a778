/*
 * A method reference whose value is either "Class.method", validated against a class this prop
 * links itself, or a bare method name, validated against the class held by the nearest class
 * reference owner. Qualified names are checked with the static annotation and bare names with the
 * non-static one, both supplied by subclasses. The link is created through
 * JavaHelper.createClassReference with this as listener, so JavaClass calls back onResolve,
 * onRename, onJavaChangedSWT and onMethodRenamed. Resolution runs as resolveClassAndLookup, then
 * lookupAfterResolve, then jc.resolve, then lookupMethod. The link is swapped under
 * synchronized(this), and the old link is disposed outside the lock.
 */
package com.zaltenex.java.prop;

import com.zaltenex.java.JavaClass;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.MethodLookup;
import com.zaltenex.java.event.JavaMethodEvent;
import com.zaltenex.java.parser.ParsedJavaSource;
import com.galvedor.api.IBackReferenceProvider;
import com.galvedor.event.GEvent;
import com.galvedor.event.ResolveReferencesEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.MethodReference2;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItem;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;

public abstract class EditorMethodReference2 extends MethodReference2 implements IClassReferenceListener {
    public final static String ERROR_ID = "ref";

    /**
     * Class linked for a qualified value; replaced only inside synchronized(this), and the old
     * link is disposed after the lock is released.
     */
    private JavaClass javaClass;
    /**
     * Cleared at the start of every lookupAfterResolve; when non-null, lookupMethod reports it
     * instead of the lookup's message.
     */
    private String lastErrorMessage;
    /**
     * The matched element, or the class's IType when nothing was matched; updated only while the
     * reference tree is valid.
     */
    private IJavaElement javaElement;
    /**
     * Simple signature of the last matched method, kept even when validation reported a message.
     */
    private String signature;
    /**
     * The same signature, set only when validation passed without a message.
     */
    private String validSignature;

    public EditorMethodReference2() {
    }

    public EditorMethodReference2(Atom atom) {
        super(atom);
    }

    public EditorMethodReference2(Atom atom, String defaultValue) {
        super(atom, defaultValue);
    }


    /**
     * Clones this prop.
     *
     * @return clone of the prop
     */
    @Override
    public EditorMethodReference2 clone() {
        try {
            EditorMethodReference2 clone = (EditorMethodReference2) super.clone();
            // The clone starts without a class link and creates its own on its next resolution;
            // the original keeps its link.
            clone.javaClass = null;
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError("Shouldn't be", e);
        }
    }


    /**
     * Required annotation for a bare method name, validated against the owner's class.
     */
    public abstract String getRequiredNonStaticAnnotation();

    /**
     * Required annotation for a qualified "Class.method" value.
     */
    public abstract String getRequiredStaticAnnotation();

    /**
     * Optional required interface.
     * <p/>
     * Only classes who implement this interface are valid.
     */
    @Override
    public String getRequiredInterface() {
        return null;
    }

    @Override
    public String getRequiredClassAnnotation() {
        return null;
    }

    @Override
    public boolean isAnnotationBackReferenceRequired() {
        return false;
    }

    @Override
    public String getAnnotationBackReference() {
        // Uses the same base as getBackReferenceProperty, so the name and the property always
        // refer to one prop.
        PropCnr cronJavaReference = getParent();
        if (cronJavaReference instanceof IBackReferenceProvider) {
            cronJavaReference = ((IBackReferenceProvider) cronJavaReference).getBaseJavaReference();
        }

        return cronJavaReference.getReferencePropName();
    }


    /**
     * Gets the property that holds the back reference.
     *
     * @return the base Java reference of the parent, or the parent itself
     */
    @Override
    public PropCnr getBackReferenceProperty() {
        PropCnr cronJavaReference = getParent();
        if (cronJavaReference instanceof IBackReferenceProvider) {
            cronJavaReference = ((IBackReferenceProvider) cronJavaReference).getBaseJavaReference();
        }

        return cronJavaReference;
    }


    public void onEventSelf(GEvent e) {
        switch (e.getEventID()) {
            case 1:
                JavaClass oldClass = null;
                JavaClass newClass = null;

                // resolve the reference
                synchronized (this) {
                    String methodName = getMethodName();

                    String className;
                    // The class part is everything before the last dot: "pkg.Foo.run" gives
                    // "pkg.Foo", and "run" gives "", which drops the link.
                    int pos = methodName.lastIndexOf('.');
                    if (pos >= 0) {
                        className = methodName.substring(0, pos);
                    } else {
                        className = "";
                    }

                    // check if reference is enmpty
                    if (className.isEmpty()) {
                        oldClass = javaClass;
                        javaClass = null;
                        removePropError(ERROR_ID);

                        // continue below to register error
                    } else if (javaClass == null || !className.equals(javaClass.getClassName())) {
                        // create the class reference
                        oldClass = javaClass;
                        // A new link is made only when the class part changed. Unlike
                        // resolveClassAndLookup, an unchanged class keeps its link here even if it
                        // needs renewal.
                        newClass = javaClass = JavaHelper.createClassReference(this, className, this);
                    }
                    // otherwise the class is unchanged
                }

                // trigger dispose
                if (oldClass != null) {
                    oldClass.onDispose(this);
                }

                // Cleared so the lookup below records fresh signatures for the new value.
                this.signature = null;
                this.validSignature = null;

                // newClass is null when the class is unchanged or empty; then only the method
                // lookup runs, without resolving a class.
                lookupAfterResolve(this, newClass);
                break;

            case 16:
                // trigger query event
                JavaClass jc;
                // A static reference queries its own link; otherwise the class comes from the
                // owner chain above the parent.
                if (isStatic()) {
                    jc = javaClass;
                } else {
                    jc = EditorMethodReference.getJavaClass(getParent());
                }
                if (jc != null) {
                    jc.onQuery(this, e);
                }
                break;

            case 20:
                resolve();
                break;

            case 21:
                JavaMethodEvent mm = (JavaMethodEvent) e;
                // Renames the method part when the event matches a previously matched signature.
                renameMethodReference(mm.oldName, mm.newName, mm.signature);
                break;
        }
    }

    protected void onReferenceEvent(ResolveReferencesEvent event) {
        if (event.isPostResolving()) {
            // Runs only in the post-resolving phase, which may create or renew the class link.
            resolveClassAndLookup(this);
        }
    }

    /**
     * Looks up the class and method for the specific reference
     *
     * @param master property used to determine if javaElement and error must be updated
     * @return the lookup
     */
    public MethodLookup lookup(GProp<?> master) {
        MethodLookup info;
        // Captured before resolving, because resolveClassAndLookup may set javaClass.
        boolean linked = javaClass != null;
        if (javaClass == null) {
            info = resolveClassAndLookup(master);
        } else {
            info = lookupMethod(master);
        }

        // A link made only for this lookup is released straight away, so lookup leaves no new
        // class link behind.
        if (!linked) {
            JavaClass oldClass;
            synchronized (this) {
                oldClass = javaClass;
                javaClass = null;
            }
            if (oldClass != null) {
                oldClass.onDispose(this);
            }
        }

        return info;
    }

    @Override
    protected void onPropDispose() {
        // dispose class prop
        JavaClass oldClass;
        synchronized (this) {
            oldClass = this.javaClass;
            this.javaClass = null;
        }

        if (oldClass != null) {
            // The old class's source is recompiled before the link is released.
            if (oldClass.getJavaSource() instanceof ParsedJavaSource) {
                ((ParsedJavaSource) oldClass.getJavaSource()).triggerRecompile();
            }
            oldClass.onDispose(this);
        }

        super.onPropDispose();
    }

    @Override
    public void onResolve(JavaClass jc, boolean isValid, String failureMsg) {
        // update error
        if (failureMsg == null) {
            // remove the error when the class is not selected or found
            removePropError(ERROR_ID);

        } else if (isPropReferenceTreeValid()) {
            // add/replace the error for class not found
            addPropError(new PropErrorItem(ERROR_ID, failureMsg, 2));
        }

        // This callback adds or removes the error and otherwise fires no event. A class that needs
        // renewal is asked to fire its change event instead of being relinked here.
        if (jc.isRenewReferenceRequired()) {
            jc.triggerSWTChangeEvent();
        }
    }

    private MethodLookup resolveClassAndLookup(GProp<?> master) {
        // check if class reference is valid
        JavaClass oldClass = null;
        JavaClass newClass = null;

        // resolve the reference
        synchronized (this) {
            String methodName = getMethodName();

            String className;
            int pos = methodName.lastIndexOf('.');
            if (pos >= 0) {
                className = methodName.substring(0, pos);
            } else {
                className = "";
            }

            // check if reference is enmpty
            if (className.isEmpty()) {
                removePropError(ERROR_ID);

                // trigger dispose of a previous class reference
                if (javaClass != null) {
                    oldClass = javaClass;
                    javaClass = null;
                }
            } else if (javaClass == null || javaClass.isRenewReferenceRequired()) {
                // create the class reference
                oldClass = javaClass;
                // The link is created with master as the owning prop but this as listener, so
                // callbacks reach this reference even when the lookup runs for another master.
                newClass = javaClass = JavaHelper.createClassReference(master, className, this);
            } else if (!javaClass.isResolved()) {
                // we have a class reference, but the class has not been (re)resolved
                newClass = javaClass;
            }
        }

        // trigger dispose and validate
        if (oldClass != null) {
            oldClass.onDispose(this);
        }

        // newClass is null when the link is already resolved or the class part is empty; then only
        // lookupMethod runs.
        return lookupAfterResolve(master, newClass);
    }

    private MethodLookup lookupAfterResolve(GProp<?> master, JavaClass jc) {
        // Cleared before resolving so a message from an earlier run does not survive this lookup.
        lastErrorMessage = null;

        // resolve the class
        if (jc != null) {
            // Resolution reports through onResolve, which sets or removes the error before
            // lookupMethod updates it again.
            jc.resolve(this);
        }

        return lookupMethod(master);
    }

    public MethodLookup resolve() {
        // Validates with this as master and never creates, renews or releases the class link.
        return lookupMethod(this);
    }

    private MethodLookup lookupMethod(GProp<?> master) {
        MethodLookup info = null;

        // When the tree is invalid, nothing is looked up and javaElement is left as it is. With
        // info null, the error is then removed unless lastErrorMessage is set.
        boolean isValid = isPropReferenceTreeValid();
        if (isValid) {
            IType type = null;

            String methodName = getMethodName();
            validSignature = null;

            if (methodName.isEmpty()) {
                signature = null;
                // An empty name yields a lookup whose message becomes the "ref" error below.
                info = new MethodLookup("", "(no method name)");
                info.msg = "Empty method name";

            } else {
                JavaClass jc = null;

                String className = null;
                String refName;

                // E.g. "pkg.Foo.run" splits into class "pkg.Foo" and method "run"; the method name
                // is reassigned for the lookup.
                int pos = methodName.lastIndexOf('.');
                if (pos >= 0) {
                    className = methodName.substring(0, pos);
                    methodName = methodName.substring(pos + 1);

                    jc = javaClass;
                    // A qualified value depends on javaClass being linked already, because
                    // resolve() alone never creates the link.
                    if (jc == null) {
                        info = new MethodLookup("Class '" + className + "' is not found, cannot look up method");
                    } else {
                        type = jc.getType();

                        PropCnr base = master.getParent();

                        if (base instanceof IBackReferenceProvider) {
                            base = ((IBackReferenceProvider) base).getBaseJavaReference();
                        }

                        // refName is the back-reference name of the base. The validation below
                        // passes true with the static annotation, and passes "ref" only when
                        // master is this, otherwise null.
                        refName = base.getReferencePropName();

                        // validate the method reference
                        info = jc.validateMethod(methodName, true, getRequiredStaticAnnotation(), master == this ? "ref" : null, refName, true);
                        if (info.element instanceof IMethod) {
                            IMethod method = (IMethod) info.element;
                            String signature = JavaHelper.getSimpleSignature(method);

                            // With no message, both signatures are stored; otherwise only
                            // signature is kept, so renames still follow the matched method.
                            if (info.msg == null) {
                                this.signature = signature;
                                validSignature = signature;

                            } else {
                                this.validSignature = null;
                                this.signature = signature;
                            }
                        }
                    }

                } else {
                    PropCnr base = master.getParent();

                    // A bare name takes its class from the owner chain starting at master's
                    // parent.
                    EditorClassReference ejcr = EditorMethodReference.getClassReference(base);
                    if (ejcr == null) {
                        info = new MethodLookup("Class Reference is not resolved");

                    } else {
                        jc = ejcr.getReference();
                        if (jc == null) {
                            info = new MethodLookup("Class '" + ejcr.getString("<undefined>") + "' is not found, cannot look up method");
                        } else {
                            // determine the relative name from the class reference to the supplied prop

                            type = jc.getType();

                            PropCnr cron = base;
                            if (cron instanceof IBackReferenceProvider) {
                                cron = ((IBackReferenceProvider) cron).getBaseJavaReference();
                            }

                            // The name is taken relative to the class reference's parent.
                            // Validation passes false with the non-static annotation, and passes
                            // "name" only when master is this.
                            refName = cron.getRelativePropName(ejcr.getParent());
                            info = jc.validateMethod(methodName, false, getRequiredNonStaticAnnotation(), master == this ? "name" : null, refName, true);
                            if (info.element instanceof IMethod) {
                                IMethod method = (IMethod) info.element;
                                String signature = JavaHelper.getSimpleSignature(method);

                                if (info.msg == null) {
                                    this.signature = signature;
                                    validSignature = signature;
                                } else {
                                    this.validSignature = null;
                                    this.signature = signature;
                                }
                            }
                        }
                    }
                }
            }

            // The matched element is preferred; otherwise the class type is kept, so an unmatched
            // method still points at its class.
            this.javaElement = info != null && info.element != null ? info.element : type;
        }

        // validate any errors
        if (lastErrorMessage != null) {
            // lastErrorMessage takes precedence over the lookup's own message; with neither set,
            // the error is removed.
            addPropError(new PropErrorItem(ERROR_ID, lastErrorMessage, 2));

        } else if (info != null && info.msg != null) {
            // update errors
            addPropError(new PropErrorItem(ERROR_ID, info.msg, 2));
        } else {
            removePropError(ERROR_ID);
        }

        return info;
    }

    public IJavaElement getJavaElement() {
        return javaElement;
    }

    public boolean isAnnotationMissing() {
        if (isStatic()) {
            // Same test as in EditorMethodReference, but the required annotation is chosen by
            // isStatic().
            if (getRequiredStaticAnnotation() != null && javaElement instanceof IMethod && getPropError(ERROR_ID) != null) {
                return true;
            }

        } else {
            if (getRequiredNonStaticAnnotation() != null && javaElement instanceof IMethod && getPropError(ERROR_ID) != null) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getDescription() {
        // Each call runs a full lookup, which updates the error, the signatures and javaElement.
        // It returns the description, else the message, else null when the tree is invalid.
        MethodLookup info = resolve();
        return info == null ? null : (info.description != null ? info.description : info.msg);
    }

    @Override
    public void onJavaChangedSWT(JavaClass jc) {
        // Both branches relink and look up. Renewal first runs onPropDispose, which releases the
        // link, recompiles its source and runs the base dispose.
        if (jc.isRenewReferenceRequired()) {
            // the class reference must be renewed
            onPropDispose();
            resolveClassAndLookup(this);
        } else {
            resolveClassAndLookup(this);
        }

        // A second lookup with this as master, run after the class was resolved above.
        resolve();
    }

    @Override
    public void onRename(JavaClass jc, String newClassNameTxt) {
        String methodName = getMethodName();

        int pos = methodName.lastIndexOf('.');
        // Only qualified values are rewritten: "a.Foo.run" renamed to class "b.Bar" becomes
        // "b.Bar.run". A bare name is left unchanged.
        if (pos >= 0) {
            // keep the separating dot with the method name
            methodName = methodName.substring(pos);
            setMethodName(newClassNameTxt + methodName);
        }
    }

    @Override
    public void onMethodRenamed(JavaClass jc, String oldMethodName, String newMethodName, String signature) {
        renameMethodReference(oldMethodName, newMethodName, signature);
    }

    private void renameMethodReference(String oldMethodName, String newMethodName, String signature) {
        // A reference that never matched a method is never renamed.
        if (validSignature != null || this.signature != null) {
            // we have resolved(!) method reference, check if we should rename
            String className = "";

            String ditMethodName = getString("");
            int pos = ditMethodName.lastIndexOf('.');
            if (pos >= 0) {
                // The class prefix keeps its trailing dot, so "a.Foo.run" splits into "a.Foo." and
                // "run", and a rename to "go" yields "a.Foo.go".
                className = ditMethodName.substring(0, pos + 1);
                ditMethodName = ditMethodName.substring(pos + 1);
            }

            String ditMehodSignature = signature;

            // The event's signature must equal one of the recorded signatures, so overloads with
            // other parameter lists keep their names.
            if (ditMethodName.equals(oldMethodName) && (ditMehodSignature.equals(validSignature) || ditMehodSignature.equals(this.signature))) {
                setMethodName(className + newMethodName);
            }
        }
    }
}
