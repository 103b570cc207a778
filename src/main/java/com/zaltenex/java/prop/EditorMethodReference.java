/*
 * A method-name prop whose class comes from the nearest IClassReferenceOwner at or above its
 * parent. resolve() fetches that owner's EditorClassReference, asks its JavaClass to validate the
 * name, stores the matched method's simple signature and adds or removes the "ref" prop error. The
 * stored signatures let a later event 21 decide whether the current value still names the renamed
 * method. Resolution runs on event IDs 1 and 20 and on post-resolving reference events. Both a
 * newly matched method and disposal trigger a recompile of the class's parsed source.
 */
package com.zaltenex.java.prop;

import com.zaltenex.java.JavaClass;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.MethodLookup;
import com.zaltenex.java.event.JavaMethodEvent;
import com.zaltenex.java.parser.ParsedJavaSource;
import com.galvedor.event.GEvent;
import com.galvedor.event.ResolveReferencesEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IClassReferenceOwner;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItem;
import com.galvedor.prop.PropValidateException;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;

public class EditorMethodReference extends MethodReference {
    public final static String ERROR_ID = "ref";
    /**
     * Element from the last lookup, or null when resolve() produced no lookup; isAnnotationMissing
     * reads it.
     */
    private IJavaElement javaElement;
    /**
     * Simple signature of the last matched method, kept even when validation reported a message;
     * null until a method is matched.
     */
    private String signature;
    /**
     * The same signature, but set only when validation passed without a message.
     */
    private String validSignature;

    public EditorMethodReference() {
    }

    public EditorMethodReference(Atom atom) {
        super(atom);
    }

    public EditorMethodReference(Atom atom, String defaultValue) {
        super(atom, defaultValue);
    }

    public void setRequiredAnnotation(String requiredMethodAnnotation) {
        this.requiredAnnotation = requiredMethodAnnotation;
    }

    public String getRequiredAnnotation() {
        return requiredAnnotation;
    }

    public void onEventSelf(GEvent e) {
        switch (e.getEventID()) {
            case 1:
                // Clearing both signatures makes resolve() treat the reference as unlinked, so a
                // method matched now triggers a recompile of its class source.
                signature = null;
                validSignature = null;
                resolve();
                break;
            case 16:
                // trigger query event
                JavaClass jc = getJavaClass(getParent());
                if (jc != null) {
                    jc.onQuery(this, e);
                }
                break;

            case 20:
                resolve();
                break;

            case 21:
                // Only a reference that matched a method earlier is renamed; one that never
                // matched keeps its text.
                if (validSignature != null || signature != null) {
                    // we have resolved(!) method reference, check if we should rename
                    JavaMethodEvent mm = (JavaMethodEvent) e;

                    String ditMethodName = getString("");
                    String ditMehodSignature = mm.signature;

                    // Both the name and the signature must match, so an overload with another
                    // parameter list is left alone. E.g. value "run", event old name "run", new
                    // name "start", event signature equal to signature gives the value "start".
                    if (ditMethodName.equals(mm.oldName) && (ditMehodSignature.equals(validSignature) || ditMehodSignature.equals(signature))) {
                        try {
                            setPropValue(mm.newName);
                        } catch (PropValidateException ex) {
                            throw new InternalError("Shouldn't be", ex);
                        }
                    }
                }

                break;
        }
    }

    protected void onReferenceEvent(ResolveReferencesEvent event) {
        if (event.isPostResolving()) {
            resolve();
        }
    }

    /**
     * Stops at the first owner found, even when that owner has no class reference, and returns
     * null then. The cast requires the owner's class reference to be an EditorClassReference.
     */
    public static JavaClass getJavaClass(PropCnr start) {
        PropCnr parent = start;
        while (parent != null) {
            if (parent instanceof IClassReferenceOwner) {
                IClassReferenceOwner owner = (IClassReferenceOwner) parent;
                EditorClassReference ejcr = (EditorClassReference) owner.getClassReference(null, false);

                return ejcr != null ? ejcr.getReference() : null;
            }
            parent = parent.getParent();
        }

        return null;
    }

