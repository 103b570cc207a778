/*
 * Tracks one named class of a JavaSource: it caches the resolved JDT type and keeps listeners
 * informed as that resolution changes. resolve looks the name up in the source's Java project and
 * records a status message. notifyListener then reports to each listener, validating a resolved
 * type against that listener's required interface and annotation. rename, markSourceRemoved and
 * the re-check in resolve clear the cached type and the cached public flag so later reads
 * recompute them. Listener sets are copied under the object's lock and callbacks run outside it.
 * After dispose, additions and broadcasts to all listeners stop.
 */
package com.zaltenex.java;

import com.zaltenex.event.QueryJavaReference;
import com.zaltenex.event.QueryPropReference;
import com.zaltenex.event.QueryReferences;
import com.zaltenex.java.parser.ParsedJavaSource;
import com.zaltenex.java.parser.type.IzTypeDeclaration;
import com.zaltenex.java.parser.type.TypeFileProcessor;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.java.prop.EditorMethodReference;
import com.zaltenex.java.prop.EditorMethodReference2;
import com.zaltenex.java.prop.IClassReferenceListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.HashSet;
import java.util.Objects;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;

public final class JavaClass {
    /**
     * A set, so registering the same listener twice keeps one entry, and addListener then skips
     * the duplicate's notification.
     */
    private final HashSet<IClassReferenceListener> listeners = new HashSet<IClassReferenceListener>();

    private final JavaSource javaSource;
    private String className;
    /**
     * Null while unresolved; message then holds the reason that listeners receive.
     */
    private IType resolvedType;
    /**
     * Message from the previous resolve call; resolve compares against it so an unchanged status
     * fires no change event.
     */
    private String lastMessage;

    private String message;
    private boolean disposed;
    /**
     * Once true, resolve skips the project lookup; only rename sets it back to false.
     */
    private boolean resolveFailed;

    // -1 = not yet determined, 0 = no, 1 = yes
    private int publicState = -1;


    /**
     * The first listener is registered directly, with no notification; resolvedType may be null.
     */
    JavaClass(JavaSource javaSource, String className, IType resolvedType, IClassReferenceListener listener) {
        this.javaSource = javaSource;
        this.className = className;
        this.resolvedType = resolvedType;
        this.listeners.add(listener);
    }

    /**
     * Only the first call does anything. Listeners are copied and cleared under the lock, then
     * each gets onResolve(false) with a disposed message outside it, so a listener may call back
     * in without deadlocking.
     */
    void dispose() {
        IClassReferenceListener[] listeners;

        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            if (this.listeners.isEmpty()) {
                return;
            }

            listeners = this.listeners.toArray(new IClassReferenceListener[this.listeners.size()]);
            this.listeners.clear();
        }

