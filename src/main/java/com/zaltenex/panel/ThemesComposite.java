package com.zaltenex.panel;

import com.zaltenex.ApplicationUI;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.prop.ui.device.UIThemes.Name;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.WidgetSelected;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Allows selecting the panel type (desktop, mobile), and themes that can be selected from the possible themes
 */
public class ThemesComposite extends Composite {

  private final ApplicationUI   application = ApplicationUI.getInstance();
  private final Button          desktopButton;
  private final Button          mobileButton;
  private final boolean         multiSelect;
  private final Table           desktopTable;
  private final GThemes         currentThemes;
  private final Font            boldFont;
  private final Font            italicFont;
  private final Runnable        changeListener;
  private Label desktopLabel;
  private Link  desktopLink;
  private Label mobileLabel;
  private Link  mobileLink;
  private Table mobileTable;

  /**
   * Panel types require having at least one type selected, and themes
   *
   * @param parent Parent composite
   * @param marginLeft Left margin
   * @param marginRight Right margin
   * @param marginTop Top margin
   * @param marginBottom Bottom margin
   * @param themes Selected, null for all, or a mixed fake, the checkmarks show which are selected
   * @param mobileThemes Selected mobile themes, null for all, or a mixed fake, the checkmarks show which are selected
   * @param currentThemes Current panel themes
   * @param multiSelect When true the types are check boxes, otherwise radio buttons
   * @param showMobile True if it should always show mobile even when actual panel is not of mobile type
   * @param changeListener Listens to change
   */
  public ThemesComposite(final Composite parent, final int marginLeft, final int marginRight, final int marginTop, final int marginBottom,
                         final GThemes themes, final GThemes mobileThemes, final GThemes currentThemes, final boolean multiSelect,
                         final boolean showMobile, final Runnable changeListener) {
    super(parent, SWT.NONE);
    this.multiSelect = multiSelect;
    this.currentThemes = currentThemes;
    this.changeListener = changeListener;
    // Enabled types come from the current panel themes
    final boolean desktop = currentThemes == null || currentThemes.isDesktop();
    final boolean mobile = currentThemes == null || currentThemes.isMobile();
    // Single selection does not preselect a type when the themes are missing or cover both types
    final boolean applySelection = multiSelect || themes != null && !(themes.isMobile() && themes.isDesktop());
    boldFont = application.getBoldFont();
    italicFont = application.getItalicFont();

    final ApplicationUI app = ApplicationUI.getInstance();
    final GridLayout gridLayout = new GridLayout(2, false);
    this.setLayout(gridLayout);
    gridLayout.marginLeft = marginLeft;
    gridLayout.marginRight = marginRight;
    gridLayout.marginTop = marginTop;
    gridLayout.marginBottom = marginBottom;
    final int spacing = app.s10();
    gridLayout.horizontalSpacing = spacing;
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;

    // Start UI
    GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
    final Label dummy = new Label(this, SWT.NONE);
    dummy.setText("User interface type:");
    dummy.setLayoutData(gridData);
    dummy.setFont(boldFont);

    gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
    gridData.verticalIndent = app.s5();
    int scaledIndent20 = app.s20();
    gridData.horizontalIndent = scaledIndent20;
    desktopButton = new Button(this, multiSelect ? SWT.CHECK : SWT.RADIO);
    desktopButton.setLayoutData(gridData);
    desktopButton.setText("&Desktop");
    desktopButton.setEnabled(desktop);
    gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
    gridData.horizontalIndent = scaledIndent20;
    mobileButton = new Button(this, multiSelect ? SWT.CHECK : SWT.RADIO);
    mobileButton.setLayoutData(gridData);
    mobileButton.setText("&Mobile");
    mobileButton.setEnabled(mobile);
    final WidgetSelected panelTypeListener = new WidgetSelected(event -> {
      // Mobile theme controls follow the mobile button
      if (mobileTable != null) {
        final boolean mobileSelected = mobileButton.getSelection();
        mobileLabel.setEnabled(mobileSelected);
        mobileLink.setEnabled(mobileSelected);
        mobileTable.setEnabled(mobileSelected);
      }
      updateDesktopControls();
    });
    desktopButton.addSelectionListener(panelTypeListener);
    mobileButton.addSelectionListener(panelTypeListener);

    gridData = new GridData(GridData.FILL, SWT.CENTER, true, false, 2, 1);
    gridData.verticalIndent = spacing;
    new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(gridData);

    gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    desktopLabel = new Label(this, SWT.NONE);
    desktopLabel.setText("Desktop themes:");
    desktopLabel.setLayoutData(gridData);
    desktopLabel.setFont(boldFont);
    desktopLink = new Link(this, SWT.NONE);
    desktopLink.setText("(<a href=\"sel\">select all</a>, <a href=\"un\">deselect all</a>)");

    gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
    desktopTable = new Table(this, SWT.CHECK | SWT.BORDER);
    desktopTable.setLayoutData(gridData);
    desktopTable.addListener(SWT.DefaultSelection, event -> {
      toggleSelectedItem(desktopTable);
    });

    desktopLink.addListener(SWT.Selection, event -> {
      // The link hrefs are "sel" and "un"; any href other than "sel" deselects all.
      setAllChecked(event.text.equals("sel"), desktopTable);
    });

    new TableColumn(desktopTable, SWT.NONE);
    SWTHelper.addTableColumnResizer(desktopTable);
    populateThemes(desktopTable, false, themes != null ? themes.getDesktopThemes() : null,
                   currentThemes != null ? currentThemes.getDesktopThemes() : null);
    if (changeListener != null) {
      final WidgetSelected change = new WidgetSelected(event -> changeListener.run());
      desktopButton.addSelectionListener(change);
      mobileButton.addSelectionListener(change);
      desktopTable.addListener(SWT.Selection, event -> {
        // Only a checkbox click counts as a change; selecting a row alone does not.
        if (event.detail == SWT.CHECK) {
          changeListener.run();
        }
      });
    }

    // The mobile section exists only when the current panel allows mobile or showMobile is set;
    // otherwise mobileTable, mobileLabel and mobileLink stay null, so every later use checks
    // mobileTable first.
    if (mobile || showMobile) {
      gridData = new GridData(GridData.FILL, SWT.CENTER, true, false, 2, 1);
      gridData.verticalIndent = spacing;
      new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(gridData);

      gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
      mobileLabel = new Label(this, SWT.NONE);
      mobileLabel.setText("Mobile themes:");
      mobileLabel.setLayoutData(gridData);
      mobileLabel.setFont(boldFont);
      mobileLabel.setEnabled(mobile);
      mobileLink = new Link(this, SWT.NONE);
      mobileLink.setText("(<a href=\"sel\">select all</a>, <a href=\"un\">deselect all</a>)");
      mobileLink.addListener(SWT.Selection, event -> {
        setAllChecked(event.text.equals("sel"), mobileTable);
      });

      gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
      mobileTable = new Table(this, SWT.CHECK | SWT.BORDER);
      mobileTable.setLayoutData(gridData);
      mobileTable.setEnabled(mobile);
      mobileTable.addListener(SWT.DefaultSelection, event -> {
        toggleSelectedItem(mobileTable);
      });

      new TableColumn(mobileTable, SWT.NONE);
      SWTHelper.addTableColumnResizer(mobileTable);
      populateThemes(mobileTable, true, mobileThemes != null ? mobileThemes.getMobileThemes() : null,
                     currentThemes != null ? currentThemes.getMobileThemes() : null);
      if (changeListener != null) {
        mobileTable.addListener(SWT.Selection, event -> {
          if (event.detail == SWT.CHECK) {
            changeListener.run();
          }
        });
      }
    }

    // Choices have been made, may have to repeat the old selection
    if (themes != null && applySelection && themes.isDesktop()) {
      desktopButton.setSelection(true);
    }
    if (!desktop) {
      // A grayed type button counts as unselected in validate, getSelection and isMobileSelected
      // even if it is checked, so old selections the panel no longer permits are dropped.
      desktopButton.setGrayed(true);
    }
    if (themes != null && applySelection && themes.isMobile()) {
      mobileButton.setSelection(true);
    }
    if (!mobile) {
      mobileButton.setGrayed(true);
    }
    // Apply the initial enabled state
    panelTypeListener.widgetSelected(null);
  }

