package com.zaltenex.prop.editor;

import com.galvedor.prop.GUnit;

/**
 * Provides the default value for a GUnit property editor.
 */
public interface IDefaultGUnitProvider extends IDefaultPropertyValueProvider<GUnit> {}
