package com.zaltenex.vs.prop;

import com.zaltenex.java.IShowJavaSource;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropRenameable;

/**
 * Property as part of a VirtualSpace
 */
public interface IEVSComponent extends IShowJavaSource, IPropDesigner, IPropRenameable {
	
}
