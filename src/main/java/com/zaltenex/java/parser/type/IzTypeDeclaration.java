/*
 * Models one class or interface found by the parser: its name, package, kind flags, modifiers,
 * direct annotations, implemented interfaces and methods. It is built either from a JDT type
 * declaration and binding, with methods added afterwards through addMethod, or from an XML element
 * that also carries its methods; fillElement writes the same layout back. Lookups check whether
 * the type, or a named method, carries a required annotation with the expected back-reference, and
 * report problems as messages or MethodLookup results. addMethod, clone, lookupMethod and
 * getMethods access the methods list under this object's lock, and the instantiation check is
 * computed on first use and then cached.
 */
package com.zaltenex.java.parser.type;

import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.MethodLookup;

import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IPackageBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IzTypeDeclaration implements Cloneable {

    /** Actual type (if found in workspace) */
    public final IType type;
    /** Fully qualified name of the class */
    public final String classFQN;
    /** FQN of the package */
    public final String packageFQN;
    /** Flags for quick reference of the following states:<br>
     * AS_INTERFACE: entity is an interface<br>AS_LOCAL: entity is local<br>AS_INNER: entity is an inner class
     * (non-static nested class)
     */
    public final int flags;
    /**
     * Modifier bits from the declaration; getAvailableMethods tests Modifier.PUBLIC on them.
     */
    private final int modifiers;
    /** Annotations found (if any) directly on the class (neither inherited or by-package) */
    private ArrayList<IzAnnotation> annotations;
    /** Methods declared on the class (if any) */
    private ArrayList<IzMethodDeclaration> methods;
    /** Interfaces implemented, if any */
    private HashSet<String> interfaces;
    /** Information about possible problems around instantiating the class, or '' (unknown) if not checked yet */
    private String instantiationProblem = "";

    /**
     * Bits of flags that are OR-ed together, so for example flags 0x06 means both local and inner.
     */
    private static final int AS_INTERFACE = 0x01;
    private static final int AS_LOCAL = 0x02;
    private static final int AS_INNER = 0x04;


    IzTypeDeclaration(TypeDeclaration td, ITypeBinding tb) {
        // The cast assumes the binding's Java element is an IType; packageFQN falls back to ""
        // when the binding has no package.
        type = (IType) tb.getJavaElement();
        classFQN = JavaHelper.getClassFQN(tb);
        modifiers = td.getModifiers();
        IPackageBinding pb = tb.getPackage();
        packageFQN = (pb != null) ? pb.getName() : "";

        int i = 0;
        if (td.isInterface()) {
            i = AS_INTERFACE;
        }
        if (td.isLocalTypeDeclaration()) {
            i |= AS_LOCAL;
        }
        // A type counts as inner when it has a declaring class and its declaration lacks the
        // static modifier.
        if ((tb.getDeclaringClass() != null) && ((modifiers & Modifier.STATIC) == 0)) {
            i |= AS_INNER;
        }
        flags = i;

        IAnnotationBinding[] abs = tb.getAnnotations();
        if (abs.length > 0) {
            annotations = new ArrayList<>();
            for (IAnnotationBinding ab : abs) {
                annotations.add(new IzAnnotation(ab));
            }
        }

        // Only the interfaces this binding lists directly are recorded, by qualified name, and
        // implementsInterface checks only this set.
        ITypeBinding[] tbs = tb.getInterfaces();
        if (tbs.length > 0) {
            interfaces = new HashSet<>();
            for (ITypeBinding i2 : tbs) {
                interfaces.add(i2.getQualifiedName());
            }
        }
    }

    IzTypeDeclaration(Element e) {
        // Lookups that report the type itself therefore carry a null element for XML-loaded types.
        type = null; // Cannot be resolved!
        classFQN = e.getAttribute("name");
        packageFQN = e.getAttribute("package");
        int i = 0;
        try {
            // A missing or non-numeric flags or modifiers attribute falls back to 0, read as no
            // flags and no modifiers.
            i = Integer.parseInt(e.getAttribute("flags"));
        } catch (NumberFormatException ex) { // Ignore, keep 0
        }
        flags = i;
        i = 0;
        try {
            i = Integer.parseInt(e.getAttribute("modifiers"));
        } catch (NumberFormatException ex) { // Ignore, keep 0
        }
        modifiers = i;

        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if ((n instanceof Element)) {
                Element ee = (Element) n;
                // Child elements named interface, annotation or method are read in document order;
                // any other name is ignored.
                switch (n.getNodeName()) {
                    case "interface":
                        if (interfaces == null) {
                            interfaces = new HashSet<>();
                        }
                        interfaces.add(ee.getAttribute("name"));
                        break;
                    case "annotation":
                        if (annotations == null) {
                            annotations = new ArrayList<>();
                        }
                        annotations.add(new IzAnnotation(ee));
                        break;
                    case "method":
                        if (methods == null) {
                            methods = new ArrayList<>();
                        }
                        methods.add(new IzMethodDeclaration(this, ee));
                        break;
                }
            }
        }
    }

    /**
     * The attribute and child names here are exactly the ones the Element constructor reads, so a
     * written element can be loaded back; the IType and the cached instantiation result are not
     * written.
     */
    void fillElement(Document doc, Element e) {
        e.setAttribute("name", classFQN);
        e.setAttribute("package", packageFQN);
        e.setAttribute("flags", Integer.toString(flags));
        e.setAttribute("modifiers", Integer.toString(modifiers));

        if (interfaces != null) {
            for (String i : interfaces) {
                Element ee = doc.createElement("interface");
                ee.setAttribute("name", i);
                e.appendChild(ee);
            }
        }

        if (annotations != null) {
            for (IzAnnotation a : annotations) {
                Element ee = doc.createElement("annotation");
                a.fillElement(doc, ee);
                e.appendChild(ee);
            }
        }

        if (methods != null) {
            for (IzMethodDeclaration m : methods) {
                Element ee = doc.createElement("method");
                m.fillElement(doc, ee);
                e.appendChild(ee);
            }
        }
    }


    /**
     * A shallow copy: the methods list is duplicated so addMethod on the clone leaves the
     * original's list unchanged, while the method objects, annotations and interfaces stay shared.
     */
    @Override
    public synchronized IzTypeDeclaration clone() {
        try {
            IzTypeDeclaration o = (IzTypeDeclaration) super.clone();
            if (methods != null) {
                o.methods = (ArrayList<IzMethodDeclaration>) methods.clone();
            }
            return o;
        } catch (CloneNotSupportedException e) {
            throw new InternalError("Shouldn't be", e);
        }
    }


    synchronized void addMethod(IzMethodDeclaration imd) {
        if (methods == null) {
            methods = new ArrayList<>();
        }
        methods.add(imd);
    }


    /**
     * Calls JavaHelper.canInstantiate only while the field still holds the "" marker and caches
     * the result, where null means no problem, as getAvailableMethods reads it.
     */
    public String canInstantiate() {
        if ("".equals(instantiationProblem)) {
            instantiationProblem = computeInstantiationProblem();
        }
        return instantiationProblem;
    }

    private String computeInstantiationProblem() {
        return JavaHelper.canInstantiate(type);
    }


    public boolean hasAnnotation(String annotationFQN) {
        if (annotations != null) {
            for (IzAnnotation a : annotations) {
                if (a.fqn.equals(annotationFQN)) {
                    return true;
                }
            }
        }
        return false;
    }


    public boolean implementsInterface(String fqn) {
        return (interfaces != null) && interfaces.contains(fqn);
    }


    /**
     * Returns null when the type is correctly annotated, and otherwise a message. With bindAs set,
     * an annotation whose primary value equals bindAs=bindTo passes: bindAs "ref" and bindTo
     * "Main" need "ref=Main". An annotation of the right type with another back-reference, or
     * none, fails with a hint, and so does the absence of any such annotation. Unlike the method
     * check, there is no wildcard form.
     */
    public String checkAnnotation(String annotationFQN, String bindAs, String bindTo) {
        if (annotations != null) {
            if (bindAs != null) {
                String bindTarget = bindAs + '=' + bindTo;
                for (IzAnnotation a : annotations) {
                    if (a.fqn.equals(annotationFQN) && a.value.equals(bindTarget)) {
                        return null;
                    }
                }
            }
            for (IzAnnotation a : annotations) {
                if (a.fqn.equals(annotationFQN)) {
                    if (bindAs == null) {
                        return null;
                    }
                    String annotClassName = JavaHelper.nonFQN(annotationFQN);
                    // Unbound Class Reference in Class Declaration!
                    // Not OK!
                    return "Class '" + classFQN + "' has the annotation '@" + annotClassName + "' but is " +
                            "missing a back-reference to the Class Reference: " +
                            "it should refer back to '" + bindTo + "', i.e. '@" + annotClassName + "(" + bindAs +
                            " = \"" + bindTo + "\")'";
                }
            }
        }
        // Annotation not on the Class Declaration
        // Not OK
        return "Class '" + classFQN + "' must be annotated with '@" + JavaHelper.nonFQN(annotationFQN) + "'";
    }


    /**
     * Finds the first declared method with this name and matching static-ness; when annotationFQN
     * is given, it delegates the annotation check to that method, and without one any such method
     * is accepted. Only names are compared, so overloads are not told apart, and constructors,
     * whose name is null, never match.
     */
    synchronized MethodLookup lookupMethod(String methodName, boolean isStatic, String annotationFQN, String bindAs,
                                           String bindTo, boolean bindWild) {


        // Default: Not Found
        IMethod wrongStaticy = null;
        if (methods != null) {
            for (IzMethodDeclaration imd : methods) {
                if (methodName.equals(imd.name)) {
                    // Remembers the last same-named method seen, so that if none has the right
                    // static-ness the message can point at it.
                    wrongStaticy = imd.method;
                    if (imd.isStatic() == isStatic) {
                        // Correct Static-ness!
                        if (annotationFQN != null) {
                            return imd.lookupAnnotation(annotationFQN, bindAs, bindTo, bindWild);
                        }
                        // Not Annotated Method
                        // OK!
                        MethodLookup ml = new MethodLookup();
                        ml.element = imd.method;
                        return ml;
                    }
                    // Incorrect Static-ness!
                    // Not OK!
                }
            }
        }

        // Static-ness is Wrong, or method not found
        MethodLookup ml = new MethodLookup();
        // No method had this name at all, so the message is attached to the type itself.
        if (wrongStaticy == null) {
            ml.msg = "Method '" + methodName + "' is not found in class '" + classFQN + "'";
            ml.element = type;
        } else {
            ml.msg = (isStatic) ?
                    ("Non-static method '" + methodName + "' found in class '" + classFQN +
                            "': should have been static") :
                    ("Static method '" + methodName + "' found in class '" + classFQN +
                            "': should have been an non-static instance method");
            ml.element = wrongStaticy;
        }
        return ml;
    }


    public String getClassNameNoPackage() {
        // Strips the package and its dot, e.g. package "a.b" and class "a.b.Outer.Inner" give
        // "Outer.Inner"; in the default package the name is returned unchanged.
        return packageFQN.isEmpty() ? classFQN : classFQN.substring(packageFQN.length() + 1);
    }


    /**
     * Returns a new list of public or package-private methods with the given static-ness, further
     * limited to those carrying annotationFQN when it is not null; the list is empty rather than
     * null when nothing matches.
     */
    public synchronized ArrayList<IzMethodDeclaration> getMethods(boolean isStatic, String annotationFQN) {
        ArrayList<IzMethodDeclaration> l = new ArrayList<>();
        if (methods != null) {
            for (IzMethodDeclaration imd : methods) {
                if ((imd.isStatic() == isStatic) && imd.isAccessible()) {
                    if ((annotationFQN == null) || imd.hasAnnotation(annotationFQN)) {
                        l.add(imd);
                    }
                }
            }
        }
        return l;
    }


    /**
     * Appends to l rather than returning a list: instance methods go in by simple name, static
     * methods as classFQN plus the name, e.g. "p.Util.run".
     */
    public void getAvailableMethods(ArrayList<String> l, IType targetIType, String classAnnotation,
                                    String methodPrefixAnnotation) {
        if (methods != null) {
            // The conditions short-circuit in this order, so canInstantiate, and with it the
            // cached computation, runs only when the other checks already hold.
            if ((classAnnotation != null) && (targetIType != null) &&
                    targetIType.equals(type) && (canInstantiate() == null)) {
                // Add accessible non-static methods annotated with classAnnotation, if the target type is this
                // type and it can be instantiated
                for (IzMethodDeclaration imd : methods) {
                    if (!imd.isStatic() && imd.isAccessible() && imd.hasAnnotation(classAnnotation)) {
                        l.add(imd.name);
                    }
                }
            }
            // Static methods qualify only from public types that are not inner classes, whatever
            // the target type.
            if ((methodPrefixAnnotation != null) &&
                    ((flags & AS_INNER) == 0) && (modifiers & Modifier.PUBLIC) != 0) {
                // Static methods from classes that are not inner classes, and which are public
                for (IzMethodDeclaration imd : methods) {
                    if (imd.isStatic() && imd.isAccessible() && imd.hasAnnotation(methodPrefixAnnotation)) {
                        l.add(classFQN + "." + imd.name);
                    }
                }
            }
        }
    }


    /**
     * Unlike lookupMethod, this matches by name alone, with no regard to static-ness or
     * annotations.
     */
    public boolean hasMethod(String methodName) {
        if (methods != null) {
            for (IzMethodDeclaration md : methods) {
                // Constructors have no name
                if (md.name != null && md.name.equals(methodName)) {
                    return true;
                }
            }
        }
        return false;
    }

}
