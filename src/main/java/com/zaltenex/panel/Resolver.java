package com.zaltenex.panel;

import com.galvedor.prop.ui.UIComp;

/**
 * Gives the components of the panels their font information (see FontInfo.initialize).
 */
public interface Resolver extends UIComp.FontInfoResolver {
}