  /**
   * Ensures desktop themes is enabled when the panel permits it and the user wants it
   */
  private void updateDesktopControls() {
    if (desktopTable != null) {
      // Desktop controls are enabled only when the button is selected and not grayed, which
      // matches how validate and getSelection count a type as chosen.
      final boolean enable = desktopButton.getSelection() && !desktopButton.getGrayed();
      desktopLabel.setEnabled(enable);
      desktopLink.setEnabled(enable);
      desktopTable.setEnabled(enable);
    }
  }

  /**
   * Done to invert the checking of a selected item. Used for double-click and enter
   *
   * @param table The given table
   */
  private void toggleSelectedItem(final Table table) {
    final int index = table.getSelectionIndex();
    if (index >= 0) {
      final TableItem item = table.getItem(index);
      // Grayed (masked) items cannot be toggled by double-click or Enter.
      if (!item.getGrayed()) {
        item.setChecked(!item.getChecked());
        // Changing a checkmark through code raises no Selection event, so the listener is called
        // here directly.
        if (changeListener != null) {
          changeListener.run();
        }
      }
    }
  }

  /**
   * Checks or unchecks every item that is not grayed, and notifies the change listener only when
   * at least one checkmark actually changed.
   */
  private void setAllChecked(final boolean checked, final Table table) {
    boolean changed = false;
    for (final TableItem item : table.getItems()) {
      if (!item.getGrayed() && item.getChecked() != checked) {
        changed = true;
        item.setChecked(checked);
      }
    }
    if (changed && changeListener != null) {
      changeListener.run();
    }
  }