        String message = "Class '" + className + "' not found, disposed";
        for (IClassReferenceListener listener : listeners) {
            listener.onResolve(this, false, message);
        }
    }

    /**
     * Computed once and cached in publicState until something resets it to -1. The result is 1
     * only for a resolved, non-local public class that is static or has no declaring type.
     * Example: a public static nested class gives 1, a public non-static inner class gives 0. A
     * JavaModelException caches 0.
     */
    synchronized boolean isPublicTopLevel() {
        if (publicState < 0) {
            IType type = resolvedType;
            try {
                int flags;
                publicState = type == null || !type.isClass() || type.isLocal() || !Flags.isPublic(flags = type.getFlags())
                        || !Flags.isStatic(flags) && type.getDeclaringType() != null ?
                        0 : 1;
            } catch (JavaModelException e) {
                publicState = 0;
            }
        }

        return publicState == 1;
    }

    void addListener(IClassReferenceListener listener) {
        synchronized (this) {
            // Nothing happens after disposal or for a listener already present; a new listener is
            // told the current state at once.
            if (disposed || !listeners.add(listener)) {
                return;
            }
        }
        notifyListener(listener);
    }

    void markSourceRemoved() {
        synchronized (this) {
            message = "Class '" + className + "' not found, source removed";
            // resolveFailed is left unchanged, so a later resolve still looks the name up again if
            // it was false.
            resolvedType = null;

            publicState = -1;
        }
        // Broadcast to all listeners; with resolvedType now null, each receives resolved=false and
        // the removed message.
        notifyListener(null);
    }

    /**
     * Handles the query event for class references.
     *
     * @param reference the class reference property
     * @param event     the query event
     */
    public void onQuery(EditorClassReference reference, GEvent event) {
        // resolvedType is read once into a local so that a concurrent reset cannot change it
        // partway through the method; the event must be a QueryReferences.
        IType type = resolvedType;
        PropCnr referencePCN = reference.getBackReferenceProperty();
        if (type != null && referencePCN != null) {
            QueryReferences query = (QueryReferences) event;
            GProp referenceValid = query.isReferenceValid((GProp) referencePCN);
            // The class is listed for a query of its referrer; the referrer for a query of the class.
            if (referenceValid != null)
                query.add(new QueryJavaReference(type, (GProp) referencePCN, referenceValid));
            // getAncestor returns the type itself or its enclosing element of the queried kind. A
            // match therefore means the query targets this type or something containing it, such
            // as its compilation unit, and the referring property is reported.
            for (IJavaElement queried : query.getJavaElements())
                if (queried.equals(type.getAncestor(queried.getElementType())))
                    query.add(new QueryPropReference((GProp) referencePCN, reference));
        }
    }

    /**
     * Handles query events for method references.
     *
     * @param reference The method reference
     * @param event     The query event
     */
    public void onQuery(EditorMethodReference reference, GEvent event) {
        IType type = resolvedType;
        PropCnr referencePCN = reference.getParent();
        // References with an empty string are skipped before any method lookup.
        if (type != null && referencePCN != null && !reference.getString("").isEmpty()) {
            QueryReferences query = (QueryReferences) event;
            GProp referenceValid = query.isReferenceValid((GProp) referencePCN);
            IMethod annotatedMethod = JavaHelper.getAnnotatedMethod(type, reference.getString(), reference.getRequiredAnnotation());
            if (annotatedMethod != null) {
                query.add(new QueryJavaReference(annotatedMethod, (GProp) referencePCN, referenceValid));
            }
        }
    }

    /**
     * Handles query events for method references (in various kinds).
     *
     * @param reference The method reference
     * @param event     The query event
     */
    public void onQuery(EditorMethodReference2 reference, GEvent event) {
        IType type = resolvedType;
        PropCnr referencePCN = reference.getParent();
        if (type != null && referencePCN != null && !reference.getString("").isEmpty()) {
            QueryReferences query = (QueryReferences) event;
            GProp referenceValid = query.isReferenceValid((GProp) referencePCN);
            // The reference's static flag decides which required annotation the method must carry
            // to be found.
            String annotation = reference.isStatic() ? reference.getRequiredStaticAnnotation() : reference.getRequiredNonStaticAnnotation();
            IMethod jvm = JavaHelper.getAnnotatedMethod(type, reference.getMethodName(), annotation);
            if (jvm != null) {
                query.add(new QueryJavaReference(jvm, (GProp) referencePCN, referenceValid));
            }
        }
    }

    /**
     * Removes one listener. When the last one is gone, the object is disposed and dropped from its
     * source, except when the type is resolved and the source is PARSED. dispose then finds no
     * listeners to notify.
     */
    public void onDispose(IClassReferenceListener listener) {
        boolean removeReference;
        synchronized (this) {
            if (disposed) {
                return;
            }

            listeners.remove(listener);
            removeReference = listeners.isEmpty();

        }

        if (removeReference && (resolvedType == null || javaSource.getType() != JavaSource.Type.PARSED)) {
            dispose();
            javaSource.removeClass(this);
        }
    }

    public JavaSource getJavaSource() {
        return javaSource;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Equivalent to: disposed, or the manager now reports PARSED for this class name while this
     * object's source is not PARSED. Example: a binary-backed entry whose class gains a parsed
     * source gives true.
     */
    public boolean isRenewReferenceRequired() {
        return !(!disposed && (JavaManager.getInstance().getCurrentJavaSourceType(javaSource.getModuleModel(), className) != JavaSource.Type.PARSED || javaSource.getType() == JavaSource.Type.PARSED));
    }

    public IType getType() {
        return resolvedType;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public synchronized boolean isResolved() {
        return resolvedType != null;
    }

    /**
     * First re-checks an already resolved type, then looks the class up if needed. Once
     * resolveFailed is set, the lookup is skipped until rename clears it. A plain "not found"
     * does not set it, so the next call retries.
     */
    public void resolve(IClassReferenceListener listener) {
        boolean notify = false;
        synchronized (this) {
            if (resolvedType != null) {
                try {
                    // Checks whether the cached type's resource is still accessible; any exception
                    // thrown here falls into the catch and is handled the same way.
                    if (!resolvedType.getUnderlyingResource().isAccessible()) {
                        notify = true;
                        message = "Class '" + className + "' not found, source is no longer accessible";
                        resolveFailed = true;
                        resolvedType = null;

                        publicState = -1;

                    }
                } catch (Throwable t) {
                    notify = true;
                    message = "Class '" + className + "' not found, failed class type look-up: " + t.getMessage();
                    resolveFailed = true;
                    resolvedType = null;

                    publicState = -1;
                }
            }

            // The lookup runs only when there is no type and no sticky failure. notify is set on
            // every such attempt, but it may be cleared below if the message is unchanged.
            if (resolvedType == null && !resolveFailed) {
                JavaSource source = javaSource;
                IJavaProject findIn = source.getJavaProject();

                notify = true;

                if (findIn == null) {
                    message = "Class '" + className + "' not found, project is closed";
                    // A closed project counts as a sticky failure, so later calls do not retry
                    // until rename.
                    resolveFailed = true;
                } else {
                    IType type = null;
                    try {
                        // A JavaModelException leaves type null, which is treated as a plain "not
                        // found" and retried on the next call.
                        type = findIn.findType(className);
                    } catch (JavaModelException e) {
                        //ignore
                    }

                    if (type == null) {
                        message = "Class '" + className + "' not found";
                    } else {
                        resolvedType = type;

                        publicState = -1;

                        // For a found type, the status becomes whatever canInstantiate reports for
                        // it.
                        message = JavaHelper.canInstantiate(type);
                    }
                }
            }

            // Objects.equals also handles null messages. Example: two consecutive "not found"
            // results fire only one change event.
            if (Objects.equals(message, lastMessage)) {
                notify = false;
            } else {
                lastMessage = message;
            }
        }

        // The given listener, or all listeners when it is null, is notified even when no change
        // event follows.
        notifyListener(listener);

        if (notify) {
            triggerSWTChangeEvent();
        }
    }

    void rename(String name) {
        String oldName;
        IClassReferenceListener[] listeners;

        synchronized (this) {
            // Disposed objects and unchanged names are ignored.
            if (disposed || className.equals(name)) {
                return;
            }
            oldName = className;
            className = name;

            listeners = this.listeners.isEmpty() ? null : this.listeners.toArray(new IClassReferenceListener[this.listeners.size()]);
        }

        if (listeners != null) {
            for (IClassReferenceListener listener : listeners) {
                // Listeners get onRename before the cached state is reset and looked up again.
                listener.onRename(this, name);
            }
        }

        resolvedType = null;
        resolveFailed = false;

        publicState = -1;

        message = "Class '" + oldName + "' renamed to '" + name + "', currently unresolved";

        // The null argument makes resolve broadcast the result for the new name to every listener.
        resolve(null);
    }

    void notifyMethodRenamed(String oldMethodName, String newMethodName, String signature) {
        IClassReferenceListener[] listeners;

        synchronized (this) {
            if (disposed || this.listeners.isEmpty()) {
                return;
            }
            listeners = this.listeners.toArray(new IClassReferenceListener[this.listeners.size()]);
        }

        // Runs outside the lock on a snapshot, so listeners may add or remove themselves during
        // the callback.
        for (IClassReferenceListener listener : listeners) {
            listener.onMethodRenamed(this, oldMethodName, newMethodName, signature);
        }
    }

    private void notifyListener(IClassReferenceListener listener) {
        // A null listener means broadcast: the set is copied under the lock and each entry is
        // handled by the single-listener path below.
        if (listener == null) { //notify all
            IClassReferenceListener[] listeners;
            synchronized (this) {
                if (disposed || this.listeners.isEmpty()) {
                    return;
                }
                listeners = this.listeners.toArray(new IClassReferenceListener[this.listeners.size()]);
            }

            for (IClassReferenceListener l : listeners) {
                notifyListener(l);
            }
            return;
        }

        String errorMessage = message;
        boolean resolved = resolvedType != null;

        // For a resolved type, the listener's message comes from validateClass rather than from
        // message.
        if (resolved) {
            String requiredAnnotation = listener.getRequiredClassAnnotation();
            String backReferenceFieldName = null, backReference = null;
            if (requiredAnnotation != null) {
                // A back reference is requested only when an annotation is required and the
                // listener asks for one. If fetching it throws, both values stay null and
                // validation runs without it.
                if (listener.isAnnotationBackReferenceRequired()) {
                    try {
                        backReference = listener.getAnnotationBackReference();
                        // The fixed field name "ref" is passed together with the back-reference
                        // value to validateClass.
                        backReferenceFieldName = "ref";
                    } catch (Throwable t) {
                        //do not report back references failing
                    }
                }
            }
            errorMessage = javaSource.validateClass(resolvedType, listener.getRequiredInterface(), requiredAnnotation, backReferenceFieldName, backReference);
        }

        listener.onResolve(this, resolved, errorMessage);
    }

    /**
     * Broadcasts onJavaChangedSWT to a snapshot of the listeners; does nothing after disposal.
     */
    void notifyJavaChanged() {
        IClassReferenceListener[] listeners;
        synchronized (this) {
            if (disposed || this.listeners.isEmpty()) {
                return;
            }
            listeners = this.listeners.toArray(new IClassReferenceListener[this.listeners.size()]);
        }

        for (IClassReferenceListener listener : listeners) {
            listener.onJavaChangedSWT(this);
        }
    }

    public MethodLookup validateMethod(String methodName, boolean isStatic, String fullAnnotation, String matchMember, String matchValue, boolean matchWildcard) {
        IType type = resolvedType;
        // Without a resolved type, a MethodLookup carrying only an error text is returned and the
        // source is not consulted.
        if (type == null) {
            return new MethodLookup("Class '" + className + "' is not found, the method '" + methodName + "' cannot be looked up");
        }

        return javaSource.validateMethod(type, methodName, isStatic, fullAnnotation, matchMember, matchValue, matchWildcard);
    }

    public void triggerSWTChangeEvent() {
        javaSource.triggerSWTChangeEvent();
    }

    /**
     * Only a ParsedJavaSource has declarations. Its types are scanned linearly for a classFQN
     * equal to className, and null is returned when none matches.
     */
    public IzTypeDeclaration getTypeDeclaration() {
        if (javaSource instanceof ParsedJavaSource) {
            TypeFileProcessor fp = ((ParsedJavaSource) javaSource).getTypeFileProcessor();
            if (fp != null) {
                for (IzTypeDeclaration td : fp.getTypes()) {
                    if (td.classFQN.equals(className)) {
                        return td;
                    }
                }
            }
        }

        return null;
    }
}
