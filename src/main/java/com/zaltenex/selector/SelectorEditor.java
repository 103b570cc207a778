/*
 * Edits one selector property container through a form with a name field, a description field and
 * a Boolean expression field, and keeps the form and the model in step. Widget edits become
 * ComplexOperation steps run through PropHelper. Model change events come back through onEvent and
 * rewrite the widgets. The shared changeDepth counter stops each side from echoing the other.
 * Every expression edit or environment change reparses the text into an EditorSelectorExpression,
 * which then drives styling, error marking, caret-aware actions, tooltips and the context menu.
 * initEditor must run before createEditorComposite, which reads the selector that initEditor
 * stores.
 */
package com.zaltenex.selector;

import com.zaltenex.Activator;
import com.zaltenex.EditorStyleRange;
import com.zaltenex.editor.IContextMenuContributorFormControl;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.jface.PartAction;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.selector.prop.EditorSelector;
import com.zaltenex.selector.prop.EditorSelectorExpression;
import com.zaltenex.swt.IzToolTipImpl;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropErrorAttrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ISelectorExpression;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropValidateException;
import com.galvedor.prop.SelectorExpression.Token;
import com.galvedor.prop.SelectorExpression.TokenData;
import com.galvedor.prop.StringProp;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.WidgetSelected;
import com.galvedor.swt.widget.IZ_StyledText;
import com.galvedor.swt.widget.IZ_Text;

import java.util.ArrayList;

import org.eclipse.jdt.core.IType;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.PartInitException;

/**
 * Registered on the file container in initEditor so that onEvent hears name, expression and
 * description changes. That listener and the environment listener are both removed in dispose.
 */
public class SelectorEditor extends PropEditorPart implements EventListener
{
    /**
     * Passed both as the viewer filter and as the allowed classes to SelectPropDialog, so the
     * reference chooser offers only selector containers.
     */
    public static final Class<?>[] SELECTOR_CLASSES =
    {
        EditorSelector.class,
    };

    /**
     * The editors ID.
     */
    public final static String ID = SelectorEditor.class.getName(); //$NON-NLS-1$

    /**
     * The edited selector property container.
     */
    private EditorSelector selector;

    /**
     * Re-entrancy counter shared by every edit path and by onEvent. Each path increments it and
     * treats itself as outermost only when the old value was 0. It decrements the counter in a
     * finally block, so an early return or an exception cannot leave it raised. Only the outermost
     * path writes to the model or the widgets. A widget update made from a model event therefore
     * does not turn into another model write, and a model event echoed during a widget edit does
     * not rewrite the widgets.
     */
    private int changeDepth;

    /** The name field. */
    private IZ_Text nameText;

    /** The description field. */
    private IZ_Text descriptionText;

    /** The expression field. */
    private IZ_StyledText expressionText;

    /** Tooltip for the expression field. */
    private IzToolTipImpl expressionTooltip;

    /** The parsed expression. */
    private EditorSelectorExpression parsedExpression;

    /** Action for the add device matching button. */
    private PartAction addDeviceAction;

    /** Action for selecting the device to match. */
    private PartAction selectDeviceAction;

    /** Action for the add language matching button. */
    private PartAction addLanguageAction;

    /** Action for selecting the language to match. */
    private PartAction selectLanguageAction;

    /** Action for the add environment variable matching button. */
    private PartAction addEnvVarAction;

    /** Action for selecting the environment variable. */
    private PartAction selectEnvVarAction;

    /** Action for the add Java class button. */
    private PartAction addJavaClassAction;

    /** Action for selecting the Java class. */
    private PartAction selectJavaClassAction;

    /** Action for the addSelector button. */
    private PartAction addSelectorAction;

    /** Action for the selectSelector button. */
    private PartAction selectSelectorAction;

    /** Action for the formatAction button. */
    private PartAction formatAction;

    /**
     * Environment container taken from the edited container in initEditor. propListener watches it
     * so that a change to its CLIENT child reparses the expression.
     */
    private EnvProps envProps;

    /** Flag indicating that a reparse is waiting for execution. */
    private boolean reparsePending;

    /** The error panel. */
    private Composite errorPanel;

    /** Last errored list of prop errors. */
    private ArrayList<PropErrorItemOrigin> lastErrors;

    /**
     * Handles clicks on the help links, where the event text is the href of the clicked anchor.
     * The keys d, l, w, r, j and s run the same add helpers as the toolbar, and those helpers
     * insert whole sub-expressions themselves. The keys e and c only yield a bare variable or
     * class name, which is dropped in at the caret. The key cj starts Java class creation, passing
     * the ISelectorExpression interface name.
     */
    private SelectionListener linkListener = new WidgetSelected(e ->
    {
        // Set only by the e and c branches; the other branches edit the text on their own and
        // leave it null.
        String t = null;
        switch (e.text)
        {
            case "cj": //$NON-NLS-1$
                JavaHelper.createJavaClassSource(this.getModuleModel().getJavaProject(), ISelectorExpression.class.getName());
                break;
            case "d": //$NON-NLS-1$
                addDeviceMatch();
                break;
            case "l": //$NON-NLS-1$
                addLanguageMatch();
                break;
            case "w": //$NON-NLS-1$
                addEnvVarMatch(true);
                break;
            case "r": //$NON-NLS-1$
                addEnvVarMatch(false);
                break;
            case "j": //$NON-NLS-1$
                addJavaClass();
                break;
            case "s": //$NON-NLS-1$
                addSelectorReference();
                break;
            case "e": //$NON-NLS-1$
                // Null is passed as the dialog's last argument, so the dialog starts with no
                // current variable text.
                t = new EnvVariableDialog(getShell(), "Select environment variable", appUI.getImage("selector_match.gif"), this.selector, null).showDialog(); //$NON-NLS-1$ //$NON-NLS-2$
                break;
            case "c": //$NON-NLS-1$
                t = JavaHelper.selectClassName(getShell(), getModuleModel(), ISelectorExpression.class.getName(), null, null);
                break;
        }
        // A null result from the e or c chooser inserts nothing.
        if (t != null)
        {
            // StyledText.insert replaces any current selection at the caret, so selected text is
            // overwritten by the chosen name.
            this.expressionText.insert(t);
        }
    });

