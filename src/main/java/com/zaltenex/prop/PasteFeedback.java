/*
 * Outcome of a paste or drop check, either OK with one of the FEEDBACK_* codes or not OK with a
 * message and an optional IStatus. OK instances are the private-constructor constants and
 * DropValidationFeedback; not-OK ones come from the public constructors. isOK and getStatus decide
 * first by whether message is null, then by status. paramString feeds toString and is overridden
 * by the drop subclass.
 */
package com.zaltenex.prop;

import com.zaltenex.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.dnd.DND;

public class PasteFeedback {
  public final String message;
  public final IStatus status;
  /**
   * -1 for every not-OK instance.
   */
  public final int feedBack;
  /**
   * Shown by paramString only when message is null.
   */
  private final String description;

  /**
   * Construct a "not OK" feedback
   * @param status a not OK status
   * @throws IllegalArgumentException if status is OK
   */
  public PasteFeedback(IStatus status) throws IllegalArgumentException {
    // An OK status is rejected; isOK still treats an INFO-severity status as OK.
    if (status.isOK()) {
      throw new IllegalArgumentException("Status is OK");
    }
    message = status.getMessage();
    this.status = status;
    // Reached in paramString only if the status message is null.
    feedBack = -1;
    description = "Not OK, status error";
  }
  /**
   * Construct a "not OK" feedback
   * @param message description
   */
  public PasteFeedback(String message) {
    // A null message would make isOK report the instance as OK, so it is refused.
    if (message == null) {
      throw new NullPointerException("message==null");
    }
    this.message = message;
    status = null;
    feedBack = -1;
    description = null;
  }
  
  /**
   * Private, so OK instances come only from the constants here and the subclass; the null message
   * is what marks them OK.
   */
  private PasteFeedback(int feedBack, String description) {
    message = null;
    status = null;
    this.feedBack = feedBack;
    this.description = description;
  }
  
  public boolean isOK() {
    // Null message means OK; a message-only instance is not OK; a status-built one is OK only at
    // INFO severity.
    if (message == null) return true;
    if (status == null) return false;
    return status.isOK() || status.getSeverity()==IStatus.INFO;
  }
  
  public IStatus getStatus() {
    // A not-OK instance without a status gets an error status built from its message.
    return message == null ? Status.OK_STATUS 
        : status != null ? status : Activator.createErrorStatus(message);
  }

  @Override
  public String toString() {
    return getClass().getName()+"["+paramString()+"]";
  }

  protected String paramString() {
    return message != null ? "Not OK, message=\""+message+"\"" : description;
  }
  
// feedBack values
  public static final int FEEDBACK_PASTE_IN_TARGET            = 0;
  public static final int FEEDBACK_PASTE_IN_TARGET_FOLDER     = 1;
  public static final int FEEDBACK_PASTE_BEFORE_TARGET_IN_PARENT = 2;
  public static final int FEEDBACK_PASTE_AFTER_TARGET_IN_PARENT = 3;
  public static final int FEEDBACK_LINK_WITH_TARGET           = 4;
  public static final int FEEDBACK_CANCELED_BY_USER           = 5;
  public static final int FEEDBACK_VALID_DROPS                = 6;

  // Ok
  public static final PasteFeedback OK_PASTE_IN_TARGET = new PasteFeedback(FEEDBACK_PASTE_IN_TARGET, "FEEDBACK_PASTE_IN_TARGET");
  public static final PasteFeedback OK_PASTE_IN_TARGET_FOLDER = new PasteFeedback(FEEDBACK_PASTE_IN_TARGET_FOLDER, "FEEDBACK_PASTE_IN_TARGET_FOLDER");
  public static final PasteFeedback OK_PASTE_BEFORE_TARGET_IN_PARENT = new PasteFeedback(FEEDBACK_PASTE_BEFORE_TARGET_IN_PARENT, "FEEDBACK_PASTE_BEFORE_TARGET_IN_PARENT");
  public static final PasteFeedback OK_PASTE_AFTER_TARGET_IN_PARENT = new PasteFeedback(FEEDBACK_PASTE_AFTER_TARGET_IN_PARENT, "FEEDBACK_PASTE_AFTER_TARGET_IN_PARENT");
  public static final PasteFeedback OK_LINK_WITH_TARGET = new PasteFeedback(FEEDBACK_LINK_WITH_TARGET, "FEEDBACK_LINK_WITH_TARGET");
  public static final PasteFeedback OK_CANCELED_BY_USER = new PasteFeedback(FEEDBACK_CANCELED_BY_USER, "FEEDBACK_CANCELED_BY_USER");

  // Errors
  public static final PasteFeedback ERR_TARGET_DOES_NOT_SUPPORT_OPERATION = new PasteFeedback("Target does not support operation");
  public static final PasteFeedback ERR_INVALID_OPERATION = new PasteFeedback("Invalid operation");
  public static final PasteFeedback ERR_TARGET_READ_ONLY = new PasteFeedback("Target is read-only");
  public static final PasteFeedback ERR_ELEMENT_READ_ONLY = new PasteFeedback("Element is read-only");
  public static final PasteFeedback ERR_FILE_NOT_LOADED = new PasteFeedback("Unsupported operation: file is not loaded");

  /**
   * Valid drop positions for a drop target
   */
  public static final class DropValidationFeedback extends PasteFeedback {
    public final int options;
    /**
     * @param options valid drop positions as DND operation bits
     */
    public DropValidationFeedback(int options) {
      // Null description, since paramString is overridden.
      super(FEEDBACK_VALID_DROPS,null);
      this.options=options;
    }
    @Override
    protected String paramString() {
      // COPY maps to INTO, MOVE to BEFORE and LINK to AFTER. COPY|LINK gives "validDrops=INTO
      // AFTER", which trim and replace turn into "validDrops=INTO,AFTER"; no bits give
      // "validDrops=".
      String s = "validDrops=";
      if ((options & DND.DROP_COPY) != 0) s+="INTO ";
      if ((options & DND.DROP_MOVE) != 0) s+="BEFORE ";
      if ((options & DND.DROP_LINK) != 0) s+="AFTER";
      return s.trim().replace(' ', ',');
    }
  }
}