    public static IClassReferenceOwner getClassReferenceOwner(PropCnr start) {
        PropCnr parent = start;
        while (parent != null) {
            if (parent instanceof IClassReferenceOwner) {
                return (IClassReferenceOwner) parent;
            }
            parent = parent.getParent();
        }

        return null;
    }

    /**
     * Walks the same way as getJavaClass but returns the class reference prop itself rather than
     * its JavaClass.
     */
    public static EditorClassReference getClassReference(PropCnr start) {
        PropCnr parent = start;

        while (parent != null) {
            if (parent instanceof IClassReferenceOwner) {
                IClassReferenceOwner owner = (IClassReferenceOwner) parent;
                EditorClassReference ejcr = (EditorClassReference) owner.getClassReference(null, false);

                return ejcr;
            }

            parent = parent.getParent();
        }

        return null;
    }

    public MethodLookup resolve() {
        MethodLookup info = null;
        // no method found so far (a new reference or a new value)
        boolean unlinked = signature == null;

        // With an invalid reference tree no lookup runs, info stays null, and the error is removed
        // below.
        boolean isValid = isPropReferenceTreeValid();
        if (isValid) {
            String methodName = getString("");
            // validSignature is reset on every valid run, while signature survives failed lookups,
            // so renames can still match by the last matched signature.
            validSignature = null;

            if (methodName.isEmpty()) {
                signature = null;
            } else {
                PropCnr parent = getParent();
                if (parent != null) {
                    // look up the class reference along the parent chain
                    EditorClassReference ejcr = getClassReference(parent);
                    if (ejcr == null) {
                        info = new MethodLookup("Class Reference is not resolved");

                    } else {
                        JavaClass jc = ejcr.getReference();
                        if (jc == null) {
                            info = new MethodLookup("Class '" + ejcr.getString("<undefined>") + "' is not found, cannot look up method");

                        } else {
                            // determine the relative name from the class reference to the supplied prop
                            PropCnr base = ejcr.getParent();
                            if (base != null) {
                                String refName = parent.getRelativePropName(base);
                                // Without a relative name from the class reference's parent, the
                                // signature is dropped and no lookup or error follows.
                                if (refName == null) {
                                    signature = null;

                                } else {
                                    info = jc.validateMethod(methodName, false, requiredAnnotation, "name", refName, false);
                                    // Only an IMethod element yields a signature. A lookup with a
                                    // message still records signature, so renames keep following a
                                    // method that failed validation.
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
                }
            }
        }

        // Reset on every call, so a run without a lookup clears the element.
        this.javaElement = info != null ? info.element : null;

        // An error is added only for a valid tree; a lookup without a message, or no lookup at
        // all, removes it.
        if (info != null && info.msg != null) {
            // update errors
            if (isValid) {
                addPropError(new PropErrorItem(ERROR_ID, info.msg, 2));
            }
        } else {
            removePropError(ERROR_ID);
        }

        // a method found now is linked: the annotations of its class check their back-reference
        // to this prop again, so the class source is compiled again
        if (unlinked && this.signature != null) {
            // unlinked was captured before the lookup, so the recompile happens only on the step
            // from no signature to a matched one.
            JavaClass jc = getJavaClass(getParent());
            if (jc != null && jc.getJavaSource() instanceof ParsedJavaSource source) {
                source.triggerRecompile();
            }
        }

        return info;
    }

    public IJavaElement getJavaElement() {
        return javaElement;
    }

    public boolean isAnnotationMissing() {
        // True only when an annotation is required, a method was matched, and the prop currently
        // carries the "ref" error.
        if (requiredAnnotation != null && javaElement instanceof IMethod && getPropError(ERROR_ID) != null) {
            return true;
        }

        return false;
    }

    @Override
    protected void onPropDispose() {
        // The class is looked up and its source recompiled before super.onPropDispose() runs.
        JavaClass jc = getJavaClass(getParent());
        if (jc != null && jc.getJavaSource() instanceof ParsedJavaSource) {
            ((ParsedJavaSource) jc.getJavaSource()).triggerRecompile();
        }

        super.onPropDispose();
    }
}