  /**
   * Populates the desktop or mobile themes table to show the current selection with some already checked on entry
   *
   * @param table The given table
   * @param mobile True if populating the mobile table
   * @param checkedThemes The themes to have checkmarks, null for all
   * @param allowedThemes The theme names that are allowed to be selected, null when all allowed
   */
  private void populateThemes(final Table table, final boolean mobile, final Name[] checkedThemes, final Name[] allowedThemes) {
    // Start anew, first trash if already done once
    table.removeAll();
    for (final Name theme : Name.values()) {
      // Each table lists only the Name values of its own kind, mobile or desktop.
      if (theme.isMobile == mobile) {
        boolean allowed = true;
        // Right table, check whether allowed
        if (allowedThemes != null) {
          allowed = false;
          for (final Name anAllowedThemes : allowedThemes) {
            if (anAllowedThemes.equals(theme)) {
              allowed = true;
              break;
            }
          }
        }

        final TableItem item = new TableItem(table, SWT.NONE);
        item.setData(theme);
        String text = theme.description;
        boolean checked = false;
        // Checked when in the given list, otherwise only in multi select
        if (checkedThemes != null) {
          for (Name checkedTheme : checkedThemes) {
            if (checkedTheme.equals(theme)) {
              checked = true;
              break;
            }
          }
        } else {
          // Null checkedThemes means "all": in multi select every row is checked, in single select
          // none.
          checked = multiSelect;
        }
        item.setChecked(checked);
        if (allowed) {
          // Is one of the current themes for this panel
          if (currentThemes != null && allowedThemes != null) {
            item.setFont(boldFont);
          }
        } else {
          // Gray out the ones that are masked
          item.setGrayed(true);
          item.setForeground(application.disabledForeground);
          if (checked) {
            item.setFont(italicFont);
            text += " - masked, was selected, will be unselected";
          } else {
            text += " - masked, cannot be selected";
          }
        }
        item.setText(text);
      }
    }
  }

