/*
 * Edits a long property as a duration through a read-only label and a "more" button, either of
 * which opens DurationDialog. create() must run first: it turns the editor options into precision,
 * infinite, minValue and maxValue, builds the fixed part of the tooltip, and lays out the button
 * and label. onMore() hands those settings and the current value to the dialog and stores what it
 * returns. onUpdate() renders a stored value back into the label, and getToolTipText() adds that
 * rendered text. Typed text is never parsed, because getValue() only throws.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.editor.dialog.DurationDialog;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.prop.LongProp;
import com.galvedor.swt.widget.IZ_Label;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * LongProp with a fancy duration picker upon the "more..." button, or
 * directly on the label.
 */
public class DurationPropEditor extends BaseEditor<LongProp,Long> {
  /**
   * Indexed by precision, so precision must stay in the range 0 to 3 for the tooltip built in
   * create() to work.
   */
  private static final String[] unitNames = {
    "millisecond",
    "second",
    "minute",
    "hour",
  };

  private IZ_Label valueLabel;
  private int      precision;
  private boolean  infinite;

  // derived
  private long   minValue  = -1L;
  /**
   * A negative bound counts as absent, because the tooltip only tests for values >= 0; an option
   * such as "max=60000" sets one.
   */
  private long   maxValue  = -1L;
  private String tooltipText;

  @Override
  protected void create() {
    // details
    if (options != null && options.length > 0)
      for (String option : options) {
        // Options without '=' are keywords matched case-insensitively, and unknown keywords are
        // ignored; when two unit keywords appear, the later one wins.
        int p = option.indexOf('=');
        if (p < 0) {
          switch (option.toLowerCase()) {
          case "milliseconds": precision = 0; break;
          case "seconds":      precision = 1; break;
          case "minutes":      precision = 2; break;
          case "hours":        precision = 3; break;
          case "infinite":     infinite = true; break;
          }
        } else {
          try {
            // A value that fails to parse is logged and only that option is skipped, so the other
            // options still apply; unknown keys such as "foo=5" are ignored.
            long v = Long.parseLong(option.substring(p+1));
            switch (option.substring(0,p).toLowerCase()) {
            case "min": minValue = v; break;
            case "max": maxValue = v; break;
            }
          } catch (Exception e) {
            ILog.SEVERE(getClass(), "Failed parsing options for "+info.atom, e);
          }
        }
      }
    // For example, options {"Seconds", "max=60000"} give precision 1 and maxValue 60000, so the
    // text reads "Choose duration with second precision, up to " followed by 60000 formatted by
    // Utilities.
    tooltipText = "Choose duration with "+unitNames[precision]+" precision";
    if (infinite)
        tooltipText += ", possibly infinite";
    if (minValue >= 0 && maxValue >= 0)
      tooltipText += ", between "+Utilities.formatEnglishDuration(minValue)+" and "+Utilities.formatEnglishDuration(maxValue);
    else if (minValue >= 0)
      tooltipText += ", from "+Utilities.formatEnglishDuration(minValue)+ " upwards";
    else if (maxValue >= 0)
      tooltipText += ", up to "+Utilities.formatEnglishDuration(maxValue);

    // user interaction/display
    createGridLayout(2, 0);
    createMoreButton("Choose duration");
    GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    gridData.horizontalIndent = 2;
    valueLabel = new IZ_Label(parent, SWT.LEFT);
    valueLabel.setBackground(appUI.propEditorBackground);
    valueLabel.setLayoutData(gridData);
    // A double-click on the label opens the same dialog as the button.
    valueLabel.addListener(SWT.MouseDoubleClick, event -> onMore());
  }

  @Override
  protected void setColors(Control... controls) {
    // Only the label is coloured; the controls passed in are ignored.
    super.setColors(valueLabel);
  }

  @Override
  public void onMore() {
    more.setFocus();
    Long d0 = getCurrentValue();
    // An undefined value reaches the dialog as -2 rather than null.
    long t0 = d0 != null ? d0 : -2L; // default
    long t1 = new DurationDialog(shell, precision, t0, infinite, minValue, maxValue, getDefaultValue()).open();
    // Any result below -1 leaves the value unchanged, while -1 is stored and later shown as
    // "indefinite", since onUpdate treats every negative value that way.
    if (t1 >= -1L)
      setCurrentValue(t1);
    more.setFocus();
  }

  @Override
  public void onUndefined() {
    onUpdate(null);
  }

  @Override
  public void onUpdate(Long ms) {
    if (ms == null) {
      valueLabel.setText("(undefined)");
      valueLabel.setForeground(appUI.gray);
      valueLabel.setToolTipText(null);
    }
    else {
      String text;
      if (ms < 0)
        text = "indefinite";
      else
        text = Utilities.formatEnglishDuration(ms);
      valueLabel.setText(text);
      valueLabel.setForeground(null);
      valueLabel.setToolTipText(getToolTipText());
    }
  }

  @Override
  protected String getToolTipText() {
    String s = tooltipText;
    // Adds the label text, so this relies on onUpdate() having already rendered the current value.
    if (getCurrentValue() != null)
      s += "\nDuration is "+valueLabel.getText();
    return s;
  }

  @Override
  public Long getDefaultValue() {
    try {
      // A null or non-numeric default makes valueOf throw, and the editor falls back to 0.
      return Long.valueOf(info.defaultPropertyValue);
    } catch (Exception e) {
    }
    return 0L; // default value
  }

  @Override
  protected Long getValue(String value) throws Exception {
    // this is never used as we override onMore()
    throw new Exception("never used");
  }

  @Override
  public String formatValue(Long value) {
    return value.toString();
  }
}
