/*
 * Supplies a multi-value editor for an Int4Prop. createControls builds a MultiPropEditor over four
 * IntProp entries and passes itself as the support object. createPropertyEditor returns a new
 * IntChoicePropEditor on every call. The editor options and atom instance are ignored, and dispose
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
import com.galvedor.prop.Int4Prop;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.widgets.Composite;

public class MultiIntChoicePropEditor implements IEditedPropertyEntryMultiPropSupport<Int4Prop,IntProp,Integer>
{
  public MultiPropEditor createControls( PropertyEditor propertyEditor, PropertyEditorInfo propertyEditorInfo, String[] editorOptions,
    Composite parent, PropCnr[] parents, Atom atomInstance, DefinedButton definedButton)
  {
    return new MultiPropEditor( propertyEditor, propertyEditorInfo, parent, parents, definedButton, this, IntProp.class, 4);
  }

  public void dispose()
  { // nothing
  }
  
  public IEditedPropertyEntryMultiProp<IntProp,Integer> createPropertyEditor()
  {
    return new IntChoicePropEditor();
  }
  
}
