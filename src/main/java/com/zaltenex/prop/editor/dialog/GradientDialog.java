/*
 * Modal dialog that edits a gradient in an embedded browser page and returns the gradient the page
 * reports. When the page finishes loading, the current gradient is sent to it as an izInit(...)
 * call. On OK, izGetGradient() is evaluated, and the gradient is accepted only if the page called
 * the Java function izCallback with a comma-separated reply that parsed into a new GGradient. Each
 * parsed reply is stored in both the instance field and the static lastGradient, and a dialog
 * opened without a gradient starts from lastGradient. open() blocks in an event loop until the
 * shell is disposed, then returns result, which only the OK handler sets.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;
import com.galvedor.ILog;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.GGradient;
import com.galvedor.swt.SWTHelper;

import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class GradientDialog extends Dialog
{
    /** The application UI. */
    private final ApplicationUI appUI;

    /** The in/out gradient. */
    private GGradient gradient;

    /** The out gradient. */
    private GGradient result;

    /** This dialog window. */
    private Shell shell;

    /** The browser. */
    private Browser browser;

    /** The ok-button. */
    private Button okButton;

    /** The last gradient received, used when no gradient is passed in. */
    private static GGradient lastGradient;

    /** Set when the browser callback has delivered a gradient. */
    private volatile boolean gotReply;

    /**
     * Instantiates a new gradient dialog to edit the specified gradient.
     * 
     * @param parent
     *            the parent
     * @param gradient
     *            the in/out gradient
     */
    public GradientDialog(Shell parent, GGradient gradient)
    {
        super(parent, SWT.NONE);
        appUI = ApplicationUI.getInstance();

        setText("Gradient designer");
        // With no gradient passed in, the dialog uses the last gradient parsed by any
        // GradientDialog in this JVM. That may itself be null, in which case no izInit call is
        // made on load.
        if (gradient == null)
            gradient = lastGradient;
        this.gradient = gradient;
    }

    /**
     * Opens this gradient dialog.
     * 
     * @return the out gradient
     */
    public GGradient open()
    {
        createShell();
        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        // The loop blocks until OK or Cancel disposes the shell or the window is closed.
        while (!shell.isDisposed())
        {
            if (!display.readAndDispatch())
                display.sleep();
        }

        // This is null unless OK received a parsed reply.
        return result;
    }

    /**
     * Creates the shell of this dialog.
     */
    private void createShell()
    {
        shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
        shell.setText(getText());

        appUI.center(shell, 954, 649);

        int n10 = appUI.s10();

        /*
         * Main layout.
         */
        {
            {
                GridLayout layout = new GridLayout(1, true);
                layout.marginHeight = 0;
                layout.marginWidth = 0;
                layout.horizontalSpacing = 0;
                layout.verticalSpacing = n10;
                layout.marginTop = n10;
                shell.setLayout(layout);
            }
        }

        /*
         * Designer layout.
         */
        {
            GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
            gd.horizontalIndent = n10;
            browser = SWTHelper.createBrowser(shell, appUI.widgetBackground);
            browser.setLayoutData(gd);

            // Both runnables are queued on the UI thread in order, so izCallback is registered and
            // the progress listener added before setUrl starts loading the page. Each one checks
            // isDisposed because the shell may be closed before it runs.
            Display.getDefault().asyncExec(() ->
            {
                if (browser.isDisposed())
                    return;

                new BrowserFunction(browser, "izCallback")
                {
                    @Override
                    public Object function(Object[] args)
                    {
                        // The variable is declared outside the try so the log message can show the
                        // raw reply, or "n/a" when args[0] was missing or not a String.
                        String callbackString = "n/a";
                        try
                        {
                            callbackString = (String)args[0]; // type,start,size,
                                                              // numberOfSwatches,color,stop,...
                            StringTokenizer st = new StringTokenizer(callbackString, ",");
                            int type = Integer.parseInt(st.nextToken());
                            int start = Integer.parseInt(st.nextToken());
                            // For type 0 no size token is sent, so size becomes 0 and the next
                            // token is the swatch count.
                            int size = type == 0 ? 0 : Integer.parseInt(st.nextToken()); // not sent for type 0
                            int numberOfSwatches = Integer.parseInt(st.nextToken());
                            GGradient.Swatch[] swatches = new GGradient.Swatch[numberOfSwatches];
                            for (int i = 0; i < numberOfSwatches; i++)
                            {
                                int color = Integer.parseInt(st.nextToken());
                                double stop = Double.parseDouble(st.nextToken());
                                // stop arrives as a fraction and is stored as a rounded int times
                                // 100; for example, 0.5 becomes 50.
                                swatches[i] = new GGradient.Swatch(color, (int)Math.round(stop * 100));
                            }
                            // The gradients are assigned only after every token has parsed, so a
                            // malformed reply leaves both gradients and gotReply unchanged. Too
                            // few tokens or bad numbers throw, and the exception is logged below.
                            lastGradient = gradient = new GGradient(type, start, size, swatches);
                            // gotReply is set last, and is volatile, so the OK handler sees it
                            // once evaluate returns.
                            gotReply = true;
                        }
                        catch (Exception e)
                        {
                            ILog.SEVERE(getClass(), "Error parsing gradient JS callback '" + callbackString + "': " + e);
                        }
                        return null;
                    }
                };
            });

            Display.getDefault().asyncExec(() ->
            {
                if (browser.isDisposed())
                    return;

                browser.addProgressListener(new ProgressAdapter()
                {
                    private String toHexString6(int n)
                    {
                        // The value is padded with zeros and the last six hex digits are kept. 255
                        // gives "0000FF", and 0xFF00FF00 gives "00FF00", dropping the top byte.
                        String s = "00000" + Integer.toHexString(n).toUpperCase();
                        return s.substring(s.length() - 6);
                    }

                    @Override
                    public void completed(ProgressEvent event)
                    {
                        if (browser.isDisposed())
                            return;

                        // OK is enabled only once the page has loaded, so izGetGradient() is never
                        // evaluated before then.
                        okButton.setEnabled(true);

                        // When there is no gradient or it has no swatches, no izInit call is made.
                        if ((gradient == null) || (gradient.getSwatchCount() <= 0))
                            return;

                        int swatchCount = gradient.getSwatchCount();
                        String js = "izInit(" + gradient.getType() + "," + gradient.getStart();
                        // The size argument is appended only for type 1.
                        if (gradient.getType() == 1)
                            js += "," + gradient.getSize();
                        for (int i = 0; i < swatchCount; i++)
                        {
                            GGradient.Swatch swatch = gradient.getSwatch(i);
                            // Each swatch adds a quoted six-digit hex colour and its integer stop,
                            // for example izInit(1,90,50,'FF0000',0,'0000FF',100);.
                            js += ",'" + toHexString6(swatch.color) + "'," + swatch.stop;
                        }
                        js += ");";
                        try
                        {
                            // Script errors are logged rather than thrown, so the dialog stays
                            // usable.
                            browser.evaluate(js);
                        }
                        catch (Exception e)
                        {
                            ILog.SEVERE(getClass(), "Error executing JS '" + js + "': " + e);
                        }
                    }
                });
                browser.setUrl(JSFiles.getFileUrl("gradient/gradient.html"));
            });
        }

        new LineWidget(shell, true, SWT.NONE, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        /*
         * Button layout.
         */
        {
            // Two equal-width columns size OK and Cancel alike.
            GridLayout layout = new GridLayout(2, true);
            layout.verticalSpacing = 0;
            layout.marginHeight = 0;
            layout.marginTop = 0;
            layout.marginRight = n10 / 2;
            layout.marginBottom = n10;
            Composite composite = new Composite(shell, SWT.NONE);
            composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            composite.setLayout(layout);

            {
                GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
                gd.widthHint = appUI.cx(80);
                okButton = new Button(composite, SWT.PUSH);
                // OK stays disabled until the progress listener sees the page load complete.
                okButton.setEnabled(false);
                okButton.setLayoutData(gd);
                okButton.setText("OK");
                okButton.addListener(SWT.Selection, event ->
                {
                    try
                    {
                        // The flag is reset before asking the page, so a reply from an earlier
                        // press is not mistaken for this one.
                        gotReply = false;
                        // Browser.evaluate runs synchronously on the UI thread. gotReply is true
                        // afterwards only if izCallback parsed a reply while the script ran.
                        browser.evaluate("izGetGradient();");
                        // Without a reply the dialog stays open, and OK can be pressed again.
                        if (gotReply)
                        {
                            result = gradient;
                            shell.dispose();
                        }
                    }
                    catch (Exception e)
                    {
                        ILog.SEVERE(getClass(), "Error parsing gradient JS reply: " + e);
                    }
                });
                shell.setDefaultButton(okButton);
            }

            {
                Button button = new Button(composite, SWT.PUSH);
                button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
                button.setText("Cancel");
                // Cancel leaves result unset, so open() returns null.
                button.addListener(SWT.Selection, event -> shell.dispose());
            }
        }
    }
}
