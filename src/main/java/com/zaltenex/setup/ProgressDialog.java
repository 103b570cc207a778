/*
 * Progress window used by UIFeedBack. createContents builds one label showing an image and text,
 * and updateContent changes that text or image as feedback arrives. dispose3 closes the shell from
 * any thread. Images loaded from files are kept in a set and disposed together with the label.
 */
package com.zaltenex.setup;

import com.zaltenex.ApplicationUI;
import com.galvedor.ILog;
import com.galvedor.Utilities;

import java.io.File;
import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

class ProgressDialog<RETURN_CODE> extends BaseDialog<RETURN_CODE> {
    private CLabel label;
    private String title = "Progress", message = "Please wait";
    private HashSet<Image> images;

    ProgressDialog(final Shell parent, final UIFeedBack<RETURN_CODE> feedBack, final String title, final String message) {
        super(parent, feedBack);
        this.title = title;
        this.message = message;
    }

    @Override
    protected boolean canClose() {
        return true;
    }

    @Override
    void createContents() {
        final ApplicationUI app = ApplicationUI.getInstance();
        app.center(shell, 450, 120);
        shell.setText(title);
        // With no cancel code the close request is refused. Otherwise closing cancels the
        // feedback, which runs its cancel listeners and calls dispose3 because canClose is true.
        shell.addListener(SWT.Close, event -> {
            if (feedBack.cancelCode == null) {
                event.doit = false;
            } else {
                feedBack.cancel();
            }
        });

        final GridLayout layout = new GridLayout();
        final int margin = app.s10();
        layout.marginHeight = margin;
        layout.marginWidth = margin;
        layout.verticalSpacing = margin;
        layout.horizontalSpacing = margin;
        shell.setLayout(layout);

        final GridData buttonData = new GridData(SWT.FILL, SWT.FILL, true, true);
        label = new CLabel(shell, SWT.LEFT);
        label.setImage(app.imageUIProgress);
        label.setText(message);
        label.setLayoutData(buttonData);
    }

    @Override
    void updateContent(final Object... content) {
        for (final Object item : content)
            if (item instanceof String) {
                message = (String) item;
                // Makes the text end in an ellipsis. For example, "Saving" and "Saving." both
                // become "Saving...", while "Saving..." is kept as it is.
                if (!message.endsWith("...")) {
                    message += message.endsWith(".") ? ".." : "...";
                }
                label.setText(message);
            } else if (item instanceof Image) {
                label.setImage((Image) item);
            } else if (item instanceof File) {
                final String path = Utilities.getCanonicalFile((File) item).getPath();
                try {
                    final Image image = new Image(label.getDisplay(), path);
                    final ImageData imageData = image.getImageData();
                    // An image with zero size is released at once and leaves the label unchanged.
                    if (imageData.width <= 0 || imageData.height <= 0) {
                        image.dispose();
                    } else {
                        // The dispose listener is added only on the first loaded image. It
                        // disposes every image in the set when the label goes away.
                        if (images == null) {
                            images = new HashSet<>();
                            images.add(image);
                            label.addListener(SWT.Dispose, event -> {
                                for (final Image i : images)
                                    i.dispose();
                            });
                        } else {
                            images.add(image);
                        }
                        label.setImage(image);
                    }
                } catch (final Exception e) {
                    // A load failure only logs a warning, and the current image stays.
                    ILog.WARNING(getClass(), "Failed loading image " + path);
                }
            }
    }

    @Override
    void dispose3() {
        // There is nothing to close before createContents has run.
        if (label == null) return;
        final Display display = Display.getDefault();
        if (display.isDisposed()) return;
        // Widgets may only be touched on the display thread. Other threads post the disposal with
        // asyncExec and recheck it when it runs.
        if (display.getThread() == Thread.currentThread()) {
            if (!label.isDisposed()) {
                label.getShell().dispose();
            }
        } else {
            display.asyncExec(() -> {
                if (!label.isDisposed()) {
                    final Shell shell = label.getShell();
                    if (!shell.isDisposed()) {
                        shell.dispose();
                    }
                }
            });
        }
    }
}