    /** Prop change event listener. */
    private EventListener propListener = (event) ->
    {
        // Only CLIENT props whose direct parent is this editor's environment container cause a
        // reparse; other environment changes are ignored.
        GProp chg = event.getSource();
        if (chg.getParent() == this.envProps && Atom.CLIENT.equals(chg.getPropAtom()))
        {
            // The reparse is deferred and coalesced, so a burst of environment changes costs a
            // single parse on the UI thread.
            this.triggerReparseExpression();
        }
    };

    /***************************************************************************************************************************************************************************
     * SelectorEditor - constructor
     */
    public SelectorEditor()
    {
        // Hands PropEditorPart the container class this editor works on.
        super(EditorSelector.class);
    }

    @Override
    protected void initEditor(PropCnr propCnr) throws PartInitException
    {
        // Any container that is not an EditorSelector fails at this cast with a
        // ClassCastException.
        this.selector = (EditorSelector) propCnr;
        this.envProps = propCnr.getEnvironment();
        // Both listeners added here are taken off again in dispose. The environment listener
        // reparses the expression, and the file listener (this editor) mirrors model changes into
        // the widgets.
        this.envProps.addPropListener(this.propListener);
        this.filePropCnr.addPropListener(this);
    }

    @Override
    public void dispose()
    {
        // The null checks let dispose run even when the listener targets were never assigned.
        if (this.filePropCnr != null)
        {
            this.filePropCnr.removePropListener(this);
        }
        if (this.envProps != null)
        {
            this.envProps.removePropListener(this.propListener);
        }
        // The listeners are removed before the base dispose, so no further model event reaches
        // this editor.
        super.dispose();
    }

    /***************************************************************************************************************************************************************************
     * createActions - create pushbutton actions.
     */
    private void createActions()
    {
        // Builds every toolbar and menu action. PartAction takes a label, a tooltip and an image,
        // and with() attaches the body to run. The five add actions insert new sub-expressions.
        // The five select actions edit the argument of the token under the caret and are enabled
        // by updateStatesEx. formatAction rewrites the text into its parsed form.
        this.addDeviceAction = new PartAction(this, "Add device matching...", "Adds a device matching from built-in recognized devices", //$NON-NLS-1$ //$NON-NLS-2$
                this.ir.get("new_device.gif")) //$NON-NLS-1$
                        .with(() ->
                        {
                            addDeviceMatch();
                        });
        this.addLanguageAction = new PartAction(this, "Add language matching...", "Adds language matching from available languages", //$NON-NLS-1$ //$NON-NLS-2$
                this.ir.get("new_translate.gif")) //$NON-NLS-1$
                        .with(() ->
                        {
                            addLanguageMatch();
                        });
        this.addEnvVarAction = new PartAction(this, "Add environment variable matching...", "Adds an environment variable matching using wild cards or regular expressions", //$NON-NLS-1$ //$NON-NLS-2$
                this.ir.get("new_selector_match.gif")) //$NON-NLS-1$
                        .with(() ->
                        {
                            // The toolbar action opens the pattern dialog with true; only the r
                            // help link opens it with false.
                            addEnvVarMatch(true);
                        });
        this.addJavaClassAction = new PartAction(this, "Add custom Java selector...", "Adds a custom selector in Java", //$NON-NLS-1$ //$NON-NLS-2$
                this.ir.get("new_class.gif")) //$NON-NLS-1$
                        .with(() ->
                        {
                            addJavaClass();
                        });
        this.addSelectorAction = new PartAction(this, "Add result from another selector...", "Adds a another defined selector", //$NON-NLS-1$ //$NON-NLS-2$
                this.ir.get("new_selector.gif")) //$NON-NLS-1$
                        .with(() ->
                        {
                            addSelectorReference();
                        });
        this.selectDeviceAction = new PartAction(this, "Select device to match...", "Selects the device to match from built-in recognized devices", //$NON-NLS-1$ //$NON-NLS-2$
                this.ir.get("devices.gif")) //$NON-NLS-1$
                        .with(() ->
                        {
                            selectDevice();
                        });
        this.selectLanguageAction = new PartAction(this, "Select language to match...", "Selects the language to match from available languages", //$NON-NLS-1$ //$NON-NLS-2$
                this.ir.get("selector_match.gif")) //$NON-NLS-1$
                        .with(() ->
                        {
                            selectLanguage();
                        });
        this.selectEnvVarAction = new PartAction(this, "Select environment variable...", "Selects the environment variable to match with wild card or regular expression", //$NON-NLS-1$ //$NON-NLS-2$
                this.ir.get("selector_match.gif")) //$NON-NLS-1$
                        .with(() ->
                        {
                            selectEnvVar();
                        });
        this.selectJavaClassAction = new PartAction(this, "Select Java class...", "Selects the Java class to call", //$NON-NLS-1$ //$NON-NLS-2$
                this.ir.get("class.gif")) //$NON-NLS-1$
                        .with(() ->
                        {
                            selectJavaClass();
                        });
        this.selectSelectorAction = new PartAction(this, "Select Selector...", "Selects another defined selector to get the match result from", //$NON-NLS-1$ //$NON-NLS-2$
                this.ir.get("selector.gif")) //$NON-NLS-1$
                        .with(() ->
                        {
                            selectSelectorReference();
                        });
        this.formatAction = new PartAction(this, "Format expression", "Formats the expression", //$NON-NLS-1$ //$NON-NLS-2$
                this.ir.get("wizard.png")) //$NON-NLS-1$
                        .with(() ->
                        {
                            formatExpression();
                        });
    }

    /**
     * Inserts a generated sub-expression. When the caret lies inside a parsed token, the caret
     * first moves to one past the token's last recorded position and the code gets a leading " ||
     * ", so it is ORed after that token instead of splitting it. For example, if the token's last
     * position is 9, the caret moves to 10 and the text || {Lang: "en"} with a leading space goes
     * in there. Outside any token, the code goes in as it is at the caret, replacing any
     * selection.
     */
    private void insertToken(String code)
    {
        TokenData curToken = this.currentToken();
        if (curToken != null)
        {
            this.expressionText.setSelection(curToken.pos[curToken.pos.length - 1] + 1);
            code = " || " + code; //$NON-NLS-1$
        }
        this.expressionText.insert(code);
    }

