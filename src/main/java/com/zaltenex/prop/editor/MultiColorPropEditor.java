/*
 * Supplies a multi-value editor for a Color4Prop. createControls builds a MultiPropEditor over
 * four ColorProp entries and passes itself as the support object. createPropertyEditor returns a
 * new ColorPropEditor on every call. The editor options and atom instance are ignored, and dispose
 * has nothing to release because this class holds no controls.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.DefinedButton;
import com.zaltenex.prop.IEditedPropertyEntryMultiProp;
import com.zaltenex.prop.IEditedPropertyEntryMultiPropSupport;
import com.zaltenex.prop.MultiPropEditor;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.PropertyEditorInfo;
import com.galvedor.prop.Atom;
import com.galvedor.prop.Color4Prop;
import com.galvedor.prop.ColorProp;
import com.galvedor.prop.GColor;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.widgets.Composite;

public class MultiColorPropEditor implements IEditedPropertyEntryMultiPropSupport<Color4Prop,ColorProp,GColor>
{
  public MultiPropEditor createControls( PropertyEditor propertyEditor, PropertyEditorInfo propertyEditorInfo, String[] editorOptions,
    Composite parent, PropCnr[] parents, Atom atomInstance, DefinedButton definedButton)
  {
    return new MultiPropEditor( propertyEditor, propertyEditorInfo, parent, parents, definedButton, this, ColorProp.class, 4);
  }

  public void dispose()
  { // no controls
  }
  
  public IEditedPropertyEntryMultiProp<ColorProp,GColor> createPropertyEditor()
  {
    return new ColorPropEditor();
  }
  
}
