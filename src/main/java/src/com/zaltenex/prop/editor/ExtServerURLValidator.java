/*
 * Validates the external web server URL: an empty or null value returns null without further
 * checks, and any other value is passed to WSHelper.validateExternalHostName, whose result is
 * returned. getDescription() supplies fixed help text for the field.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditorInfo;
import com.galvedor.jetty.WSHelper;
import com.galvedor.prop.PropCnr;

/**
 * Entry validator for the external web server URL - simple validation
 */
public class ExtServerURLValidator implements IEntryValidator {

  @Override
  public String validate(IPropertyEditorController controller, PropertyEditorInfo info, PropCnr[] targets, String value, String[] editOptions) {
    return value == null || value.isEmpty() ? null : WSHelper.validateExternalHostName(value);
  }

  @Override
  public String getDescription(IPropertyEditorController controller, PropertyEditorInfo info, PropCnr[] targets, String[] editOptions) {
    return "The external web server URL, including protocol and potential port number.\n\n"+
           "This setting must be set if the retrieval of the local host name e.g. does not include\n"+
           "the domain DNS suffix, or that the name is known on external nets differently than on\n"+
           "the internal network. This host name is typically used for the OAuth 2.0 authentication\n"+
           "callback URL's.";
  }
}