  /**
   * Verifies the widget component has values for a successful creation on the panel
   *
   * @return Null when valid, an error message for what is expected otherwise
   */
  public String validate() {
    final boolean desktop = desktopButton.getSelection() && !desktopButton.getGrayed();
    final boolean mobile = mobileButton.getSelection() && !mobileButton.getGrayed();
    if (multiSelect) {
      if (!desktop && !mobile) {
        return "At least one type must be selected of Desktop or Mobile";
      }
      final Name[] desktopThemes = collectCheckedThemes(desktopTable);
      // Must have desktop themes
      if (desktopThemes != null && desktopThemes.length == 0) {
        return "At least one Desktop theme must be selected to be used as base theme";
      }
      if (mobile) {
        final Name[] mobileThemes = collectCheckedThemes(mobileTable);
        if (mobileThemes != null && mobileThemes.length == 0) {
          return "At least one Mobile theme must be selected";
        }
      }
    } else {
      if (!desktop && !mobile) {
        return "Choose Desktop or Mobile panel type";
      }
      // Must have desktop themes
      final Name[] desktopThemes = collectCheckedThemes(desktopTable);
      // In single select, desktop themes are required only for a desktop panel; a mobile panel
      // gets its desktop base themes from getSelection.
      if (!mobile && desktopThemes.length == 0) {
        return "At least one Desktop theme must be selected to be used as base theme";
      }
      if (mobile) {
        final Name[] mobileThemes = collectCheckedThemes(mobileTable);
        if (mobileThemes.length == 0) {
          return "At least one Mobile theme must be selected";
        }
      }
    }
    return null;
  }

  private Name[] collectCheckedThemes(final Table table) {
    final java.util.List<Name> list = new ArrayList<>();
    for (final TableItem item : table.getItems()) {
      if (!item.getGrayed() && item.getChecked()) {
        list.add((Name)item.getData());
      }
    }
    // With multiSelect, all items checked (grayed ones excluded, so only when none are grayed)
    // returns null, meaning "all themes"; callers treat null as not empty. In single select an
    // array is always returned, possibly empty.
    return multiSelect && list.size() == table.getItemCount() ? null : list.toArray(new Name[list.size()]);
  }

  public GThemes getSelection() {
    final boolean desktop = desktopButton.getSelection() && !desktopButton.getGrayed();
    final boolean mobile = mobileButton.getSelection() && !mobileButton.getGrayed();
    if (!desktop && !mobile) {
      return null;
    }

    // -1 for both types, 0 for desktop, 1 for mobile
    final int m = desktop && mobile ? -1 : desktop ? 0 : 1;
    Name[] desktopThemes = collectCheckedThemes(desktopTable);
    if (!desktop && mobile) {
      // Mobile only still needs desktop base themes
      desktopThemes = UIThemes.FLAT;
    } else if (desktopThemes != null && desktopThemes.length == 0) {
      return null;
    }
    // Get all the mobile themes for the return value
    Name[] mobileThemes = mobile ? collectCheckedThemes(mobileTable) : null;
    // At least one mobile theme must be selected
    if (mobileThemes != null && mobileThemes.length == 0) {
      return null;
    }
    return GThemes.from(m, desktopThemes, mobileThemes);
  }

  /**
   * Updates the types and theme tables to show which themes are masked by the given panel themes
   *
   * @param panelThemes The panel themes, null when nothing is masked
   */
  void setThemes(final GThemes panelThemes) {
    // The parameter holds panel themes; null permits both types and every theme.
    final boolean desktop = panelThemes == null || panelThemes.isDesktop();
    final boolean mobile = panelThemes == null || panelThemes.isMobile();
    final boolean desktopChecked = desktopButton.getSelection();
    final boolean mobileChecked = mobileButton.getSelection();

    desktopButton.setEnabled(desktop);
    desktopButton.setGrayed(!desktop);
    // A type the new panel themes do not allow loses its selection, and stays unselected if it is
    // allowed again later.
    desktopButton.setSelection(desktopChecked && desktop);
    mobileButton.setEnabled(mobile);
    mobileButton.setGrayed(!mobile);
    mobileButton.setSelection(mobileChecked && mobile);

    // Repopulate keeping the current checkmarks
    final Name[] desktopThemes = collectCheckedThemes(desktopTable);
    populateThemes(desktopTable, false, desktopThemes, panelThemes != null ? panelThemes.getDesktopThemes() : null);
    desktopTable.setEnabled(desktop);

    if (mobileTable != null) {
      final Name[] mobileThemesLeft = collectCheckedThemes(mobileTable);
      populateThemes(mobileTable, true, mobileThemesLeft, panelThemes != null ? panelThemes.getMobileThemes() : null);
      mobileLabel.setEnabled(mobile);
      mobileTable.setEnabled(mobile);
    }
  }

  boolean isMobileSelected() {
    return mobileButton.getSelection() && !mobileButton.getGrayed();
  }
}
