// Stand-in for the runtime library type com.galvedor.prop.IProxyEditController (no registry serves it).
package com.galvedor.prop;

public interface IProxyEditController {
}
