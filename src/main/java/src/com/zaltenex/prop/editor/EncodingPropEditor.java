/*
 * Edits a charset name through a combo that lists every charset the running JVM reports, in the
 * sorted order of Charset.availableCharsets(). create() fills the list field and the combo items
 * from the same sequence, so a combo index is also an index into the list. getValue() and
 * setInputValue() depend on that to map between a selection and a name. Free text is resolved to
 * one charset by an exact or unique-prefix match, otherwise it is rejected with a message.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.galvedor.prop.StringProp;
import com.galvedor.swt.widget.IZ_CCombo;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.eclipse.swt.graphics.Point;

/**
 * Editor for charset encodings, using a sorted combobox, with auto select and
 * auto complete features.
 * 
 * Uses com.galvedor.swt.widget.IZ_CCombo for the combobox representation of
 * the set of keywords.
 */
public class EncodingPropEditor
extends BaseEditor<StringProp,String>
{
  private ArrayList<String> charsets; // of alphabetically sorted values

  @Override
  protected void create() {
    createGridLayout(1, 0);
    // availableCharsets() returns a sorted map keyed by canonical name, which gives the
    // alphabetical order stated on the field.
    charsets = new ArrayList<>(Charset.availableCharsets().keySet());
    IZ_CCombo c = createCCombo(null);
    c.setVisibleItemCount(16);
    for (String s : charsets)
      c.add(s);
  }

  @Override
  protected String getToolTipText() {
    return "Select an Encoding from the drop-down list";
  }

  @Override
  public String getDefaultValue() {
    String key = info.defaultPropertyValue;
    if (key == null || key.isEmpty())
      key = "UTF-8";
    return key;
  }

  @Override
  protected String getValue(String in) throws Exception {
    if (in.isEmpty())
      throw new Exception("An Encoding must be selected");

    // A picked item maps straight to its name through the shared index.
    int index = combo.getSelectionIndex();
    if (index >= 0)
      return charsets.get(index);

    int first = -1;
    boolean multiple = false;
    String msg = null;
    in = in.toLowerCase();
    // An exact case-insensitive match returns at once, even after prefix matches, so "utf-16"
    // yields "UTF-16". Otherwise every name starting with the lower-cased text is collected:
    // "utf-16" without the exact match would also hit "UTF-16BE" and "UTF-16LE" and be reported as
    // ambiguous.
    for (int i = 0, e = charsets.size();  i < e;  ++i) {
      String s = charsets.get(i);
      if (s.equalsIgnoreCase(in))
        return s;
      if (s.toLowerCase().startsWith(in)) {
        if (first < 0) {
          first = i;
          msg = s;
        }
        else {
          multiple = true;
          msg = msg + ", " + s;
        }
      }
    }
    if (multiple)
      throw new Exception("Value matches multiple Encodings: " + msg);
    if (first < 0)
      throw new Exception("Value does not match any Encodings in the list");
    return charsets.get(first);
  }

  @Override
  public String formatValue(String value) {
    try {
      int index = charsets.indexOf(value);
      if (index >= 0)
        value = charsets.get(index);
    } catch (Exception e) {
    }
    return value.toString();
  }

  @Override
  protected void setInputValue(String key) {
    // indexOf compares case-sensitively, so only an exact name selects its item, and Point(0,0)
    // clears the text selection. Any other key is shown as raw text, and null is shown as an empty
    // field.
    int index = charsets.indexOf(key);
    if (index >= 0) {
      combo.select(index);
      combo.setSelection(new Point(0,0));
    }
    else
      setInput(key != null ? key.toString() : "");
  }
}
