/*
 * Describes one method or constructor of a parsed type, built either from a JDT method declaration
 * and binding or from an XML "method" element, and written back through fillElement. It keeps the
 * name, simple signature, modifier bits and the method's annotations so the owning
 * IzTypeDeclaration can filter methods by static-ness, accessibility and annotation.
 * lookupAnnotation turns the annotation check into a MethodLookup that carries either the method
 * and its description or an explanatory message.
 */
package com.zaltenex.java.parser.type;

import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.MethodLookup;
import com.zaltenex.java.parser.ParsedJavaSource;

import java.util.ArrayList;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IzMethodDeclaration {
    public final IzTypeDeclaration type;
    public final MethodDeclaration methodDeclaration;
    public final IMethod method;
    /** Method name (null for constructors) */
    public final String name;
    /** Simple signature of the method */
    public final String signature;
    /** Modifiers of the method binding */
    private final int modifiers;
    private ArrayList<IzAnnotation> annotations;


    IzMethodDeclaration(IzTypeDeclaration parent, MethodDeclaration md, IMethodBinding mb, ParsedJavaSource pjs) {
        type = parent;
        methodDeclaration = md;
        // The cast assumes the binding's Java element is an IMethod.
        method = (IMethod) mb.getJavaElement();
        name = (md.isConstructor()) ? null : md.getName().getIdentifier();
        signature = JavaHelper.getSimpleSignature(mb, pjs);
        modifiers = mb.getModifiers();
        IAnnotationBinding[] abs = mb.getAnnotations();
        // The list stays null when the binding has no annotations; hasAnnotation and
        // lookupAnnotation treat null as none.
        if (abs.length > 0) {
            annotations = new ArrayList<>();
            for (IAnnotationBinding ab : abs) {
                annotations.add(new IzAnnotation(ab));
            }
        }
    }

    /**
     * Declarations read from XML have no AST node and no IMethod, so any MethodLookup built from
     * them carries a null element.
     */
    IzMethodDeclaration(IzTypeDeclaration parent, Element e) {
        this.type = parent;
        methodDeclaration = null;
        method = null;
        String s = e.getAttribute("name");
        // An empty or missing name attribute means a constructor, because fillElement omits name
        // for constructors.
        name = s.isEmpty() ? null : s;
        signature = e.getAttribute("signature");
        int i = 0;
        try {
            // A missing or non-numeric modifiers attribute leaves modifiers at 0, which reads as
            // accessible and non-static.
            i = Integer.parseInt(e.getAttribute("modifiers"));
        } catch (NumberFormatException ex) { // Ignore, keep 0
        }
        modifiers = i;

        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if ((n instanceof Element)) {
                Element ee = (Element) n;
                String nodeName = n.getNodeName();
                // Only "annotation" children are read; other child elements are ignored.
                if (nodeName.equals("annotation")) {
                    if (annotations == null) {
                        annotations = new ArrayList<>();
                    }
                    annotations.add(new IzAnnotation(ee));
                }
            }
        }
    }

    void fillElement(Document doc, Element e) {
        if (name != null) {
            e.setAttribute("name", name);
        }
        e.setAttribute("signature", signature);
        e.setAttribute("modifiers", Integer.toString(modifiers));

        if (annotations != null) {
            for (IzAnnotation a : annotations) {
                Element ee = doc.createElement("annotation");
                a.fillElement(doc, ee);
                e.appendChild(ee);
            }
        }
    }

    boolean isAccessible() {
        // Both public and package-private methods count as accessible, because the sum is zero
        // only when neither bit is set.
        return ((modifiers & Flags.AccPrivate) + (modifiers & Flags.AccProtected)) == 0; // Neither private nor protected
    }

    boolean isStatic() {
        return (modifiers & Flags.AccStatic) != 0;
    }

    boolean hasAnnotation(String annotationFQN) {
        if (annotations != null) {
            for (IzAnnotation a : annotations) {
                if (a.fqn.equals(annotationFQN)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Tries three outcomes in order. First, an annotation of this type whose primary value is
     * exactly bindAs=bindTo, or bindAs=* when bindWild is set, e.g. "name=save" or "name=*".
     * Second, any annotation of this type, which succeeds only if no binding was asked for.
     * Otherwise, a lookup with an error message. Primary values come from the name or ref member,
     * so bindAs only matches when it is one of those.
     */
    MethodLookup lookupAnnotation(String annotationFQN, String bindAs, String bindTo, boolean bindWild) {
        if (annotations != null) {
            if (bindAs != null) {
                String bindTarget = bindAs + '=' + bindTo;
                // When bindWild is false the wildcard target is null, and String.equals(null) is
                // false, so only the exact target can match.
                String bindTargetWild = bindWild ? (bindAs + "=*") : null;
                for (IzAnnotation a : annotations) {
                    if (a.fqn.equals(annotationFQN) &&
                            (a.value.equals(bindTarget) || a.value.equals(bindTargetWild))) {
                        return new MethodLookup(method, a.description);
                    }
                }
            }
            for (IzAnnotation a : annotations) {
                if (a.fqn.equals(annotationFQN)) {
                    if (bindAs == null) {
                        return new MethodLookup(method, a.description);
                    }
                    // Unbound Method Reference in Method Declaration!
                    MethodLookup ml = new MethodLookup();
                    ml.element = method;
                    ml.description = a.description;
                    String annotClassName = JavaHelper.nonFQN(annotationFQN);
                    ml.msg = "Method '" + name + "' in class '" + type.classFQN + "'' has the annotation '@" +
                            annotClassName + "' but is missing a back-reference to the Method Reference: " +
                            "it should refer back to '" + bindTo + "', i.e. '@" + annotClassName + "(" + bindAs +
                            " = \"" + bindTo + "\")'";
                    return ml;
                }
            }
        }
        // Annotation not on the Method Declaration
        MethodLookup ml = new MethodLookup();
        ml.element = method;
        ml.msg = "Method '" + name + "' in class '" + type.classFQN + "' must be annotated with '@" +
                annotationFQN + "' in class '" + type.classFQN + "'";
        return ml;
    }
}
