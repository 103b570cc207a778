/*
 * Names a binary source by its path; the display name is the path prefixed with "Binary file ",
 * and the source type is fixed to BINARY.
 */
package com.zaltenex.java;

import org.eclipse.core.runtime.IPath;

class BinaryFileSource extends JavaSource {
    private IPath path;

    BinaryFileSource(IPath path) {
        super(Type.BINARY);
        this.path = path;
    }

    @Override
    public String getFileName() {
        return "Binary file " + this.path.toString();
    }

    IPath getPath() {
        return this.path;
    }
}