    private void addDeviceMatch()
    {
        // A null result from the dialog leaves the text untouched.
        DeviceMatchDialog dlg = new DeviceMatchDialog(this.getShell(), null);
        String text = dlg.showDialog();
        if (text != null)
        {
            // A quote inside the string is escaped by doubling it, as the help text describes. For
            // example, a device text a"b becomes {Dev: "a""b"}.
            this.insertToken("{Dev: \"" + text.replace("\"", "\"\"") + "\"}"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Re-picks the device of the DEVICE token under the caret. It first selects the quoted
     * argument, starting at pos[3] and spanning its quoted length, so the following insert
     * replaces exactly that argument with the newly quoted value. If the dialog returns null or
     * the same text, the selection stays and the text is unchanged.
     */
    private void selectDevice()
    {
        TokenData curToken = this.currentToken();
        if (curToken != null && curToken.token == Token.DEVICE)
        {
            String text = curToken.text;
            int start = curToken.pos[3];
            this.expressionText.setSelection(start, start + curToken.getQuotedStringLength());
            DeviceMatchDialog dlg = new DeviceMatchDialog(this.getShell(), null);
            text = dlg.showDialog();
            if (text != null && !text.equals(curToken.text))
            {
                text = "\"" + text.replace("\"", "\"\"") + "\""; //$NON-NLS-1$  //$NON-NLS-2$
                this.expressionText.insert(text);
            }
        }
    }

    private void addLanguageMatch()
    {
        LanguageMatchDialog dlg = new LanguageMatchDialog(this.getShell(), null);
        String text = dlg.showDialog();
        if (text != null)
        {
            // Uses the same escaping as the device form; for example, a language text en"x yields
            // {Lang: "en""x"}.
            this.insertToken("{Lang: \"" + text.replace("\"", "\"\"") + "\"}"); //$NON-NLS-1$  //$NON-NLS-2$
        }
    }

    /**
     * Uses the same select-then-replace scheme as selectDevice, applied to LANGUAGE tokens.
     */
    private void selectLanguage()
    {
        TokenData curToken = this.currentToken();
        if (curToken != null && curToken.token == Token.LANGUAGE)
        {
            String text = curToken.text;
            int start = curToken.pos[3];
            this.expressionText.setSelection(start, start + curToken.getQuotedStringLength());
            LanguageMatchDialog dlg = new LanguageMatchDialog(this.getShell(), null);
            text = dlg.showDialog();
            if (text != null && !text.equals(curToken.text))
            {
                text = "\"" + text.replace("\"", "\"\"") + "\""; //$NON-NLS-1$  //$NON-NLS-2$
                this.expressionText.insert(text);
            }
        }
    }

    /**
     * Builds an environment-variable match from the dialog's three-part result: mode, variable
     * name and pattern. Mode W yields the wc form and any other mode yields the regexp form. The
     * variable name goes in unquoted, and only the pattern is quoted and escaped. For example, W,
     * HOME and a*b give {wc: HOME: "a*b"}. wildCard is only passed to the dialog; the result's
     * first element decides the form.
     */
    private void addEnvVarMatch(boolean wildCard)
    {
        PatternMatchDialog dlg = new PatternMatchDialog(this.getShell(), "Select environment variable and match expression", appUI.getImage("new_selector_match.gif"), //$NON-NLS-1$ //$NON-NLS-2$
                this.selector, wildCard);

        String[] texts = dlg.getResult();
        if (texts != null)
        {
            String txt = "{" + (texts[0].equals("W") ? "wc" : "regexp") + ": " + texts[1] + ": \"" + texts[2].replace("\"", "\"\"") + "\"}"; //$NON-NLS-1$  //$NON-NLS-2$
            this.insertToken(txt);
        }
    }

    /**
     * Unlike the other select helpers, this one selects, from pos[3], the plain length of the
     * token text and inserts the dialog's answer unquoted. The current token text is handed to the
     * dialog.
     */
    private void selectEnvVar()
    {
        TokenData curToken = this.currentToken();
        if (curToken != null && (curToken.token == Token.WILD_CARD || curToken.token == Token.REG_EXP))
        {
            String text = curToken.text;
            int start = curToken.pos[3];
            this.expressionText.setSelection(start, start + curToken.text.length());
            String s = new EnvVariableDialog(this.getShell(), "Select environment variable", appUI.getImage("selector_match.gif"), this.selector, text).showDialog(); //$NON-NLS-1$ //$NON-NLS-2$
            if (s != null && !s.equals(text))
            {
                this.expressionText.insert(s);
            }
        }
    }

    private void addJavaClass()
    {
        // The ISelectorExpression interface name is passed to the class chooser; a null result
        // inserts nothing.
        String className = JavaHelper.selectClassName(this.getShell(), this.getModuleModel(), ISelectorExpression.class.getName(), null, null);
        if (className != null)
        {
            String code = "{Java: \"" + className.replace("\"", "\"\"") + "\"}"; //$NON-NLS-1$ //$NON-NLS-2$
            this.insertToken(code);
        }
    }

    /**
     * Uses the same select-then-replace scheme as selectDevice for JAVA_CLASS tokens, with the
     * current class name passed to the chooser.
     */
    private void selectJavaClass()
    {
        TokenData curToken = this.currentToken();
        if (curToken != null && curToken.token == Token.JAVA_CLASS)
        {
            String text = curToken.text;
            int start = curToken.pos[3];
            this.expressionText.setSelection(start, start + curToken.getQuotedStringLength());
            text = JavaHelper.selectClassName(this.getShell(), this.getModuleModel(), ISelectorExpression.class.getName(), null, text);
            if (text != null && !text.equals(curToken.text))
            {
                text = "\"" + text.replace("\"", "\"\"") + "\""; //$NON-NLS-1$  //$NON-NLS-2$
                this.expressionText.insert(text);
            }
        }
    }

    private void addSelectorReference()
    {
        String ref = new SelectPropDialog(this.getShell(), "Select another Selector reference", this.appUI.imageSelector, this.getModuleModel(), null, //$NON-NLS-1$
                new SelectPropViewerFilter(SELECTOR_CLASSES), SELECTOR_CLASSES, null, -1).open();
        if (ref != null)
        {
            // The chooser's result is compared only with this selector's own reference name, so
            // the check catches a direct self-reference. Choosing it shows an error instead of
            // inserting anything.
            if (ref.equals(this.selector.getReferencePropName()))
            {
                Activator.openError(this.getShell(), "Circular reference", "Cannot select the Selector currently being edited."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else
            {
                String code = "{Sel: \"" + ref.replace("\"", "\"\"") + "\" }"; //$NON-NLS-1$ //$NON-NLS-2$
                this.insertToken(code);
            }
        }
    }

    /**
     * Passes the current reference name to the chooser; the result is quoted and escaped like
     * every other argument.
     */
    private void selectSelectorReference()
    {
        TokenData curToken = this.currentToken();
        if (curToken != null && curToken.token == Token.SELECTOR)
        {
            String text = curToken.text;
            int start = curToken.pos[3];
            this.expressionText.setSelection(start, start + curToken.getQuotedStringLength());
            text =
                    new SelectPropDialog(this.getShell(), "Select another Selector reference", this.appUI.imageSelector, this.getModuleModel(), null, //$NON-NLS-1$
                            new SelectPropViewerFilter(SELECTOR_CLASSES), SELECTOR_CLASSES, text, -1).open();
            if (text != null && !text.equals(curToken.text))
            {
                text = "\"" + text.replace("\"", "\"\"") + "\""; //$NON-NLS-1$  //$NON-NLS-2$
                this.expressionText.insert(text);
            }
        }
    }

    /**
     * Replaces the field with the parsed expression's own rendering of the text. Nothing happens
     * before the first parse, and setText is skipped when the text already matches.
     */
    private void formatExpression()
    {
        if (this.parsedExpression != null)
        {
            String newText = this.parsedExpression.getExpression();
            if (!newText.equals(this.expressionText.getText()))
            {
                this.expressionText.setText(newText);
            }
        }
    }

    /***************************************************************************************************************************************************************************
     * updateStatesEx - update enable states.
     */
    @Override
    protected void updateStatesEx()
    {
        // Each select action is enabled only for its own token kind under the caret, so at most
        // one of them is on at a time.
        TokenData curToken = this.currentToken();
        this.selectDeviceAction.setEnabled(curToken != null && curToken.token == Token.DEVICE);
        this.selectLanguageAction.setEnabled(curToken != null && curToken.token == Token.LANGUAGE);
        this.selectEnvVarAction.setEnabled(curToken != null && (curToken.token == Token.WILD_CARD || curToken.token == Token.REG_EXP));
        this.selectJavaClassAction.setEnabled(curToken != null && curToken.token == Token.JAVA_CLASS);
        this.selectSelectorAction.setEnabled(curToken != null && curToken.token == Token.SELECTOR);
        // Formatting needs a parse with no error, shown by a negative error position, and a parsed
        // form that differs from the field. For example, an error at position 4 keeps the action
        // disabled.
        this.formatAction.setEnabled(this.parsedExpression != null && this.parsedExpression.getErrorPosition() < 0 && !this.parsedExpression.getExpression().equals(this.expressionText.getText()));
    }

    /**
     * Maps the caret offset to the parsed token that contains it. Before any parse this returns
     * null, and every caller treats null as no token at the caret.
     */
    private TokenData currentToken()
    {
        if (this.parsedExpression == null)
        {
            return null;
        }

        int caret = this.expressionText.getCaretOffset();
        return this.parsedExpression.getToken(caret);
    }

    @Override
    protected void createEditorComposite(Composite parent)
    {
        // The actions must exist before the toolbar buttons and the context menu below refer to
        // them.
        this.createActions();
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        parent.setLayout(gridLayout);
        CLabel label = new CLabel(parent, SWT.NONE);
        label.setText("General"); //$NON-NLS-1$
        label.setImage(this.appUI.imageSelector);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        this.appUI.applyHeaderGradient(label);
        new LineWidget(parent, true, 0, -1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // The spacing is scaled once here and reused for both form panels; it is halved later only
        // for the expression field's margins.
        int spacing = this.appUI.s10();
        GridLayout layout = new GridLayout(2, false);
        layout.horizontalSpacing = layout.verticalSpacing = spacing;
        layout.marginWidth = layout.marginHeight = spacing;

        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        panel.setLayout(layout);

        // The toolbar groups the five add actions, then puts format after its own separator.
        this.addToolbarSeparator();
        this.addToolbarPushButton(this.addDeviceAction);
        this.addToolbarPushButton(this.addLanguageAction);
        this.addToolbarPushButton(this.addEnvVarAction);
        this.addToolbarPushButton(this.addJavaClassAction);
        this.addToolbarPushButton(this.addSelectorAction);
        this.addToolbarSeparator();
        this.addToolbarPushButton(this.formatAction);

        Label label1 = new Label(panel, SWT.NONE);
        label1.setText("&Name:"); //$NON-NLS-1$
        label1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        // The validator callbacks drive renaming. setMessage puts the validation message in the
        // name field's tooltip. When the name is valid, onValidate clears the error colours, and
        // in the outermost call it renames the container through PropHelper.doRename and clears
        // any stored errored name. An invalid name, or a rename that throws, leaves the field in
        // error colours. In the outermost call, the typed name is then stored as the errored name,
        // which the form reads back when it is built.
        ValidatorManager validators = new ValidatorManager(new IValidationMessage()
        {

            @Override
            public void setMessage(String msg, int messageType)
            {
                SelectorEditor.this.nameText.setToolTipText(msg);
            }

            @Override
            public void onValidate(boolean valid)
            {
                try
                {
                    // The increment sits inside the try, so the finally decrement always balances
                    // it, including after the returns below.
                    boolean outermost = SelectorEditor.this.changeDepth++ == 0;
                    String newName = SelectorEditor.this.nameText.getText();
                    if (valid)
                    {
                        SelectorEditor.this.nameText.setForeground(null);
                        SelectorEditor.this.nameText.setBackground(null);
                        if (outermost)
                        {
                            try
                            {
                                Atom newAtom = Atom.get(newName);
                                PropHelper.doRename(SelectorEditor.this.filePropCnr, newAtom, SelectorEditor.this);
                                SelectorEditor.this.filePropCnr.setPropErroredName(null);
                                // Returning skips the error colouring; the finally block still
                                // lowers changeDepth.
                                return;
                            }
                            catch (IllegalArgumentException ex)
                            {
                            }
                            catch (PropException ex)
                            {
                            }
                        }
                        else
                        {
                            // A nested validation only clears the colours and writes nothing back.
                            return;
                        }
                    }
                    // Reached for an invalid name, and for a valid name whose atom creation or
                    // rename threw.
                    SelectorEditor.this.nameText.setForeground(SelectorEditor.this.appUI.errorForeground);
                    SelectorEditor.this.nameText.setBackground(SelectorEditor.this.appUI.errorBackground);
                    if (outermost)
                    {
                        try
                        {
                            SelectorEditor.this.filePropCnr.setPropErroredName(newName);
                        }
                        catch (PropException ex)
                        {
                        }
                    }
                }
                finally
                {
                    SelectorEditor.this.changeDepth--;
                }
            }
        }, "Name of Selector"); //$NON-NLS-1$
        // The name field gets a minimum width and a preferred width, both scaled through cx,
        // instead of filling the row.
        GridData gdNameField = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gdNameField.minimumWidth = this.appUI.cx(150);
        gdNameField.widthHint = this.appUI.cx(250);

        this.nameText = new IZ_Text(panel, SWT.BORDER | SWT.SINGLE);
        this.nameText.setLayoutData(gdNameField);
        this.registerFormControl(this.nameText);

        // Picks the initial name. A stored errored name comes first and is shown in error colours.
        // Otherwise, a designer naming error shows the resource's own name in error colours.
        // Otherwise, the container's prop name is shown.
        String name = this.filePropCnr.getPropErroredName();
        if (name == null)
        {
            if (this.filePropCnr.getDesigner().hasNamingError())
            {
                name = this.filePropCnr.getDesigner().getIResource().getName();
                this.nameText.setForeground(this.appUI.errorForeground);
                this.nameText.setBackground(this.appUI.errorBackground);
            }
            else
            {
                name = this.filePropCnr.getPropName();
            }
        }
        else
        {
            this.nameText.setForeground(this.appUI.errorForeground);
            this.nameText.setBackground(this.appUI.errorBackground);
        }
        this.nameText.setText(name);
        validators.newValidator(this.nameText, "Name", true).setAtomNameValidator(this.filePropCnr.getParent(), this.filePropCnr, false); //$NON-NLS-1$

        Label label2 = new Label(panel, SWT.NONE);
        label2.setText("&Description:"); //$NON-NLS-1$
        label2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        this.descriptionText = new IZ_Text(panel, SWT.BORDER);
        this.descriptionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A missing description reads as an empty string.
        this.descriptionText.setText(this.selector.getString(Atom.DESCR, "")); //$NON-NLS-1$
        this.registerFormControl(this.descriptionText);
        // Writes description edits to the model in one ComplexOperation. An empty field removes
        // the DESCR prop. A non-empty field adds the prop when it is absent and updates it when it
        // is present. An empty field with no prop still runs an operation with no steps. Calls
        // nested inside another change, such as a setText from onEvent, which fires modify
        // listeners, make no change.
        this.descriptionText.addModifyListener((e) ->
        {
            try
            {
                boolean outermost = this.changeDepth++ == 0;
                if (outermost)
                {
                    ComplexOperation compOp = new ComplexOperation("Set Selector description", null, SelectorEditor.this); //$NON-NLS-1$
                    String newDesc = this.descriptionText.getText();
                    StringProp prop = this.selector.getProp(Atom.DESCR, StringProp.class);
                    if (newDesc.isEmpty())
                    {
                        if (prop != null)
                        {
                            compOp.removeProp(prop);
                        }
                    }
                    else
                    {
                        if (prop == null)
                        {
                            try
                            {
                                compOp.addProp(this.selector, (GProp) new StringProp(Atom.DESCR, newDesc));
                            }
                            catch (PropException ex)
                            {
                            }
                        }
                        else
                        {
                            compOp.setPropValue(prop, newDesc);
                        }
                    }
                    PropHelper.executeOperation(this.getShell(), compOp);
                }
            }
            finally
            {
                this.changeDepth--;
            }
        });

        new LineWidget(parent, true, 0, -1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        CLabel lo = new CLabel(parent, SWT.NONE);
        lo.setText("Selector operation"); //$NON-NLS-1$
        lo.setImage(this.appUI.imageProperties);
        lo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        this.appUI.applyHeaderGradient(lo);

        new LineWidget(parent, true, 0, -1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        GridLayout layout2 = new GridLayout(2, false);
        layout2.horizontalSpacing = layout2.verticalSpacing = spacing;
        layout2.marginWidth = layout2.marginHeight = spacing;

        Composite panel2 = new Composite(parent, SWT.NONE);
        panel2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        panel2.setLayout(layout2);

        // In an SWT Label an ampersand marks a mnemonic and a doubled ampersand shows a single
        // one, so &&&& displays as &&.
        Label l = new Label(panel2, SWT.WRAP);
        l.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        l.setText("The selector input is a Boolean expression using the Boolean operators || (or), &&&& (and) and ! (not) in combination with parenthesis. Quoted strings are surrounded by single or double quotes. To specify the quoting character inside the string, enter it twice. There are six special sub expressions that are specified within brackets:"); //$NON-NLS-1$
        
        // Each anchor's href is a key handled by linkListener; d, l, w, r, j and s insert the
        // matching sub-expression.
        Link desc = new Link(panel2, SWT.NONE);
        desc.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        desc.addSelectionListener(this.linkListener);
        desc.setText("{ <a href=\"d\">Dev</a>: \"device\" }\n{ <a href=\"l\">Lang</a>: \"languageCode\" }\n{ <a href=\"w\">WC</a>: environmentVariable: \"Wild*Card?String\" }\n{ <a href=\"r\">RegExp</a>: environmentVariable: \"RegularExpression\" }\n{ <a href=\"j\">Java</a>: \"javaClassName\" }\n{ <a href=\"s\">Sel</a>: \"selectorReference\" }"); //$NON-NLS-1$
        
        Label desc2 = new Label(panel2, SWT.WRAP);
        desc2.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        desc2.setText("matches a device type, OS and/or size\nmatches a language\nmatches an environment variable using wild cards * ? ^ characters\nmatches an environment variable in a Regular Expression\nexecutes a Java class implementing the interface com.galvedor.api.ISelectorExpression\nused to get the result of another selector (circular references not allowed)"); //$NON-NLS-1$

        // The e, c and cj anchors are handled by the same linkListener.
        Link desc3 = new Link(panel2, SWT.WRAP);
        desc3.setText("Click to insert an <a href=\"e\">environment variable</a> or a <a href=\"c\">class name</a>, or here to <a href=\"cj\">create a new Java class</a>."); //$NON-NLS-1$
        desc3.addSelectionListener(this.linkListener);
        desc3.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

        // The indent takes the full spacing before it is halved for the field's inner margins.
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        gd.verticalIndent = spacing;

        spacing /= 2;
        this.expressionText = new IZ_StyledText(panel2, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
        this.expressionText.setMargins(spacing, spacing, spacing, spacing);
        this.expressionText.setWordWrap(true);
        this.expressionText.setForeground(this.appUI.entryFieldForeground);
        this.expressionText.setBackground(this.appUI.entryFieldBackground);
        this.expressionText.setLayoutData(gd);
        this.expressionText.setFont(JFaceResources.getTextFont());
        // Turning off word selection on double-click frees that gesture for the token dialogs
        // wired up in the mouse listener below.
        this.expressionText.setDoubleClickEnabled(false);

        GridLayout glEP = new GridLayout(2, false);
        glEP.marginWidth = 0;
        glEP.marginHeight = 0;

        GridData gdEP = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
        this.errorPanel = new Composite(panel2, SWT.NONE);
        this.errorPanel.setLayout(glEP);
        this.errorPanel.setLayoutData(gdEP);
        // The error panel is filled here, and again when the initial expression is parsed below.
        this.updateErrors();

        // Detects a completed double-click. mouseDoubleClick sets the flag, a fresh mouseDown
        // clears it, and the mouseUp that follows acts on it.
        this.expressionText.addMouseListener(new MouseAdapter()
        {
            private boolean doubleClicked;

            /** @see org.eclipse.swt.events.MouseAdapter#mouseDoubleClick(org.eclipse.swt.events.MouseEvent) */
            @Override
            public void mouseDoubleClick(MouseEvent e)
            {
                this.doubleClicked = true;
            }

            /** @see org.eclipse.swt.events.MouseAdapter#mouseDown(org.eclipse.swt.events.MouseEvent) */
            @Override
            public void mouseDown(MouseEvent e)
            {
                this.doubleClicked = false;
            }

            /** @see org.eclipse.swt.events.MouseAdapter#mouseUp(org.eclipse.swt.events.MouseEvent) */
            @Override
            public void mouseUp(MouseEvent e)
            {
                if (this.doubleClicked)
                {
                    doubleClicked = false;
                    // Deferred to a later UI cycle, so the dialog opens after the click has been
                    // handled; the disposed check covers an editor closed in the meantime.
                    SelectorEditor.this.expressionText.getDisplay().asyncExec(() ->
                    {
                        if (!SelectorEditor.this.expressionText.isDisposed())
                        {
                            // Enable states are refreshed for the caret's token first. The select
                            // actions are exclusive by token kind, so at most one dialog opens.
                            SelectorEditor.this.updateStatesEx();
                            if (SelectorEditor.this.selectDeviceAction.isEnabled())
                            {
                                SelectorEditor.this.selectDevice();
                            }
                            if (SelectorEditor.this.selectLanguageAction.isEnabled())
                            {
                                SelectorEditor.this.selectLanguage();
                            }
                            if (SelectorEditor.this.selectEnvVarAction.isEnabled())
                            {
                                SelectorEditor.this.selectEnvVar();
                            }
                            else if (SelectorEditor.this.selectJavaClassAction.isEnabled())
                            {
                                SelectorEditor.this.selectJavaClass();
                            }
                            else if (SelectorEditor.this.selectSelectorAction.isEnabled())
                            {
                                SelectorEditor.this.selectSelectorReference();
                            }
                        }
                    });
                }
            }
        });
        this.registerFormControl(this.expressionText);
        // The initial text is set and parsed before the modify listener is added, so loading the
        // editor does not write the expression back to the model.
        String text = this.selector.getString(Atom.TEXT, ""); //$NON-NLS-1$
        this.expressionText.setText(text);
        this.parseExpression(text);
        // Every edit reparses through readExpressionText and then writes the text back when it
        // differs from the stored TEXT prop.
        this.expressionText.addExtendedModifyListener((e) -> this.applyExpressionEdit());

        // Tooltip for the expression field. A parse error, when one exists, is the tooltip for the
        // whole field. Otherwise, the tooltip object is looked up at the character under the
        // mouse. That object may be a String, a Java IType or a DesignerProp, and each is shown in
        // its own way.
        this.expressionTooltip = new IzToolTipImpl(this.expressionText, true, false)
        {
            private Object toolTipObject;

            private boolean evaluating;

            @Override
            protected Object getToolTipArea(Event event)
            {
                String tip;
                if (SelectorEditor.this.parsedExpression != null && (tip = SelectorEditor.this.parsedExpression.getError()) != null)
                {
                    // check errors
                    return tip;
                }
                if (SelectorEditor.this.parsedExpression == null)
                {
                    this.toolTipObject = null;
                }
                else
                {
                    try
                    {
                        // getOffsetAtLocation throws IllegalArgumentException when the point is
                        // not over a character, which here means no tooltip.
                        int c = SelectorEditor.this.expressionText.getOffsetAtLocation(new Point(event.x, event.y));
                        this.toolTipObject = SelectorEditor.this.parsedExpression.getTooltipObject(c, SelectorEditor.this.selector.getDesigner());
                    }
                    catch (IllegalArgumentException ex)
                    {
                        this.toolTipObject = null;
                    }
                }
                return this.toolTipObject;
            }

            @Override
            protected boolean shouldCreateToolTip(Event event)
            {
                // Re-entrant call while evaluating: answer from the current tooltip object
                if (this.evaluating)
                {
                    if (this.toolTipObject != null)
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                // The flag is set only for the duration of checkToolTipContent, which calls the
                // base implementation.
                this.evaluating = true;
                boolean create = this.checkToolTipContent(event);
                this.evaluating = false;
                return create;
            }

            // Fills the tooltip from the current state when the base class agrees to show one. An
            // error message uses style 1 and a plain string uses style 0. An IType or a
            // DesignerProp is shown through its own setter, and any other object is dropped. The
            // result says whether a tooltip object remains, except that a parse error shown here
            // returns true.
            private boolean checkToolTipContent(Event event)
            {
                if (super.shouldCreateToolTip(event))
                {
                    String tip;
                    if (SelectorEditor.this.parsedExpression != null && (tip = SelectorEditor.this.parsedExpression.getError()) != null)
                    {
                        // check errors
                        SelectorEditor.this.expressionTooltip.setText(tip, 1, null);
                        return true;
                    }
                    if (this.toolTipObject instanceof String)
                    {
                        SelectorEditor.this.expressionTooltip.setText((String) this.toolTipObject, 0, null);
                    }
                    else if (this.toolTipObject instanceof IType)
                    {
                        SelectorEditor.this.expressionTooltip.setJavaMember((IType) this.toolTipObject);
                    }
                    else if (this.toolTipObject instanceof DesignerProp)
                    {
                        SelectorEditor.this.expressionTooltip.setProperty((DesignerProp) this.toolTipObject);
                    }
                    else
                    {
                        this.toolTipObject = null;
                    }
                }
                if (this.toolTipObject == null)
                {
                    return false;
                }
                return true;
            }
        };

        // Builds the context menu. The add actions always come first. Each enabled select action
        // follows after its own separator, and format is appended only when it is enabled. The
        // enable states are those from the latest updateStatesEx call.
        this.createMenu(this.expressionText, new IContextMenuContributorFormControl()
        {
            @Override
            public DesignerProp getTarget()
            {
                return SelectorEditor.this.selector.getDesigner();
            }

            @Override
            public void appendMenuItems(Object control, IzMenu menu, DesignerProp target)
            {
                this.buildAppendedItems((Control) control, menu, target);
            }

            @Override
            public void prependMenuItems(Object control, IzMenu menu, DesignerProp target)
            {
                this.buildPrependedItems((Control) control, menu, target);
            }

            /**
             * buildPrependedItems - build the leading menu items.
             * @param control the text control
             * @param menu    the menu to add to
             * @param target  the target property
             */
            public void buildPrependedItems(Control control, IzMenu menu, DesignerProp target)
            {
                menu.add(SelectorEditor.this.addDeviceAction);
                menu.add(SelectorEditor.this.addLanguageAction);
                menu.add(SelectorEditor.this.addEnvVarAction);
                menu.add(SelectorEditor.this.addJavaClassAction);
                menu.add(SelectorEditor.this.addSelectorAction);
                if (SelectorEditor.this.selectDeviceAction.isEnabled())
                {
                    menu.addSeparator();
                    menu.add(SelectorEditor.this.selectDeviceAction);
                }
                if (SelectorEditor.this.selectLanguageAction.isEnabled())
                {
                    menu.addSeparator();
                    menu.add(SelectorEditor.this.selectLanguageAction);
                }
                if (SelectorEditor.this.selectEnvVarAction.isEnabled())
                {
                    menu.addSeparator();
                    menu.add(SelectorEditor.this.selectEnvVarAction);
                }
                if (SelectorEditor.this.selectJavaClassAction.isEnabled())
                {
                    menu.addSeparator();
                    menu.add(SelectorEditor.this.selectJavaClassAction);
                }
                if (SelectorEditor.this.selectSelectorAction.isEnabled())
                {
                    menu.addSeparator();
                    menu.add(SelectorEditor.this.selectSelectorAction);
                }
            }

            /**
             * buildAppendedItems - build the trailing menu items.
             * @param control the text control
             * @param menu    the menu to add to
             * @param target  the target property
             */
            public void buildAppendedItems(Control control, IzMenu menu, DesignerProp target)
            {
                if (SelectorEditor.this.formatAction.isEnabled())
                {
                    menu.addSeparator();
                    menu.add(SelectorEditor.this.formatAction);
                }
            }
        });
    }

    /***************************************************************************************************************************************************************************
     * updateErrors - update error panel.
     */
    public void updateErrors()
    {
        // Rebuilds the error panel from the selector's current errored items. Visibility and the
        // GridData exclude flag are updated on each call, so an empty list hides the panel and
        // frees its space. The children are rebuilt only when the list differs element-wise from
        // the last one. On the first call lastErrors is null, so the panel is always built.
        GridData gdEP = (GridData) this.errorPanel.getLayoutData();
        ArrayList<PropErrorItemOrigin> errorList = new ArrayList<>();
        this.selector.getErroredPropItems(errorList, true);
        boolean visible = !errorList.isEmpty();
        this.errorPanel.setVisible(visible);
        gdEP.exclude = !visible;
        if (!errorList.equals(this.lastErrors))
        {
            this.lastErrors = errorList;
            for (Control c : this.errorPanel.getChildren())
            {
                c.dispose();
            }
            // The designer supplies the error widgets; old children are disposed first so that
            // entries do not pile up.
            this.selector.getDesigner().appendTooltipPropErrors(this.errorPanel);
            // Layout starts two levels up so that the containers holding the panel pick up its
            // changed size.
            this.errorPanel.getParent().getParent().layout(true, true);
        }
    }

    private void applyExpressionEdit()
    {
        // Reading the text also reparses it, so styling and the error panel update on every edit
        // even when nothing is written.
        String newText = this.readExpressionText();
        StringProp prop = this.selector.getProp(Atom.TEXT, StringProp.class);
        // A missing TEXT prop is added even for empty text; an equal stored value skips the model
        // write.
        if (prop == null || !newText.equals(prop.getString()))
        {
            try
            {
                boolean outermost = this.changeDepth++ == 0;
                if (outermost)
                {
                    ComplexOperation compOp = new ComplexOperation("Edit Selector expression", null, SelectorEditor.this); //$NON-NLS-1$
                    if (prop != null)
                    {
                        compOp.setPropValue(prop, newText);
                    }
                    else
                    {
                        try
                        {
                            compOp.addProp(this.selector, (GProp) new StringProp(Atom.TEXT, newText));
                        }
                        catch (PropValidateException ex)
                        {
                            // Adding a new string prop to this container is not expected to fail
                            // validation, so such a failure is raised as an InternalError.
                            throw new InternalError("Shouldn't be", ex); //$NON-NLS-1$
                        }
                    }
                    PropHelper.executeOperation(this.getShell(), compOp);
                }
            }
            finally
            {
                this.changeDepth--;
            }
        }
    }

    /**
     * Schedules one reparse on the UI thread. The flag is checked and set under the editor's lock,
     * so calls made before the scheduled run share that run. parseExpression clears the flag, so a
     * call that arrives during or after a parse schedules a fresh one. Display.asyncExec may be
     * called from any thread.
     */
    public void triggerReparseExpression()
    {
        synchronized (this)
        {
            if (!this.reparsePending)
            {
                this.reparsePending = true;
                Display.getDefault().asyncExec(() ->
                {
                    // The returned text is not needed; the call is made for its reparse.
                    this.readExpressionText();
                });
            }
        }
    }

    private String readExpressionText()
    {
        // A scheduled reparse may run after the editor has closed; it then parses nothing and
        // returns an empty string.
        if (this.expressionText.isDisposed() || this.isDisposed())
        {
            return ""; //$NON-NLS-1$
        }
        String newText = this.expressionText.getText();
        this.parseExpression(newText);
        return newText;
    }

    /**
     * Parses expr into a fresh EditorSelectorExpression and applies its style ranges to the field.
     * On failure, it lays an error style from the error position to the end. An error at or past
     * the end marks the whole text. For example, with a length of 12, position 5 gives start 5 and
     * length 7, and position 12 gives start 0 and length 12. The error panel is refreshed last.
     */
    private void parseExpression(String expr)
    {
        int length = expr.length();
        synchronized (this)
        {
            // Cleared before parsing, so a change that arrives during the parse still schedules
            // another pass.
            this.reparsePending = false;
        }
        this.parsedExpression = new EditorSelectorExpression(expr);
        boolean ok = this.parsedExpression.parse();
        // Token styles go on before the error range, so the error style replaces them inside that
        // range.
        this.expressionText.setStyleRanges(this.parsedExpression.getStyleRanges(this.selector));
        if (!ok)
        {
            int pos = this.parsedExpression.getErrorPosition();
            StyleRange errorStyle = EditorStyleRange.createStyleRange(EditorStyleRange.SR_ERROR);
            if (pos >= length)
            {
                errorStyle.start = 0;
                errorStyle.length = length;
            }
            else
            {
                errorStyle.start = pos;
                errorStyle.length = length - pos;
            }
            this.expressionText.setStyleRange(errorStyle);
        }
        this.updateErrors();
    }

    /***************************************************************************************************************************************************************************
     * @see com.galvedor.event.EventListener#onEvent(com.galvedor.event.GEvent)
     */
    @Override
    public void onEvent(GEvent event)
    {
        // Events that arrive before createEditorComposite has built the widgets are ignored.
        if (this.nameText == null)
        {
            return;
        }
        try
        {
            // Only an outermost event rewrites the widgets; an event echoed while a widget edit
            // writes to the model is skipped. Raising the depth around the syncExec calls also
            // keeps the widgets' own modify listeners from writing the new values back.
            boolean outermost = this.changeDepth++ == 0;
            if (outermost)
            {
                GProp prop = event.getSource();

                // The container itself changed. The name is recomputed with the same order of
                // preference as when the form was built, and set only when it differs.
                if (prop == this.filePropCnr)
                {
                    Display.getDefault().syncExec(() ->
                    {
                        String name = SelectorEditor.this.filePropCnr.getPropErroredName();
                        if (name == null)
                        {
                            if (this.filePropCnr.getDesigner().hasNamingError())
                            {
                                name = this.filePropCnr.getDesigner().getIResource().getName();
                            }
                            else
                            {
                                name = this.filePropCnr.getPropName();
                            }
                        }
                        if (!this.nameText.getText().equals(name))
                        {
                            this.nameText.setText(name);
                        }
                    });
                }
                else if (prop.getParent() == this.selector && Atom.TEXT.equals(prop.getPropAtom()))
                {
                    // syncExec runs the update on the UI thread and waits for it to finish.
                    Display.getDefault().syncExec(() ->
                    {
                        String text = (String) prop.getPropValue();
                        // The value may be null
                        if (text == null)
                        {
                            text = ""; //$NON-NLS-1$
                        }
                        // Comparing first avoids replacing the field with identical text.
                        if (!text.equals(this.expressionText.getText()))
                        {
                            this.expressionText.setText(text);
                        }
                    });
                }
                else if (prop.getParent() == this.selector && Atom.DESCR.equals(prop.getPropAtom()))
                {
                    Display.getDefault().syncExec(() ->
                    {
                        // The value is reread from the selector, not from the event's prop, with
                        // an empty string when absent, so a removed description clears the field.
                        String desc = this.selector.getString(Atom.DESCR, ""); //$NON-NLS-1$
                        if (!desc.equals(this.descriptionText.getText()))
                        {
                            this.descriptionText.setText(desc);
                        }
                    });
                }
            }
        }
        finally
        {
            this.changeDepth--;
        }
        // Error-attribute events refresh the error panel even while a change is in progress,
        // because they are handled outside the depth check.
        if ((Object) event instanceof PropErrorAttrEvent)
            Display.getDefault().syncExec(() ->
            {
                this.updateErrors();
            });
    }

    @Override
    protected void performPrint()
    {
        // do nothing
    }

    @Override
    protected void onEditedPropertyChangedForVerify(GEvent event)
    {
        // A change to the edited property during verification reparses the expression through the
        // coalescing trigger.
        this.triggerReparseExpression();
    }
}
