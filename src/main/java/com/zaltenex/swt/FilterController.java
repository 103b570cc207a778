/*
 * Turns typing in a text field into delayed filter requests: each modification calls onTextChanged
 * and triggers an InvokeSWTLater created with 750 and the filter callback. When it fires, the
 * listener receives the text, or null when the field is empty, and the field switches to the
 * warning background while a filter is active. clear empties the field without telling the
 * listener, while clearNotify also sends null when something was cleared.
 */
package com.zaltenex.swt;

import com.zaltenex.ApplicationUI;
import com.galvedor.swt.widget.IZ_Text;

import org.eclipse.swt.SWT;

public class FilterController implements IFilter {

    private IFilterListener listener;
    private final IZ_Text text;
    private final InvokeSWTLater filterDelay;
    private final ApplicationUI app = ApplicationUI.getInstance();

    public FilterController(IZ_Text textField, IFilterListener listener) {
        this.listener = listener;
        text = textField;
        // Does nothing once the field is disposed; without a listener the background is not
        // updated either.
        filterDelay = new InvokeSWTLater(750, () -> {
            if (!text.isDisposed()) {
                String textValue = text.getText();
                if (this.listener != null) {
                    boolean empty = textValue.isEmpty();
                    text.setBackground(empty ? app.entryFieldBackground : app.warningBackground);
                    this.listener.onFilter(empty ? null : textValue);
                }
            }
        });
        text.setBackground(app.entryFieldBackground);
        text.setForeground(app.entryFieldForeground);
        text.setMessage("type filter text");
        text.addListener(SWT.Modify, e -> {
            onTextChanged();
            filterDelay.trigger();
        });
        // Disposing the field also disposes the pending delayed call.
        text.addListener(SWT.Dispose, e -> filterDelay.dispose());
    }

    void resetFilter() {
        if (!text.isDisposed() && !text.getText().isEmpty()) {
            text.setText("");
            filterDelay.trigger();
        }
    }

    /**
     * Override to process the actual text filter edit changes
     */
    void onTextChanged() {
    }

    @Override
    public void setListener(IFilterListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels any pending delayed call and restores the normal background; it returns true only if
     * the field held text, and the listener is not told.
     */
    public boolean clear() {
        filterDelay.cancel();
        if (!text.isDisposed() && !text.getText().isEmpty()) {
            text.setText("");
            text.setBackground(app.entryFieldBackground);
            return true;
        }
        return false;
    }

    public void clearNotify() {
        if (clear() && listener != null)
            listener.onFilter(null);
    }

    /**
     * Returns whether the text actually changed; no filter request is sent from here.
     */
    @Override
    public boolean setText(String text) {
        if (!this.text.isDisposed() && !this.text.getText().equals(text)) {
            this.text.setText(text);
            return true;
        }
        return false;
    }

    @Override
    public String getText() {
        return text.isDisposed() ? "" : text.getText();
    }
}
