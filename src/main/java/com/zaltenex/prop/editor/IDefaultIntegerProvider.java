package com.zaltenex.prop.editor;

/**
 * Provides the default value for an Integer property editor.
 */
public interface IDefaultIntegerProvider extends IDefaultPropertyValueProvider<Integer> {
}
