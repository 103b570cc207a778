/*
 * Lets a Java method or type act as a link source by scanning the link data's source properties
 * for enablers that accept it. isLinkCapable and getLinkOperations apply the same tests, so
 * capability is reported exactly when at least one operation would be built. The method and type
 * paths are checked independently, so one element can yield both kinds of operation, and
 * getAdapter exposes the wrapped element, method or type.
 */
package com.zaltenex.link.java;

import com.zaltenex.java.JavaHelper;
import com.zaltenex.link.ILinkCapable;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.galvedor.prop.GProp;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;

/**
 * Adapter to delegate Java object to all properties that accept it.
 *
 */
public class JavaElementLinkAdapter implements ILinkCapable {
    private final IJavaElement element;
    /**
     * Which of these two is non-null decides which link paths apply.
     */
    private IMethod method;
    private IType type;

    /**
     * Create and populate on new.
     *
     * @param method java method.
     */
    public JavaElementLinkAdapter(IMethod method) {
        // Overload resolution picks this constructor for an argument typed IMethod, leaving type
        // null, whereas the IJavaElement constructor fills type from JavaHelper.getIType.
        this.method = method;
        this.element = method;
    }

    /**
     * Create and populate on new.
     *
     * @param type java class.
     */
    public JavaElementLinkAdapter(IType type) {
        this.type = type;
        this.element = type;
    }

    /**
     * Create and populate on new.
     *
     * @param element java element.
     */
    public JavaElementLinkAdapter(IJavaElement element) {
        this.element = element;
        this.type = JavaHelper.getIType(element);
        // Only a real IMethod sets method; type is whatever JavaHelper.getIType returns for the
        // element.
        this.method = element instanceof IMethod ? (IMethod) element : null;
    }

    @Override
    public IStatus isLinkCapable(LinkData linkData) {
        if (this.method != null) {
            for (GProp property : linkData.getSourceProperties()) {
                if (property instanceof IJavaMethodLinkEnabler) {
                    IJavaMethodLinkEnabler ijlinkEnabler = (IJavaMethodLinkEnabler) property
                            ;
                    // An enabler with no method reference annotation types cannot take a method
                    // link, so it is passed over and later properties are still tried.
                    if (ijlinkEnabler.getMethodReferenceAnnotationTypes().length > 0) {
                        return Status.OK_STATUS;
                    }
                }
            }
        }
        if (this.type != null) {
            for (GProp property : linkData.getSourceProperties()) {
                // Any interface or class enabler accepts a type; no further check is made on it
                // here.
                if ((property instanceof IJavaInterfaceLinkEnabler ||
                        property instanceof IJavaClassLinkEnabler)) {
                    return Status.OK_STATUS;
                }
            }
        }
        return ILinkCapable.STATUS_LINK_NOT_SUPPORTED;
    }

    @Override
    public String getDragDropText() {
        // A method takes precedence, so an element with both method and type set is shown as a
        // method, by simple name only.
        if (this.method != null) {
            return "Java Method " + this.method.getElementName();
        } else if (this.type != null) {
            return "Java Class " + this.type.getFullyQualifiedName();
        } else {
            return "Unknown Java element";
        }
    }

    @Override
    public Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
        ArrayList<ILinkOperation> operations = new ArrayList<>();
        if (this.method != null) {
            for (GProp property : linkData.getSourceProperties()) {
                if (property instanceof IJavaMethodLinkEnabler
                        && ((IJavaMethodLinkEnabler) property).getMethodReferenceAnnotationTypes().length > 0) {
                    operations.add(new MethodLinkOperation(this.method,
                            (IJavaMethodLinkEnabler) property));
                }
            }
        }
        if (this.type != null) {
            for (GProp property : linkData.getSourceProperties()) {
                // Both checks run on the same property, so one implementing both interfaces yields
                // an InterfaceLinkOperation and a ClassLinkOperation.
                if (property instanceof IJavaInterfaceLinkEnabler) {
                    operations.add(new InterfaceLinkOperation(this.type,
                            (IJavaInterfaceLinkEnabler) property));
                }
                if (property instanceof IJavaClassLinkEnabler) {
                    operations.add(new ClassLinkOperation(this.type,
                            (IJavaClassLinkEnabler) property));
                }
            }
        }
        return operations;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        // Checked first, so asking for ILinkCapable or this class returns the adapter itself.
        if (adapter.isInstance(this)) {
            return adapter.cast(this);
        } else if (adapter.equals(IMethod.class)) {
            // Yields null when only a type is wrapped, since Class.cast passes null through.
            return adapter.cast(this.method);
        } else if (adapter.equals(IType.class)) {
            return adapter.cast(this.type);
        } else if (adapter.equals(IJavaElement.class)) {
            return adapter.cast(this.element);
        } else {
            return null;
        }
    }
}
