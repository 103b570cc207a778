package com.zaltenex.swt;

import com.zaltenex.prop.DesignerProp;
import com.zaltenex.text.KStringInfoProviderAdapter;
import com.galvedor.prop.GProp;
import com.galvedor.text.KString;

import org.eclipse.jdt.core.IMember;
import org.eclipse.swt.widgets.Control;

/**
 * The tooltip of a control: plain text as the control's own (system) tooltip while the system
 * tooltip is in use, everything else (fixed-font text, HTML, properties, Java documentation) in
 * the {@link IzToolTipImpl} popup.
 */
public class IzToolTip extends IzToolTipImpl {

	private final Control control;
	private boolean useSystem = true;
	private boolean disposed;

	/** A tooltip hidden after 7 seconds. */
	public IzToolTip(Control control) {
		this(control, true);
	}

	/**
	 * @param control the control to which the tooltip is added
	 * @param hideTimeout if true, the tooltip is hidden after 7 seconds
	 */
	public IzToolTip(Control control, boolean hideTimeout) {
		super(control, hideTimeout);
		this.control = control;
		// The popup starts inactive; only popup texts and properties activate it.
		deactivate();
	}

	/** Whether plain text goes to the control's system tooltip (the default) or to the popup. */
	public void setUseSystem(boolean useSystem) {
		this.useSystem = useSystem;
	}

	private void usePopup() {
		// After dispose, nothing activates the popup again.
		if (disposed) {
			return;
		}
		if (!control.isDisposed()) {
			// The system tooltip is cleared so it and the popup never show together.
			control.setToolTipText(null);
		}
		activate();
	}

	/**
	 * Sets the text.
	 *
	 * @param text the text, or null for no tooltip
	 * @param mode 2 for HTML, 1 for plain text in fixed font, otherwise plain text
	 */
	public void setText(String text, int mode) {
		if (disposed || control.isDisposed()) {
			return;
		}
		if (text == null) {
			hide();
			deactivate();
			control.setToolTipText(null);
		} else if (useSystem && mode != 1 && mode != 2) {
			hide();
			deactivate();
			control.setToolTipText(text);
		} else {
			// Mode 1 or 2, or useSystem false, uses the popup.
			usePopup();
			setText(text, mode, null);
		}
	}

	/**
	 * Sets a plain text.
	 *
	 * @param text the text, or null for no tooltip
	 * @param info true for information laid out in columns, shown in the fixed font
	 */
	public void setText(String text, boolean info) {
		setText(text, info ? 1 : 0);
	}

	/** Sets a text: HTML texts are shown as HTML with the style of the information provider. */
	public void setText(KString text, KStringInfoProviderAdapter infoProvider) {
		if (text == null) {
			setText((String) null, 0);
		} else if (text.isHTML()) {
			usePopup();
			setText(text.getHTMLString(infoProvider), 2, infoProvider);
		} else {
			// Plain text follows useSystem, as in setText(String, int) with mode 0.
			setText(text.getPLAINString(infoProvider), 0);
		}
	}

	/** Sets an HTML text, shown in the popup. */
	public void setHTMLText(String html) {
		usePopup();
		setText(html, 2, null);
	}

	@Override
	public void setProperty(DesignerProp prop) {
		usePopup();
		super.setProperty(prop);
	}

	@Override
	public void setProperty(DesignerProp prop, IzToolTipPropEnhancer propEnhancer) {
		usePopup();
		super.setProperty(prop, propEnhancer);
	}

	@Override
	public void setProperty(GProp<?> prop) {
		usePopup();
		super.setProperty(prop);
	}

	@Override
	public void setJavaMember(IMember member) {
		usePopup();
		super.setJavaMember(member);
	}

	/** Removes the tooltip from the control. */
	public void dispose() {
		// Set first, so setters called from now on do nothing.
		disposed = true;
		hide();
		deactivate();
		if (!control.isDisposed()) {
			control.setToolTipText(null);
		}
	}
}
