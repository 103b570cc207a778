/*
 * Parses a comma-separated list of "key:value" options into two flags, both true when the string
 * is null, empty or does not mention them.
 */
package com.zaltenex.prop;

import com.ibm.icu.util.StringTokenizer;
import com.galvedor.ILog;

public class PropertyEditorInfoOptions
 {
  public final boolean isMultiEditable;
  public final boolean doCreateIfNotPresent;

  public PropertyEditorInfoOptions(String options)
   {
    boolean s_isMultiEditable=true;
    boolean s_doCreateIfNotPresent=true;
    if (options!=null && !options.isEmpty())
     {
      StringTokenizer st=new StringTokenizer(options,",");
      while (st.hasMoreTokens())
       {
        String key=st.nextToken();
        String value=null;
        int i=key.indexOf(':');
        if (i>=0)
         {
          value=key.substring(i+1);
          key=key.substring(0,i);
         }
        // Only the value "1" yields true; any other value, or a key without ":value", yields
        // false, e.g. "multi" or "multi:yes" turns multi-editing off.
        boolean b=value!=null && value.equals("1");

        // A key given twice takes its last value; unknown keys are logged and otherwise ignored.
        switch (key)
         {
          case "create":
           s_doCreateIfNotPresent=b;
           break;
          case "multi":
           s_isMultiEditable=b;
           break;
          default:
           ILog.SEVERE(getClass(),"Unknown option",key);
         }
       }
     }
    isMultiEditable=s_isMultiEditable;
    doCreateIfNotPresent=s_doCreateIfNotPresent;
   }
 }
