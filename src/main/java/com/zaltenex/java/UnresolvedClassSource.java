/*
 * Names a Java source for a class that could not be resolved within a module, keyed by project and
 * class name.
 */
package com.zaltenex.java;

import com.zaltenex.project.ModuleModel;

class UnresolvedClassSource extends JavaSource {
    private String unresolvedName;

    UnresolvedClassSource(ModuleModel module, String name) {
        super(module);
        this.unresolvedName = name;
    }

    @Override
    public String getFileName() {
        return "Unresolved class " + this.unresolvedName;
    }

    /**
     * Builds a key such as "app|Foo" from the project name and the unresolved name; the assertion
     * runs only with assertions enabled.
     */
    public String getKey() {
        assert getJavaClassCount() <= 1 : "Unresolved classes size>1, is " + getJavaClassCount();
        return getModuleModel().getProject().getName() + "|" + this.unresolvedName;
    }

    public String getClassName() {
        assert getJavaClassCount() <= 1 : "Unresolved classes size>1, is " + getJavaClassCount();
        return this.unresolvedName;
    }
}
