/*
 * Captures one Java annotation, either from a resolved JDT annotation binding or from an XML
 * element, and fillElement writes it back in the layout the XML constructor reads. Callers compare
 * and query four things: the fqn, a primary value of the form "name=..." or "ref=...", an optional
 * description, and a lazily created map of other member values as strings. After construction,
 * parameter lookup and the list methods only read that state.
 */
package com.zaltenex.java.parser.type;

import com.galvedor.prop.GProp;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map.Entry;

import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IMemberValuePairBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IzAnnotation {
    /** Fully qualified name of the annotation */
    public final String fqn;
    /** Primary value of the annotation, if any */
    String value = "";
    /** Parameters of the annotation, ie. all name-value pairs other than 'name', 'ref' and 'descr' (unless all are requested) */
    private HashMap<String, String> params;
    /** Description of the annotation, found inside annotations as the 'descr' name-value pair */
    public final String description;


    public IzAnnotation(IAnnotationBinding binding) {
        this(binding, false);
    }

    /**
     * When doAllParams is false, the name, ref and descr members are kept out of params; when
     * true, they are stored there too, besides setting value and description.
     */
    public IzAnnotation(IAnnotationBinding binding, boolean doAllParams) {
        String descr = null;
        fqn = binding.getAnnotationType().getQualifiedName();
        IMemberValuePairBinding[] pairs = binding.getAllMemberValuePairs();
        for (IMemberValuePairBinding pair : pairs) {
            String name = pair.getName();
            Object v = pair.getValue();
            // Members whose value is null are skipped entirely, so they appear neither in value
            // nor in params.
            if (v != null) {
                if (name.equals("name") || name.equals("ref")) {
                    // Writes the field, not the local declared further down; if both name and ref
                    // are set, the later pair wins, e.g. "ref=orders".
                    value = name + "=" + v;
                    if (!doAllParams) continue;
                } else if (name.equals("descr")) {
                    descr = v.toString();
                    if (!doAllParams) continue;
                }

                // The map is created only when a parameter is stored, so params stays null for an
                // annotation with no stored pairs, and every reader checks for that.
                if (params == null) {
                    params = new HashMap<>();
                }

                // This local shadows the value field for the rest of the loop body, so the
                // formatted parameter text never overwrites the primary value.
                String value;
                if (v instanceof Object[]) {
                    // Array values are joined with tabs
                    StringBuilder sb = new StringBuilder();
                    for (Object vv : (Object[]) v) {
                        if (vv != null) {
                            if (sb.length() > 0) {
                                sb.append('\t');
                            }
                            // Enum constants contribute their simple name and class literals their
                            // qualified name, so {A.class, B.class} in package p becomes
                            // "p.A\tp.B"; other elements are prefixed with their runtime class
                            // name and '='. Null elements are dropped without adding a separator.
                            if (vv instanceof IVariableBinding) {
                                sb.append(((IVariableBinding) vv).getName());
                            } else if (vv instanceof ITypeBinding) {
                                sb.append(((ITypeBinding) vv).getQualifiedName());
                            } else {
                                sb.append(vv.getClass().getName()).append('=').append(vv);
                            }
                        }
                    }
                    value = sb.toString();
                } else {
                    value = v.toString();
                }

                params.put(name, value);
            }
        }

        description = descr;
    }

    IzAnnotation(Element e) {
        fqn = e.getAttribute("name");
        value = GProp.getAttribute(e, "value");
        description = GProp.getAttribute(e, "descr");

        // Text and other non-element children are skipped; each element's tag name is the
        // parameter name and its value attribute the parameter value, mirroring fillElement.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Each child element is a parameter
            if ((n instanceof Element)) {
                Element ee = (Element) n;
                if (params == null) {
                    params = new HashMap<>();
                }
                params.put(ee.getNodeName(), ee.getAttribute("value"));
            }
        }
    }


    void fillElement(Document doc, Element e) {
        e.setAttribute("name", fqn);
        // An empty value is left out, matching the "" default the field keeps when no name or ref
        // member was seen.
        if (!value.isEmpty()) {
            e.setAttribute("value", value);
        }
        if (description != null) {
            e.setAttribute("descr", description);
        }
        if (params != null) {
            for (Entry<String, String> entry : params.entrySet()) {
                // Parameter names become element tag names, which works because annotation member
                // names are Java identifiers.
                Element ee = doc.createElement(entry.getKey());
                ee.setAttribute("value", entry.getValue());
                e.appendChild(ee);
            }
        }
    }


    public String getParam(String name) {
        return (params != null) ? params.get(name) : null;
    }

    /**
     * Returns defaultValue both when no parameters exist and when this name is absent.
     */
    public String getParam(String name, String defaultValue) {
        String v = (params != null) ? params.get(name) : defaultValue;
        if (v == null)
            return defaultValue;
        return v;
    }


    /**
     * Writes a header with the parameter count, then one " - key = 'value'" line per parameter;
     * the order follows HashMap iteration and is not fixed.
     */
    public void list(StringBuilder sb) {
        sb.append("Annotation ").append(fqn).append(": ").append((params != null) ? params.size() : 0).
                append(" parameters:\n");
        if (params != null) {
            for (Entry<String, String> entry : params.entrySet()) {
                sb.append(" - ").append(entry.getKey()).append(" = '").append(entry.getValue()).append("'\n");
            }
        }
    }

    public String list() {
        StringBuilder sb = new StringBuilder();
        list(sb);
        return sb.toString();
    }

    public void list(PrintStream out) {
        out.println(list());
    }
}
