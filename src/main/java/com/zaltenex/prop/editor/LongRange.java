/*
 * Validates text input as a long within an optional range given by the first editor option, and
 * describes that range in words. Both validate and getDescription parse the option again on each
 * call through parseRange. validate returns null when the input is acceptable and an error message
 * otherwise. A malformed option is reported as a message rather than thrown.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditorInfo;
import com.galvedor.prop.PropCnr;

public class LongRange implements IEntryValidator
{
  public String validate( IPropertyEditorController controller, PropertyEditorInfo propertyEditorInfo, PropCnr[] parents, String input, String[] options)
  { long[] range;
    try
    { range = parseRange( options);
    }
    catch( Exception e)
    { return "LongRange: "+ e;
    }
    try
    { long value = Long.parseLong( input);
      // Bounds are inclusive: with option "1:10", input 10 passes and 11 yields "Maximum value is
      // 10".
      if( value < range[ 0])
      { return "Minimum value is "+ range[ 0];
      }
      else
      if( value > range[ 1])
      { return "Maximum value is "+ range[ 1];
      }
      else
      { return null;
      }
    }
    catch( NumberFormatException nfe)
    { return "Invalid number";
    }
  }

  /**
   * Parses (optional) arguments as ":nn", "mm:" or "mm:nn".
   * Throws exception for illegal syntax.
   */
  private long[] parseRange( String[] args)
  { long[] range = new long[] { Long.MIN_VALUE, Long.MAX_VALUE };
    // Only the first option is read. With no options the full long range is kept, so every
    // parseable input passes.
    if( args.length > 0)
    { // has arguments
      String arg = args[ 0];
      // Splits at the first colon, so "5:" gives from "5" and an empty to, which leaves the upper
      // bound at Long.MAX_VALUE.
      int sep = arg.indexOf( ':');
      if( sep < 0)
      { throw new IllegalArgumentException( "Invalid range (missing \":\"): "+ arg);
      }
      String from = arg.substring( 0, sep);
      String to = arg.substring( sep + 1);
      if( from.isEmpty() && to.isEmpty())
      { throw new IllegalArgumentException( "Invalid range, no arguments: "+ arg);
      }
      if( !from.isEmpty())
      { range[ 0] = Long.parseLong( from);
      }
      if( !to.isEmpty())
      { range[ 1] = Long.parseLong( to);
      }
    }
    return range;
  }

  public String getDescription( IPropertyEditorController controller, PropertyEditorInfo propertyEditorInfo, PropCnr[] parents, String[] options)
  {
    long[] range;
    try
    { range = parseRange( options);
      // A bound still at its sentinel counts as unset. With no options both bounds are sentinels,
      // so this first branch answers with a maximum of Long.MAX_VALUE.
      if( range[ 0] == Long.MIN_VALUE)
      { return "a number with a maximum of "+ range[ 1];
      }
      else
      if( range[ 1] == Long.MAX_VALUE)
      { return "a number with a minimum of "+ range[ 0];
      }
      else
      { return "a number between "+ range[ 0] +" and "+ range[ 1];
      }
    }
    catch( Exception e)
    { return "Range error: "+ e;
    }
  }

}
