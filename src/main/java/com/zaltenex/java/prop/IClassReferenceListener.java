package com.zaltenex.java.prop;

import com.zaltenex.java.JavaClass;
import com.galvedor.prop.PropCnr;

/**
 * Callbacks a JavaClass uses to report on the props that hold it. The get methods supply the rules
 * the class must meet: a required interface, a required annotation, and the back reference to
 * check.
 */
public interface IClassReferenceListener {
    String getRequiredInterface();

    String getRequiredClassAnnotation();

    boolean isAnnotationBackReferenceRequired();

    String getAnnotationBackReference();

    PropCnr getBackReferenceProperty();


    /**
     * Callback fired by {@link com.zaltenex.java.JavaClass} when a class is resolved.
     *
     * @param jc         the Java class that triggers the event
     * @param isValid    'true' if the Java class is successfully resolved, 'false' otherwise
     * @param failureMsg message text when the class is not resolved, 'null' otherwise
     */
    void onResolve(JavaClass jc, boolean isValid, String failureMsg);


    /**
     * Callback fired by {@link com.zaltenex.java.JavaClass} when a class is renamed.
     *
     * @param jc              the Java class that triggers the event
     * @param newClassNameTxt new classname for prop
     */
    void onRename(JavaClass jc, String newClassNameTxt);

    /**
     * Called when the referenced Java source changes. The name says it runs on the SWT thread. An
     * implementer should rebuild its link when jc.isRenewReferenceRequired() is true.
     */
    void onJavaChangedSWT(JavaClass parsedJavaSource);

    void onMethodRenamed(JavaClass jc, String oldName, String newName, String methodSignature);
}
