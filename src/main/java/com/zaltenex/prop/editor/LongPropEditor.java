/*
 * Edits a LongProp in a single text field with up/down arrow stepping. Typed text is parsed into a
 * Long, and a Long is formatted back with toString. The default value comes from the editor info's
 * default string and falls back to zero when that string does not parse.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.zaltenex.swt.UpDownArrowSpinner;
import com.galvedor.prop.LongProp;

public class LongPropEditor extends BaseEditor<LongProp,Long>
{
  protected void create()
  {
    createGridLayout( 1, 0);
    createText();
    // Passes the text field that createText just made, so this call must come after it.
    UpDownArrowSpinner.enable( text, true);
  }
  
  protected String getToolTipText()
  {
    return "Enter a Long integer value";
  }

  public Long getDefaultValue()
  { Long defaultValue;
    try
    { defaultValue = Long.valueOf( info.defaultPropertyValue);
    }
    catch( Exception e)
    { // ignored
      // Any failure to parse yields zero instead of an error, including a missing or non-numeric
      // default string.
      defaultValue = 0L;
    }
    return defaultValue;
  }

  /**
   * Parses the string value.
   * Throws Exception when invalid.
   */
  protected Long getValue( String value)
  throws Exception
  { if( value.isEmpty())
    { throw new Exception( "Number must be specified");
    }
    Long longValue = null;
    // Empty input is rejected before parsing. Anything Long.valueOf rejects, such as "12a" or a
    // value beyond the long range, is rethrown with a readable message.
    try
    { longValue = Long.valueOf( value);
    }
    catch( NumberFormatException nfe)
    { throw new Exception( "Invalid number: "+ value);
    }
    return longValue;
  }

  /**
   * Converts a value to a string.
   */ 
  public String formatValue( Long _longValue)
  { return _longValue.toString();
  }
  
}
